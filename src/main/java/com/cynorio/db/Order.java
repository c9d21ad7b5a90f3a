package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.ui.listItemTemplate.Connectable;

import java.util.Date;

/**
 * An order sent by the dispatch server, stored with the server's id in the OrderId column.
 */
@Table(name = "Orders")
public class Order extends Model implements Connectable {

    public enum Source {
        OWN, UPUP, MULTI_TAXI, RBT, EXCHANGE
    }

    public enum Status {
        NEW, ACCEPTED, ON_ROUTE, DONE, CANCELED
    }

    /**
     * NONE is offered to this driver only, BROADCAST to all drivers.
     */
    public enum Kind {
        NONE, BROADCAST
    }

    /**
     * This is the server's id, not the row id that getId() returns. PaymentType links to the row
     * id.
     */
    @Column(name = "OrderId")
    public int orderId;

    @Column(name = "source")
    public Source source;

    @Column(name = "status")
    public Status status;

    @Column(name = "kind")
    public Kind kind;

    /**
     * Shared row looked up by name; null when the frame carries no order type.
     */
    @Column(name = "type")
    public OrderType type;

    @Column(name = "address")
    public String address;

    @Column(name = "date")
    public Date date;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;

    @Column(name = "price")
    public double price;

    @Column(name = "bonusesPaymentAmount")
    public double bonusesPaymentAmount;

    @Column(name = "clientBonusBalance")
    public double clientBonusBalance;

    @Column(name = "acceptable")
    public boolean acceptable;

    /**
     * The same id names the tab's filter file, e.g. tab 3 opens "filter_tab_3".
     */
    @Column(name = "tabId")
    public int tabId;

    public Order() {
    }

    public boolean isNewState() {
        return status == Status.NEW;
    }

    public boolean isOnRouteState() {
        return status == Status.ON_ROUTE;
    }

    /**
     * The order with this server id, or null.
     */
    public static Order get(long orderId) {
        // Matches the server id, not the row id; gives null when no row matches.
        return new Select().from(Order.class).where("OrderId = ?", orderId).executeSingle();
    }

    /**
     * Broadcast orders of the tab that are neither cancelled nor done, newest first.
     */
    public static From getOrdersByTabQuery(int tabId) {
        // Returned unexecuted so callers can run it. Personal (NONE) orders never appear in it.
        return new Select().from(Order.class)
                .where("kind = ? AND tabId = ? AND status != ? AND status != ?",
                        Kind.BROADCAST, tabId, Status.CANCELED, Status.DONE)
                .orderBy("date DESC");
    }
}
