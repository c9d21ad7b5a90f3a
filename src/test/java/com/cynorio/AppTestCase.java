package com.cynorio;

import android.os.Looper;

import com.cynorio.db.Order;
import com.cynorio.json.Company;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.AuthPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import standin.DispatchServer;
import standin.WebServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The App from the manifest, with the web and dispatch stand-ins on the ports of the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected App app;
    protected WebServer web;
    protected DispatchServer dispatch;

    @Before
    public void startServers() throws Exception {
        // The App that Robolectric built from the manifest for this test.
        app = (App) RuntimeEnvironment.getApplication();
        // Relative to the working directory, and the same file feeds both servers.
        File data = new File("stubs/data.json");
        web = new WebServer(47080, data);
        web.start();
        dispatch = new DispatchServer(47081, data);
        dispatch.start();
    }

    @After
    public void stopServers() {
        // As on exit: running countdowns stop, the connection closes.
        app.getEventBus().post(new MainService.StopEvent());
        // The client closes before the dispatch server stops, so the app ends the connection
        // itself.
        app.getClient().close();
        dispatch.stop();
        web.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms make the ten seconds. Each round first runs the queued main-thread
        // work, then checks.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep lets the network threads move on between checks.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Signs in through the dispatch stand-in, with a company saved as LaunchActivity saves it. */
    protected void signIn() throws Exception {
        Company company = new Company();
        company.id = 11;
        company.name = "City Taxi";
        // The company has to be stored before auth is sent.
        app.getPreferences().setCompany(company);
        app.getClient().send(new AuthPacket("driver", "secret"));
        // The session opens only when the server answers the auth packet.
        waitFor(() -> app.getPreferences().isSessionOpened());
    }

    /** An order as the dispatch server describes it: a personal new one due in an hour. */
    protected static JsonObject order(int orderId, String kind, String status) {
        JsonObject order = JsonParser.parseString("{\"source\":\"OWN\",\"address\":\"Main street 1\","
                + "\"lat\":52.52,\"lng\":13.40,\"price\":500,\"acceptable\":true,\"tabId\":0,"
                + "\"orderType\":{\"name\":\"Standard\",\"driverCanCallToDispatcher\":true,\"paymentTypes\":"
                + "[{\"typeId\":1,\"name\":\"Cash\",\"active\":true}]}}").getAsJsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("kind", kind);
        order.addProperty("status", status);
        // Epoch milliseconds, 3 600 000 ms (one hour) from now.
        order.addProperty("date", System.currentTimeMillis() + 3600000);
        return order;
    }

    /** Sends the order from the dispatch stand-in and waits until the app has stored it so. */
    protected Order push(final JsonObject order) throws Exception {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "order");
        frame.add("order", order);
        dispatch.send(frame.toString());
        final int orderId = order.get("orderId").getAsInt();
        final String status = order.get("status").getAsString();
        // The status must match as well as the id, so pushing a new status for a stored order
        // waits for the change.
        waitFor(() -> Order.get(orderId) != null && Order.get(orderId).status.name().equals(status));
        // Read again, so the returned row is the stored one.
        return Order.get(orderId);
    }
}
