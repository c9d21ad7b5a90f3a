package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A delivery time the driver can offer when accepting an order: minutes and a button colour.
 */
@Table(name = "DeliveryTimes")
public class DeliveryTime extends Model {

    /** Minutes. */
    @Column(name = "time")
    public int time;

    /** Colour as #RRGGBB. */
    @Column(name = "color")
    public String color;

    /**
     * Rows come from the sign-in answer's deliveryTimes and are all replaced at each sign-in.
     */
    public DeliveryTime() {
    }
}
