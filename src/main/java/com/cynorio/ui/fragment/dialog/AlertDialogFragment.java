/*
 * Dialog fragment built in onCreateDialog from fields the setters fill before show. OK and Cancel
 * call the stored listeners; a null listener makes that button just dismiss the dialog. Showing
 * goes through Utils.showDialog with the activity's support fragment manager.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

/**
 * A message with OK and Cancel buttons. The message and listeners are set before show and are
 * not kept across a recreation of the dialog.
 */
public class AlertDialogFragment extends BaseDialogFragment {

    private String message;
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
        positiveButtonClickListener = listener;
    }

    public void setNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
        negativeButtonClickListener = listener;
    }

    public void show(BaseActivity activity) {
        Utils.showDialog(this, activity.getSupportFragmentManager());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the activity's context, so the dialog follows the theme BaseActivity.onCreate
        // applied; requireActivity throws if the fragment is not attached.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, negativeButtonClickListener)
                .create();
    }
}
