/*
 * Singleton that forwards ad requests from activities to the one SAdSdkBase given to setSdk, and
 * does nothing when no SDK has been set. setup runs the parent setup and then init, which starts
 * the SDK once and asks for permission only after a successful start. loadAd and showAd leave the
 * decision whether to fetch or display to the SDK. privacySettingsUpdate and its dialog let the
 * user switch recommended ads, keep that choice in shared preferences and pass it on to the SDK.
 * init does nothing until an SDK is set, so the SDK should be handed in before setup.
 */
package com.velsadex.slib.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAdControllerBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;

/** The ad controller: drives the SAdSdkBase implementation that SMain hands in. */
public class SAdController extends SAdControllerBase {
    private static final String TAG = "SAdController";
    /**
     * Gates log(); while it is false nothing is written.
     */
    static final boolean DEBUG = false;

    /**
     * Private preferences file holding the recommended-ads choice that showPrivacyDlg reads and
     * writes.
     */
    private static final String SP_NAME = "slib_me";
    /**
     * Key of that choice; a missing key reads as on.
     */
    private static final String SP_REC_ADS_ON = "rec_ads_on";

    /**
     * Receives the outcome of the SDK's start, passed to SAdSdkBase.init.
     */
    public interface AdInitCallback {
        void onDone(boolean success);
    }

    /**
     * Receives whether SAdSdkBase.showOpenAd displayed an open ad.
     */
    public interface ShowOpenAdCallback {
        void onDone(boolean shown);
    }

    private static SAdController sInstance;

    /**
     * Created on the first call and then kept; the constructor does no work, so every field starts
     * at its default.
     */
    public static SAdController getInstance() {
        if (sInstance == null) {
            sInstance = new SAdController();
        }
        return sInstance;
    }

    /**
     * Null until setSdk is called; while it is null most methods here return early, answer false,
     * or hide the privacy row.
     */
    private SAdSdkBase mSdk;
    /**
     * Set before the SDK's start is requested, so a second init call during or after that start
     * does not start it again, even when the first start failed.
     */
    private boolean mInited;
    private boolean mInterOpenEnabled;
    private boolean mAdsAlreadyDisplayed;
    /**
     * Stays STimestamp.NULL() until onAdJustShown records the current epoch.
     */
    private long mLastAdShownEpoch = STimestamp.NULL();

    private SAdController() {
    }

    public void setSdk(SAdSdkBase sdk) {
        mSdk = sdk;
    }

    /** The meta-data value named key in the manifest's application element, or "". */
    public static String getUnitId(Context context, String key) {
        return SAppInfo.getMetaData(context, key);
    }

    /** Ad control is forbidden when no ad SDK was handed in. */
    public boolean adCtrlForbidden() {
        return mSdk == null;
    }

    public void setInterOpenEnabled(boolean enabled) {
        mInterOpenEnabled = enabled;
    }

    public void setAdsAlreayDisplayed() {
        mAdsAlreadyDisplayed = true;
    }

    /**
     * Called when an ad has just appeared, to stamp the time it was shown.
     */
    public void onAdJustShown() {
        mLastAdShownEpoch = STimestamp.getCurEpoch();
        log("ad shown at " + mLastAdShownEpoch + ", displayed " + mAdsAlreadyDisplayed);
    }

    @Override
    public void setup(SActivityBase host, int adNotifyBarResId) {
        // The parent setup runs first, and then the SDK is started with the same host.
        super.setup(host, adNotifyBarResId);
        init(host);
    }

    @Override
    public void init(SActivityBase host) {
        if (mSdk == null || mInited) return;
        mInited = true;
        // The callback may arrive later; permission is requested only when the start succeeded,
        // using the host that was passed to init.
        mSdk.init(host, success -> {
            log("sdk init " + success);
            if (success) {
                mSdk.requestPermissionIfNecessary(host);
            }
        });
    }

    /** Fetches only when the SDK allows an ad now. */
    @Override
    public void loadAd(SActivityBase host) {
        // Both checks stop here when no SDK is set; otherwise ready(host) decides whether a fetch
        // happens.
        if (mSdk == null || mSdk.forbidden()) return;
        if (mSdk.ready(host)) {
            mSdk.fetch(host);
        }
    }

    @Override
    public boolean isAdAvailable() {
        // True only when an SDK is set and its isInterOpenAdAvailable answers true.
        return mSdk != null && mSdk.isInterOpenAdAvailable();
    }

    /** The interstitial; SAdSdkBase.show decides whether one may show. */
    @Override
    public void showAd(SActivityBase host) {
        if (mSdk == null || host == null) return;
        mSdk.show(host);
    }

    /** Shows the privacy row when the SDK offers the recommended-ads option; a tap toggles it. */
    public void privacySettingsUpdate(Activity activity, int rowId, int lineId) {
        if (activity == null) return;
        View row = activity.findViewById(rowId);
        View line = activity.findViewById(lineId);
        // The row shows only when an SDK is set, offers the privacy menu and does not force the
        // option off; otherwise both views are hidden.
        boolean show = mSdk != null && mSdk.showPrivacySettingsMenu() && !mSdk.forceRecommendedAdsOptionOff();
        if (row != null) {
            row.setVisibility(show ? View.VISIBLE : View.GONE);
            // The listener is cleared while the row is hidden, so one set by an earlier call
            // cannot open the dialog.
            row.setOnClickListener(show ? v -> showPrivacyDlg(activity) : null);
        }
        if (line != null) {
            line.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showPrivacyDlg(Activity activity) {
        // The stored choice defaults to on, so the dialog pre-checks the first entry until the
        // user picks.
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean on = sp.getBoolean(SP_REC_ADS_ON, true);
        String[] items = {activity.getString(R.string.slib_me_rec_ads_on), activity.getString(R.string.slib_me_rec_ads_off)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_me_privacy_title)
                .setSingleChoiceItems(items, on ? 0 : 1, (dlg, which) -> {
                    // which is the tapped entry's index: 0 is the on entry and 1 the off entry,
                    // matching the order of items.
                    boolean newOn = which == 0;
                    // apply() queues the write without waiting for it; the SDK is told only if one
                    // is still set when the tap arrives.
                    sp.edit().putBoolean(SP_REC_ADS_ON, newOn).apply();
                    if (mSdk != null) {
                        mSdk.setRecommendedAdsOn(newOn);
                    }
                    // A pick closes the dialog at once; the close button leaves the stored choice
                    // unchanged.
                    dlg.dismiss();
                })
                .setNegativeButton(R.string.slib_me_close, null)
                .show();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
