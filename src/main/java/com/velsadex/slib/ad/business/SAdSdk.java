/*
 * Connects the library's ad controller to the Huawei Ads SDK. init starts HwAds and enables
 * interstitial open ads in SAdController, and interstitial fetching and display are delegated to
 * the SInterstitialAd singleton. Open-ad pacing compares the stored open-ad show time with an
 * interval derived from the configured value, and the display paths store new show times when an
 * ad closes. Most other overrides return fixed values or do nothing, so the rewarded, splash,
 * native open-ad and permission paths do nothing here.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.widget.FrameLayout;

import com.huawei.hms.ads.HwAds;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SAdSdk extends SAdSdkBase {
    private static final String TAG = "SAdSdk";
    static final boolean DEBUG = false;

    /**
     * Passed to the splash screen as its maximum countdown when splash open ads are enabled.
     */
    public static final int SPLASH_MAX_FETCHING_SEC = 5;

    /**
     * The fallback open-ad interval, used when the configured value is not positive.
     */
    private static final int OPEN_AD_INTERVAL = 300;
    private static final int ACT_AD_INTERVAL = 360;

    private static final String AD_APP_ID = "com.velsadex.ad.hw.appid";

    private SAdController.ShowOpenAdCallback mShowOpenAdCallback;

    /**
     * Derives the minimum gap between open ads. The configured interval (300 when not positive,
     * capped at 900) is cut to 40%, scaled by adIntervalPercent, and raised to at least 30. With
     * the default and a percent of 100, 300 becomes 120, and 120 * 100 / 100 = 120.
     */
    private int getOpenInterval() {
        int interval = SConfigsBase.getOpenAdInterval();
        if(interval <= 0) {
            interval = OPEN_AD_INTERVAL;
        }
        if(interval > 900) {
            interval = 900;
        }
        // The compound assignment truncates the fractional product back to int, so 301 gives 120.
        interval *= 0.4;
        // Multiplying before dividing keeps integer division from dropping the percentage; 120 at
        // 50 percent gives 60.
        interval = interval * adIntervalPercent() / 100;
        if(interval < 30) {
            interval = 30;
        }
        return interval;
    }

    /**
     * Strips one leading "T" from the id that SAdController returns, so "T123" becomes "123" and
     * other ids pass through unchanged.
     */
    public static String getUnitId(Context context, String key) {
        String id = SAdController.getUnitId(context, key);
        if(id.startsWith("T")) {
            id = id.substring(1);
        }
        return id;
    }

    private static void log(String log) {
    }

    /**
     * Open ads are allowed unless ads are forbidden, the last open ad was shown within the
     * interval, or the postpone period applies. An ad shown at 1000 with an interval of 120 blocks
     * through 1120 and clears at 1121. A stored time later than now does not block.
     */
    private boolean readyToShowOpenAd() {
        log("to check readyToShowOpenAd");
        if(forbidden()) {
            return false;
        }
        long now = STimestamp.getCurEpoch();
        long showAt = SConfigsBase.getOpenAdShowTimestamp();
        int interval = getOpenInterval();
        if(showAt <= now && showAt + interval >= now) {
            return false;
        }
        if(!notAtAdPostponePeriod(now)) {
            return false;
        }
        log("readyToShowOpenAd true");
        return true;
    }

    @Override
    public boolean forceRecommendedAdsOptionOff() {
        return false;
    }

    @Override
    public void setRecommendedAdsOn(boolean on) {
    }

    @Override
    public boolean needAskPermission() {
        return false;
    }

    @Override
    public boolean showPrivacySettingsMenu() {
        return true;
    }

    @Override
    public void askMemberOnFinished() {
    }

    @Override
    public void fetch(SActivityBase actBase) {
        log("fetch ad");
        SInterstitialAd.getInstance().fetchAd(actBase);
    }

    @Override
    public void fetchOpenAd(SActivityBase actBase) {
        log("fetchOpenAd");
    }

    @Override
    public void init(SActivityBase context, SAdController.AdInitCallback callback) {
        log("HwAds init...");

        // Recorded as asked, in line with needAskPermission returning false.
        SConfigsBase.setAdsPermissionsAsked(true);

        if(context != null) {
            if(splashOpenAdEnabled(context)) {
                SSplashActivity.setMaxCountDownTime(SPLASH_MAX_FETCHING_SEC);
            }

            getUnitId(context, AD_APP_ID);
            // The callback reports success as soon as HwAds.init returns. With a null context,
            // neither init nor the callback runs.
            HwAds.init(context);

            if(callback != null) {
                callback.onDone(true);
            }
        }

        // Runs even when context is null, so the controller's interstitial open-ad mode is enabled
        // either way.
        SAdController.getInstance().setInterOpenEnabled(true);
    }

    @Override
    public boolean isInterOpenAdAvailable() {
        // True only when the shared interstitial has finished loading.
        return SInterstitialAd.getInstance().isAdAvailable();
    }

    @Override
    public boolean ready(SActivityBase actBase) {
        return actAdAllowed();
    }

    @Override
    public void openAdOnRelease(FrameLayout adContainer) {
    }

    @Override
    public void release(SActivityBase actBase) {
        // Drops the shared interstitial, so the next fetch builds a new one.
        SInterstitialAd.getInstance().release();
    }

    @Override
    public void requestPermissionIfNecessary(SActivityBase context) {
    }

    @Override
    public void showOpenAd(SActivityBase context, FrameLayout container, SAdController.ShowOpenAdCallback callback) {
    }

    @Override
    public void playRewardedAd(SActivityBase actBase, final RewardedAdEventHandler eventHandler) {
    }

    @Override
    public void show(SActivityBase actBase) {
        if(!actAdAllowed()) {
            return;
        }

        log("to show ACT ad");
        // The singleton holds one handler, so this replaces whatever showInterOpenAd last set.
        // Completion stamps the activity-ad time rather than the open-ad time.
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onNotReadyToShow() {
                log("ACT onNotReadyToShow");
            }

            @Override
            public void onShowAdStart() {
                log("ACT onShowAdStart");
                SAdController.getInstance().setAdsAlreayDisplayed();
            }

            @Override
            public void onShowAdComplete() {
                log("ACT onShowAdComplete");
                SConfigsBase.setActAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }

            @Override
            public void onLoadFail() {
                log("ACT onLoadFail");
            }
        });
        log("luvdana ACT CSJ show");
        SInterstitialAd.getInstance().showAd(actBase);
    }

    @Override
    public boolean openAdsAllowed() {
        return readyToShowOpenAd();
    }

    @Override
    public boolean openAdAvailable() {
        return false;
    }

    @Override
    public void showInterOpenAd(SActivityBase actBase) {
        // Completion stamps the open-ad time that readyToShowOpenAd checks, which starts the next
        // pacing interval.
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onNotReadyToShow() {
                log("INOPEN onNotReadyToShow");
            }

            @Override
            public void onShowAdStart() {
                log("INOPEN onShowAdStart");
                SAdController.getInstance().setAdsAlreayDisplayed();
            }

            @Override
            public void onShowAdComplete() {
                log("INOPEN onShowAdComplete");
                SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }

            @Override
            public void onLoadFail() {
                log("INOPEN onLoadFail");
            }
        });
        log("INOPEN showInterOpenAd");
        SInterstitialAd.getInstance().showAd(actBase);
    }

    /**
     * Returns false as written, so ready reports not ready and show stops at its first check.
     */
    private boolean actAdAllowed() {
        return false;
    }

    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    /**
     * Returning false keeps init from setting the splash countdown.
     */
    @Override
    public boolean splashOpenAdEnabled(SActivityBase actBase) {
        return false;
    }
}
