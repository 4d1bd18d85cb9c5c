/*
 * Shows a promotion that names the other app's package, and on dismissal reports whether the get
 * button was pressed.
 */
package com.velsadex.slib.dialog;

import android.app.AlertDialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SPmtInfo;

/** Promotion of another app; the listener hears whether "get it" was chosen. */
public class SPmtDlg {
    public interface OnClosedListener {
        void onClosed(boolean confirmed);
    }

    public static void showDialog(SActivityBase activity, SPmtInfo pmtInfo, OnClosedListener listener) {
        if (activity == null || activity.isFinishing() || pmtInfo == null) return;
        // A one-element array lets the click lambda change a flag captured from an effectively
        // final local.
        final boolean[] confirmed = {false};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_me_pmt_title)
                .setMessage(activity.getString(R.string.slib_me_pmt_msg) + "\n" + pmtInfo.pkg)
                .setPositiveButton(R.string.slib_me_pmt_get, (d, w) -> confirmed[0] = true)
                .setNegativeButton(R.string.slib_me_close, null)
                .setOnDismissListener(d -> {
                    // Runs on every close path (either button, back, outside) after the positive
                    // click has set the flag, so it reports true only after the get button.
                    if (listener != null) listener.onClosed(confirmed[0]);
                })
                .show();
    }
}
