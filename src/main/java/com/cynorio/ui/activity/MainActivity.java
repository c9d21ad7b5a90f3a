/*
 * Hosts the broadcast orders list for tab 0 and a current-order button whose visibility follows
 * the stored current order id. The button is refreshed in onResume and, between onStart and
 * onStop, whenever PREF_CURRENT_ORDER_ID changes in the shared preferences. A click looks the
 * order up again and opens OrderPriceDialogFragment for it. Back asks for confirmation instead of
 * closing.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.preferences.Preferences;
import com.cynorio.ui.fragment.BroadcastOrdersFragment;
import com.cynorio.ui.fragment.dialog.ConfirmExitDialogFragment;
import com.cynorio.ui.fragment.dialog.OrderPriceDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Main screen after sign-in: the broadcast orders of tab 0 and, while there is a current order, a
 * button that opens the dialog to close it.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private View currentOrderButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with NEW_TASK finishes any activities above an existing MainActivity in its
        // task, so no screens stay on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout_container,
                            BroadcastOrdersFragment.newInstance(0, getString(R.string.broadcast_orders)))
                    .commit();
        }

        currentOrderButton = findViewById(R.id.main_button_current_order);
        currentOrderButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Looked up again on each click, since the row may have gone since the button was
                // last shown.
                Order order = getCurrentOrder();
                if (order != null) {
                    OrderPriceDialogFragment.show(order.getId(), MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening only while started keeps a hidden screen from updating; onResume then catches
        // changes made while stopped.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCurrentOrderButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Calling equals on the constant keeps a null key from throwing; other keys are ignored.
        if (Preferences.PREF_CURRENT_ORDER_ID.equals(key)) {
            updateCurrentOrderButton();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back alone never finishes this screen; the exit
        // dialog is shown instead.
        ConfirmExitDialogFragment.show(this);
    }

    /**
     * The stored current order, or null when there is none (id -1) or its row is gone.
     */
    private Order getCurrentOrder() {
        long currentOrderId = app.getPreferences().getCurrentOrderId();
        // Example: an id of -1 returns null without a query; 42 returns Order.get(42), which is
        // null when that row is gone.
        return currentOrderId > 0 ? Order.get(currentOrderId) : null;
    }

    private void updateCurrentOrderButton() {
        // GONE rather than INVISIBLE, so the button takes no space when there is no order.
        currentOrderButton.setVisibility(getCurrentOrder() != null ? View.VISIBLE : View.GONE);
    }
}
