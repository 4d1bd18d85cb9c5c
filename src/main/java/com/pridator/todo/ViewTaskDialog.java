/*
 * Dialog showing one plan's task: its icon, its title with an optional reminder time, status text
 * and badge, begin date, a notes bubble and a check button. showDialog hands the plan and event
 * handler to the new instance. setupViews wires the click listeners, then queries the plan's task
 * record, substituting a task built from the plan when none exists, and calls update. update
 * redraws the title, status and check button from mPlan and mRecord, and the check button
 * controller calls back to redraw status and button after a change. Both bubbles go through
 * closeAllPopups before one opens, so at most one shows at a time.
 */
package com.pridator.todo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextView;

public class ViewTaskDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ViewTaskDialog";

    /**
     * Callbacks to the opener: onCancel when the dialog is closed by the close button or back,
     * toEdit when the icon is tapped on a plan that is not archived.
     */
    public interface EventHandler {
        void onCancel();
        void toEdit();
    }

    private QPlan mPlan;
    private QTask mRecord;
    private EventHandler mEventHandler;
    /**
     * A single controller reused on every updateChkBtn for the dialog's lifetime.
     */
    private final ChkBtnController mCbc = new ChkBtnController();
    private NotesBubble mNotesBubble;
    private TitleBubble mTitleBubble;

    /**
     * Creates or shows the dialog under TAG and applies the plan and handler in onShowDialog;
     * setupViews dereferences mPlan.id, so the plan must be non-null.
     */
    public static void showDialog(SActivityBase activity, final QPlan plan, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener<ViewTaskDialog>() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public ViewTaskDialog newInstance() {
                return new ViewTaskDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ViewTaskDialog vtdlg = (ViewTaskDialog) dialog;
                vtdlg.setPlan(plan);
                vtdlg.setEventHandler(eventHandler);
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_view_task;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);

        View v = dialog.findViewById(R.id.vtl_dlg_sib_close);
        v.setOnClickListener(view -> {
            closeAllPopups();
            if (mEventHandler != null)
                mEventHandler.onCancel();
            dismiss();
        });

        v = dialog.findViewById(R.id.vtl_dlg_lay_icon);
        // Archived plans cannot be edited: the tap only closes the bubbles and leaves the dialog
        // open.
        v.setOnClickListener(view -> {
            closeAllPopups();
            if (mPlan != null && mPlan.archived)
                return;
            if (mEventHandler != null)
                mEventHandler.toEdit();
            dismiss();
        });

        v = dialog.findViewById(R.id.vtl_dlg_sib_share);
        v.setOnClickListener(view -> share());

        v = dialog.findViewById(R.id.vtl_dlg_lay_body);
        v.setOnClickListener(view -> closeAllPopups());
        v = dialog.findViewById(R.id.vtl_dlg_lay_title);
        v.setOnClickListener(view -> closeAllPopups());

        STextView stv = dialog.findViewById(R.id.vtl_dlg_stv_title);
        // Any open bubble is closed first, so when the title is cut off this tap always shows the
        // title bubble and never toggles it off.
        stv.setOnClickListener(view -> {
            closeAllPopups();
            if (stv.isTextTruncated())
                openTitleBubble(dialog);
        });

        v = dialog.findViewById(R.id.vtl_dlg_lay_stat);
        v.setOnClickListener(view -> closeAllPopups());

        v = dialog.findViewById(R.id.vtl_dlg_iv_notes);
        // The notes icon toggles its bubble; the toggle logic is in openNotesBubble.
        v.setOnClickListener(view -> {
            openNotesBubble(dialog);
        });

        mNotesBubble = dialog.findViewById(R.id.vtl_dlg_ntb_bub);
        mTitleBubble = dialog.findViewById(R.id.vtl_dlg_ttb_bub);

        Context ctx = dialog.getContext();
        // Loads the plan's task record asynchronously; update runs only once the record arrives.
        DataController.major(ctx).queryPlanTask(mPlan.id, record -> {
            mRecord = record;
            // With no stored record, a placeholder task copies the plan, sits on its begin day and
            // takes the category's pattern when there is a category, so the status and check
            // button still have a record to work from.
            if (mRecord == null) {
                mRecord = new QTask();
                mRecord.plan = new QPlan(mPlan);
                mRecord.depoch = mPlan.begin;
                if (mPlan.category != null)
                    mRecord.pattern = mPlan.category.pattern;
            }
            update(dialog);
        });
    }

    @Override
    protected boolean onBackPressed() {
        if (mEventHandler != null)
            mEventHandler.onCancel();
        dismiss();
        return true;
    }

    @Override
    protected void update(final Dialog dialog) {
        if (mPlan == null)
            return;

        updateIconTitle(dialog);

        updateStat(dialog);

        updateChkBtn(dialog);
    }

    /**
     * Shared by the title view and the title bubble: reminder plans get the clock string and a
     * space before the title, and with no plan the result is empty.
     */
    private String getTitle() {
        String title = "";
        if (mPlan != null) {
            if (mPlan.remind) {
                String clockString = STimestamp.getClockString(mPlan.remindClock);
                title += clockString + " ";
            }
            title += mPlan.title;
        }
        return title;
    }

    private void updateIconTitle(final Dialog dialog) {
        if (mPlan == null)
            return;

        ImageView iv = dialog.findViewById(R.id.vtl_dlg_iv_icon);
        RoundView rv = dialog.findViewById(R.id.vtl_dlg_rv_icon);
        rv.setStroke(Color.TRANSPARENT, 0);
        mPlan.showIcon(iv, rv);

        String title = getTitle();

        STextView stv = dialog.findViewById(R.id.vtl_dlg_stv_title);
        stv.setText(title);

        iv = dialog.findViewById(R.id.vtl_dlg_iv_notes);
        // The notes icon keeps its space but turns invisible when the note is null or empty.
        if (mPlan.note == null || mPlan.note.isEmpty())
            iv.setVisibility(View.INVISIBLE);
        else
            iv.setVisibility(View.VISIBLE);
    }

    private void updateStat(final Dialog dialog) {
        if (mPlan == null)
            return;

        Context context = dialog.getContext();
        // A text color of zero marks that no state has been chosen yet; the unfinished block below
        // then fills every field.
        int statuStringRes = 0;
        int statuResId = 0;
        int statuTextColor = 0;
        String stat = "";

        TextView dateView = dialog.findViewById(R.id.vtl_dlg_tv_stat_date);
        // Finished records show their completion time and the finished text, with a badge that
        // reads checked in for check-in tasks and finished otherwise.
        if (mRecord != null && mRecord.isFinished()) {
            dateView.setVisibility(View.VISIBLE);
            String timeString = STimestamp.getShortTimeString(mRecord.doneAt, true);
            dateView.setText(" (" + timeString + ")");
            statuStringRes = R.string.finished;
            stat = context.getString(R.string.finished);
            statuTextColor = ContextCompat.getColor(context, R.color.colorDlgMajorText);
            if (mRecord.isCheckIn())
                statuStringRes = R.string.checked_in;
            statuResId = R.drawable.xml_st_finished_bg;
        } else {
            dateView.setVisibility(View.GONE);

            long epoch = STimestamp.getCurEpoch();
            int curDepoch = STimestamp.getDepoch(epoch);
            // days is begin minus today, so it is positive for future plans, e.g. a begin three
            // days ahead shows the left-days text with X as 3 and no badge.
            int days = mPlan.begin - curDepoch;
            if (days > 0) {
                stat = context.getString(R.string.left_days_title);
                stat = stat.replace("X", "" + days);
                statuTextColor = ContextCompat.getColor(context, R.color.colorDlgMajorText);
            } else {
                if (days == 0) {
                    int curMinute = STimestamp.getClock(epoch);
                    // On the begin day the plan is in progress unless it has a reminder and the
                    // current clock value is past remindClock; past plans and missed reminders
                    // fall through to unfinished.
                    if (!mPlan.remind || curMinute <= mPlan.remindClock) {
                        statuStringRes = R.string.in_progress;
                        stat = context.getString(R.string.in_progress);
                        statuTextColor = ContextCompat.getColor(context, R.color.colorDlgPrimaryText);
                        statuResId = R.drawable.xml_st_in_progress_bg;
                    }
                }
            }
        }

        if (statuTextColor == 0) {
            stat = context.getString(R.string.unfinished_title);
            statuTextColor = ContextCompat.getColor(context, R.color.colorAccent);
            // Unfinished uses the accent color, and its badge reads not checked in for check-in
            // records.
            statuStringRes = (mRecord != null && mRecord.isCheckIn()) ?
                    R.string.not_checked_in : R.string.unfinished;
            statuResId = R.drawable.xml_st_unfinished_bg;
        }

        // Archived replaces only the badge text and background, keeping the status text and color
        // set above.
        if (mPlan.archived) {
            statuStringRes = R.string.archived;
            statuResId = R.drawable.xml_st_archived_bg;
        }

        TextView tv = dialog.findViewById(R.id.vtl_dlg_tv_stat);
        tv.setTextColor(statuTextColor);
        tv.setText(stat);

        // The schedule shows only the plan's begin date.
        String schedule = STimestamp.getDepochDateString(mPlan.begin, false);
        tv = dialog.findViewById(R.id.vtl_dlg_tv_schedule);
        tv.setText(schedule);

        TextView statusTextView = dialog.findViewById(R.id.vtl_dlg_tv_status);
        if (statuResId == 0) {
            statusTextView.setVisibility(View.INVISIBLE);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(context.getString(statuStringRes));
            statusTextView.setBackgroundResource(statuResId);
        }
    }

    private void updateChkBtn(final Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        // Skips when the dialog has no activity, because the archived copy action needs one.
        if (mPlan == null || activity == null)
            return;

        View chkLayout = dialog.findViewById(R.id.vtl_dlg_lay_check);
        ImageView chkIcon = dialog.findViewById(R.id.vtl_dlg_iv_check);
        TextView chkText = dialog.findViewById(R.id.vtl_dlg_tv_check);
        // For archived plans the check button becomes a copy action: it copies the plan through
        // PlanDialogManager, refreshes widgets when the copy reports back, and dismisses the
        // dialog; the check icon is cleared.
        if (mPlan.archived) {
            chkLayout.setBackgroundResource(R.drawable.xml_plan_button_dis);
            chkLayout.setOnClickListener(v -> {
                PlanDialogManager dm = new PlanDialogManager(activity);
                dm.copyNewPlan(mPlan, plan -> DataController.updateWidgets(activity));
                dismiss();
            });
            chkText.setText(dialog.getContext().getString(R.string.copy_a_new_plan));
            chkIcon.setImageResource(0);
            return;
        }

        // For active plans the controller drives the button from mRecord, and its onUpdate redraws
        // the status and the button, which registers a new handler.
        mCbc.update(chkLayout, chkIcon, chkText, mRecord, new ChkBtnController.EventHandler() {
            @Override
            public void onDoneChanged() {
            }

            @Override
            public void onUpdate() {
                updateStat(dialog);
                updateChkBtn(dialog);
            }
        });
    }

    private void closeAllPopups() {
        mNotesBubble.hide();
        mTitleBubble.hide();
    }

    private void openNotesBubble(final Dialog dialog) {
        if (mPlan == null)
            return;

        // The state is read before closeAllPopups hides the bubble, so a second tap on the icon
        // closes it instead of reopening it.
        boolean wasShowing = mNotesBubble.isShowing();
        closeAllPopups();
        if (!wasShowing) {
            View viewMainFrame = dialog.findViewById(R.id.vtl_dlg_lay_main_frame);
            View viewTitleLayout = dialog.findViewById(R.id.vtl_dlg_lay_title);
            View viewNotesIcon = dialog.findViewById(R.id.vtl_dlg_iv_notes);

            float x = viewNotesIcon.getX();
            float width = viewNotesIcon.getWidth();
            // y sums the Y offsets of the main frame, the title layout and the icon, while x uses
            // only the icon's own X.
            float y = viewMainFrame.getY() + viewTitleLayout.getY() + viewNotesIcon.getY();
            View bubblesLayout = dialog.findViewById(R.id.vtl_dlg_lay_bubbles);
            mNotesBubble.show(mPlan.note, bubblesLayout, x, y, width);
        }
    }

    private void openTitleBubble(final Dialog dialog) {
        if (mPlan == null)
            return;

        boolean wasShowing = mTitleBubble.isShowing();
        closeAllPopups();
        if (!wasShowing) {
            View viewMainFrame = dialog.findViewById(R.id.vtl_dlg_lay_main_frame);
            View viewTitleLayout = dialog.findViewById(R.id.vtl_dlg_lay_title);
            View viewTitleText = dialog.findViewById(R.id.vtl_dlg_stv_title);

            float width = viewTitleText.getWidth();
            // The bubble's x is the horizontal center of the title layout, its width is the title
            // text's width, and y sums the frame, layout and text offsets.
            float x = viewTitleLayout.getWidth() / 2.0f;
            float y = viewMainFrame.getY() + viewTitleLayout.getY() + viewTitleText.getY();

            View bubblesLayout = dialog.findViewById(R.id.vtl_dlg_lay_bubbles);
            // The bubble gets the full title, including any reminder prefix.
            String title = getTitle();
            mTitleBubble.show(title, bubblesLayout, x, y, width);
        }
    }

    /**
     * Sharing opens ViewTaskShareActivity with the plan id and closes the dialog; with no activity
     * or plan, it only closes the bubbles.
     */
    private void share() {
        closeAllPopups();

        SActivityBase activity = (SActivityBase) getActivity();
        if (activity != null && mPlan != null) {
            ViewTaskShareActivity.startActivity(activity, mPlan.id);
            dismiss();
        }
    }

    private void setPlan(QPlan plan) {
        mPlan = plan;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String msg) {
    }
}
