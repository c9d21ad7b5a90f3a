package com.cynorio.http.request;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.json.CompaniesBatch;

import java.util.Locale;

/**
 * Asks the web server for the companies of a city, given by its id or as the city nearest a
 * location.
 */
public class CompaniesRequest extends HttpRequest<CompaniesBatch> {

    public CompaniesRequest(App app, long cityId) {
        // cityId 7 asks for "/companies?cityId=7".
        super(app, "/companies?cityId=" + cityId, CompaniesBatch.class);
    }

    public CompaniesRequest(App app, Location location) {
        // Locale.US keeps a dot as the decimal separator; 55.7558 is sent as "55.755800".
        super(app, String.format(Locale.US, "/companies?lat=%.6f&lng=%.6f",
                location.getLatitude(), location.getLongitude()), CompaniesBatch.class);
    }
}
