/*
 * Accepts a UpUp order, sent as a frame with type "accept_upup_order".
 */
package com.cynorio.socket.packet;

/**
 * Accepts a UpUp order.
 */
public class AcceptUpUpOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptUpUpOrderPacket(Integer orderId, Integer time) {
        super("accept_upup_order", orderId, time);
    }
}
