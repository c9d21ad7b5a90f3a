package com.cynorio.socket.packet;

/**
 * Asks for the tariff of extra services, sent after accepting an order.
 */
public class AddTariffPacket extends Packet {

    public AddTariffPacket() {
        // Carries no fields beyond its type; the request is the type alone.
        super("add_tariff");
    }
}
