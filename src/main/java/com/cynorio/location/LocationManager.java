/*
 * One system listener is registered with both the GPS and the network provider on the main looper,
 * with a 5000 ms minimum interval and a 10 m minimum distance. Fixes from either source therefore
 * arrive as one stream. Each fix replaces lastLocation and is handed to the registered listeners.
 * getLastLocation compares that cached fix by timestamp with the system's last known fixes. A
 * provider that is missing or not permitted is skipped without error, and its getter then returns
 * null.
 */
package com.cynorio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.cynorio.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to Android's GPS and network providers, keeps the newest location and tells every
 * listener of each new one.
 */
public class LocationManager {
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;

    private final android.location.LocationManager systemManager;
    private final List<LocationChangeListener> listeners = new ArrayList<>();
    private Location lastLocation;

    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Cached so that getLastLocation can also use a fix delivered here when the system's
            // last-known cache holds something older.
            lastLocation = location;
            // A copy, since a listener may remove itself while being told.
            for (LocationChangeListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager(App app) {
        systemManager = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers share systemListener, so lastLocation holds whichever fix came last, not
        // necessarily the most accurate one.
        requestUpdates(android.location.LocationManager.GPS_PROVIDER);
        requestUpdates(android.location.LocationManager.NETWORK_PROVIDER);
    }

    private void requestUpdates(String provider) {
        try {
            systemManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, systemListener,
                    Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission granted or no such provider on this device: no updates from it.
        }
    }

    public Location getLastGpsLocation() {
        return getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    public Location getLastNetworkLocation() {
        return getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    private Location getLastKnownLocation(String provider) {
        try {
            return systemManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // The same null is returned when the provider has no fix yet, so callers of both
            // getters must handle null.
            return null;
        }
    }

    /**
     * The newest of the last update got here and the system's last known GPS and network fixes.
     */
    public Location getLastLocation() {
        Location result = newer(lastLocation, getLastGpsLocation());
        return newer(result, getLastNetworkLocation());
    }

    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // A tie keeps a. For example, if all three fixes are stamped 1000, the cached update wins
        // over the GPS fix, and that result then wins over the network fix.
        return b.getTime() > a.getTime() ? b : a;
    }

    public void addLocationChangeListener(LocationChangeListener listener) {
        // Adding the same listener twice is ignored, so no listener is ever told twice about one
        // update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLocationChangeListener(LocationChangeListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }
}
