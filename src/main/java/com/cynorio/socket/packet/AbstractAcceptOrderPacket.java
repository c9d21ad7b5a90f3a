package com.cynorio.socket.packet;

/**
 * Accepts an order; each order source has its own subclass, all with a public
 * (Integer orderId, Integer time) constructor. A time of -1 means no delivery time was chosen.
 */
public abstract class AbstractAcceptOrderPacket extends Packet {

    /**
     * Boxed types, so either field may be null as well as a number.
     */
    public final Integer orderId;
    public final Integer time;

    protected AbstractAcceptOrderPacket(String type, Integer orderId, Integer time) {
        super(type);
        this.orderId = orderId;
        this.time = time;
    }
}
