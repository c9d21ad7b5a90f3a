package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.EmploymentSettings;

/**
 * Asks the web server for the employment settings.
 */
public class EmploymentRequest extends HttpRequest<EmploymentSettings> {

    /**
     * The app only counts the answer's companyInfo entries.
     */
    public EmploymentRequest(App app) {
        super(app, "/employment", EmploymentSettings.class);
    }
}
