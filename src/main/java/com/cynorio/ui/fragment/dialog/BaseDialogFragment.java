package com.cynorio.ui.fragment.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cynorio.App;

/**
 * Base of the app's dialogs: app is set in onAttach, before onCreate runs.
 */
public class BaseDialogFragment extends DialogFragment {

    protected App app;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // getApplicationContext is cast to App, so the manifest must name App; app stays null
        // until onAttach.
        app = (App) context.getApplicationContext();
    }
}
