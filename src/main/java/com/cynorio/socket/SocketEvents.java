package com.cynorio.socket;

/**
 * Events the dispatch connection posts on the app's event bus.
 */
public class SocketEvents {

    /**
     * The dispatch server accepted the sign-in.
     */
    public static class AuthEvent {
    }

    /**
     * The connection to the dispatch server was made or lost.
     */
    public static class ConnectionStateEvent {

        private final boolean connected;

        /**
         * Posted true after each connect, and false once after that connection is lost.
         */
        public ConnectionStateEvent(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
