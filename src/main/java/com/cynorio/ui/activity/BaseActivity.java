package com.cynorio.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cynorio.App;
import com.cynorio.socket.SocketEvents;

/**
 * Base of every screen: applies the chosen theme, stays on the app's event bus from onCreate to
 * onDestroy and can show a progress indicator with a text.
 */
public class BaseActivity extends AppCompatActivity {

    protected App app;
    private AlertDialog progressDialog;
    private TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the theme and the bus registration below both use app.
        app = (App) getApplication();
        // The theme must be set before the window is created in super.onCreate.
        setTheme(app.getPreferences().getCurrentTheme());
        super.onCreate(savedInstanceState);
        // Registered until onDestroy, so an activity under another one still hears events.
        app.getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        app.getEventBus().unregister(this);
        // Dismissed here so the dialog does not outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Shows the connecting state while the socket is disconnected, hides it once connected.
     */
    public void onEventMainThread(SocketEvents.ConnectionStateEvent event) {
        showConnecting(!event.isConnected());
    }

    /**
     * Does nothing here; screens that show the connection state override it.
     */
    public void showConnecting(boolean connecting) {
    }

    /**
     * Shows a dialog with a spinning progress bar and the given text, or hides it.
     */
    public void showProgressLayout(boolean show, int textRes) {
        if (!show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }
        // Built once and reused; later calls only change the text.
        if (progressDialog == null) {
            // 16dp in pixels, e.g. 32 px at density 2.0.
            int padding = Math.round(16 * getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(this);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(this));
            progressTextView = new TextView(this);
            progressTextView.setPadding(padding, 0, 0, 0);
            layout.addView(progressTextView);
            progressDialog = new AlertDialog.Builder(this).setView(layout).create();
        }
        progressTextView.setText(textRes);
        // Skipped on a finishing activity; isShowing keeps a repeated call from showing it twice.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }
}
