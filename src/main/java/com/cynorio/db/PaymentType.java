/*
 * Each query returns an unexecuted From, so a caller can add conditions, execute it as a list or
 * take a single row. A payment type row points at either one order through OrderRow or one order
 * type through OrderTypeRow. The order-type query also matches the active flag, so inactive types
 * of the same order type are left out of its result.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

/**
 * A way to pay for an order, tied either to one order or to an order type, with its limits.
 */
@Table(name = "PaymentTypes")
public class PaymentType extends Model {

    @Column(name = "typeId")
    public int typeId;

    @Column(name = "name")
    public String name;

    @Column(name = "inputCheckNumber")
    public boolean inputCheckNumber;

    @Column(name = "bonus")
    public boolean bonus;

    @Column(name = "bankCard")
    public boolean bankCard;

    @Column(name = "active")
    public boolean active;

    @Column(name = "minPayment")
    public double minPayment;

    @Column(name = "minPaymentPercent")
    public double minPaymentPercent;

    @Column(name = "maxPayment")
    public double maxPayment;

    @Column(name = "maxPaymentPercent")
    public double maxPaymentPercent;

    @Column(name = "OrderRow")
    public Order order;

    @Column(name = "OrderTypeRow")
    public OrderType orderType;

    public PaymentType() {
    }

    /**
     * orderRowId is the order's ActiveAndroid row id from getId(), not the server's OrderId
     * column.
     */
    public static From getByOrderQuery(long orderRowId) {
        return new Select().from(PaymentType.class).where("OrderRow = ?", orderRowId);
    }

    public static From getByOrderTypeQuery(long orderTypeRowId, boolean active) {
        return new Select().from(PaymentType.class).where("OrderTypeRow = ? AND active = ?", orderTypeRowId, active);
    }

    @Override
    public String toString() {
        // The display text is the name alone, so a type whose name was never set prints as null.
        return name;
    }
}
