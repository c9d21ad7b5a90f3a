/*
 * Accepts an own order, sent with the type "accept_order".
 */
package com.cynorio.socket.packet;

/**
 * Accepts an own order.
 */
public class AcceptOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptOrderPacket(Integer orderId, Integer time) {
        super("accept_order", orderId, time);
    }
}
