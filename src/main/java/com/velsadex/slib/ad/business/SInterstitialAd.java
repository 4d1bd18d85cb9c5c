/*
 * Keeps one Huawei interstitial ad for the whole app and moves it through fetch, load, show and
 * release. fetchAd starts a load unless an ad is already loaded or a load began within the last 30
 * seconds. The AdListener clears or drops that state when the load ends, and showAd displays a
 * loaded ad. Callers hear results through a single EventHandler, which each caller replaces before
 * showing. Closing an ad releases the object, so the next fetch builds a fresh one.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BiddingInfo;
import com.huawei.hms.ads.BiddingParam;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.VideoConfiguration;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SInterstitialAd {
    private static final String TAG = "SInterstitialAd";

    private static final String TEST_UNIT_ID = "testb4znbuh3n2";
    private static final String AD_UNIT_ID = "com.velsadex.ad.hw.interstitial";
    private static final int MAX_FETCHING_TIME = 30; //30s
    private static final boolean DEBUG = true;

    /**
     * Epoch at which the current load started, or STimestamp.NULL when no load is pending;
     * isFetching reads it.
     */
    private long mFetchEpoch;

    /**
     * onNotReadyToShow fires when showAd has nothing loaded, onLoadFail fires on a failed load,
     * and onShowAdComplete fires after the ad closes.
     */
    public interface EventHandler {
        void onNotReadyToShow();
        void onShowAdStart();
        void onShowAdComplete();
        void onLoadFail();
    }

    private static SInterstitialAd sInstance = null;
    /**
     * Holds one handler at a time; setting a new one also redirects callbacks for a load or
     * display already in progress.
     */
    private EventHandler mEventHandler;
    private InterstitialAd mInterstitialAd;

    private SInterstitialAd() {
        mInterstitialAd = null;
        mFetchEpoch = STimestamp.NULL();
    }

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static SInterstitialAd getInstance() {
        if(sInstance == null) {
            sInstance = new SInterstitialAd();
        }
        return sInstance;
    }

    private static void log(String log) {
        if(DEBUG) {
            Log.i(TAG, log);
        }
    }

    public static String unitId(Context context) {
        return SAdSdk.getUnitId(context, AD_UNIT_ID);
    }

    /**
     * Returns early while a load is within its 30-second window or an ad is already loaded, so
     * repeated calls do not stack requests.
     */
    public void fetchAd(AppCompatActivity appCompatActivity) {
        if(isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) {
            return;
        }

        log("to fetch ad");
        // Stamped before the load starts, so isFetching blocks repeat calls until the listener
        // clears the stamp or 30 seconds pass.
        mFetchEpoch = STimestamp.getCurEpoch();
        String unitId = unitId(appCompatActivity);
        // Create an interstitial ad object.
        if(mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(appCompatActivity);
        }
        // Set an ad unit ID.
        mInterstitialAd.setAdId(unitId);
        // Set an ad listener.
        mInterstitialAd.setAdListener(mAdListener);
        // Load an interstitial ad.
        BiddingParam biddingParam = new BiddingParam();
        // The bidding parameters are keyed by the same unit id that is set on the ad.
        AdParam adParam = new AdParam.Builder().addBiddingParamMap(unitId, biddingParam).setTMax(500).build();

        mInterstitialAd.loadAd(adParam);
    }

    public boolean isAdAvailable() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    /**
     * A load counts as pending only within 30 seconds of its start. A load started at 1000 is
     * pending through 1029 and not at 1030, so a load that never reports back stops blocking
     * fetchAd. With no ad object, nothing is pending.
     */
    public boolean isFetching() {
        if(mInterstitialAd == null) {
            return false;
        }

        long now = STimestamp.getCurEpoch();
        return !STimestamp.ISNULL(mFetchEpoch) &&
                now >= mFetchEpoch &&
                now < mFetchEpoch + MAX_FETCHING_TIME;
    }

    /**
     * Used after an ad closes and by SAdSdk.release; the next fetchAd creates a new
     * InterstitialAd.
     */
    public void release() {
        mInterstitialAd = null;
        mFetchEpoch = STimestamp.NULL();
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void showAd(SActivityBase activity) {
        // When nothing is loaded, the handler receives onNotReadyToShow and nothing else happens.
        if(mInterstitialAd == null
            || !mInterstitialAd.isLoaded()) {
            log("Can not show ad.");
            if(mEventHandler != null) {
                mEventHandler.onNotReadyToShow();
            }
            return;
        }

        log("Will show ad.");

        // Recorded when display starts, not when the ad closes.
        SConfigsBase.setLastShowAdTime(STimestamp.getCurEpoch());
        // Tells the activity, through treatNextPopOutAsInternal, that the screen about to open
        // belongs to the ad.
        activity.treatNextPopOutAsInternal();
        VideoConfiguration.Builder builder = new VideoConfiguration.Builder();
        builder.setClickToFullScreenRequested(true)
                .setStartMuted(false)
                .setAutoPlayNetwork(1)
                .setAudioFocusType(0);
        VideoConfiguration configuration = builder.build();
        mInterstitialAd.setVideoConfiguration(configuration);
        // Display an interstitial ad.
        mInterstitialAd.show(activity);
    }

    // Define AdListener.
    private final AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            log("Ad loaded");
            if(mInterstitialAd != null) {
                BiddingInfo info = mInterstitialAd.getBiddingInfo();
                if (info != null) {
                    log("AdxServer Return BiddingInfo, price is " + info.getPrice()
                            + ", cur is " + info.getCur() + ", nurl is " + info.getNurl()
                            + ", lur is " + info.getLurl());
                } else {
                    log("AdxServer Return BiddingInfo is null. ");
                }
            }
            // Clearing the stamp ends the pending window, and isAdAvailable now reports the loaded
            // ad.
            mFetchEpoch = STimestamp.NULL();
        }

        @Override
        public void onAdFailed(int errorCode) {
            log("Ad load failed with error code: " + errorCode);
            // Dropped before the handler is told, so a fetchAd from it builds a fresh object.
            mInterstitialAd = null;
            mFetchEpoch = STimestamp.NULL();
            if(mEventHandler != null) {
                mEventHandler.onLoadFail();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            log("onAdClosed");
            // Released before the handler runs, so a fetchAd from onShowAdComplete starts a fresh
            // load instead of finding the ad just shown.
            release();

            if(mEventHandler != null) {
                mEventHandler.onShowAdComplete();
            }
        }

        @Override
        public void onAdOpened() {
            log("onAdOpened");
            super.onAdOpened();
        }

        @Override
        public void onAdClicked() {
            log("onAdClicked");
            super.onAdClicked();
        }
    };
}
