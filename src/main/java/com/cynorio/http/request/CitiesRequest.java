package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.City;

/**
 * Asks the web server for the list of cities.
 */
public class CitiesRequest extends HttpRequest<City[]> {

    /**
     * The answer is a JSON array of cities.
     */
    public CitiesRequest(App app) {
        super(app, "/cities", City[].class);
    }
}
