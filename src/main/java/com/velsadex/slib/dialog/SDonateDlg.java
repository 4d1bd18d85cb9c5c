/*
 * Lists donation amounts from two parallel resource arrays and starts a payment for the chosen
 * item's id. It answers the payment result with a thanks dialog or a cancel or failure message,
 * and only a successful payment reaches OnDonatedListener.
 */
package com.velsadex.slib.dialog;

import android.app.AlertDialog;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;

/**
 * "Buy us a coffee": pick an amount (resources slib_me_donate_ids / slib_me_donate_names), pay it
 * through SPayController; the outcome is shown either way.
 */
public class SDonateDlg {
    private static final String TAG = "SDonateDlg";
    /**
     * Compile-time switch for log(); while it is false no debug output is written.
     */
    static final boolean DEBUG = false;

    public interface OnDonatedListener {
        void onDonated(int itemId);
    }

    /** True when a store is there to pay through. */
    public static boolean available() {
        return SPayController.getInstance().hasStore();
    }

    public static void showDialog(SActivityBase activity, OnDonatedListener listener) {
        if (activity == null || activity.isFinishing()) return;
        // ids and names must be in the same order, with at least as many ids as names, since the
        // tapped row index picks ids[which].
        final int[] ids = activity.getResources().getIntArray(R.array.slib_me_donate_ids);
        String[] names = activity.getResources().getStringArray(R.array.slib_me_donate_names);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_me_donate_title)
                .setItems(names, (d, which) -> pay(activity, ids[which], listener))
                .setNegativeButton(R.string.slib_me_cancel, null)
                .show();
    }

    private static void pay(SActivityBase activity, int itemId, OnDonatedListener listener) {
        SPayController.getInstance().pay(activity, itemId, (msgNo, msg, data) -> {
            log("pay " + itemId + ": " + msgNo + " " + msg);
            // Once the activity is finishing, all feedback is skipped, onDonated included.
            if (activity.isFinishing()) return;
            // msgNo 0 is treated as paid, 1 as cancelled by the user, and any other value as a
            // failure.
            if (msgNo == 0) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.slib_me_donate_thanks)
                        .setPositiveButton(R.string.slib_me_ok, null)
                        .show();
                if (listener != null) listener.onDonated(itemId);
                return;
            }
            // For example, msgNo 2 with msg "timeout" shows the failure text, a newline, then
            // "timeout"; a null or empty msg adds nothing.
            String reason = msgNo == 1 ? activity.getString(R.string.slib_me_donate_canceled)
                    : activity.getString(R.string.slib_me_donate_failed) + (msg == null || msg.isEmpty() ? "" : "\n" + msg);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.slib_me_donate_title)
                    .setMessage(reason)
                    .setPositiveButton(R.string.slib_me_ok, null)
                    .show();
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
