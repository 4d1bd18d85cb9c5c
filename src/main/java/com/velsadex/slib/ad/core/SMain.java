/*
 * On first access, creates a single instance whose constructor hands the library controllers this
 * build's ad SDK and Google sign-in callback. It also gives them a payment store that forwards to
 * SGoogleBilling, so getInstance must run before those controllers are used. onCreate and onResume
 * pass screen lifecycle events on to SAbility, SGoogle and SPayController.
 */
package com.velsadex.slib.ad.core;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SGoogleBilling;
import com.velsadex.slib.ad.opensdk.SGoogleSignIn;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.opensdk.SGoogle;

/** Hands this build's ad, billing and sign-in implementations to the library. */
public class SMain {
    private static SMain sInstance;

    public static SMain getInstance() {
        if (sInstance == null) {
            sInstance = new SMain();
        }
        return sInstance;
    }

    private SMain() {
        SAdController.getInstance().setSdk(new SAdSdk());
        SPayController.getInstance().setStore(new SPayController.Store() {
            @Override
            public void start(SActivityBase activity, SPayController.OnPaidListener listener) {
                // The listener's onComplete is passed as a method reference, so billing results go
                // straight to the controller's listener.
                SGoogleBilling.getInstance().start(activity, listener::onComplete);
            }

            @Override
            public void onResume(SActivityBase activity, SPayController.OnPaidListener listener) {
                SGoogleBilling.getInstance().onResume(activity, listener::onComplete);
            }
        });
        SGoogle.setSignInCb(SGoogleSignIn.signInCb);
    }

    public void onCreate(SActivityBase act) {
        SAbility.getInstance().onCreate(act);
        SGoogle.onStart(act);
    }

    public void onResume(SActivityBase act) {
        SAbility.getInstance().onResume(act);
        SPayController.getInstance().onResume(act);
    }
}
