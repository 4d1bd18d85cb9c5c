/*
 * Holds the build's debug flag and writes debug-level logcat lines.
 */
package com.pridator.todo;

import android.util.Log;

class Dbg {
    static final boolean DEBUG = BuildConfig.DEBUG;

    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
