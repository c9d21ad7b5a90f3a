package com.cynorio.socket;

import com.cynorio.preferences.Preferences;
import com.cynorio.socket.packet.Packet;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one TCP connection to the dispatch server. Packets are written in order on a background
 * thread, which connects first when needed; a reader thread hands every frame received to the
 * SocketHandler. Each connect and each loss is posted as a SocketEvents.ConnectionStateEvent.
 */
public class Client {

    private final SocketHandler socketHandler;
    private final SocketFrameDecoder frameDecoder;
    /**
     * One send thread, so packets are framed and written in the order send was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();
    /**
     * Set by connect and cleared by disconnect, so non-null means a live connection. Volatile
     * because the send, reader and caller threads all read it.
     */
    private volatile Socket socket;

    public Client(SocketHandler socketHandler, SocketFrameDecoder frameDecoder) {
        this.socketHandler = socketHandler;
        this.frameDecoder = frameDecoder;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void send(final Packet packet) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                try {
                    if (s == null) {
                        // Connects on demand. If the connect throws, socket was never set, so
                        // there is nothing to disconnect.
                        s = connect();
                    }
                    byte[] json = gson.toJson(packet).getBytes(Charset.forName("UTF-8"));
                    // The length counts UTF-8 bytes, big-endian as is ByteBuffer's default, so
                    // "{}" goes out as 00 00 00 02 7B 7D.
                    byte[] frame = ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
                    s.getOutputStream().write(frame);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (s != null) {
                        disconnect(s);
                    }
                }
            }
        });
    }

    public void close() {
        Socket s = socket;
        if (s != null) {
            disconnect(s);
        }
    }

    /**
     * Runs on the send thread only.
     */
    private Socket connect() throws IOException {
        Preferences preferences = socketHandler.getApp().getPreferences();
        Socket s = new Socket(preferences.getServerAddress(), preferences.getServerPort());
        // Set before the reader starts, so the reader's disconnect finds this socket.
        socket = s;
        postState(true);
        startReader(s);
        return s;
    }

    private void startReader(final Socket s) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    String json;
                    while ((json = frameDecoder.readFrame(in)) != null) {
                        socketHandler.handle(json);
                    }
                } catch (IOException e) {
                    // A read error ends the connection like the end of the stream.
                }
                disconnect(s);
            }
        }, "dispatch-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Closes the given connection; the loss is handled and posted once, by whoever gets here first.
     */
    private void disconnect(Socket s) {
        // The identity check makes a second call for the same socket, or one for an older socket,
        // do nothing.
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs outside the lock. The handler and the event see each lost connection once.
        socketHandler.handleDisconnect();
        postState(false);
    }

    private void postState(boolean connected) {
        socketHandler.getApp().getEventBus().post(new SocketEvents.ConnectionStateEvent(connected));
    }
}
