/*
 * Keeps one lazily created Params object for the process, extending the base account params with
 * isGuideOn. load and save first run the base class's own work, then sync isGuideOn with Configs.
 * decode parses a JSON string into a separate Params object and returns null if parsing throws.
 */
package com.pridator.todo;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.account.SAccParams;

class Params extends SAccParams {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    private static Params sInstance;

    boolean isGuideOn;

    private Params() {
    }

    public static Params current() {
        if (sInstance == null) {
            sInstance = new Params();
        }
        return sInstance;
    }

    @Override
    protected SAccParams decode(String params) {
        try {
            // The decoded object is a new instance; it is not stored in sInstance.
            return new Gson().fromJson(params, Params.class);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void load() {
        super.load();
        isGuideOn = Configs.isGuideOn();
    }

    @Override
    protected void save() {
        super.save();
        Configs.setGuideOn(isGuideOn);
    }

    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
