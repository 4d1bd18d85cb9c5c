package com.velsadex.slib.platform;

import android.content.Context;

import com.velsadex.slib.info.SAppInfo;

/**
 * Makes the library's data classes usable from an entry point that may run before the app's
 * start-up code (widgets, alarms): enable(context) sets up the app context once.
 */
public class SDataController {
    private static SDataController sMajor;

    public static SDataController major() {
        if (sMajor == null) {
            sMajor = new SDataController();
        }
        return sMajor;
    }

    private SDataController() {
    }

    public void enable(Context context) {
        if (SAppInfo.getContext() == null && context != null) {
            SAppInfo.init(context.getApplicationContext());
        }
    }
}
