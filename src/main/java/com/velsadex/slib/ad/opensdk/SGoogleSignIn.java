/*
 * Handles Google Sign-In for the app through a public callback object that forwards start, sign-in
 * and logout requests to private static methods. Sign-in launches the client's sign-in intent
 * through the activity's result callback. When that callback runs, it turns the returned account
 * into a saved user record and reports success or an error to the event handler. Each method
 * builds its own client with the same email-requesting options, so no client state is kept between
 * calls.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;

public class SGoogleSignIn {
    private static final String TAG = "SGoogleSignIn";
    private static final boolean DEBUG = false;

    /**
     * Lets other code reach the private methods through the SGoogle callback type; each override
     * forwards its arguments unchanged.
     */
    public static SGoogle.SignInCb signInCb = new SGoogle.SignInCb() {
        @Override
        public void onStart(Context context) {
            SGoogleSignIn.onStart(context);
        }

        @Override
        public void signIn(SActivityBase activityBase, SGoogle.EventHandler handler) {
            SGoogleSignIn.signIn(activityBase, handler);
        }

        @Override
        public void logout(SActivityBase activityBase) {
            SGoogleSignIn.logout(activityBase);
        }
    };

    private static GoogleSignInClient getGoogleSignInClient(Context context) {
        // Both signIn and logout rebuild a client with these options rather than sharing one
        // instance.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        return GoogleSignIn.getClient(context, gso);
    }

    private static void handleSignInResult(SActivityBase activityBase, Task<GoogleSignInAccount> completedTask, SGoogle.EventHandler handler) {
        try {
            // getResult rethrows a failed task's ApiException, so control moves to the catch
            // below, where the status code becomes the error message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                String personName = account.getDisplayName();
                String personGivenName = account.getGivenName();
                String personFamilyName = account.getFamilyName();
                String personEmail = account.getEmail();
                String personId = account.getId();
                // Defaults to an empty string, so an account without a photo stores "" as the
                // avatar instead of null.
                String personPhoto = "";
                if (account.getPhotoUrl() != null) {
                    personPhoto = account.getPhotoUrl().toString();
                }

                log("handleSignInResult: personName " + personName
                        + " personGivenName " + personGivenName
                        + " personFamilyName " + personFamilyName
                        + " personEmail " + personEmail
                        + " personId " + personId
                        + " personPhoto " + personPhoto);

                SUserAcc userAcc = new SUserAcc();
                userAcc.type = "gg";
                userAcc.siid = personId;
                // No token is read from the account, so a fixed placeholder is stored.
                userAcc.sitoken = "unknown";
                userAcc.siname = personName;
                userAcc.email = personEmail;
                userAcc.siavatar = personPhoto;
                // The record is saved before onLoggedIn is called.
                userAcc.save();

                // A null handler is allowed; the account is still saved but no one is notified.
                if (handler != null) {
                    handler.onLoggedIn();
                }
            } else {
                if (handler != null) {
                    handler.onError("error", "no account info");
                }
            }
        } catch (ApiException e) {
            log("signInResult:failed code=" + e.getStatusCode());
            if (handler != null) {
                // The numeric status is sent as text, with "error" as the first argument; for
                // example, a status code of 7 becomes the string "7".
                handler.onError("error", "" + e.getStatusCode());
            }
        }
    }

    private static void onStart(Context context) {
        // Only logs an account that is already signed in; nothing is saved or reported here.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            log("GoogleSignInAccount " + account);
        }
    }

    private static void logout(SActivityBase activityBase) {
        GoogleSignInClient client = getGoogleSignInClient(activityBase);
        client.signOut();
    }

    private static void signIn(SActivityBase activityBase, SGoogle.EventHandler handler) {
        // With no activity, nothing is launched and the handler is never called.
        if (activityBase == null) return;

        GoogleSignInClient client = getGoogleSignInClient(activityBase);
        Intent signInIntent = client.getSignInIntent();
        // resultCode is only logged; success or failure is judged solely from the task built from
        // the returned data.
        activityBase.startActivityForResult(signInIntent, (resultCode, data) -> {
            log("sign in result: " + resultCode);
            log("sign in result data: " + data);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(activityBase, task, handler);
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
