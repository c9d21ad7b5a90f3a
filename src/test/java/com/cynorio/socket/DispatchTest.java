/*
 * End-to-end tests of the socket path between the app and the local dispatch server. Frames pushed
 * by the server are checked as stored orders, offer screens, notifications, toasts and sounds.
 * Actions in the app are checked as frames the server received. setUp makes every MediaPlayer
 * report a one-minute clip and collects each player's shadow, so tests can follow the sound of an
 * offer. The helpers frame, next, offer and pref wrap the waits and lookups the tests repeat.
 * Tests that push orders sign in first through AppTestCase.
 */
package com.cynorio.socket;

import android.app.*;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.AppTestCase;
import com.cynorio.R;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.Order;
import com.cynorio.json.Company;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.ui.activity.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DispatchServer;

import static com.cynorio.preferences.Preferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DispatchTest extends AppTestCase {

    /**
     * The create listener adds shadows here while tests read them; a copy-on-write list allows
     * both. Index 0 is the first player created in a test.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Every source reports 60000 ms of audio with no preparation delay, so a player can reach
        // STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Waits until exactly count frames of the given type have been received, then returns the last
     * of them. If more than count arrive, the wait keeps failing until it times out.
     */
    private JsonObject frame(String type, int count) throws Exception {
        // A one-element array lets the lambda hand the frame out, because captured locals must be
        // effectively final.
        JsonObject[] last = new JsonObject[1];
        waitFor(() -> {
            int n = 0;
            for (String json : dispatch.received()) {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if (o.get("type").getAsString().equals(type)) {
                    last[0] = o;
                    n++;
                }
            }
            // Equality, not at-least, so a call such as frame("location", 1) also asserts that no
            // second location frame was sent.
            return n == count;
        });
        return last[0];
    }

    /**
     * Pops the next activity start that Robolectric recorded and asserts its target class. If
     * nothing was started, the call throws a NullPointerException instead of failing an assertion.
     */
    private Intent next(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ShadowNotificationManager notes() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Expects the offer screen for orderId to be the next activity started, waits for its
     * notification, and then builds the screen from that same intent.
     */
    private AcceptOrderActivity offer(long orderId) throws Exception {
        Intent intent = next(AcceptOrderActivity.class);
        // getLongExtra falls back to 0, so a missing id fails unless orderId is 0.
        assertEquals(orderId, intent.getLongExtra(AcceptOrderActivity.EXTRA_ID, 0));
        waitFor(() -> notes().size() > 0);
        return Robolectric.buildActivity(AcceptOrderActivity.class, intent).setup().get();
    }

    private void pref(String key, String value) {
        // commit writes synchronously, so the next push already sees the new setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    @Test
    public void signInFromAuthActivityOpensMain() throws Exception {
        Preferences prefs = app.getPreferences();
        Company company = new Company();
        company.id = 11;
        prefs.setCompany(company);
        // A row saved before sign-in. After auth, the table must hold two rows ordered by time,
        // and the second must have the colour #1565C0.
        DeliveryTime old = new DeliveryTime();
        old.color = "#000000";
        old.save();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // With a company already saved, LaunchActivity is expected to start AuthActivity next.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next(AuthActivity.class)).setup().get();
        EditText login = auth.findViewById(R.id.auth_editText_login);
        EditText password = auth.findViewById(R.id.auth_editText_password);
        View signIn = auth.findViewById(R.id.auth_button_sign_in);
        // Two incomplete attempts follow: a login with no password, then a blank login with a
        // password. Both must toast the same prompt and leave the stored login empty, so
        // whitespace counts as missing input.
        login.setText("fahrer-ü");
        signIn.performClick();
        login.setText("  ");
        password.setText("geheim");
        signIn.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.enter_login_and_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getLogin());

        // With both fields filled, the non-ASCII login must arrive unchanged in the auth frame and
        // in the preferences.
        login.setText("fahrer-ü");
        signIn.performClick();
        waitFor(prefs::isSessionOpened);
        assertEquals("fahrer-ü", frame("auth", 1).get("login").getAsString());
        // Only one frame reached the server, so the two rejected attempts sent nothing.
        assertEquals(1, dispatch.received().size());
        assertEquals("fahrer-ü", prefs.getLogin());
        assertEquals("geheim", prefs.getPassword());
        List<DeliveryTime> times = new Select().from(DeliveryTime.class).orderBy("time").execute();
        assertEquals(2, times.size());
        assertEquals("#1565C0", times.get(1).color);
        next(MainActivity.class);
    }

    @Test
    public void connectionLossClosesOffersAndShowsConnecting() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        signIn();
        // Order 7 opens an offer screen, and order 8 is awaited as a second notification.
        push(order(7, "NONE", "NEW"));
        AcceptOrderActivity activity = offer(7);
        push(order(8, "NONE", "NEW"));
        waitFor(() -> notes().size() == 2);

        // Dropping the server must finish the open offer, show a connecting dialog, mark the
        // client disconnected and remove both notifications.
        dispatch.stop();
        waitFor(activity::isFinishing);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertFalse(app.getClient().isConnected());
        waitFor(() -> notes().size() == 0);

        // A new server instance on port 47081 with the same data takes over. Its received list
        // starts empty, so the first auth frame after the manual send is counted as 1.
        dispatch = new DispatchServer(47081, new File("stubs/data.json"));
        dispatch.start();
        app.getClient().send(new AuthPacket("driver", "secret"));
        frame("auth", 1);
        waitFor(() -> !connecting.isShowing());
        // Closing from the client side must bring the connecting dialog back.
        app.getClient().close();
        assertFalse(app.getClient().isConnected());
        waitFor(connecting::isShowing);
    }

    @Test
    public void personalOrderCountsDownThenIsCancelled() throws Exception {
        // A timeout of 2 lets the offer expire within the test.
        app.getPreferences().setApplyOrderTimeout(2);
        signIn();
        JsonObject json = order(7, "NONE", "NEW");
        // A non-ASCII address checks that the notification text keeps it unchanged.
        json.addProperty("address", "Königstraße 5");
        push(json);
        AcceptOrderActivity activity = offer(7);
        Notification note = notes().getAllNotifications().get(0);
        assertEquals("Königstraße 5", shadowOf(note).getContentText());
        // The content intent carries the order id as a long, which is why it is compared with 7L.
        assertEquals(7L, shadowOf(note.contentIntent).getSavedIntent().getExtras().get(AcceptOrderActivity.EXTRA_ID));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        TextView reject = activity.findViewById(R.id.order_button_reject);
        // The reject button shows the running count as Reject(n).
        waitFor(() -> reject.getText().toString().startsWith("Reject("));

        // When the count runs out, the app itself sends cancel_order for order 7 with reason -2
        // and deletes the order. It must then finish the screen, clear the notification and move
        // the player to END.
        JsonObject cancel = frame("cancel_order", 1);
        assertEquals(7, cancel.get("orderId").getAsInt());
        assertEquals(-2, cancel.get("reason").getAsInt());
        assertNull(Order.get(7));
        waitFor(activity::isFinishing);
        waitFor(() -> notes().size() == 0 && players.get(0).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void broadcastOrderIsNotifiedAsTheSettingsSay() throws Exception {
        signIn();
        // With notifications hidden, order 21 is stored without a toast; the null check below
        // confirms this.
        pref(PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.hide_notifications));
        push(order(21, "BROADCAST", "NEW"));
        // A limit of 1 makes the next broadcast order show its address as a toast and start no
        // activity.
        pref(PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, "1");
        assertNull(ShadowToast.getTextOfLatestToast());
        JsonObject json = order(22, "BROADCAST", "NEW");
        json.addProperty("address", "Toast street 2");
        push(json);
        assertEquals("Toast street 2", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the activity type and a ten-second lifetime, order 23 opens an offer screen whose
        // Close button counts down. The bound left > 4 allows for the time spent waiting.
        pref(PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.notification_activity));
        pref(PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.ten_seconds));
        push(order(23, "BROADCAST", "NEW"));
        AcceptOrderActivity activity = offer(23);
        waitFor(app.getPreferences()::broadcastOrderNotificationIsActive);
        TextView close = activity.findViewById(R.id.order_button_reject);
        waitFor(() -> close.getText().toString().startsWith("Close("));
        int left = Integer.parseInt(close.getText().toString().replaceAll("\\D", ""));
        assertTrue(left > 4 && left <= 10);
        // While that broadcast notification is active, order 24 starts no new screen.
        push(order(24, "BROADCAST", "NEW"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusSetsAndClearsTheCurrentOrderAndCancelClosesTheOffer() throws Exception {
        signIn();
        Preferences prefs = app.getPreferences();
        // An ACCEPTED order becomes the current order without any offer screen. DONE resets the
        // current order to -1.
        push(order(31, "NONE", "ACCEPTED"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(31, prefs.getCurrentOrderId());
        push(order(31, "NONE", "DONE"));
        assertEquals(-1, prefs.getCurrentOrderId());
        push(order(32, "NONE", "ON_ROUTE"));
        // Cancelling order 31, which is not current, leaves order 32 current. Cancelling order 32
        // then clears the current order.
        push(order(31, "NONE", "CANCELED"));
        assertEquals(32, prefs.getCurrentOrderId());
        push(order(32, "NONE", "CANCELED"));
        assertEquals(-1, prefs.getCurrentOrderId());

        push(order(33, "NONE", "NEW"));
        AcceptOrderActivity activity = offer(33);
        // A server cancel of a NEW order closes its offer screen and removes its notification.
        push(order(33, "NONE", "CANCELED"));
        waitFor(activity::isFinishing);
        waitFor(() -> notes().size() == 0);
    }

    @Test
    public void locationIsSentOnlyWhileConnected() throws Exception {
        ShadowLocationManager system = shadowOf(app.getSystemService(LocationManager.class));
        // A fix arrives before sign-in. waitFor(() -> true) idles the looper once so the fix is
        // handled, and the exact count below shows it was not sent.
        system.simulateLocation(location(52.1));
        waitFor(() -> true);
        signIn();
        system.simulateLocation(location(52.2));
        assertEquals(52.2, frame("location", 1).get("lat").getAsDouble(), 1e-9);
        // Fix 52.3 arrives while the client is closed. After the second auth frame there is still
        // just one location frame.
        app.getClient().close();
        system.simulateLocation(location(52.3));
        waitFor(() -> true);
        app.getClient().send(new AuthPacket("driver", "secret"));
        frame("auth", 2);
        frame("location", 1);
    }

    private static Location location(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(13.4);
        // The elapsed time grows with latitude, so each later fix is newer: 52.1 gives 5.21e12 ns
        // and 52.2 gives 5.22e12 ns.
        l.setElapsedRealtimeNanos((long) (lat * 1e11));
        return l;
    }
}
