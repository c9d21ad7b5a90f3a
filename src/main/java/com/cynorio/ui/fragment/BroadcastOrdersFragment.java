/*
 * Shows one tab's orders from the local database as a list with a date header before each group of
 * orders. The tab id comes from the arguments and picks the tab's filter preferences file, the
 * loader id and the orders query. Each loader delivery is sorted by distance from the last known
 * location when the tab's sort setting is nonzero, then shown only while the session is open.
 * Between onStart and onStop the fragment watches app preferences and clears the list when the
 * session closes. Tapping an order opens the accept screen unless a held order or the order's own
 * flag blocks it.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.location.LocationUtils;
import com.cynorio.preferences.Preferences;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.adapter.OrdersAdapter;
import com.cynorio.ui.listItemTemplate.Connectable;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BroadcastOrdersFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAB_ID_ARG = "tab_id_arg";
    public static final String TAB_NAME_ARG = "tab_name_arg";
    /**
     * Formats the date shown in each header.
     */
    private final DateFormat dateFormat = TimeUtils.getDateFormat();
    private int tabId;
    /**
     * Initial list handed to the adapter; fetchData builds a fresh local list and passes it
     * through setData instead of filling this one.
     */
    private List<Connectable> list = new ArrayList<>();
    private OrdersAdapter ordersAdapter;
    /**
     * Stays false until setAdapterEnabled runs with an adapter present; then it mirrors the
     * session-opened preference.
     */
    private boolean enabled;
    private ImageButton filtersButton;
    /**
     * The tab's own filter file, named from tabId; onResume reads the filter-enable flag from it.
     */
    private SharedPreferences preferences;
    private View.OnClickListener filtersButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // Without arguments there is no tab name, so a tap does nothing.
            if (getArguments() != null) {
                String tabName = getArguments().getString(TAB_NAME_ARG);
                BroadcastFilterSettingsActivity.start(getActivity(), tabId, tabName);
            }
        }
    };

    public static BroadcastOrdersFragment newInstance(int tabId, String name) {
        BroadcastOrdersFragment fragment = new BroadcastOrdersFragment();
        Bundle args = new Bundle();
        args.putInt(TAB_ID_ARG, tabId);
        args.putString(TAB_NAME_ARG, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments tabId stays 0, which still names a preferences file and a loader
            // id.
            tabId = getArguments().getInt(TAB_ID_ARG);
        }

        preferences =
                getContext().getSharedPreferences(FilterPreferences.getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so ordersAdapter exists and the session check can clear it
        // before any data arrives.
        setAdapterEnabled();
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume, so a filter toggled in the settings screen updates the icon when
        // the user comes back.
        boolean isEnable = preferences.getBoolean("pref_filter_enable", false);
        filtersButton.setImageResource(isEnable ? R.drawable.ic_filter_on
                                                : R.drawable.ic_filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_broadcast_orders, container, false);
        filtersButton = layout.findViewById(R.id.broadcast_button_filters);

        filtersButton.setOnClickListener(filtersButtonClickListener);
        // Visibility is decided once per view creation: shown when any of the destination, price
        // or radius filters is enabled.
        filtersButton.setVisibility(isShowFilterButton() ? View.VISIBLE : View.GONE);

        RecyclerView listView = layout.findViewById(R.id.broadcast_orders_recyclerView);
        listView.setLayoutManager(new LinearLayoutManager(app.getApplicationContext()));
        ordersAdapter = new OrdersAdapter(getContext(), list, tabId, getFragmentManager());
        ordersAdapter.setOnOrderClickListener(new OrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                showOrder(order);
            }
        });
        listView.setAdapter(ordersAdapter);

        return layout;
    }

    private void loadOrders() {
        // The tab id is used as the loader id, and onCreateLoader gets it back as id to build the
        // tab's query. initLoader reuses an existing loader with that id instead of creating a new
        // one.
        LoaderManager.getInstance(this).initLoader(tabId, null, new LoaderManager.LoaderCallbacks<List<Order>>() {
            @NonNull
            @Override
            public Loader<List<Order>> onCreateLoader(int id, @Nullable Bundle args) {
                return new ModelLoader<>(getActivity(), Order.getOrdersByTabQuery(id));
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> data) {
                FilterPreferences filterPreferences = new FilterPreferences(app, tabId);
                Location lastLocation = app.getLocationManager().getLastLocation();

                // Sort 0 or no known location keeps the query's order. Otherwise data is sorted in
                // place by ascending distance, which is computed again for each comparison.
                if (lastLocation != null && filterPreferences.getSort() != 0) {
                    final double lat = lastLocation.getLatitude();
                    final double lng = lastLocation.getLongitude();

                    Collections.sort(data, new Comparator<Order>() {
                        @Override
                        public int compare(Order o1, Order o2) {
                            return Double.compare(LocationUtils.distanceBetween(lat, lng, o1.lat, o1.lng),
                                    LocationUtils.distanceBetween(lat, lng, o2.lat, o2.lng));
                        }
                    });
                }

                // With a closed session the list stays as setAdapterEnabled cleared it.
                if (app.getPreferences().isSessionOpened()) {
                    fetchData(data);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<Order>> loader) { }
        });
    }

    private boolean isShowFilterButton() {
        FilterPreferences filterPreferences = new FilterPreferences(app, tabId);

        return  filterPreferences.isDestionationFilterEnabled() ||
                filterPreferences.isPriceFilterEnabled() ||
                filterPreferences.isRadiusFilterEnabled();
    }

    /**
     * Puts a header before the first order and before each order whose predecessor's date
     * TimeUtils.isFirstDateAfter reports as after its own. For example, orders o1, o2, o3 where
     * only the o2/o3 pair matches become [H(o1), o1, o2, H(o3), o3]. An empty list leaves the
     * adapter reset and empty.
     */
    private void fetchData(List<Order> orders) {
        ordersAdapter.resetData();
        if (!orders.isEmpty()) {
            ArrayList<Connectable> list = new ArrayList<>();
            list.add(new Header(dateFormat.format(orders.get(0).date)));
            list.add(orders.get(0));
            for (int i = 1; i < orders.size(); i++) {
                if (TimeUtils.isFirstDateAfter(orders.get(i - 1).date, orders.get(i).date)) {
                    list.add(new Header(dateFormat.format(orders.get(i).date)));
                }
                list.add(orders.get(i));
            }
            ordersAdapter.setData(list);
        }
    }

    public void showOrder(Order order) {
        // The reservation warning needs all of: a held order id above 0, a tapped order in the new
        // state, and a held order not on route. Since order is checked for null first, a null
        // order never reaches Order.get.
        if (app.getPreferences().getCurrentOrderId() > 0 && order != null && order.isNewState()
                && !Order.get(app.getPreferences().getCurrentOrderId()).isOnRouteState()) {
            Utils.makeToast(getActivity(), getString(R.string.order_reservation_warning));
        } else {
            // A null order falls through both branches and does nothing; an order that is not
            // acceptable only shows a toast.
            if (order != null && !order.acceptable) {
                Utils.makeToast(getActivity(), getString(R.string.order_accept_not_allowed));
            } else if (order != null) {
                AcceptOrderActivity.start(app, order.orderId);
            }
        }
    }

    private void setAdapterEnabled() {
        // Does nothing before the view exists. Reopening the session only sets the flag; this
        // method reloads nothing by itself.
        if (ordersAdapter != null) {
            enabled = app.getPreferences().isSessionOpened();
            if (!enabled) {
                ordersAdapter.resetData();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This listens to the app-wide preferences, not the tab file, and only while the fragment
        // is started.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Preferences.PREF_IS_SESSION_OPENED.equals(key)) {
            setAdapterEnabled();
        }
    }
}
