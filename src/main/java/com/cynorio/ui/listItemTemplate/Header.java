package com.cynorio.ui.listItemTemplate;

/**
 * A title row in a list, such as the day over that day's orders.
 */
public class Header implements Connectable {

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final String title;

    public Header(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
