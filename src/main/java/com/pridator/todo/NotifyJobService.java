/*
 * Schedules this job service with SJobServiceBase under the fixed job id NOTIFY_JOB_ID, passes the
 * caller's event handler through, and returns the base scheduler's boolean result.
 */
package com.pridator.todo;

import android.content.Context;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final String TAG = "NotifyJobService";
    private static final boolean DEBUG = false;
    private static final int NOTIFY_JOB_ID = 30004;

    public static boolean schedule(Context context, SJobServiceBase.EventHandler eventHandler) {
        return SJobServiceBase.schedule(context, NOTIFY_JOB_ID, NotifyJobService.class, eventHandler);
    }

    private static void log(String msg) {
    }
}
