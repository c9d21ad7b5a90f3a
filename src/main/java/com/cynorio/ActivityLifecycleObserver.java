package com.cynorio;

/**
 * Created by App and handed out through its getter; it does nothing yet.
 */
public class ActivityLifecycleObserver {

    /**
     * Takes no arguments and keeps no state.
     */
    public ActivityLifecycleObserver() {
    }
}
