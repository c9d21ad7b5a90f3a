/*
 * Smoke test of the application that Robolectric starts. It checks that App builds its managers
 * and stores the current version code, and that a DeliveryTime survives a save and load. It also
 * checks that LaunchActivity fills its city spinner.
 */
package com.cynorio;

import android.widget.Spinner;

import com.cynorio.db.DeliveryTime;
import com.cynorio.ui.activity.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AppTest extends AppTestCase {

    @Test
    public void appBuildsItsServicesAndLaunchShowsTheCityPicker() throws Exception {
        assertNotNull(app.getDriversStatesManager());
        assertNotNull(app.getTaximeter());
        assertEquals(BuildConfig.VERSION_CODE, app.getPreferences().getCurrentVersion());
        DeliveryTime time = new DeliveryTime();
        time.time = 5;
        time.color = "#2E7D32";
        // save returns the new row id, and loading by that id reads the stored row back.
        assertEquals(5, DeliveryTime.load(DeliveryTime.class, time.save()).time);

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        // The spinner fills asynchronously, so the main looper is run until it holds four entries.
        waitFor(() -> cities.getCount() == 4);
        assertEquals("Berlin", cities.getAdapter().getItem(1).toString());
    }
}
