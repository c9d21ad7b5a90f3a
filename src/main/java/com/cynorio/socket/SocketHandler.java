package com.cynorio.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.db.DeliveryTime;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.socket.handler.OrderHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Handles the frames the dispatch server sends, on the main thread, by their "type": "auth" (the
 * sign-in answer) and "order".
 */
public class SocketHandler {

    private final App app;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OrderHandler orderHandler;

    public SocketHandler(App app) {
        this.app = app;
        orderHandler = new OrderHandler(app);
    }

    App getApp() {
        return app;
    }

    /**
     * Called by the reader thread with each frame's JSON; the frame is handled later on the main
     * thread.
     */
    void handle(final String json) {
        // Posting to the main Handler keeps frames in arrival order and keeps database and
        // preference writes off the reader thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFrame(gson.fromJson(json, JsonObject.class));
            }
        });
    }

    private void handleFrame(JsonObject frame) {
        // Frames of any other type are ignored.
        String type = frame.get("type").getAsString();
        if ("auth".equals(type)) {
            handleAuth(frame);
        } else if ("order".equals(type)) {
            orderHandler.handle(frame);
        }
    }

    /**
     * Called once for each connection lost or closed: the session ends with it, on the main thread.
     */
    void handleDisconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after any frames of this connection that were already posted, since the
                // Handler keeps order.
                app.getPreferences().reset();
            }
        });
    }

    /**
     * Replaces the stored delivery times with the ones the answer carries, writes the filters it
     * offers into each broadcast tab's file ("filters": {tabId: {key: flag}}, under the keys
     * FilterPreferences reads) and opens the session.
     */
    private void handleAuth(JsonObject frame) {
        // The old times are deleted even when the answer has no deliveryTimes, which leaves none
        // stored.
        List<DeliveryTime> oldTimes = new Select().from(DeliveryTime.class).execute();
        for (DeliveryTime deliveryTime : oldTimes) {
            deliveryTime.delete();
        }
        JsonArray times = frame.getAsJsonArray("deliveryTimes");
        if (times != null) {
            for (JsonElement element : times) {
                JsonObject item = element.getAsJsonObject();
                DeliveryTime deliveryTime = new DeliveryTime();
                // Minutes, with the colour as #RRGGBB, as DeliveryTime holds them.
                deliveryTime.time = item.get("time").getAsInt();
                deliveryTime.color = item.get("color").getAsString();
                deliveryTime.save();
            }
        }
        JsonObject filters = frame.getAsJsonObject("filters");
        if (filters != null) {
            for (Map.Entry<String, JsonElement> tab : filters.entrySet()) {
                // Tab keys must be integers, e.g. "3" writes into "filter_tab_3". Keys absent from
                // the answer keep their old values.
                SharedPreferences.Editor editor = app.getSharedPreferences(
                        FilterPreferences.getTabPreferencesName(Integer.parseInt(tab.getKey())),
                        Context.MODE_PRIVATE).edit();
                for (Map.Entry<String, JsonElement> filter : tab.getValue().getAsJsonObject().entrySet()) {
                    editor.putBoolean(filter.getKey(), filter.getValue().getAsBoolean());
                }
                // apply writes to disk later, but reads in this process see the values at once.
                editor.apply();
            }
        }
        // Set only after times and filters are stored, so AuthEvent listeners read the new ones.
        app.getPreferences().setSessionOpened(true);
        app.getEventBus().post(new SocketEvents.AuthEvent());
    }
}
