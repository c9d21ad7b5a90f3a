package com.cynorio.socket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the dispatch server's frames: a 4-byte big-endian length, then that many bytes of UTF-8
 * JSON.
 */
public class SocketFrameDecoder {

    /**
     * Returns the JSON of the next frame, or null when the stream ends before a frame starts.
     */
    public String readFrame(DataInputStream in) throws IOException {
        int length;
        try {
            // An end of stream anywhere inside the 4 length bytes also reads as a clean end.
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] data = new byte[length];
        // Blocks until all the data bytes arrive. An end of stream mid-frame throws EOFException
        // to the caller.
        in.readFully(data);
        return new String(data, Charset.forName("UTF-8"));
    }
}
