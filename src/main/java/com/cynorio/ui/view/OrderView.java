/*
 * Compound row view that inflates the view_order layout into itself as a vertical LinearLayout and
 * shows one Order. setOrder copies the address, formats the date as 24-hour hours and minutes in
 * the device locale, and formats the price through Format.
 */
package com.cynorio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.utils.Format;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows an order's address, its time (HH:mm) and its price; usable in layouts.
 */
public class OrderView extends LinearLayout {

    private final TextView addressTextView;
    private final TextView timeTextView;
    private final TextView priceTextView;

    public OrderView(Context context) {
        this(context, null);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout must be inflated before the lookups below, because the three text views exist
        // only once view_order is attached to this layout.
        inflate(context, R.layout.view_order, this);
        addressTextView = findViewById(R.id.order_view_address);
        timeTextView = findViewById(R.id.order_view_time);
        priceTextView = findViewById(R.id.order_view_price);
    }

    /**
     * The order is read directly, so passing null throws.
     */
    public void setOrder(Order order) {
        addressTextView.setText(order.address);
        timeTextView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(order.date));
        // Format gives US digits with at most two decimals, so a price of 500.0 shows as "500" and
        // 12.5 shows as "12.5".
        priceTextView.setText(Format.formatDouble(order.price));
    }
}
