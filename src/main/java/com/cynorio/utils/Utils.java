package com.cynorio.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Small helpers for the app version, toasts and dialogs.
 */
public class Utils {

    /**
     * The version code of the installed app, or 0 when the package is not found.
     */
    public static int getApplicationVersion(Application application) {
        try {
            // flags 0 asks for no extra package data.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 in place of the exception, so callers always get a number.
            return 0;
        }
    }

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(DialogFragment dialog, FragmentManager fragmentManager) {
        // The tag is the class's simple name, so findFragmentByTag("AlertDialogFragment") finds
        // such a dialog. Two dialogs of one class share a tag.
        dialog.show(fragmentManager, dialog.getClass().getSimpleName());
    }
}
