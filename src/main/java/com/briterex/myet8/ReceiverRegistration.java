/*
 * Gives FullscreenActivity and WXEntryActivity one static entry point for registering a broadcast
 * receiver with flags; each overload calls the activity's own registerReceiver and returns its
 * result, the current sticky Intent matching the filter or null.
 */
package com.briterex.myet8;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.briterex.myet2.wxapi.WXEntryActivity;

public final class ReceiverRegistration {
    /**
     * Forwards to registerReceiver with the flags argument and returns its result.
     */
    public static Intent registerReceiver(
            FullscreenActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Same forwarding for WXEntryActivity.
     */
    public static Intent registerReceiver(
            WXEntryActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
