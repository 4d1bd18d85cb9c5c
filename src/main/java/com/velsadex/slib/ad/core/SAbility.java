/*
 * Provides one shared instance, made on first request, whose availability check returns a flag
 * that starts as false and is not changed by any of the class's own methods.
 */
package com.velsadex.slib.ad.core;

import android.app.Activity;
import android.util.Log;

public class SAbility {
    private static final String TAG = "SAbility";
    static final boolean DEBUG = false;

    private static SAbility sInstance = null;
    private boolean mGooglePlayServiceAvailable = false;

    private SAbility() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SAbility getInstance() {
        if (sInstance == null) {
            sInstance = new SAbility();
        }
        return sInstance;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public boolean isGmsAvailable() {
        return mGooglePlayServiceAvailable;
    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

}
