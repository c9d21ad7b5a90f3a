/*
 * Each order frame becomes an upsert of the Order row keyed by the server id. The payment types of
 * the order and of its order type are then rewritten by deleting the old rows and inserting new
 * ones. Only the first frame for an id whose status is NEW leads to an offer; later frames only
 * update the row. Status then drives preferences: ACCEPTED or ON_ROUTE sets the current order id,
 * while DONE or CANCELED resets it to -1 only when this order was current. All countdown runners
 * share one daemon Timer, so their ticks run in turn on one thread.
 */
package com.cynorio.socket.handler;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.PaymentType;
import com.cynorio.preferences.Preferences;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Handles an "order" frame on the main thread: stores the order with its type and payment types,
 * offers a new order to the driver and keeps the current order id in step with its status.
 */
public class OrderHandler {

    private final App app;
    private final Gson gson = new Gson();
    private final Timer timer = new Timer(true);

    public OrderHandler(App app) {
        this.app = app;
    }

    public void handle(JsonObject frame) {
        OrderData data = gson.fromJson(frame.get("order"), OrderData.class);
        Order order = Order.get(data.orderId);
        // This is decided before save, because after save the row exists and a later frame for the
        // same id must not offer it again.
        boolean firstSeen = order == null;
        if (firstSeen) {
            order = new Order();
        }
        order.orderId = data.orderId;
        order.source = data.source;
        order.status = data.status;
        order.kind = data.kind;
        // A frame without an orderType clears the link rather than keeping the old type.
        order.type = data.orderType != null ? saveOrderType(data.orderType) : null;
        order.address = data.address;
        // The date is read as milliseconds since the epoch, as the Date(long) constructor expects.
        order.date = new Date(data.date);
        order.lat = data.lat;
        order.lng = data.lng;
        order.price = data.price;
        order.bonusesPaymentAmount = data.bonusesPaymentAmount;
        order.clientBonusBalance = data.clientBonusBalance;
        order.acceptable = data.acceptable;
        order.tabId = data.tabId;
        // Saving must come first: the payment types are linked by the order's row id, and a new
        // order gets that id only on save.
        order.save();
        List<PaymentType> oldTypes = PaymentType.getByOrderQuery(order.getId()).execute();
        // The payment types sent with the order replace all earlier ones of this order, and a
        // frame without any just deletes them.
        replacePaymentTypes(oldTypes, data.paymentTypes, order, null);

        Preferences preferences = app.getPreferences();
        if (firstSeen && order.isNewState()) {
            offer(order, preferences);
        }
        if (order.status == Order.Status.ACCEPTED || order.status == Order.Status.ON_ROUTE) {
            // This is set on every such frame, so the last accepted or on-route order seen becomes
            // the current one.
            preferences.setCurrentOrderId(order.orderId);
        } else if ((order.status == Order.Status.DONE || order.status == Order.Status.CANCELED)
                && preferences.getCurrentOrderId() == order.orderId) {
            // -1 marks that no order is current. A finished order that is not current leaves the
            // id alone; for example, with current 42 and order 7 done, the id stays 42.
            preferences.setCurrentOrderId(-1);
        }
    }

    /**
     * A personal order always opens the accept screen with its countdown; a broadcast one does so
     * (or shows a toast) only as the broadcast notification settings allow.
     */
    private void offer(Order order, Preferences preferences) {
        if (order.kind == Order.Kind.NONE) {
            // The runner is scheduled with delay 0 and period 1000 ms before the screen starts, so
            // its first run comes right away and then once a second.
            timer.schedule(new AcceptOrderActivity.AcceptOrderActivityRunner(app, order), 0, 1000);
            AcceptOrderActivity.start(app, order.orderId);
        } else if (order.kind == Order.Kind.BROADCAST && preferences.getMaxNotificationsForBroadcastOrder() > 0
                && !preferences.broadcastOrderNotificationIsActive()) {
            int type = preferences.getTypeNotificationsForBroadcastOrder();
            // Type 2 opens the accept screen with the lifetime from preferences, type 1 only shows
            // the address as a toast, and any other value does nothing.
            if (type == 2) {
                timer.schedule(new AcceptOrderActivity.AcceptOrderActivityRunner(app, order,
                        preferences.getLifetimeNotificationsForBroadcastOrder()), 0, 1000);
                AcceptOrderActivity.start(app, order.orderId);
            } else if (type == 1) {
                Utils.makeToast(app, order.address);
            }
        }
    }

    /**
     * Upserts the order type by name, with its payment types.
     */
    private OrderType saveOrderType(OrderTypeData data) {
        // Order types are matched by name, so two order types sent with the same name share one
        // row and the later frame's values win.
        OrderType type = new Select().from(OrderType.class).where("name = ?", data.name).executeSingle();
        if (type == null) {
            type = new OrderType();
        }
        type.name = data.name;
        type.driverCanCallToDispatcher = data.driverCanCallToDispatcher;
        type.save();
        // Unlike getByOrderTypeQuery, this query has no active filter, so inactive payment types
        // are removed as well.
        List<PaymentType> oldTypes = new Select().from(PaymentType.class).where("OrderTypeRow = ?", type.getId()).execute();
        replacePaymentTypes(oldTypes, data.paymentTypes, null, type);
        return type;
    }

    private void replacePaymentTypes(List<PaymentType> oldTypes, PaymentType[] carried, Order order, OrderType orderType) {
        for (PaymentType paymentType : oldTypes) {
            // Because old rows are deleted first, a type present in both the old and new lists
            // ends up as a new row, not an update.
            paymentType.delete();
        }
        if (carried == null) {
            return;
        }
        // Gson fills the carried types' fields; each is saved as a new row.
        for (PaymentType paymentType : carried) {
            // In each call one of the two links is null: order-linked types have no order type,
            // and type-linked types have no order.
            paymentType.order = order;
            paymentType.orderType = orderType;
            paymentType.save();
        }
    }

    /**
     * Posted every second of an accept countdown with the seconds left.
     */
    public static class OrderRejectTickEvent {

        private final long orderId;
        private final int counter;

        public OrderRejectTickEvent(long orderId, int counter) {
            this.orderId = orderId;
            this.counter = counter;
        }

        public long getOrderId() {
            return orderId;
        }

        public int getCounter() {
            return counter;
        }
    }

    /* The JSON shapes of the frame's "order" object. */

    private static class OrderData {
        int orderId;
        Order.Source source;
        Order.Status status;
        Order.Kind kind;
        String address;
        long date;
        double lat;
        double lng;
        double price;
        double bonusesPaymentAmount;
        double clientBonusBalance;
        boolean acceptable;
        int tabId;
        /**
         * This is null when the frame has no orderType, and handle then clears order.type.
         */
        OrderTypeData orderType;
        PaymentType[] paymentTypes;
    }

    private static class OrderTypeData {
        String name;
        boolean driverCanCallToDispatcher;
        PaymentType[] paymentTypes;
    }
}
