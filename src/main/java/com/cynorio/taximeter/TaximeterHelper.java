package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.preferences.Preferences;

/**
 * Whether an order's price comes from the taximeter, and the meter's price rounded as the company
 * asks.
 */
public class TaximeterHelper {

    /**
     * True when the taximeter is on and the order has no price of its own, or the meter is to be
     * used for priced orders too.
     */
    public static boolean isUseTaximeter(App app, Order order) {
        Preferences preferences = app.getPreferences();
        // An order priced at zero or less counts as having no price of its own.
        return preferences.isTaximeterEnabled() && (order.price <= 0
                || preferences.getSharedPreferences().getBoolean(Preferences.PREF_USE_TAXIMETER_FOR_ORDER_WITH_PRICE, false));
    }

    /**
     * The meter's price in steps of getRoundPrice(): up when getRoundPriceUp(), else to the
     * nearest. Example: 123 with step 5 gives 125 either way; 121 gives 125 up, 120 nearest.
     */
    public static double getPrice(App app, Taximeter taximeter, Order order) {
        double price = taximeter.getPrice();
        double step = app.getPreferences().getRoundPrice();
        // A step of zero or below means no rounding, which also avoids dividing by zero.
        if (step <= 0) {
            return price;
        }
        double steps = price / step;
        // Math.round takes halves up: 122.5 with step 5 is 24.5 steps, giving 25 steps, so 125.
        return (app.getPreferences().getRoundPriceUp() ? Math.ceil(steps) : Math.round(steps)) * step;
    }
}
