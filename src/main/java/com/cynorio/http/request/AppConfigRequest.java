package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.AppConfig;

/**
 * Asks the web server for the app config.
 */
public class AppConfigRequest extends HttpRequest<AppConfig> {

    /**
     * Fixed path; the server address and port are read from preferences on each call.
     */
    public AppConfigRequest(App app) {
        super(app, "/config", AppConfig.class);
    }
}
