/*
 * A lazily created singleton that shows the promotion dialog for a non-empty SPmtInfo.
 */
package com.velsadex.slib.business;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SPmtDlg;
import com.velsadex.slib.info.SPmtInfo;

class SPmtDlgManager {
    static final boolean DEBUG = false;
    private static final String TAG = "SPmtDlgManager";

    private static SPmtDlgManager sInstance;

    static SPmtDlgManager getInstance() {
        if (sInstance == null) {
            sInstance = new SPmtDlgManager();
        }
        return sInstance;
    }

    private SPmtDlgManager() {

    }

    public void showPmgDlg(SActivityBase host, SPmtInfo pmtInfo) {
        if (pmtInfo == null || pmtInfo.isEmpty()) return;
        // The button choice is ignored, so, unlike SMsgDlgManager, nothing is stored and nothing
        // is opened in the store.
        SPmtDlg.showDialog(host, pmtInfo, buttonSelected -> {
        });
    }

    private static void log(String msg) {
    }
}
