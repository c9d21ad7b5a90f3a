package com.cynorio.ui.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cynorio.App;

/**
 * Base of the app's fragments: app is set in onAttach, before onCreate runs.
 */
public class BaseFragment extends Fragment {

    protected App app;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The application context, so this field never holds the activity itself.
        app = (App) context.getApplicationContext();
    }
}
