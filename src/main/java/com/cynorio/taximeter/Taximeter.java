package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.location.LocationManager;
import com.cynorio.taximeter.state.TaximeterState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The trip meter's status and price: status 0 stopped, 1 running, 3 paused. The state is saved in
 * the preferences on each change and restored when the process starts.
 */
public class Taximeter {

    private final App app;
    private final LocationManager locationManager;
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * breaking the loop.
     */
    private final List<TaximeterUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A fresh state has status 0, stopped, until restore() finds a saved one.
     */
    private TaximeterState state = new TaximeterState();

    public Taximeter(App app, LocationManager locationManager) {
        this.app = app;
        this.locationManager = locationManager;
    }

    /**
     * Takes the saved state; with none the meter stays stopped.
     */
    public void restore() {
        TaximeterState saved = app.getPreferences().getTaximeterState();
        if (saved != null) {
            state = saved;
        }
    }

    public boolean isStarted() {
        return state.status != 0;
    }

    public int getStatus() {
        return state.status;
    }

    public double getPrice() {
        return state.price;
    }

    /**
     * Pauses a running meter (true) or resumes a paused one (false); any other call does nothing.
     */
    public void pause(boolean pause) {
        // Only 1 to 3 or 3 to 1 passes; a stopped meter cannot be paused or resumed, and a
        // repeated call is ignored.
        if (state.status != (pause ? 1 : 3)) {
            return;
        }
        state.status = pause ? 3 : 1;
        // Saved before listeners run, so the stored status already matches what they are told.
        app.getPreferences().saveTaximeterState(state);
        for (TaximeterUpdateListener listener : listeners) {
            listener.onStatusChanged(state.status);
            listener.onTaximeterUpdate(this);
        }
    }

    public void addTaximeterUpdateListener(TaximeterUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeTaximeterUpdateListener(TaximeterUpdateListener listener) {
        listeners.remove(listener);
    }
}
