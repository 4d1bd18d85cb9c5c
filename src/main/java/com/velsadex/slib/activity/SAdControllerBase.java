/*
 * An abstract base for an activity's ad flow: subclasses load, check and show the ad, and this
 * class decides when. setup binds the host and notify bar id, and onResume reloads the ad.
 * readyToShow starts a polling runnable on a new handler. The runnable waits until the host is not
 * paused and an ad is available, then shows the ad directly or goes through the notify bar. mHost,
 * mPaused, mAdShownAlready and mHandler are shared between the lifecycle calls and the runnable,
 * so setup must come before the other calls.
 */
package com.velsadex.slib.activity;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SAdNotifyBar;

@SuppressWarnings("EmptyMethod")
public abstract class SAdControllerBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdControllerBase";

    /**
     * Delay passed to postDelayed between two readiness checks.
     */
    private static final int CHECK_TICK_TIME = 2000;

    public static String sChannel = "";

    private SActivityBase mHost;

    private int mAdNotifyBarResId;

    private SHandler mHandler;

    private boolean mAdShownAlready;
    private boolean mPaused;

    public abstract void init(SActivityBase host);
    public abstract void loadAd(SActivityBase host);
    public abstract boolean isAdAvailable();
    public abstract void showAd(SActivityBase host);

    public void release() {

    }

    public void setup(SActivityBase host, int adNotifyBarResId) {
        mHost = host;
        mAdNotifyBarResId = adNotifyBarResId;
        mPaused = false;
        mAdShownAlready = false;
    }

    public void onResume() {
        mPaused = false;
        if (mHost != null) {
            loadAd(mHost);
        }
    }

    public void onPause() {
        mPaused = true;
        // A resource id of 0 means no notify bar is configured, so there is nothing to look up or
        // release.
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar widget = mHost.findViewById(mAdNotifyBarResId);
            if (widget != null) {
                widget.release();
            }
        }
    }

    public boolean onBackPressed() {
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar widget = mHost.findViewById(mAdNotifyBarResId);
            // Returns true only when an open bar was dismissed, so the back press is consumed only
            // then.
            if (widget != null && widget.isShowing()) {
                widget.dismiss();
                return true;
            }
        }
        return false;
    }

    private final Runnable mCheckReadyRunnable = () -> {
        if (mAdShownAlready) {
            stopCheckRunnable();
            return;
        }

        // The runnable posts itself again, so polling repeats every CHECK_TICK_TIME until the host
        // is resumed and isAdAvailable returns true.
        if (mPaused || !isAdAvailable()) {
            log("check no");
            mHandler.postDelayed(this.mCheckReadyRunnable, CHECK_TICK_TIME);
            return;
        }

        // Returning here does not repost, so polling ends without showing anything.
        if (mHost == null || mAdNotifyBarResId == 0) return;

        String specialReq = SAppInfo.getSpecialReq(mHost);
        log("Special_Req is " + specialReq);
        // For this one special-request value the ad is shown at once, skipping the notify bar.
        if (specialReq.equals("CHNGVN")) {
            toShowAd();
            return;
        }

        SAdNotifyBar adNotifyBar = mHost.findViewById(mAdNotifyBarResId);
        if (adNotifyBar != null) {
            if (SConfigsBase.adDlgDoNotAsk()) {
                // When adDlgDoNotAsk is true, the bar asks first: confirming calls showAdDlg, and
                // declining shows the ad directly.
                adNotifyBar.show(confirmed -> {
                    if (confirmed) {
                        showAdDlg();
                    } else {
                        toShowAd();
                    }
                });
            } else {
                showAdDlg();
            }
        }
    };

    private void stopCheckRunnable() {
        // The null check makes repeated calls harmless, since the handler is cleared after the
        // first call.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
            mAdShownAlready = false;
        }
    }

    public void readyToShow() {
        log("readyToShow");
        // Stops any earlier chain so that only one polling runnable is active, then runs the first
        // check without delay.
        stopCheckRunnable();
        mHandler = new SHandler();
        mHandler.post(mCheckReadyRunnable);
    }

    protected void finish() {
        stopCheckRunnable();
    }

    private void toShowAd() {
        if (mHost != null) {
            // Before showAd, the host's own package name is put in the host intent under this
            // extra.
            mHost.getIntent().putExtra("EXTRA_START_ACTIVITY_FROM",
                    mHost.getApplicationInfo().packageName);
            showAd(mHost);
            // Polling stops once the ad has been handed to showAd.
            stopCheckRunnable();
            mAdShownAlready = false;
        }
    }

    private void showAdDlg() {

    }

    private static void log(String msg) {
    }
}
