/*
 * Asks the user to confirm quitting the app. OK posts a MainService.StopEvent, clears sticky
 * events from the event bus, closes the client connection, finishes the activity task and then
 * calls restoreFlagOnExit. Cancel only closes the dialog.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

public class ConfirmExitDialogFragment extends BaseDialogFragment {

    public static void show(final BaseActivity activity) {
        ConfirmExitDialogFragment dialog = new ConfirmExitDialogFragment();
        Utils.showDialog(dialog, activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.exit_confirmation))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.getEventBus().post(new MainService.StopEvent());
                        app.getEventBus().removeAllStickyEvents();
                        app.getClient().close();
                        // finishAffinity finishes this activity and every activity below it in the
                        // task that shares its affinity, so the whole screen stack closes, not
                        // just the current one.
                        activity.finishAffinity();
                        app.restoreFlagOnExit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
