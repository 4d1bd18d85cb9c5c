/*
 * Opens the system chooser with a plain-text send intent. The app name is the subject and the
 * chooser title, and the body is the name followed by the store web link for this package. A null
 * activity does nothing.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;

import com.velsadex.slib.utils.SNet;

public class SShare {
    /** Shares the app's name and store link through the system chooser. */
    public static void shareApp(Activity activity, int appNameResId) {
        if (activity == null) return;
        String name = activity.getString(appNameResId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name + " " + SNet.marketWebUrl(activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, name));
    }
}
