/*
 * Robolectric tests of MainActivity's broadcast order list, its filter button and settings, and
 * the exit dialog. Orders reach the app through push from AppTestCase after signIn, and main
 * builds the activity while keeping its controller so a test can pause and resume it. rows lays
 * the RecyclerView out and reads it back as one comma-separated string of day headers and order
 * addresses. The tests compare that string with ones built from h and the addresses o gives. at
 * places each order at noon on a day counted from today.
 */
package com.cynorio.ui.activity;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.AppTestCase;
import com.cynorio.R;
import com.cynorio.service.MainService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    /**
     * Fragment tag of the exit confirmation dialog looked up by exit.
     */
    private static final String EXIT = "ConfirmExitDialogFragment";
    /**
     * Kept so the filter test can pause, stop, start and resume the same activity.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity a;
    private RecyclerView list;

    @Test
    public void listsOpenBroadcastOrdersOfTabZeroUnderDayHeaders() throws Exception {
        // o gives open broadcast orders of tab 0; the cancelled, done, tab 1 and non-broadcast
        // orders must not appear.
        signIn();
        push(o(1, 0, at(1)));
        push(o(2, 0, at(2)));
        push(o(3, 0, at(1) + 60000));
        push(order(4, "BROADCAST", "CANCELED"));
        push(order(5, "BROADCAST", "DONE"));
        push(o(6, 1, at(1)));
        push(order(7, "NONE", "ACCEPTED"));
        main();
        // Later days come first and, within a day, later times: tomorrow's #3 at 12:01 precedes #1
        // at noon. Order 8 at 12:00:30 arrives after the list is shown and is inserted between
        // them.
        waitFor(() -> rows().equals(h(2) + "#2," + h(1) + "#3,#1,"));
        push(o(8, 0, at(1) + 30000));
        waitFor(() -> rows().equals(h(2) + "#2," + h(1) + "#3,#8,#1,"));
    }

    @Test
    public void tapOpensOrderUnlessNotAcceptableOrCurrentNotOnRoute() throws Exception {
        signIn();
        push(o(1, 0, at(1)));
        JsonObject no = o(2, 0, at(2));
        no.addProperty("acceptable", false);
        push(no);
        main();
        waitFor(() -> rows().equals(h(2) + "#2," + h(1) + "#1,"));
        // Children are header, #2, header, #1, so index 3 is order 1 and index 1 is the order
        // marked not acceptable.
        list.getChildAt(3).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptOrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra(AcceptOrderActivity.EXTRA_ID, 0));
        list.getChildAt(1).performClick();
        assertEquals(a.getString(R.string.order_accept_not_allowed), ShadowToast.getTextOfLatestToast());
        // Order 9, accepted but not on route, blocks opening others with a warning. The earlier
        // intent was already taken off the queue, so null shows nothing new started. Once order 9
        // is ON_ROUTE the tap opens again.
        push(order(9, "NONE", "ACCEPTED"));
        list.getChildAt(3).performClick();
        assertEquals(a.getString(R.string.order_reservation_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        push(order(9, "NONE", "ON_ROUTE"));
        list.getChildAt(3).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void filterButtonShowsWhenSignInOffersAFilterAndItsSettingsSortList() throws Exception {
        // Before signIn the filter button is hidden.
        main();
        assertEquals(View.GONE, a.findViewById(R.id.broadcast_button_filters).getVisibility());
        signIn();
        Location here = new Location("gps");
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        // The driver is at 48.1, 11.5; order 1 lies at 11.6 and order 3 at 11.600007, about half a
        // metre farther at this latitude, while order 2 gets no coordinates here.
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        JsonObject near = o(1, 0, at(1));
        near.addProperty("lat", 48.1);
        near.addProperty("lng", 11.6);
        push(near);
        push(o(2, 0, at(2)));
        JsonObject halfAMetreFarther = o(3, 0, at(1) + 60000);
        halfAMetreFarther.addProperty("lat", 48.1);
        halfAMetreFarther.addProperty("lng", 11.600007);
        push(halfAMetreFarther);
        main();
        ImageButton button = a.findViewById(R.id.broadcast_button_filters);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.ic_filter, shadowOf(button.getDrawable()).getCreatedFromResId());
        waitFor(() -> rows().equals(h(2) + "#2," + h(1) + "#3,#1,"));

        // The click queues the settings intent. The main activity is paused and stopped as if
        // covered, and resumed after the settings change so it picks them up.
        button.performClick();
        mc.pause().stop();
        BroadcastFilterSettingsActivity settings = Robolectric.buildActivity(BroadcastFilterSettingsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.broadcast_orders), settings.getTitle());
        settings.findViewById(R.id.filter_checkBox_enable).performClick();
        settings.findViewById(R.id.filter_checkBox_sort_by_distance).performClick();
        mc.start().resume();
        // With the filter on the icon changes and the list is sorted by distance: one h(1) header,
        // then #1, #3 and #2 last.
        assertEquals(R.drawable.ic_filter_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        waitFor(() -> rows().equals(h(1) + "#1,#3,#2,"));
    }

    @Test
    public void droppedConnectionClosesTheSessionAndEmptiesTheList() throws Exception {
        signIn();
        push(o(1, 0, at(1)));
        main();
        waitFor(() -> rows().equals(h(1) + "#1,"));
        // Stopping the dispatch server empties the list, and a new MainActivity shows nothing
        // either.
        dispatch.stop();
        waitFor(() -> rows().isEmpty());
        main();
        // The sleep gives background work time to post to the main looper, and idling runs what
        // was posted before the list is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", rows());
    }

    @Test
    public void backAsksToExitOkShutsDownCancelKeepsAll() throws Exception {
        signIn();
        // Set false so the positive button can be seen setting it back.
        app.getPreferences().setAskForEmployments(false);
        Stops stops = new Stops();
        app.getEventBus().register(stops);
        main();
        // Cancel posts no StopEvent, keeps the client connected and the dispatch-client thread
        // alive, and leaves the activity open.
        exit(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, stops.n);
        assertTrue(app.getClient().isConnected() && standInReads());
        assertFalse(a.isFinishing() || app.getPreferences().askEmployments());

        // OK posts exactly one StopEvent, disconnects, ends the thread, finishes the activity and
        // sets askEmployments.
        exit(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stops.n);
        waitFor(() -> !app.getClient().isConnected() && !standInReads());
        assertTrue(a.isFinishing() && app.getPreferences().askEmployments());
    }

    /**
     * Counts StopEvents delivered through the app's event bus.
     */
    public static class Stops {
        public int n;

        public void onEvent(MainService.StopEvent event) {
            n++;
        }
    }

    /**
     * Back opens the dialog; the given button is clicked and the test waits until the fragment is
     * removed again.
     */
    private void exit(int button) throws Exception {
        a.onBackPressed();
        FragmentManager f = a.getSupportFragmentManager();
        waitFor(() -> f.findFragmentByTag(EXIT) != null);
        ((AlertDialog) ((DialogFragment) f.findFragmentByTag(EXIT)).getDialog()).getButton(button).performClick();
        waitFor(() -> f.findFragmentByTag(EXIT) == null);
    }

    /**
     * True while any live thread is named dispatch-client.
     */
    private static boolean standInReads() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("dispatch-client") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private void main() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        a = mc.get();
        list = a.findViewById(R.id.broadcast_orders_recyclerView);
    }

    /** The laid out rows: header titles and order addresses. */
    private String rows() {
        // The list is measured and laid out at 480 by 9000 pixels before reading, so rows pushed
        // since the last pass are bound, and the tall height leaves room for every row of these
        // tests.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(9000, EXACTLY));
        list.layout(0, 0, 480, 9000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Header rows are TextViews themselves; order rows give the text of their address
            // view. Each text is followed by a comma, so an empty list gives the empty string.
            s.append(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.order_view_address))).getText()).append(',');
        }
        return s.toString();
    }

    private static JsonObject o(int id, int tab, long date) {
        // An open broadcast order whose address #id makes its row recognisable in rows.
        JsonObject o = order(id, "BROADCAST", "NEW");
        o.addProperty("tabId", tab);
        o.addProperty("date", date);
        o.addProperty("address", "#" + id);
        return o;
    }

    /** Noon, n days from today. */
    private static long at(int n) {
        // Noon keeps offsets of a minute on the same day, so at(1) plus 60000 is 12:01 tomorrow,
        // under the same header.
        Calendar c = Calendar.getInstance();
        c.set(HOUR_OF_DAY, 12);
        c.set(MINUTE, 0);
        c.set(SECOND, 0);
        c.set(MILLISECOND, 0);
        c.add(DATE, n);
        return c.getTimeInMillis();
    }

    private static String h(int n) {
        // The comma matches the separator rows puts after each header.
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(at(n))) + ",";
    }
}
