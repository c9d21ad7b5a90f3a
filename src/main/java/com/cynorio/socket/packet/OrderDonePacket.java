package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.List;

/**
 * Closes an order with its payments and price: the meter's when the taximeter is used for it,
 * else the order's own.
 */
public class OrderDonePacket extends Packet {

    public final int orderId;
    public final List<PaymentData> payments;
    public final double price;

    public OrderDonePacket(App app, Order order, List<PaymentData> payments, Taximeter taximeter) {
        super("order_done");
        this.orderId = order.orderId;
        this.payments = payments;
        // The price is fixed when the packet is built. With the taximeter in use it is the rounded
        // meter price, e.g. 121 with step 5 rounded up gives 125.
        this.price = TaximeterHelper.isUseTaximeter(app, order) ? TaximeterHelper.getPrice(app, taximeter, order) : order.price;
    }
}
