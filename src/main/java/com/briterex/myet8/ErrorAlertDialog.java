/*
 * Each method posts an AlertDialog with the given message and a single OK button that has no click
 * action. The three helpers only choose a string resource. The context must be able to show a
 * dialog when the post runs, which normally means an activity.
 */
package com.briterex.myet8;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An alert with a message and OK, posted to the main thread because its callers run on worker
 * threads.
 */
public class ErrorAlertDialog {
    public static void showAlert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();
            }
        });
    }

    public static void showAlertNoMic(Context context) {
        showAlert(context, context.getString(R.string.error_msg_no_mic));
    }

    public static void showBuyMicQRCode(Context context) {
        showAlert(context, context.getString(R.string.error_msg_buy_mic));
    }

    public static void showAlertFirstLaunchInternalFarFieldMic(Context context) {
        showAlert(context, context.getString(R.string.error_msg_internal_far_field_mic));
    }
}
