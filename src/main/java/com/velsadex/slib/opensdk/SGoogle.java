/*
 * Forwards Google sign-in, start and logout calls to one process-wide SignInCb set through
 * setSignInCb. Until one is set, onStart and logout do nothing, while signIn reports an error to
 * its handler.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

/** Google sign-in as the library sees it; the implementation is handed in by SMain. */
public class SGoogle {
    public interface SignInCb {
        void onStart(Context context);
        void signIn(SActivityBase activityBase, EventHandler handler);
        void logout(SActivityBase activityBase);
    }

    public interface EventHandler {
        void onLoggedIn();
        void onError(String code, String msg);
    }

    private static SignInCb sSignInCb;

    public static void setSignInCb(SignInCb signInCb) {
        sSignInCb = signInCb;
    }

    public static void onStart(Context context) {
        if (sSignInCb != null) {
            sSignInCb.onStart(context);
        }
    }

    public static void signIn(SActivityBase activityBase, EventHandler handler) {
        // Even without a service the handler is called back, with code "error", so a sign-in flow
        // does not wait for an answer; a null handler hears nothing.
        if (sSignInCb == null) {
            if (handler != null) handler.onError("error", "no sign-in service");
            return;
        }
        sSignInCb.signIn(activityBase, handler);
    }

    public static void logout(SActivityBase activityBase) {
        if (sSignInCb != null) {
            sSignInCb.logout(activityBase);
        }
    }
}
