package com.cynorio.filter;

import com.cynorio.App;

/**
 * Manages the accepting of filtered orders. Created by App; it does nothing yet.
 */
public class OrderAcceptManager {

    private final App app;

    /**
     * Keeps app but calls nothing on it.
     */
    public OrderAcceptManager(App app) {
        this.app = app;
    }
}
