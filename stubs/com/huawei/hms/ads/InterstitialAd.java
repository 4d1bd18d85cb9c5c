// Stand-in for the unserved HMS Ads SDK (only the members this app calls); no ad ever fills.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** Every load fails on the main thread with ERROR_CODE_NO_AD. */
    public void loadAd(AdParam param) {
        final AdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailed(AdParam.ERROR_CODE_NO_AD);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public BiddingInfo getBiddingInfo() {
        return null;
    }

    public void setVideoConfiguration(VideoConfiguration configuration) {
    }

    public void show(Activity activity) {
    }
}
