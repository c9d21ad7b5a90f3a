/*
 * Copies latitude and longitude out of an Android Location when built, so later changes to that
 * Location do not reach the packet.
 */
package com.cynorio.socket.packet;

import android.location.Location;

/**
 * The driver's location.
 */
public class LocationPacket extends Packet {

    public final double lat;
    public final double lng;

    public LocationPacket(Location location) {
        super("location");
        lat = location.getLatitude();
        lng = location.getLongitude();
    }
}
