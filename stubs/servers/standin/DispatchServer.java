// A stand-in for the company's dispatch server, not the real one: it signs in any driver with a
// non-empty login and password and sends on the frames it is given, so the app can be run and
// tested on this machine.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in dispatch server on 127.0.0.1. Frames both ways: a 4-byte big-endian length, then that
 * many bytes of UTF-8 JSON. It prints every frame it gets, answers "auth" with the delivery times and
 * broadcast filters of the data file (read again on each sign-in), and sends the frames given to
 * send() to every connected client.
 */
public class DispatchServer {
    private final int port;
    private final File dataFile;
    private final Gson gson = new Gson();
    private final List<Connection> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch signedIn = new CountDownLatch(1);
    private ServerSocket serverSocket;

    public DispatchServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::acceptClients, "dispatch-accept").start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Connection client : clients) {
            client.close();
        }
    }

    /** Sends a frame with this JSON to every connected client. */
    public void send(String json) {
        System.out.println("-> " + json + (clients.isEmpty() ? "  (no client connected)" : ""));
        for (Connection client : clients) {
            client.write(json);
        }
    }

    /** The JSON of every frame got so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptClients() {
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                Connection client = new Connection(server.accept());
                clients.add(client);
                new Thread(() -> read(client), "dispatch-client").start();
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    private void read(Connection client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.socket.getInputStream()));
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                String json = new String(data, StandardCharsets.UTF_8);
                System.out.println("<- " + json);
                received.add(json);
                answer(client, gson.fromJson(json, JsonObject.class));
            }
        } catch (IOException e) {
            // The client is gone.
        } finally {
            clients.remove(client);
            client.close();
        }
    }

    /** Answers a sign-in; other frames get no answer. */
    private void answer(Connection client, JsonObject frame) throws IOException {
        if (!"auth".equals(frame.get("type").getAsString())) {
            return;
        }
        if (isEmpty(frame.get("login")) || isEmpty(frame.get("password"))) {
            client.write("{\"type\":\"auth_error\"}");
            return;
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("type", "auth");
        JsonObject data = readData();
        JsonArray deliveryTimes = data.getAsJsonArray("deliveryTimes");
        auth.add("deliveryTimes", deliveryTimes != null ? deliveryTimes : new JsonArray());
        if (data.has("filters")) {
            auth.add("filters", data.get("filters"));
        }
        client.write(gson.toJson(auth));
        signedIn.countDown();
    }

    private static boolean isEmpty(JsonElement value) {
        return value == null || value.isJsonNull() || value.getAsString().isEmpty();
    }

    private JsonObject readData() throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    /** One client's socket; a frame is written whole, one at a time. */
    private static class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(String json) {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            try {
                socket.getOutputStream().write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments: [port] [dataFile] [framesFile], by default 47081 and stubs/data.json. The lines of
     * framesFile are sent once a client has signed in; each line typed on stdin is sent at once.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47081;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data.json");
        DispatchServer server = new DispatchServer(port, dataFile);
        server.start();
        System.out.println("Dispatch stand-in listening on 127.0.0.1:" + port + " (data: " + dataFile.getPath()
                + "); type a frame's JSON and Enter to send it");
        if (args.length > 2) {
            List<String> frames = Files.readAllLines(new File(args[2]).toPath(), StandardCharsets.UTF_8);
            new Thread(() -> {
                try {
                    server.signedIn.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (String frame : frames) {
                    if (!frame.trim().isEmpty()) {
                        server.send(frame.trim());
                    }
                }
            }, "dispatch-frames").start();
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.send(line.trim());
            }
        }
    }
}
