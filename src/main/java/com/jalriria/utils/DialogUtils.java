/*
 * Shows alerts over the immersive game activity from any thread.
 */
package com.jalriria.utils;

import android.app.Activity;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import timber.log.Timber;

public class DialogUtils {

    /**
     * May be called from any thread; the dialog is built on the activity's UI thread. Without an
     * activity nothing is shown.
     */
    public static void showSimpleAlert(final Activity activity, final String title, final String message, final String button) {
        if (activity == null) {
            Timber.w("showSimpleAlert without an activity: %s %s", title, message);
            return;
        }
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it there.
        activity.runOnUiThread(() -> {
            // A null listener on the button still closes the dialog when it is pressed.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button, null)
                    .create();
            showDialogAndMaintainSticky(activity, dialog);
        });
    }

    /**
     * Shows the dialog at once without taking the activity out of its immersive mode: the window
     * is shown not focusable (so the system bars stay hidden), given the activity's system UI
     * flags, then made focusable again.
     */
    public static void showDialogAndMaintainSticky(Activity activity, AlertDialog dialog) {
        // Must be set before show(): a window that took focus as it appeared would bring the
        // system bars back.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        // Cleared only after the flags are copied, so the dialog can then take focus and key input
        // such as back.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
