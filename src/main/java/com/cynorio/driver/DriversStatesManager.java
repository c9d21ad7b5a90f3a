package com.cynorio.driver;

import com.cynorio.App;

/**
 * Keeps the states of the drivers. Created by App; it does nothing yet.
 */
public class DriversStatesManager {

    private final App app;

    public DriversStatesManager(App app) {
        this.app = app;
    }
}
