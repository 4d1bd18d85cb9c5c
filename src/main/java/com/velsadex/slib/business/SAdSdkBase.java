/*
 * Base for the ad SDK wrapper that SAdController drives. Subclasses implement loading, showing,
 * open and rewarded ads, permissions and the recommended-ads setting, while the base supplies a
 * few shared checks. forbidden defers to the controller, so it is true whenever no SDK has been
 * set there. notAtAdPostponePeriod holds ads back for a fixed period after the first start that
 * SConfigsBase records.
 */
package com.velsadex.slib.business;

import android.widget.FrameLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/** What an ad SDK implementation (SAdSdk) offers SAdController. */
public abstract class SAdSdkBase {
    /** No ads during the first day after the app was first started. */
    private static final int AD_POSTPONE_SECONDS = 86400;

    /**
     * Receives whether the rewarded ad from playRewardedAd granted its reward.
     */
    public interface RewardedAdEventHandler {
        void onComplete(boolean rewarded);
    }

    /** Percent applied to ad intervals; 100 keeps them as configured. */
    protected int adIntervalPercent() {
        // Subclasses override this to scale intervals.
        return 100;
    }

    protected boolean forbidden() {
        return SAdController.getInstance().adCtrlForbidden();
    }

    /** False while now is still within the postpone period after the first start. */
    protected boolean notAtAdPostponePeriod(long now) {
        // A first-start time of 0 or less counts as unknown, so the check answers false and ads
        // stay held back until that time is set.
        int initiateTime = SConfigsBase.getInitiateTime();
        // The cast to long keeps the sum from overflowing int. For example, a start of 1000 allows
        // ads from now = 87400 onwards.
        return initiateTime > 0 && now >= (long) initiateTime + AD_POSTPONE_SECONDS;
    }

    /**
     * The abstract operations below are supplied by the SDK wrapper; SAdController calls init,
     * requestPermissionIfNecessary, ready, fetch, show, isInterOpenAdAvailable and the privacy
     * ones.
     */
    public abstract boolean forceRecommendedAdsOptionOff();
    public abstract void setRecommendedAdsOn(boolean on);
    public abstract boolean needAskPermission();
    public abstract boolean showPrivacySettingsMenu();
    public abstract void askMemberOnFinished();
    public abstract void fetch(SActivityBase actBase);
    public abstract void fetchOpenAd(SActivityBase actBase);
    public abstract void init(SActivityBase context, SAdController.AdInitCallback callback);
    public abstract boolean isInterOpenAdAvailable();
    public abstract boolean ready(SActivityBase actBase);
    public abstract void openAdOnRelease(FrameLayout adContainer);
    public abstract void release(SActivityBase actBase);
    public abstract void requestPermissionIfNecessary(SActivityBase context);
    public abstract void showOpenAd(SActivityBase context, FrameLayout container, SAdController.ShowOpenAdCallback callback);
    public abstract void playRewardedAd(SActivityBase actBase, RewardedAdEventHandler eventHandler);
    public abstract void show(SActivityBase actBase);
    public abstract boolean openAdsAllowed();
    public abstract boolean openAdAvailable();
    public abstract void showInterOpenAd(SActivityBase actBase);
    public abstract boolean askMemberOrWatchVideo();
    public abstract boolean splashOpenAdEnabled(SActivityBase actBase);
}
