/*
 * Wraps one private SharedPreferences file as static getters and setters over fixed keys, plus a
 * fixed table of reminder tones. init must run first: it opens the file into sSp, which every
 * accessor reads, records the first-run time once and tracks version changes. Each setter writes
 * its value on its own with apply, so the change is visible in memory at once and saved to disk in
 * the background.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;

import androidx.core.content.pm.PackageInfoCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

/**
 * Stored settings of the library; apps extend it and add their own keys to sSp.
 */
public class SConfigsBase {
    private static final String SP_NAME = "slib_configs";

    /**
     * Null until init; it is protected so subclasses can store their own keys in the same file.
     */
    protected static SharedPreferences sSp;

    private static final String KEY_INITIATE_TIME = "SLIB_INITIATE_TIME";
    private static final String KEY_CUR_VERSION = "SLIB_CUR_VERSION";
    private static final String KEY_UPGRADE_FROM = "SLIB_UPGRADE_FROM";
    private static final String KEY_GUIDE_STEP_ID = "SLIB_GUIDE_STEP_ID";
    private static final String KEY_LAST_CHECKED_PMT_ID = "SLIB_LAST_CHECKED_PMT_ID";
    private static final String KEY_LAST_SHOW_PMT_DLG_DEPOCH = "SLIB_LAST_SHOW_PMT_DLG_DEPOCH";
    private static final String KEY_SCORE_CHECK_COUNT = "SLIB_SCORE_CHECK_COUNT";
    private static final String KEY_SHOW_QR_CODE_DEPOCH = "SLIB_SHOW_QR_CODE_DEPOCH";
    private static final String KEY_ALREADY_SCORED = "SLIB_ALREADY_SCORED";
    private static final String KEY_AD_DLG_DO_NOT_ASK = "SLIB_AD_DLG_DO_NOT_ASK";
    private static final String KEY_OPEN_AD_INTERVAL = "SLIB_OPEN_AD_INTERVAL";
    private static final String KEY_OPEN_AD_SHOW_TIMESTAMP = "SLIB_OPEN_AD_SHOW_TIMESTAMP";
    private static final String KEY_ACT_AD_SHOW_TIMESTAMP = "SLIB_ACT_AD_SHOW_TIMESTAMP";
    private static final String KEY_ADS_PERMISSIONS_ASKED = "SLIB_ADS_PERMISSIONS_ASKED";
    private static final String KEY_LAST_SHOW_AD_TIME = "SLIB_LAST_SHOW_AD_TIME";

    /**
     * Reminder tones. A tone id is an android.media.ToneGenerator TONE_* constant, which
     * SNotifySounds.play(int) plays with ToneGenerator.startTone; index i of TONE_IDS is the value
     * stored in a plan's remindTone and its name is TONE_NAMES[i].
     */
    private static final int[] TONE_IDS = {
            ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_PROP_BEEP2,
            ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_SUP_CONFIRM,
            ToneGenerator.TONE_CDMA_PIP,
            ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
    };

    /**
     * String resource ids in the same order as TONE_IDS; both arrays must keep the same length,
     * since toneIndex checks bounds against TONE_IDS only.
     */
    private static final int[] TONE_NAMES = {
            R.string.slib_tone_beep,
            R.string.slib_tone_double_beep,
            R.string.slib_tone_ack,
            R.string.slib_tone_confirm,
            R.string.slib_tone_pips,
            R.string.slib_tone_alert
    };

    /**
     * Opens sSp, keeps the first run time and notes the versionCode this run upgraded from.
     */
    public static void init(Context context) {
        sSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sSp.edit();
        // Written only while no positive time is stored, so later runs keep the first value.
        if (sSp.getInt(KEY_INITIATE_TIME, 0) <= 0) {
            editor.putInt(KEY_INITIATE_TIME, SDateTime.getEpochTime());
        }
        int version = getVersionCode(context);
        int last = sSp.getInt(KEY_CUR_VERSION, 0);
        // Example: with 5 stored and 6 installed, upgrade-from becomes 5 and current becomes 6. A
        // fresh install stores upgrade-from 0, and the same version again changes nothing, so
        // upgrade-from holds until the next version change, a downgrade included.
        if (last != version) {
            editor.putInt(KEY_UPGRADE_FROM, last);
            editor.putInt(KEY_CUR_VERSION, version);
        }
        // One apply commits both writes together.
        editor.apply();
    }

    private static int getVersionCode(Context context) {
        try {
            // The long version code is cast to int, which keeps only its low 32 bits.
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure counts as version 0.
            return 0;
        }
    }

    /**
     * The versionCode the app was upgraded from; 0 on a fresh install.
     */
    public static int getUpgradeFromVerion() {
        // Like every accessor here, this throws NullPointerException if called before init.
        return sSp.getInt(KEY_UPGRADE_FROM, 0);
    }

    public static int getInitiateTime() {
        return sSp.getInt(KEY_INITIATE_TIME, 0);
    }

    //---------------------------------------------------------------------------------------------
    public static int[] getToneIdArray() {
        // Returns the table itself, not a copy, so writing into it changes the tones for every
        // caller.
        return TONE_IDS;
    }

    /**
     * An index outside the list gives the first tone.
     */
    public static int getToneId(int index) {
        // Example: index 2 gives TONE_PROP_ACK, while index 6 or -1 falls back to index 0,
        // TONE_PROP_BEEP.
        return TONE_IDS[toneIndex(index)];
    }

    public static int getToneName(int index) {
        // Same fallback, so an out-of-range index names the first tone.
        return TONE_NAMES[toneIndex(index)];
    }

    private static int toneIndex(int index) {
        return (index < 0 || index >= TONE_IDS.length) ? 0 : index;
    }

    //---------------------------------------------------------------------------------------------
    public static int getGuideStepId() {
        // 0 until a step is stored.
        return sSp.getInt(KEY_GUIDE_STEP_ID, 0);
    }

    public static void setGuideStepId(int stepId) {
        sSp.edit().putInt(KEY_GUIDE_STEP_ID, stepId).apply();
    }

    public static int getLastCheckedPromotionId() {
        return sSp.getInt(KEY_LAST_CHECKED_PMT_ID, 0);
    }

    public static void setLastCheckedPromotionId(int id) {
        sSp.edit().putInt(KEY_LAST_CHECKED_PMT_ID, id).apply();
    }

    public static int getLastShowPmtDlgDepoch() {
        return sSp.getInt(KEY_LAST_SHOW_PMT_DLG_DEPOCH, 0);
    }

    public static void setLastShowPmtDlgDepoch(int depoch) {
        sSp.edit().putInt(KEY_LAST_SHOW_PMT_DLG_DEPOCH, depoch).apply();
    }

    /**
     * 0 when never stored; the caller keeps the count, and this only reads back the saved value.
     */
    public static int getScoreCheckCount() {
        return sSp.getInt(KEY_SCORE_CHECK_COUNT, 0);
    }

    public static void setScoreCheckCount(int count) {
        sSp.edit().putInt(KEY_SCORE_CHECK_COUNT, count).apply();
    }

    public static int getShowQrCodeDepoch() {
        return sSp.getInt(KEY_SHOW_QR_CODE_DEPOCH, 0);
    }

    public static void setShowQrCodeDepoch(int depoch) {
        sSp.edit().putInt(KEY_SHOW_QR_CODE_DEPOCH, depoch).apply();
    }

    public static boolean isAlreadyScored() {
        // false until setAlreadyScored(true) has been stored.
        return sSp.getBoolean(KEY_ALREADY_SCORED, false);
    }

    public static void setAlreadyScored(boolean scored) {
        sSp.edit().putBoolean(KEY_ALREADY_SCORED, scored).apply();
    }

    //---------------------------------------------------------------------------------------------
    public static boolean adDlgDoNotAsk() {
        // false when the key was never written.
        return sSp.getBoolean(KEY_AD_DLG_DO_NOT_ASK, false);
    }

    /**
     * Seconds; 0 when not configured (the ad code then uses its default).
     */
    public static int getOpenAdInterval() {
        return sSp.getInt(KEY_OPEN_AD_INTERVAL, 0);
    }

    public static long getOpenAdShowTimestamp() {
        // 0 when no show was ever recorded.
        return sSp.getLong(KEY_OPEN_AD_SHOW_TIMESTAMP, 0);
    }

    /**
     * Overwrites the previous time; the units are whatever the caller passes.
     */
    public static void setOpenAdShowTimestamp(long epoch) {
        sSp.edit().putLong(KEY_OPEN_AD_SHOW_TIMESTAMP, epoch).apply();
    }

    public static void setActAdShowTimestamp(long epoch) {
        sSp.edit().putLong(KEY_ACT_AD_SHOW_TIMESTAMP, epoch).apply();
    }

    public static void setAdsPermissionsAsked(boolean asked) {
        sSp.edit().putBoolean(KEY_ADS_PERMISSIONS_ASKED, asked).apply();
    }

    public static void setLastShowAdTime(long epoch) {
        sSp.edit().putLong(KEY_LAST_SHOW_AD_TIME, epoch).apply();
    }
}
