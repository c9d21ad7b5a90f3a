package com.cynorio.socket.packet;

/**
 * Rejects an order; reason -1 is the driver's reject, -2 the countdown running out.
 */
public class CancelOrderPacket extends Packet {

    public final int orderId;
    public final byte reason;

    /**
     * A byte holds the reason, so codes must fit -128 to 127.
     */
    public CancelOrderPacket(int orderId, byte reason) {
        super("cancel_order");
        this.orderId = orderId;
        this.reason = reason;
    }
}
