/*
 * Decides on each check which one of three dialogs to show on the main screen: a promotion, a
 * request to rate the app, or a QR code. check requires at least one day since the stored initiate
 * time, then asks the server for a promotion under the "products/pmt" path. The answer goes
 * through a chain of steps. Each step either shows its dialog and stops, or passes control to the
 * next step. Day stamps and counters in SConfigsBase space out the dialogs across runs.
 */
package com.velsadex.slib.activity;

import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SPmtDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;

import java.util.HashMap;

class SMsgDlgManager {
    static final boolean DEBUG = false;
    private static final String TAG = "SMsgDlgManager";

    private static SMsgDlgManager sMsgDlgManager;

    /**
     * The host of the latest call is used, so a main screen created again gets the dialogs.
     */
    static SMsgDlgManager getInstance(SActivityBase host) {
        if (sMsgDlgManager == null) {
            sMsgDlgManager = new SMsgDlgManager(host);
        }
        sMsgDlgManager.mHost = host;
        return sMsgDlgManager;
    }

    private SActivityBase mHost;

    private SMsgDlgManager(SActivityBase host) {
        mHost = host;
    }

    // based on days
    private static final int PROMOTION_DLG_FIRST      = 1;
    private static final int PROMOTION_DLG_WAIT_DAYS  = 3;

    private static final int ASK_SCORE_DLG_FIRST      = 3;
    private static final int ASK_SCORE_DLG_WAIT_DAYS  = 7;

    private static final int QR_CODE_DLG_FIRST        = 2;
    private static final int QR_CODE_DLG_WAIT_DAYS    = 30;

    void check() {
        int initiateTime = SConfigsBase.getInitiateTime();
        int curTime = SDateTime.getEpochTime();
        // Whole days since the initiate time, rounded down by integer division. An unset time (0
        // or less) gives 0 days. Example: initiate 1000000 and now 1172800 give 172800 / 86400 =
        // 2.
        int usedDays = (curTime - (initiateTime > 0 ? initiateTime : curTime)) / 86400;
        if (usedDays < PROMOTION_DLG_FIRST) return;
        checkInServiceCenter();
    }

    private void checkInServiceCenter() {
        if (mHost == null) return;

        HashMap<String, String> extra = new HashMap<>();
        extra.put("gid", SAppInfo.getGroupId(mHost));
        extra.put("pkg", mHost.getApplicationInfo().packageName);
        extra.put("lang", SAppInfo.getLang());
        extra.put("platform", SAppInfo.getPlatform(mHost));
        // A null response and an error both lead to checkShowPmtDlg(null), so the rating and QR
        // steps still run when the request fails.
        mHost.httpApi.post("products/pmt", extra, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // Makes the response parse into PmtPdtInfo, whose body holds the promotion.
                return PmtPdtInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                SPmtInfo info = (resp == null) ? null : ((PmtPdtInfo) resp).body;
                checkShowPmtDlg(info);
            }
            @Override
            public void onError(int code, String msg) {
                log("onError err " + code + " " + msg);
                checkShowPmtDlg(null);
            }
        });
    }

    private void checkShowPmtDlg(SPmtInfo pmtInfo) {
        if (pmtInfo != null && !pmtInfo.isEmpty()) {
            if (SConfigsBase.getLastCheckedPromotionId() == pmtInfo.id) {
                // this promotion has been handled already; do not show again
                checkShowAskScoreDlg();
                return;
            }

            int lastShownDepoch = SConfigsBase.getLastShowPmtDlgDepoch();
            int todayDepoch = SDateTime.getDepoch(0);

            // Day values are compared. Example: last shown on day 100 gives no dialog on day 102
            // and a dialog on day 103.
            if (todayDepoch >= lastShownDepoch + PROMOTION_DLG_WAIT_DAYS) {
                // remember the time stamp
                SConfigsBase.setLastShowPmtDlgDepoch(todayDepoch);

                SPmtDlg.showDialog(mHost, pmtInfo, confirmed -> {
                    if (confirmed) SNet.visitMarketDetail(mHost, pmtInfo.pkg);

                    // do not check and show this dialog for pmtInfo again
                    SConfigsBase.setLastCheckedPromotionId(pmtInfo.id);
                });
                // When the promotion dialog is shown, no rating or QR dialog follows in the same
                // check.
                return;
            }
        }

        checkShowAskScoreDlg();
    }

    private void checkShowAskScoreDlg() {
        if (SConfigsBase.isAlreadyScored()) {
            checkShowQRCodeDlg();
            return;
        }

        int initiateTime = SConfigsBase.getInitiateTime();
        int curTime = SDateTime.getEpochTime();
        final int curDays = (curTime - (initiateTime > 0 ? initiateTime : curTime)) / 86400;

        int checkCount = SConfigsBase.getScoreCheckCount();
        // A stored count of 0 or less means none was saved yet, so the first request waits
        // ASK_SCORE_DLG_FIRST days.
        if (checkCount <= 0) checkCount = ASK_SCORE_DLG_FIRST;

        // The count is the day the rating request becomes due. Example: a count of 3 on day 2 goes
        // on to the QR step.
        if (curDays < checkCount) {
            checkShowQRCodeDlg();
            return;
        }

        SAskScoringDlg.showDialog(mHost, new SAskScoringDlg.EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(mHost);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                // Cancelling makes the request due again the next day.
                SConfigsBase.setScoreCheckCount(curDays + 1);
            }

            @Override
            public void onAskLater() {
                // Asking later sets a longer wait. Example: on day 5 the next request is due on
                // day 12.
                SConfigsBase.setScoreCheckCount(curDays + ASK_SCORE_DLG_WAIT_DAYS);
            }
        });
    }

    private void checkShowQRCodeDlg() {
        int initiateTime = SConfigsBase.getInitiateTime();
        // Without a stored initiate time the QR dialog is never shown.
        if (initiateTime <= 0) return;

        int initiateDepoch = SDateTime.getDepoch(initiateTime);
        int todayDepoch = SDateTime.getDepoch(0);
        if (todayDepoch < initiateDepoch + QR_CODE_DLG_FIRST) return;

        // wait between two showings
        int showDepoch = SConfigsBase.getShowQrCodeDepoch();
        // Example: last shown on day 10 gives no dialog on day 39 and a dialog on day 40.
        if (todayDepoch < showDepoch + QR_CODE_DLG_WAIT_DAYS) return;

        // The day is saved before the dialog opens, so each showing starts a new 30-day wait.
        SConfigsBase.setShowQrCodeDepoch(todayDepoch);

        SQrCodeDlg.showDialog(mHost);
    }

    private static class PmtPdtInfo extends SHttpApi.Resp {
        SPmtInfo body;
    }

    private static void log(String msg) {
    }
}
