/*
 * Dialog for a checked-in task record that shows the plan's icon and title and a message with how
 * many times the plan was completed. showDialog creates the instance through the base class
 * listener and hands it the record and EventHandler in onShowDialog; update then fills the views
 * from that record. The close button and the body both simply dismiss it, while the details button
 * dismisses it and asks the handler to open the record's details. On dismissal the handler is
 * notified first, and then MainActivity is asked to show an interstitial ad.
 */
package com.pridator.todo;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;

public class CheckInDialog extends SDialogBase {
    private static final String TAG = "CheckInDialog";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;
    /**
     * Record shown by the dialog, set only through onShowDialog. update skips all plan views when
     * the record or its plan is null.
     */
    private QTask mRecord;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_check_in;
    }

    @Override
    protected int windowAt() {
        return Gravity.NO_GRAVITY;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.findViewById(R.id.cki_dlg_sib_close).setOnClickListener(view -> CheckInDialog.this.dismiss());
        // Tapping the body dismisses the dialog as well.
        dialog.findViewById(R.id.cki_dlg_lay_body).setOnClickListener(v -> {
            CheckInDialog.this.dismiss();
        });
        dialog.findViewById(R.id.cki_dlg_stb_details).setOnClickListener(v -> {
            CheckInDialog.this.dismiss();
            if (mEventHandler != null) {
                mEventHandler.toCheckDetail(mRecord);
            }
        });
        TextView succ = dialog.findViewById(R.id.cki_dlg_tv_successful);
        // The success text defaults to 23 and is reduced for the listed languages; for example,
        // pt-pt gets 19.
        int size = 23;
        switch (SAppInfo.getLang()) {
            case "en-us":
            case "de-de":
                size = 21;
                break;
            case "ms-my":
            case "tl-ph":
                size = 20;
                break;
            case "pt-pt":
                size = 19;
                break;
        }
        succ.setTextSize(size);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        if (mEventHandler != null) {
            mEventHandler.onDismissed();
        }
        super.onDismiss(dialog);
        // The ad is requested only when getActivity returns an activity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showInterstitialAd();
        }
    }

    @Override
    protected void update(Dialog dialog) {
        RoundView rv = dialog.findViewById(R.id.cki_dlg_rv_icon);
        DlgTopBgView bg = dialog.findViewById(R.id.cki_dlg_dtbv_bg);
        bg.setColor(ContextCompat.getColor(dialog.getContext(), R.color.colorPrimary));
        if (mRecord != null && mRecord.plan != null) {
            ImageView icon = dialog.findViewById(R.id.cki_dlg_iv_icon);
            if (rv != null && icon != null) {
                rv.setStroke(Color.TRANSPARENT, 0);
                rv.setColor(ContextCompat.getColor(dialog.getContext(), R.color.colorDlgBg));
                rv.setShadow(4, ContextCompat.getColor(dialog.getContext(), R.color.colorIconMask));
                QPlan.showIcon(icon, mRecord.plan.icon);
            }
            TextView title = dialog.findViewById(R.id.cki_dlg_tv_title);
            if (title != null) {
                title.setText(mRecord.plan.title);
            }
            DataController controller = DataController.major(dialog.getContext());
            // The count arrives in a callback, so the info text is filled in after the query
            // returns. Each X in check_in_msg is replaced by the count, so a count of 5 puts 5
            // where X was.
            controller.queryPlanCompletedCount(mRecord.plan, count -> {
                String info = dialog.getContext().getString(R.string.check_in_msg);
                info = info.replace("X", count + "");
                TextView tv = dialog.findViewById(R.id.cki_dlg_tv_info);
                if (tv != null) {
                    tv.setText(info);
                }
            });
        }
    }

    private void setRecord(QTask record) {
        mRecord = record;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, QTask record, EventHandler eventHandler) {
        // The setters are private, so the record and handler reach the new dialog only through
        // onShowDialog here.
        showDialog(activity, new OnShowDialogListener() {

            @Override
            public SDialogBase newInstance() {
                return new CheckInDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                CheckInDialog myDlg = (CheckInDialog) dialog;
                myDlg.setRecord(record);
                myDlg.setEventHandler(eventHandler);
            }
        });
    }

    public interface EventHandler {
        void toCheckDetail(QTask record);

        void onDismissed();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
