package com.cynorio.reminder;

import com.cynorio.App;

/**
 * Reminds the driver of upcoming orders. Created by App; it does nothing yet.
 */
public class OrderReminder {

    private final App app;

    /**
     * Keeps app but calls nothing on it.
     */
    public OrderReminder(App app) {
        this.app = app;
    }
}
