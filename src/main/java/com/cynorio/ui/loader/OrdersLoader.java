package com.cynorio.ui.loader;

import android.content.Context;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.cynorio.db.Order;

/**
 * Loads orders and loads them again whenever the orders table changes.
 */
public class OrdersLoader extends ModelLoader<Order> {

    /**
     * The query in from is run again on every reload, so pass it unexecuted.
     */
    public OrdersLoader(Context context, From from) {
        super(context, from);
    }
}
