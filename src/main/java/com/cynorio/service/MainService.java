package com.cynorio.service;

/**
 * Holds the event posted when the driver leaves the app; no Android service is started.
 */
public class MainService {

    /**
     * Posted on exit: running countdowns stop.
     */
    public static class StopEvent {
    }
}
