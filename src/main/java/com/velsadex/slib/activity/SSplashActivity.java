package com.velsadex.slib.activity;

/**
 * Splash screen for open ads; only its longest wait is set from outside (SAdSdk).
 */
public class SSplashActivity extends SActivityBase {
    /** Seconds the splash waits at most for an open ad. */
    private static int sMaxCountDownTime = 5;

    public static void setMaxCountDownTime(int seconds) {
        sMaxCountDownTime = seconds;
    }
}
