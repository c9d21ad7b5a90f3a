/*
 * Shows two check boxes bound to one tab's preferences file, whose name
 * FilterPreferences.getTabPreferencesName derives from the tab id in the intent. Each box reads
 * its value once in onCreate and writes back with apply on every toggle, so neither a save button
 * nor an onPause step is needed.
 */
package com.cynorio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cynorio.R;
import com.cynorio.filter.FilterPreferences;

/**
 * Filter settings of one broadcast orders tab, kept in that tab's own preferences file: whether
 * the filter is on, and the sort ("0" none, "1" by distance). Each change is saved at once.
 */
public class BroadcastFilterSettingsActivity extends BaseActivity {

    /**
     * Intent extra keys; start and onCreate must use the same ones.
     */
    private static final String EXTRA_TAB_ID = "tab_id_extra";
    private static final String EXTRA_TAB_NAME = "tab_name_extra";
    /**
     * Keys inside the tab's file; the sort is stored as the string "1" or "0", not as a boolean.
     */
    private static final String PREF_FILTER_ENABLE = "pref_filter_enable";
    private static final String PREF_SORT = "pref_sort";

    public static void start(Activity activity, int tabId, String tabName) {
        Intent intent = new Intent(activity, BroadcastFilterSettingsActivity.class);
        intent.putExtra(EXTRA_TAB_ID, tabId);
        intent.putExtra(EXTRA_TAB_NAME, tabName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_filter_settings);
        setTitle(getIntent().getStringExtra(EXTRA_TAB_NAME));

        // With no tab id extra this falls back to tab 0, the tab MainActivity shows.
        int tabId = getIntent().getIntExtra(EXTRA_TAB_ID, 0);
        final SharedPreferences preferences =
                getSharedPreferences(FilterPreferences.getTabPreferencesName(tabId), Context.MODE_PRIVATE);

        CheckBox enableCheckBox = findViewById(R.id.filter_checkBox_enable);
        // The stored value is set before the listener is attached, so restoring it does not
        // trigger a write.
        enableCheckBox.setChecked(preferences.getBoolean(PREF_FILTER_ENABLE, false));
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(PREF_FILTER_ENABLE, isChecked).apply();
            }
        });

        CheckBox sortCheckBox = findViewById(R.id.filter_checkBox_sort_by_distance);
        // Any stored sort other than "1" shows unchecked; unchecking then writes "0", so other
        // values are replaced.
        sortCheckBox.setChecked("1".equals(preferences.getString(PREF_SORT, "0")));
        sortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putString(PREF_SORT, isChecked ? "1" : "0").apply();
            }
        });
    }
}
