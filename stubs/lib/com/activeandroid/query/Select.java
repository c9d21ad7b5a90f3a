// A small stand-in for the ActiveAndroid library (not served by Maven Central), written from the
// app's calls; not the real library.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query: {@code new Select().from(Order.class).where(...)}.
 */
public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
