/*
 * Tests of the order offer screen, driven through the local dispatch server. open pushes a NEW
 * order with chosen field changes, builds the screen from the started intent and waits until the
 * address shows. The test listens on the app's event bus, so countdown tick events block on gate
 * while a screen loads. open arms the gate before the push and releases it afterwards; the
 * zero-count latch lets ticks pass at other times. click checks the types of the frames the server
 * receives after a click. routeAnswered, locate and the text helpers cover routes, location and
 * views.
 */
package com.cynorio.ui.activity;

import android.app.*;
import android.graphics.drawable.*;
import android.location.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.activeandroid.query.Select;
import com.cynorio.*;
import com.cynorio.db.*;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.socket.handler.OrderHandler;
import com.google.gson.*;
import org.junit.*;
import org.osmdroid.bonuspack.routing.Road;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import java.util.concurrent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AcceptOrderActivityTest extends AppTestCase {

    /**
     * The tick handler reads this field while open replaces it, so it is volatile. A count of 0
     * means ticks never wait.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        // Registration routes OrderRejectTickEvent to onEvent below.
        app.getEventBus().register(this);
        // Else Robolectric's keyguard calls the screen's null dismiss callback.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Holds countdown ticks while a screen loads: the screen reads a tick's order. */
    public void onEvent(OrderHandler.OrderRejectTickEvent event) throws InterruptedException {
        // The wait is capped at ten seconds, so a gate that is never released only delays a tick.
        gate.await(10, TimeUnit.SECONDS);
    }

    /** Pushes a new order (key, value changes) and builds the screen it starts. */
    private AcceptOrderActivity open(int id, String kind, Object... change) throws Exception {
        JsonObject order = order(id, kind, "NEW");
        // change holds name and value pairs at even and odd indexes. Each value goes through Gson,
        // so passing null writes a JSON null for that field.
        for (int i = 0; i < change.length; i += 2) order.add((String) change[i], new Gson().toJsonTree(change[i + 1]));
        // Armed before the push, so no tick for this order gets through until the screen has shown
        // its address.
        gate = new CountDownLatch(1);
        push(order);
        AcceptOrderActivity a = build();
        waitFor(() -> text(a, R.id.order_view_address).length() > 0);
        gate.countDown();
        return a;
    }

    private AcceptOrderActivity build() {
        return Robolectric.buildActivity(AcceptOrderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Clicks; checks the types of the frames sent next; returns the first. */
    private JsonObject click(View v, String... types) throws Exception {
        // n is taken before the click, so only the frames sent because of it are checked, at
        // positions n, n+1 and so on.
        int n = dispatch.received().size();
        v.performClick();
        // At least, not exactly, so frames sent after the expected ones do not break the wait.
        waitFor(() -> dispatch.received().size() >= n + types.length);
        JsonObject f = null;
        // The loop walks backwards, so f ends on the frame for the first type. For accept_order
        // and add_tariff, it returns the accept_order frame.
        for (int i = types.length; i-- > 0; ) {
            f = JsonParser.parseString(dispatch.received().get(n + i)).getAsJsonObject();
            assertEquals(types[i], f.get("type").getAsString());
        }
        return f;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(LinearLayout l, int i) {
        return ((TextView) l.getChildAt(i)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private void locate(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(13.4);
        // The screen reads this stored GPS fix as the last known location; no fix is delivered.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
    }

    /** Delivers the route answers asked so far (one thread, in order). */
    private void routeAnswered() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The request's execute only releases the latch. Once await returns, the route requests
        // queued before it have run, and the idle below delivers their results on the main thread.
        app.getRequestManager().execute(new RoadToClientRequest(app, null, null) {
            public Road execute() {
                done.countDown();
                return null;
            }
        });
        done.await(10, TimeUnit.SECONDS);
        waitFor(() -> true);
    }

    @Test
    public void showsOrderMapAndRoad() throws Exception {
        signIn();
        // The driver is 0.09 degrees of latitude north of the order at 52.52, 13.40, a
        // straight-line gap of about 10.007 km. The screen is expected to show 10.01 km and 36
        // min.
        locate(52.61);
        AcceptOrderActivity a = open(1, "NONE");
        assertEquals("Main street 1", text(a, R.id.order_view_address));
        waitFor(() -> shown(a, R.id.order_layout_map_info) == View.VISIBLE);
        assertEquals("10.01 km", text(a, R.id.order_textView_distance_to_client));
        assertEquals("36 min", text(a, R.id.order_textView_time_to_client));
        ImageView map = a.findViewById(R.id.order_imageView_map);
        // Picasso delivers 200 ms later on Robolectric's clock.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return map.getDrawable() instanceof BitmapDrawable;
        });
        // The map bitmap is expected at 0.6 of the image view's width, truncated to an int.
        assertEquals((int) (0.6 * map.getWidth()), ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void roadHiddenWithoutLocationOrRoute() throws Exception {
        // With the map preference off, the map image stays GONE. With no known location, the route
        // info stays GONE too.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_accept_order_map_visibility", false).commit();
        signIn();
        AcceptOrderActivity a = open(1, "NONE");
        routeAnswered();
        assertEquals(View.GONE, shown(a, R.id.order_layout_map_info));
        assertEquals(View.GONE, shown(a, R.id.order_imageView_map));
        // Even with a location at the order's own point, the route info stays GONE after the route
        // answer.
        locate(52.52);
        a = open(2, "NONE");
        routeAnswered();
        assertEquals(View.GONE, shown(a, R.id.order_layout_map_info));
    }

    @Test
    public void acceptSendsSourcesPacketAndTariff() throws Exception {
        signIn();
        // types is indexed by Source ordinal, so it needs one accept frame type per Source
        // constant, in declaration order.
        String[] types = {"order", "upup_order", "multitaxi_order", "rbt_order", "exchange_order"};
        for (Order.Source s : Order.Source.values()) {
            // Ids 20 plus the ordinal keep each source's order distinct within the one sign-in.
            AcceptOrderActivity a = open(20 + s.ordinal(), "NONE", "source", s);
            JsonObject accept = click(a.findViewById(R.id.order_button_accept), "accept_" + types[s.ordinal()], "add_tariff");
            assertEquals(20 + s.ordinal(), accept.get("orderId").getAsInt());
            // The plain accept button sends a time of -1.
            assertEquals(-1, accept.get("time").getAsInt());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void deliveryTimeButtons() throws Exception {
        signIn();
        // Order 1 is due in 870000 ms (14.5 min). The plain accept button is hidden, and two
        // delivery-time buttons, for 5 and 10 minutes, appear instead.
        AcceptOrderActivity a = open(1, "NONE", "date", System.currentTimeMillis() + 870000);
        assertEquals(View.GONE, shown(a, R.id.order_button_accept));
        LinearLayout buttons = a.findViewById(R.id.linearLayoutDeliveryTimeButtons);
        assertEquals(2, buttons.getChildCount());
        assertEquals("5 min", text(buttons, 0));
        assertEquals("10 min", text(buttons, 1));
        assertEquals(0xFF1565C0, ((ColorDrawable) buttons.getChildAt(1).getBackground()).getColor());
        assertEquals(10, click(buttons.getChildAt(1), "accept_order", "add_tariff").get("time").getAsInt());
        // At 930000 ms (15.5 min), the plain accept button shows again.
        assertEquals(View.VISIBLE, shown(open(2, "NONE", "date", System.currentTimeMillis() + 930000), R.id.order_button_accept));
        // An auth frame from the server adds a time-0 entry. An order due in 270000 ms (4.5 min)
        // then shows Time by the roads as its first button.
        dispatch.send("{\"type\":\"auth\",\"deliveryTimes\":[{\"time\":0,\"color\":\"#FF0000\"}]}");
        waitFor(() -> new Select().from(DeliveryTime.class).where("time = 0").executeSingle() != null);
        a = open(3, "NONE", "date", System.currentTimeMillis() + 270000);
        assertEquals("Time by the roads", text(a.findViewById(R.id.linearLayoutDeliveryTimeButtons), 0));
    }

    @Test
    public void rejectAndClose() throws Exception {
        signIn();
        AcceptOrderActivity a = open(3, "NONE");
        // Reject on a personal order first opens a dialog tagged with its class's simple name. The
        // order stays stored until the dialog is confirmed.
        a.findViewById(R.id.order_button_reject).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment ask = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        assertNotNull(Order.get(3));
        JsonObject cancel = click(((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE), "cancel_order");
        assertEquals(3, cancel.get("orderId").getAsInt());
        // A cancel confirmed by the user sends reason -1, while an expired countdown sends -2.
        assertEquals(-1, cancel.get("reason").getAsInt());
        assertNull(Order.get(3));
        // With the Window notification type, a broadcast offer's reject button reads Close. It
        // finishes the screen without deleting the order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_type_notifications_for_broadcast_order", "Window").commit();
        a = open(5, "BROADCAST");
        assertEquals("Close", text(a, R.id.order_button_reject));
        a.findViewById(R.id.order_button_reject).performClick();
        assertTrue(a.isFinishing());
        assertNotNull(Order.get(5));
        a = open(6, "BROADCAST");
        // Back closes a broadcast offer, but it is ignored on a personal offer (order 7).
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = open(7, "NONE");
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test
    public void callToDispatcher() throws Exception {
        signIn();
        AcceptOrderActivity a = open(1, "NONE");
        assertEquals(1, click(a.findViewById(R.id.order_button_call_to_dispatcher), "call_to_dispatcher").get("orderId").getAsInt());
        // Both driverCanCallToDispatcher false and a null orderType hide the call button.
        a = open(2, "NONE", "orderType", JsonParser.parseString("{\"name\":\"Ride\",\"driverCanCallToDispatcher\":false}"));
        assertEquals(View.GONE, shown(a, R.id.order_button_call_to_dispatcher));
        assertEquals(View.GONE, shown(open(3, "NONE", "orderType", null), R.id.order_button_call_to_dispatcher));
        // The screen is built for id 99, which has no stored order, and its call button answers
        // with a toast.
        AcceptOrderActivity.start(app, 99);
        build().findViewById(R.id.order_button_call_to_dispatcher).performClick();
        assertEquals("Action not allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownAndClosing() throws Exception {
        signIn();
        // The timeout is 2 while order 1 arrives and 30 afterwards. The first screen still runs
        // out and ends on Reject(0).
        app.getPreferences().setApplyOrderTimeout(2);
        AcceptOrderActivity a = open(1, "NONE");
        app.getPreferences().setApplyOrderTimeout(30);
        waitFor(a::isFinishing);
        assertEquals("Reject(0)", text(a, R.id.order_button_reject));
        a = open(2, "NONE");
        push(order(3, "NONE", "NEW"));
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        String tag = "AcceptOrderActivityRunner";
        // Notifications are tagged with AcceptOrderActivityRunner and keyed by order id.
        // Cancelling order 2 removes only its own notification.
        waitFor(() -> nm.getNotification(tag, 3) != null);
        push(order(2, "NONE", "CANCELED"));
        waitFor(a::isFinishing);
        assertNull(nm.getNotification(tag, 2));
        assertNotNull(nm.getNotification(tag, 3));
        // The screen is only created, not resumed. A tick event built with 3 and 0 is delivered
        // directly and must finish it.
        a = Robolectric.buildActivity(AcceptOrderActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        a.onEventMainThread(new OrderHandler.OrderRejectTickEvent(3, 0));
        assertTrue(a.isFinishing());
        // The timer may run a task once more after it is cancelled, as when the order was accepted.
        AcceptOrderActivity.AcceptOrderActivityRunner runner = new AcceptOrderActivity.AcceptOrderActivityRunner(app, Order.get(3));
        runner.cancel();
        runner.run();
        // Order 3 must still be stored after the cancelled runner runs.
        assertNotNull(Order.get(3));
    }
}
