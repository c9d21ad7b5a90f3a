package com.cynorio.news;

import com.cynorio.App;

/**
 * Manages the company's newsletters. Created by App; it does nothing yet.
 */
public class NewsletterManager {

    private final App app;

    /**
     * Keeps app but calls nothing on it.
     */
    public NewsletterManager(App app) {
        this.app = app;
    }
}
