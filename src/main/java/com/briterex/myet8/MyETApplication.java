/*
 * onCreate starts Branch's automatic session handling unless disableBranchIO is set. On Android 8
 * and later it also creates the default notification channel, using a resource id and name, which
 * must exist before notifications can be posted to it. The current-activity field is only stored
 * and returned; keeping it up to date is left to whoever calls setCurrentActivity.
 */
package com.briterex.myet8;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import io.branch.referral.Branch;

/**
 * The application: keeps the current activity, sets up Branch links and the notification channel
 * that push messages are posted to.
 */
public class MyETApplication extends Application {
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!BuildSetting.disableBranchIO) {
            Branch.getAutoInstance(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
