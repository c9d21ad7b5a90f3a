package com.cynorio.location;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.socket.packet.LocationPacket;

/**
 * Sends every new location to the dispatch server while connected to it.
 */
public class LocationSender implements LocationManager.LocationChangeListener {

    private final App app;

    public LocationSender(App app) {
        this.app = app;
    }

    @Override
    public void onLocationChanged(Location location) {
        // send connects when no socket is up, so this check drops locations while disconnected
        // instead of reconnecting.
        if (app.getClient().isConnected()) {
            app.getClient().send(new LocationPacket(location));
        }
    }
}
