package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The type of an order, which decides what the driver may do with it.
 */
@Table(name = "OrderTypes")
public class OrderType extends Model {

    @Column(name = "name")
    public String name;

    @Column(name = "driverCanCallToDispatcher")
    public boolean driverCanCallToDispatcher;

    /**
     * OrderHandler looks rows up by name and updates them, so each name stays one row.
     */
    public OrderType() {
    }
}
