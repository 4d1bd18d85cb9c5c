/*
 * Shows a three-choice rating prompt and forwards the choice to exactly one EventHandler method:
 * the positive button calls onGoScore, the neutral one onAskLater, and both the negative button
 * and a cancel by back key or outside touch call onCancel.
 */
package com.velsadex.slib.dialog;

import android.app.AlertDialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/** Asks for a rating: rate now, later, or no (also by back/outside). */
public class SAskScoringDlg {
    public interface EventHandler {
        void onGoScore();
        void onCancel();
        void onAskLater();
    }

    public static void showDialog(SActivityBase activity, EventHandler handler) {
        // Returns silently here, so no callback fires at all.
        if (activity == null || activity.isFinishing() || handler == null) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_me_score_title)
                .setMessage(R.string.slib_me_score_msg)
                .setPositiveButton(R.string.slib_me_score_go, (d, w) -> handler.onGoScore())
                .setNeutralButton(R.string.slib_me_score_later, (d, w) -> handler.onAskLater())
                .setNegativeButton(R.string.slib_me_score_no, (d, w) -> handler.onCancel())
                .setOnCancelListener(d -> handler.onCancel())
                .show();
    }
}
