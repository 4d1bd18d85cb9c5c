/*
 * Keeps a self-renewing alarm that fires at each whole minute. start registers a runtime receiver
 * for a package-specific action, creates a broadcast PendingIntent for that action and schedules
 * it. Each time the alarm is received, the receiver runs SNotifyController.check with the
 * remembered class and schedules the next minute. stop cancels the alarm, unregisters the receiver
 * and clears the state, so a later start sets everything up again.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.core.SNotifyController;

/**
 * Runs the reminder check at the start of every minute while its host activity is alive, by an
 * alarm the host's own receiver hears. Notifications open the host's class.
 */
public class SAlarmService {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAlarmService";

    /**
     * The package name is put in front of this suffix at start, so each app hears only its own
     * action.
     */
    private static final String ACTION_ALARM = ".slib.action.ALARM";

    private Context mContext;
    private Class<?> mMainClass;
    private BroadcastReceiver mReceiver;
    private PendingIntent mPendingIntent;

    /**
     * Arms the alarm for the next minute. Calling it again only re-arms.
     */
    public void start(Context context) {
        // Setup happens only on the first call, or the first after stop; later calls keep the
        // first context and class.
        if (mContext == null) {
            mContext = context;
            // The class of the context given to start becomes the target passed to the reminder
            // check, so callers pass the activity that notifications should open.
            mMainClass = context.getClass();
            String action = context.getPackageName() + ACTION_ALARM;

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    log("alarm");
                    SNotifyController.check(ctx, mMainClass);
                    schedule();
                }
            };
            // RECEIVER_NOT_EXPORTED means only broadcasts from inside the app reach this receiver,
            // and the alarm intent is also tied to the package by setPackage.
            ContextCompat.registerReceiver(context, mReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);

            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            // A fixed request code with FLAG_UPDATE_CURRENT yields one PendingIntent for the
            // action. Apps targeting Android 12 or later must state mutability, hence
            // FLAG_IMMUTABLE.
            mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        schedule();
    }

    public void stop() {
        // Does nothing before start or after an earlier stop.
        if (mContext == null) return;
        getAlarmManager().cancel(mPendingIntent);
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
        mReceiver = null;
        mPendingIntent = null;
    }

    private void schedule() {
        if (mContext == null) return;
        long now = System.currentTimeMillis();
        // Rounds up to the next whole minute: 125,300 ms gives 2 + 1 = 3, so 180,000; an exact
        // 120,000 also gives 180,000, so the time is always later than now.
        long next = (now / 60000 + 1) * 60000;
        AlarmManager am = getAlarmManager();
        // Exact alarms need the user's permission from Android 12 on; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // Setting the alarm with the same PendingIntent replaces any pending one, so repeated
            // start calls never stack alarms.
            am.setExact(AlarmManager.RTC_WAKEUP, next, mPendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, next, mPendingIntent);
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
