package com.cynorio.socket.packet;

/**
 * Asks the dispatcher to call the driver about an order.
 */
public class CallToDispatcherPacket extends Packet {

    public final int orderId;

    /**
     * A primitive int, unlike the accept packets, so an order id is always present.
     */
    public CallToDispatcherPacket(int orderId) {
        super("call_to_dispatcher");
        this.orderId = orderId;
    }
}
