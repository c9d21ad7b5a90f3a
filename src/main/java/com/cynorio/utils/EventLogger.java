package com.cynorio.utils;

import com.cynorio.App;

/**
 * Event logging hook that App calls at start; it records nothing.
 */
public class EventLogger {

    private EventLogger() {
    }

    /**
     * Does nothing, so any App, null included, may be passed.
     */
    public static void create(App app) {
    }
}
