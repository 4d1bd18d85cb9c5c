/*
 * Reads and writes one boolean in a private preferences file through the application context. A
 * value never written reads as enabled, and writes are committed in the background by apply.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's global switch for reminder notifications, kept in SharedPreferences (on by default).
 */
public class SNotification {
    private static final String PREFS = "slib_notification";
    private static final String KEY_ENABLED = "enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
