package com.cynorio.location;

import android.location.Location;

/**
 * Helpers for coordinates.
 */
public class LocationUtils {

    /**
     * The distance between two points in metres.
     */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // Android fills in a float in metres, which is widened to double.
        return results[0];
    }
}
