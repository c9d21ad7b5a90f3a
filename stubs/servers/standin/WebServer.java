// A stand-in for the company's web server, not the real one: it serves the app's HTTP endpoints
// from the sample data file stubs/data.json so the app can be run and tested on this machine.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in web server on 127.0.0.1. The data file is read again on every request, so edits to it
 * show at once. Endpoints: /cities, /companies?cityId=N, /companies?lat=&lng=, /config,
 * /employment, /route?fromLat=&fromLng=&toLat=&toLng=, /staticmap/...?width=&height=.
 */
public class WebServer {
    private static final double SPEED_KM_PER_HOUR = 30;
    private static final Color MAP_COLOR = new Color(0xE8, 0xEC, 0xDF);

    private final int port;
    private final File dataFile;
    private final Gson gson = new Gson();
    private HttpServer server;

    public WebServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/cities")) {
                sendJson(exchange, 200, cities());
            } else if (path.equals("/companies")) {
                JsonObject city = query.containsKey("cityId")
                        ? findCity(Integer.parseInt(query.get("cityId")))
                        : nearestCity(number(query, "lat"), number(query, "lng"));
                if (city == null) {
                    sendJson(exchange, 404, error("no such city"));
                } else {
                    sendJson(exchange, 200, companies(city));
                }
            } else if (path.equals("/config")) {
                sendJson(exchange, 200, dataObject("appConfig"));
            } else if (path.equals("/employment")) {
                sendJson(exchange, 200, dataObject("employmentSettings"));
            } else if (path.equals("/route")) {
                double km = distanceKm(number(query, "fromLat"), number(query, "fromLng"),
                        number(query, "toLat"), number(query, "toLng"));
                JsonObject road = new JsonObject();
                road.addProperty("mLength", km);
                road.addProperty("mDuration", km / SPEED_KM_PER_HOUR * 3600);
                sendJson(exchange, 200, road);
            } else if (path.startsWith("/staticmap/")) {
                sendPng(exchange, size(query, "width"), size(query, "height"));
            } else {
                sendJson(exchange, 404, error("unknown path " + path));
            }
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 400, error("bad request: " + e));
        } catch (Exception e) {
            sendJson(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private JsonObject readData() throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    private JsonObject dataObject(String name) throws IOException {
        JsonObject data = readData();
        return data.has(name) ? data.getAsJsonObject(name) : new JsonObject();
    }

    private JsonArray cities() throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement city : readData().getAsJsonArray("cities")) {
            result.add(cityAnswer(city.getAsJsonObject()));
        }
        return result;
    }

    private static JsonObject cityAnswer(JsonObject city) {
        JsonObject result = new JsonObject();
        result.add("id", city.get("id"));
        result.add("name", city.get("name"));
        return result;
    }

    private static JsonObject companies(JsonObject city) {
        JsonObject result = new JsonObject();
        result.add("companies", city.has("companies") ? city.get("companies") : new JsonArray());
        result.add("city", cityAnswer(city));
        return result;
    }

    private JsonObject findCity(int id) throws IOException {
        for (JsonElement city : readData().getAsJsonArray("cities")) {
            if (city.getAsJsonObject().get("id").getAsInt() == id) {
                return city.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject nearestCity(double lat, double lng) throws IOException {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : readData().getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject();
            double km = distanceKm(lat, lng, city.get("lat").getAsDouble(), city.get("lng").getAsDouble());
            if (km < best) {
                best = km;
                nearest = city;
            }
        }
        return nearest;
    }

    /** Great-circle distance in km (haversine). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static double number(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return Double.parseDouble(value);
    }

    private static int size(Map<String, String> query, String name) {
        return Math.max(1, (int) number(query, name));
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private void sendJson(HttpExchange exchange, int code, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendPng(HttpExchange exchange, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(MAP_COLOR);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, out.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [port] [dataFile], by default 47080 and stubs/data.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data.json");
        new WebServer(port, dataFile).start();
        System.out.println("Web stand-in listening on http://127.0.0.1:" + port + " (data: "
                + dataFile.getPath() + ")");
    }
}
