/*
 * Startup activity whose only added behaviour is to name MainActivity as the activity the base
 * launch class opens next.
 */
package com.pridator.todo;

import android.util.Log;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private static final boolean DEBUG = false;
    private static void log(String msg) {if (DEBUG) Log.d("LaunchActivity", msg);}

    private final static String TAG = "LaunchActivity";
    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }
}
