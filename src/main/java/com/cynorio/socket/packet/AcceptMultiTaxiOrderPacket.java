/*
 * Accepts a Multi Taxi order; the frame goes out with the type "accept_multitaxi_order".
 */
package com.cynorio.socket.packet;

/**
 * Accepts a Multi Taxi order.
 */
public class AcceptMultiTaxiOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptMultiTaxiOrderPacket(Integer orderId, Integer time) {
        super("accept_multitaxi_order", orderId, time);
    }
}
