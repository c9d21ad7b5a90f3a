package com.cynorio.socket.packet;

/**
 * A message to the dispatch server; its public fields are the JSON of the frame, "type" naming
 * the packet.
 */
public abstract class Packet {

    /**
     * Set once by each subclass's constructor and never changed afterwards.
     */
    public final String type;

    protected Packet(String type) {
        this.type = type;
    }
}
