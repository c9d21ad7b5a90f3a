/*
 * Accepts an exchange order; the frame goes out with the type "accept_exchange_order".
 */
package com.cynorio.socket.packet;

/**
 * Accepts an exchange order.
 */
public class AcceptExchangeOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptExchangeOrderPacket(Integer orderId, Integer time) {
        super("accept_exchange_order", orderId, time);
    }
}
