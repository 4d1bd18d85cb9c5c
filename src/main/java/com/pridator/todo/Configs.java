/*
 * Keeps a few app settings in the shared preferences held by the base class as sSp, with one
 * getter and one setter per key. Each key is the name of a CFG constant, so renaming a constant
 * orphans its stored value. Setters write with apply, which commits in the background.
 */
package com.pridator.todo;

import android.content.SharedPreferences;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    private static enum CFG {
        STAT_FIX_61_UNFINISHED,
        LAST_CHECK_IN_DEPOCH,
        DEF_REMINDER_RINGTONE,
        GUIDE_ON,
    }

    /**
     * Reads true until setStatFix61Finished has stored false, and nothing here sets it back to
     * true.
     */
    static boolean isStatFix61Unfinished() {
        return sSp.getBoolean(CFG.STAT_FIX_61_UNFINISHED.toString(), true);
    }

    static void setStatFix61Finished() {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.STAT_FIX_61_UNFINISHED.toString(), false);
        editor.apply();
    }

    /**
     * Falls back to STimestamp.depNull() when no check-in day has been stored yet.
     */
    static int getLastCheckInDepoch() {
        return sSp.getInt(CFG.LAST_CHECK_IN_DEPOCH.toString(), STimestamp.depNull());
    }

    static void setLastCheckInDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_CHECK_IN_DEPOCH.toString(), depoch);
        editor.apply();
    }

    /**
     * Index 0 is used until a ringtone index has been stored.
     */
    static int getDefReminderRingtone() {
        return sSp.getInt(CFG.DEF_REMINDER_RINGTONE.toString(), 0);
    }

    static void setDefReminderRingtone(int idx) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.DEF_REMINDER_RINGTONE.toString(), idx);
        editor.apply();
    }

    /**
     * The guide counts as on until setGuideOn(false) is stored.
     */
    static boolean isGuideOn() {
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), on);
        editor.apply();
    }

    private static void log(String msg) {
    }
}
