package com.cynorio.http.request;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.Order;

import org.osmdroid.bonuspack.routing.Road;

import java.util.Locale;

/**
 * Asks the web server for the road from the driver's location to the order's point; without a
 * location it answers null without asking.
 */
public class RoadToClientRequest extends HttpRequest<Road> {
    private final Location location;

    public RoadToClientRequest(App app, Location location, Order order) {
        // With no location the path is null, and execute returns before using it.
        super(app, location == null ? null : String.format(Locale.US,
                "/route?fromLat=%.6f&fromLng=%.6f&toLat=%.6f&toLng=%.6f",
                location.getLatitude(), location.getLongitude(), order.lat, order.lng), Road.class);
        this.location = location;
    }

    @Override
    public Road execute() throws Exception {
        // Returns null without any I/O, so onResponse gets null rather than onException getting an
        // error.
        if (location == null) {
            return null;
        }
        return super.execute();
    }
}
