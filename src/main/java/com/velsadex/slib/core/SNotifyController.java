/*
 * Loads all items and their last posted days from two JSON strings in SharedPreferences when the
 * singleton is first built, then keeps them in sparse arrays keyed by item id. save and del change
 * those arrays and write both strings back in one edit. When notifications are enabled, check has
 * checkItems test each item against its posted mark, the clock window and isDueOn. It then posts
 * the item and records today, so a later check on the same day skips it. save, del and checkItems
 * are synchronized on the instance.
 */
package com.velsadex.slib.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of reminder items (kept in SharedPreferences) and the check that posts a notification for
 * each item due now: the day rule comes from d/e/type/v (the plan repeat rules), the time from
 * the clock window c0..c1 (minutes of day). An item is posted at most once a day.
 */
public class SNotifyController {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNotifyController";

    private static final String PREFS = "slib_notify";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_POSTED = "posted";
    private static final String CHANNEL_ID = "slib_reminders";

    /**
     * Values of Item.type; isDueOn treats any other value as one-time, because default falls into
     * that case.
     */
    private static final int TYPE_ONE_TIME = 0;
    private static final int TYPE_BY_DAY = 1;
    private static final int TYPE_BY_WEEK = 2;
    private static final int TYPE_BY_MONTH = 3;
    private static final int TYPE_BY_YEAR = 4;

    /**
     * Gson stores this field by field; v is the step in days, months or years for those types and
     * a weekday bitmask for weekly items, and both c0 and c1 count as inside the window.
     */
    public static class Item {
        public int id;
        public int d;           // first day (depoch)
        public int e;           // last day, depNull() for none
        public int type;        // repeat type
        public int v;           // repeat value
        public int c0, c1;      // clock window, minutes of day
        public String title;
        public String cont;
        public String param;

        public Item() {
        }
    }

    private static SNotifyController sInstance;

    /**
     * Takes its context from SAppInfo on the first call only.
     */
    public static synchronized SNotifyController getInstance() {
        if (sInstance == null) {
            sInstance = new SNotifyController(SAppInfo.getContext());
        }
        return sInstance;
    }

    private final SharedPreferences mSp;
    private final Gson mGson = new Gson();
    private final SparseArray<Item> mItems = new SparseArray<>();
    // item id -> last day it was posted
    private final SparseIntArray mPosted = new SparseIntArray();

    private SNotifyController(Context context) {
        mSp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key yields "[]", an empty list; items that share an id collapse to the last
        // one read.
        List<Item> items = mGson.fromJson(mSp.getString(KEY_ITEMS, "[]"), new TypeToken<List<Item>>() {}.getType());
        for (Item item : items) {
            mItems.put(item.id, item);
        }
        // Each entry is an [id, depoch] pair, as written by store().
        int[][] posted = mGson.fromJson(mSp.getString(KEY_POSTED, "[]"), int[][].class);
        for (int[] p : posted) {
            mPosted.put(p[0], p[1]);
        }
    }

    public synchronized void save(Item item) {
        Item old = mItems.get(item.id);
        // a changed reminder time may fire again today
        if (old != null && (old.c0 != item.c0 || old.c1 != item.c1)) {
            mPosted.delete(item.id);
        }
        // Replaces the whole item; edits that leave c0 and c1 alone keep today's mark, so they do
        // not post again.
        mItems.put(item.id, item);
        store();
    }

    public synchronized void del(int id) {
        mItems.delete(id);
        mPosted.delete(id);
        store();
    }

    private void store() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            items.add(mItems.valueAt(i));
        }
        int[][] posted = new int[mPosted.size()][];
        for (int i = 0; i < mPosted.size(); i++) {
            posted[i] = new int[] { mPosted.keyAt(i), mPosted.valueAt(i) };
        }
        // Both lists go into one edit, and apply() writes it in the background.
        mSp.edit().putString(KEY_ITEMS, mGson.toJson(items)).putString(KEY_POSTED, mGson.toJson(posted)).apply();
    }

    /** Posts the items due now; tapping one opens activityClass. */
    public static void check(Context context, Class<?> activityClass) {
        if (!SNotification.isEnabled(context)) return;
        getInstance().checkItems(context, activityClass);
    }

    private synchronized void checkItems(Context context, Class<?> activityClass) {
        long now = STimestamp.getCurEpoch();
        // today and clock come from the same instant, so they agree near midnight.
        int today = STimestamp.getDepoch(now);
        int clock = STimestamp.getClock(now);
        boolean changed = false;
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.valueAt(i);
            // An item that was never posted reads as depNull(), which no real day after 1970-01-01
            // equals.
            if (mPosted.get(item.id, STimestamp.depNull()) == today) continue;
            // For example, c0 480 and c1 540 admit 8:00 through 9:00; a check outside that span
            // posts nothing for the item.
            if (clock < item.c0 || clock > item.c1) continue;
            if (!isDueOn(item, today)) continue;
            if (DEBUG) Log.d(TAG, "post " + item.id);
            post(context, activityClass, item);
            // The mark is set in memory at once and stored only once, after the loop.
            mPosted.put(item.id, today);
            changed = true;
        }
        if (changed) store();
    }

    private static boolean isDueOn(Item item, int d) {
        boolean hasEnd = !STimestamp.isDepNull(item.e);
        // Days before the first day, or after a set last day, never qualify.
        if (d < item.d) return false;
        if (hasEnd && d > item.e) return false;
        switch (item.type) {
            default:
            case TYPE_ONE_TIME:
                // a one-time item with an end runs every v days until the end (while unfinished)
                if (!hasEnd) return d == item.d;
                // With d 100, e 110 and v 5, the item is due on days 100, 105 and 110.
                return item.v <= 1 || (d - item.d) % item.v == 0;
            case TYPE_BY_DAY:
                // v ≤ 1 means every day; with d 100 and v 3 the item is due on 100, 103 and 106.
                return item.v <= 1 || (d - item.d) % item.v == 0;
            case TYPE_BY_WEEK:
                if (STimestamp.isAllWeekdayFlag(item.v)) return true;
                // Otherwise the bit for the day's weekday in v decides.
                return STimestamp.chkWeekdayFlag(item.v, STimestamp.getDepochWeekday(d));
            case TYPE_BY_MONTH: {
                // endAlign lets an item begun on the 31st fire on the last day of shorter months.
                int months = STimestamp.checkSameDayOfMonth(item.d, d, true);
                return months >= 0 && (item.v <= 1 || months % item.v == 0);
            }
            case TYPE_BY_YEAR: {
                int years = STimestamp.checkSameDateOfYear(item.d, d);
                // A Feb 29 start falls on Feb 28 in other years, as checkSameDateOfYear allows.
                return years >= 0 && (item.v <= 1 || years % item.v == 0);
            }
        }
    }

    private static void post(Context context, Class<?> activityClass, Item item) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with an existing id adds no second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.slib_data_reminder_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the item id as the request code gives each item its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another item's.
        PendingIntent pi = PendingIntent.getActivity(context, item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A non-empty param becomes the title, and item.title moves to the text line.
        String title = (item.param != null && !item.param.isEmpty()) ? item.param : item.title;
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(item.title)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Notifying with the item id replaces an earlier notification for the same item that is
        // still shown.
        nm.notify(item.id, b.build());
    }
}
