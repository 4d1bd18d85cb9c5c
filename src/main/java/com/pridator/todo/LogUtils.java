/*
 * Writes one debug-level logcat line under the given tag.
 */
package com.pridator.todo;

import android.util.Log;

class LogUtils {
    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
