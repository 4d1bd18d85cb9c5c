/*
 * Loads and shows a single rewarded ad, keeping at most one loaded ad in the shared singleton.
 * fetchAd starts a load unless one is already running or a fresh ad is held. The mAutoPlay flag
 * makes a finished load show the ad at once. When no ad is ready, showAd keeps one retry budget:
 * it fetches with auto-play and posts a CheckShowRunnable that calls showAd again later. Once the
 * budget is spent, it gives up with onNotReadyToShow. Dismissing a shown ad clears the state and
 * preloads the next ad.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

import java.lang.ref.WeakReference;

public class SRewardedAd {
    private static final String TAG = "SRewardedAd";
    private static final boolean DEBUG = false;

    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.rewarded";
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;
    private static final int MAX_FETCHING_TIME = 60;
    private static final int SHOW_RETRY_MAX = 2;

    public interface EventHandler {
        void onNotReadyToShow();
        void onShowAdComplete();
        void onLoadFail();
        void onUserEarnedReward();
    }

    private EventHandler mEventHandler;

    private RewardedAd mRewardedAd = null;
    /**
     * Times come from SDateTime.getEpochTime. mFetchEpoch is zero when no fetch is running.
     */
    private int mLoadEpoch = 0;
    private int mFetchEpoch;// positive while fetching
    /**
     * Counts showAd calls made without a loaded ad. clear restores it to SHOW_RETRY_MAX.
     */
    private int mRetryCnt = SHOW_RETRY_MAX;
    private boolean mAutoPlay = false;

    private Runnable mCheckShowRunnable;
    private SHandler mHandler;

    private SRewardedAd() {
    }

    private static SRewardedAd sInstance = null;
    public static SRewardedAd getInstance() {
        if (sInstance == null)
            sInstance = new SRewardedAd();
        return sInstance;
    }

    private static void log(String txt) {
        if (DEBUG)
            Log.d(TAG, txt);
    }

    /**
     * Also cancels any pending re-check, so a delayed showAd cannot fire after a clear.
     */
    public void clear() {
        mAutoPlay = false;
        mRewardedAd = null;
        mRetryCnt = SHOW_RETRY_MAX;
        if (mHandler != null && mCheckShowRunnable != null)
            mHandler.removeCallbacks(mCheckShowRunnable);
        mHandler = null;
        mCheckShowRunnable = null;
    }

    public void fetchAd(Activity activity) {
        // A running fetch blocks new ones, but only within MAX_FETCHING_TIME of its start.
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        // A held ad is reused instead of reloaded; it is shown only when auto-play was requested.
        if (isAdAvailable()) {
            if (mAutoPlay)
                showAd(activity);
            return;
        }
        log("to fetch ad");
        mFetchEpoch = SDateTime.getEpochTime();
        AdRequest adRequest = new AdRequest.Builder().build();
        String unitId = SAdController.getUnitId(activity, AD_UNIT_ID);
        log("unitId: " + unitId);
        RewardedAd.load(activity, unitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        log("OK. RewardedAd loaded.");
                        mRewardedAd = rewardedAd;
                        mLoadEpoch = SDateTime.getEpochTime();
                        mFetchEpoch = 0;
                        if (mAutoPlay)
                            showAd(activity);
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        log("Load RewardedAd Error: " + loadAdError.getMessage());
                        // A failed load cancels auto-play, so a later successful fetch does not
                        // pop up an ad unasked.
                        mAutoPlay = false;
                        if (mEventHandler != null)
                            mEventHandler.onLoadFail();
                        mRewardedAd = null;
                        mFetchEpoch = 0;
                    }
                });
    }

    public void fetchAndShow(SActivityBase activity) {
        mAutoPlay = true;
        fetchAd(activity);
    }

    /**
     * An ad expires PRELOAD_AD_AVAILABLE_TIME after loading: loaded at 1000, it counts as
     * available while now is below 4600.
     */
    public boolean isAdAvailable() {
        int now = SDateTime.getEpochTime();
        return (mRewardedAd != null && (now < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME));
    }

    /**
     * A fetch started at 500 blocks new fetches while now is from 500 up to 559. A clock reading
     * earlier than the start gives false.
     */
    public boolean isFetching() {
        int now = SDateTime.getEpochTime();
        return (mFetchEpoch > 0 && now >= mFetchEpoch && now < mFetchEpoch + MAX_FETCHING_TIME);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void showAd(final Activity activity) {
        // Cancels auto-play and any pending re-check first, so an ad is not shown twice when a
        // load finishes before the timer fires.
        mAutoPlay = false;
        if (mHandler != null && mCheckShowRunnable != null)
            mHandler.removeCallbacks(mCheckShowRunnable);
        if (mRewardedAd != null) {
            log("Will show ad.");
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // After clear, mAutoPlay is false, so this fetch only preloads the next ad.
                    clear();
                    fetchAd(activity);
                    if (mEventHandler != null)
                        mEventHandler.onShowAdComplete();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    clear();
                    if (mEventHandler != null)
                        mEventHandler.onLoadFail();
                }
                @Override
                public void onAdShowedFullScreenContent() {
                    log("onAdShowedFullScreenContent");
                }
            });
            mRewardedAd.show(activity, rewardItem -> {
                log("onUserEarnedReward: (" + rewardItem.getAmount() + ") " + rewardItem.getType());
                if (mEventHandler != null)
                    mEventHandler.onUserEarnedReward();
            });
        } else {
            // With SHOW_RETRY_MAX of 2, the first miss drops the count to 1 and schedules a
            // re-check. A second miss drops it to 0 and reports onNotReadyToShow.
            mRetryCnt--;
            if (mRetryCnt <= 0) {
                clear();
                log("Can not show ad.");
                if (mEventHandler != null)
                    mEventHandler.onNotReadyToShow();
            } else {
                mAutoPlay = true;
                fetchAd(activity);
                if (mHandler != null && mCheckShowRunnable != null) {
                    mHandler.removeCallbacks(mCheckShowRunnable);
                    mHandler = null;
                }
                mCheckShowRunnable = new CheckShowRunnable(this, activity);
                mHandler = new SHandler();
                // The re-check calls showAd after a delay of 5000 unless a loaded ad's auto-play
                // show or a clear cancels it first.
                mHandler.postDelayed(mCheckShowRunnable, 5000);
            }
        }
    }

    /**
     * Holds the ad object and the activity weakly. If either has been collected, the check does
     * nothing.
     */
    public static class CheckShowRunnable implements Runnable {
        private final WeakReference<SRewardedAd> mRef;
        private final WeakReference<Activity> mRefActivity;
        public CheckShowRunnable(SRewardedAd adShow, Activity activity) {
            mRef = new WeakReference<>(adShow);
            mRefActivity = new WeakReference<>(activity);
        }
        @Override
        public void run() {
            SRewardedAd adShow = mRef.get();
            if (adShow == null)
                return;
            Activity refActivity = mRefActivity.get();
            if (refActivity == null)
                return;
            adShow.showAd(refActivity);
            adShow.mHandler = null;
        }
    }

}
