package com.cynorio.news;

import com.cynorio.App;

/**
 * Notifies the driver of tasks from the dispatcher's PC. Created by App; it does nothing yet.
 */
public class PCTasksNotificationManager {

    private final App app;

    /**
     * Keeps app but calls nothing on it.
     */
    public PCTasksNotificationManager(App app) {
        this.app = app;
    }
}
