/*
 * Draws every placed widget of this provider from one JSON string that the app's Callback loads.
 * System updates and the refresh broadcast both go through update: it calls loadJson once, then
 * for each widget picks a layout by width, makes the body open configure.mainClass, lets onUpdate
 * fill the views and pushes them. Click broadcasts carry a row id to Callback.onClick. configure
 * is static and must be filled in the process before a broadcast arrives, or updates do nothing.
 * goAsync keeps broadcast-driven updates open until loading ends.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.R;

import java.util.List;

/**
 * The provider behind the app's standard home-screen widget. The app fills in configure: the
 * class a tap opens and the callback that loads and draws the widget's data.
 */
public class SWidgets extends AppWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgets";

    /**
     * These explicit intents to this class are dispatched in onReceive, after the base class has
     * handled the standard widget broadcasts.
     */
    private static final String ACTION_REFRESH = "com.velsadex.slib.android.SWidgets.REFRESH";
    private static final String ACTION_CLICK = "com.velsadex.slib.android.SWidgets.CLICK";
    private static final String EXTRA_ROW_ID = "EXTRA_ROW_ID";

    // Values of loadJson's command: why the data is loaded.
    private static final int CMD_UPDATE = 0;
    /**
     * Passed to loadJson so the app can tell a refresh tap from a regular update.
     */
    private static final int CMD_REFRESH = 1;

    /**
     * A static field shared by the whole process; the app sets mainClass and callback on it.
     */
    public static final Configure configure = new Configure();

    public static class Configure {
        public Class<?> mainClass;
        public Callback callback;
    }

    public interface Callback {
        int getLayoutId();

        void onUpdate(RemoteViews rvs, Context context, int widgetId, String json);

        void loadJson(Context context, int type, int command, LoadJsonCallback callback);

        int getBodyResId();

        List<MappingLayout> getMappingLayouts();

        void onLoadFinished(Context context);

        void onClick(Context context, long rowId);
    }

    public interface LoadJsonCallback {
        void onDone(String json);
    }

    /**
     * An alternate layout, used when the widget is at least minWidth dp wide.
     */
    public static class MappingLayout {
        public int minWidth;
        public int layoutId;

        public MappingLayout(int minWidth, int layoutId) {
            this.minWidth = minWidth;
            this.layoutId = layoutId;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // goAsync keeps the broadcast open after onUpdate returns, until update calls finish,
        // because loadJson may answer later.
        update(context, appWidgetIds, CMD_UPDATE, goAsync());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the system update broadcast into onUpdate, so only the two custom
        // actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        log("onReceive: " + action);
        if (ACTION_REFRESH.equals(action)) {
            // The refresh reloads all widgets from the provider's current id list, not only the
            // one that was tapped.
            update(context, getWidgetIds(context), CMD_REFRESH, goAsync());
        } else if (ACTION_CLICK.equals(action)) {
            Callback cb = configure.callback;
            if (cb != null) {
                // The row id is read as a long and defaults to 0 when missing.
                cb.onClick(context.getApplicationContext(), intent.getLongExtra(EXTRA_ROW_ID, 0));
            }
        }
    }

    /**
     * Reloads and redraws every placed widget.
     */
    public static void notifyUpdate(Context context) {
        // There is no PendingResult here because this is called from app code, not from a
        // broadcast.
        update(context, getWidgetIds(context), CMD_UPDATE, null);
    }

    /**
     * The refresh action. Every widget shows the same data, so it reloads them all.
     */
    public static PendingIntent makeNotifyPendingIntent(Context context, int requestCode, int widgetId) {
        Intent intent = new Intent(context, SWidgets.class);
        intent.setAction(ACTION_REFRESH);
        // Refresh intents differ only in request code, so PendingIntents made with the same
        // request code are one shared object.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    /**
     * A tap on viewId hands rowId to Callback.onClick.
     */
    public static void setupClickPendingIntent(Context context, int appWidgetId, int appWidgetSize, RemoteViews rvs, int viewId, int rowId) {
        Intent intent = new Intent(context, SWidgets.class);
        intent.setAction(ACTION_CLICK);
        // One pending intent per widget and view: intents differing only in extras would share one.
        intent.setData(Uri.parse("swidgets://click/" + appWidgetId + "/" + viewId));
        // Widened to long because onReceive reads it with getLongExtra; an int extra would read
        // back as the default 0.
        intent.putExtra(EXTRA_ROW_ID, (long) rowId);
        // Every click PendingIntent uses request code 0; the distinct data URI is what keeps them
        // apart.
        rvs.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
    }

    /**
     * A tap on viewId opens the app's main class.
     */
    public static void setupHomeClickPendingIntent(Context context, RemoteViews rvs, int viewId, int appWidgetId, int appWidgetSize) {
        // Uses the same PendingIntent as the body tap in update, with the widget id as its request
        // code.
        rvs.setOnClickPendingIntent(viewId, makeHomePendingIntent(context, appWidgetId));
    }

    /**
     * Asks the launcher to pin the widget where it can, else tells how to add it by hand.
     */
    public static void putOnDesktop(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager awm = AppWidgetManager.getInstance(activity);
            // Pinning exists from Android 8 but launchers may not support it; the dialog is the
            // fallback. With a null callback the app is not told whether pinning succeeded.
            if (awm.isRequestPinAppWidgetSupported()) {
                awm.requestPinAppWidget(new ComponentName(activity, SWidgets.class), null, null);
                return;
            }
        }
        showOnDesktopFaq(activity);
    }

    public static void showOnDesktopFaq(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_widget_faq_title)
                .setMessage(R.string.slib_widget_faq)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SWidgets.class));
    }

    /**
     * Loads the data once and draws it into each widget. pr, when given, is finished at the end.
     */
    private static void update(Context context, int[] ids, int command, PendingResult pr) {
        Callback cb = configure.callback;
        // With nothing to draw, pr is finished at once so the broadcast does not stay open.
        if (cb == null || ids == null || ids.length == 0) {
            if (pr != null) pr.finish();
            return;
        }

        final Context appContext = context.getApplicationContext();
        // The type is always 0. loadJson must call back, because only its callback draws the
        // widgets and finishes pr.
        cb.loadJson(appContext, 0, command, json -> {
            AppWidgetManager awm = AppWidgetManager.getInstance(appContext);
            for (int id : ids) {
                RemoteViews rvs = new RemoteViews(appContext.getPackageName(), getLayoutId(awm, id, cb));
                // The body click is set before onUpdate, so onUpdate can still replace it.
                rvs.setOnClickPendingIntent(cb.getBodyResId(), makeHomePendingIntent(appContext, id));
                cb.onUpdate(rvs, appContext, id, json);
                awm.updateAppWidget(id, rvs);
            }
            log("updated " + ids.length);
            // Called once per load, after every widget has been pushed.
            cb.onLoadFinished(appContext);
            if (pr != null) pr.finish();
        });
    }

    private static int getLayoutId(AppWidgetManager awm, int id, Callback cb) {
        int layoutId = cb.getLayoutId();
        List<MappingLayout> mls = cb.getMappingLayouts();
        if (mls != null) {
            // The widget's current minimum width in dp from its options, or 0 if the option is
            // missing.
            int width = awm.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            for (MappingLayout ml : mls) {
                // The last fitting entry wins, so order matters: with (110, A) then (250, B),
                // width 300 gives B and 200 gives A. A width of 100 keeps the default layout.
                // Listed as (250, B) then (110, A), width 300 gives A.
                if (width >= ml.minWidth) layoutId = ml.layoutId;
            }
        }
        return layoutId;
    }

    private static PendingIntent makeHomePendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, configure.mainClass);
        // NEW_TASK is needed because the activity is started from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget id as request code gives each widget its own PendingIntent, although all of
        // them open the same class.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23; on older versions no flag is added.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
