/*
 * Accepts an RBT order, sent as a frame with type "accept_rbt_order".
 */
package com.cynorio.socket.packet;

/**
 * Accepts an RBT order.
 */
public class AcceptRbtOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptRbtOrderPacket(Integer orderId, Integer time) {
        super("accept_rbt_order", orderId, time);
    }
}
