/*
 * Sends the user to an app's store page through a market URI, falling back to the web store page
 * in a browser when no app handles that URI. Missing handlers only produce a debug log line.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class SNet {
    private static final String TAG = "SNet";
    static final boolean DEBUG = false;

    private static final String MARKET_URI = "market://details?id=";
    private static final String MARKET_WEB_URL = "https://play.google.com/store/apps/details?id=";

    public static String marketWebUrl(String pkg) {
        return MARKET_WEB_URL + pkg;
    }

    public static void visitMarketDetail(Activity activity) {
        if (activity == null) return;
        // Uses the calling app's own package.
        visitMarketDetail(activity, activity.getPackageName());
    }

    /** Opens the store page of pkg; without a store app, its web page in a browser. */
    public static void visitMarketDetail(Activity activity, String pkg) {
        if (activity == null || pkg == null || pkg.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + pkg));
            // NEW_TASK starts the store in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log("no market app: " + e.getMessage());
            openBrowser(activity, marketWebUrl(pkg));
        }
    }

    public static void openBrowser(Activity activity, String url) {
        if (activity == null) return;
        try {
            // When no browser exists either, nothing is shown to the user.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            log("no browser: " + e.getMessage());
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
