package com.cynorio.taximeter.state;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Message;

import java.io.IOException;

/**
 * The taximeter's state as saved in the preferences (MessagePack bytes).
 */
@Message
public class TaximeterState {

    /**
     * MessagePack writes these public fields in order; renaming or reordering them changes the
     * saved bytes.
     */
    public int status;
    public double price;
    public double distance;
    public long time;

    public TaximeterState() {
    }

    public byte[] serialize() throws IOException {
        return new MessagePack().write(this);
    }
}
