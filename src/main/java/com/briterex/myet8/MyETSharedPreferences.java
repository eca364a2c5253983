/*
 * Reads and writes a few values in the app's private preferences file named by
 * FullscreenActivity.MYET_SHARED_PREF_NAME; each call looks the file up again through the given
 * Context.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the "MyETPrefs" preferences.
 */
public class MyETSharedPreferences {
    private static final String KEY_SYSTEM_LOCALE = "SystemLocale";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FullscreenActivity.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String GetSystemLocale(Context context) {
        return prefs(context).getString(KEY_SYSTEM_LOCALE, "");
    }

    public static void SetSystemLocale(String locale, Context context) {
        // apply updates the in-memory values at once and writes to disk later, so a following
        // GetSystemLocale already sees the new locale.
        prefs(context).edit().putString(KEY_SYSTEM_LOCALE, locale).apply();
    }

    /** 0 when the value was never stored */
    public static float GetFloatPreference(String key, Context context) {
        return prefs(context).getFloat(key, 0f);
    }

    public static void SetPreference(String key, float value, Context context) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
