package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.preferences.Preferences;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A GET of one path on the company's web server whose JSON answer is parsed with Gson into T.
 */
public abstract class HttpRequest<T> {
    /**
     * Milliseconds: 10 s to connect, 15 s to read. A timeout throws an IOException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    private final App app;
    private final String path;
    private final Class<T> resultType;
    /**
     * Volatile, as it may be set on one thread and read on another.
     */
    private volatile OnResponseListener<T> onResponseListener;

    public interface OnResponseListener<T> {
        void onResponse(T response);

        void onException(Exception e);
    }

    /**
     * @param path the path and query on the web server, starting with "/"
     */
    protected HttpRequest(App app, String path, Class<T> resultType) {
        this.app = app;
        this.path = path;
        this.resultType = resultType;
    }

    public void setOnResponseListener(OnResponseListener<T> l) {
        onResponseListener = l;
    }

    public OnResponseListener<T> getOnResponseListener() {
        return onResponseListener;
    }

    /**
     * Blocks until the answer is read; a status other than 2xx throws IOException.
     */
    public T execute() throws Exception {
        Preferences preferences = app.getPreferences();
        URL url = new URL("http://" + preferences.getServerAddress() + ":" + preferences.getHttpPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // getResponseCode opens the connection and sends the GET.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // The body is read as UTF-8, whatever charset the server names.
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                return new Gson().fromJson(reader, resultType);
            } finally {
                reader.close();
            }
        } finally {
            // Runs on success and on every throw, including a bad status.
            connection.disconnect();
        }
    }
}
