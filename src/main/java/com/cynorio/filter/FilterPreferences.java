package com.cynorio.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorio.App;

/**
 * The broadcast order filter settings of one tab, kept in that tab's own preferences file.
 */
public class FilterPreferences {

    private final SharedPreferences preferences;

    public FilterPreferences(App app, int tabId) {
        // One private file per tab, so each tab's filters are kept apart.
        preferences = app.getSharedPreferences(getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    /**
     * Tab 3 gives "filter_tab_3". SocketHandler writes the server's filters under this same name.
     */
    public static String getTabPreferencesName(int tabId) {
        return "filter_tab_" + tabId;
    }

    /**
     * 0 keeps the list in date order; 1 sorts it by distance.
     */
    public int getSort() {
        // Stored as a string; a missing value reads as "0".
        return Integer.parseInt(preferences.getString("pref_sort", "0"));
    }

    public boolean isDestionationFilterEnabled() {
        return preferences.getBoolean("pref_destination_filter", false);
    }

    public boolean isPriceFilterEnabled() {
        return preferences.getBoolean("pref_price_filter", false);
    }

    public boolean isRadiusFilterEnabled() {
        return preferences.getBoolean("pref_radius_filter", false);
    }
}
