/*
 * Shows one plan in a read-only dialog: icon and title, completion statistics, a month calendar
 * with a monthly summary, and a button for today's task. Callers go through the static showDialog,
 * which posts the show after an optional delay and injects the plan and handler in onShowDialog.
 * setupViews wires every view and then asks SStatusController to prepare status data. update()
 * stays a no-op until that callback sets mDataReady. Nearly every tap or scroll outside the
 * bubbles calls closeAllPopups, and opening one bubble first closes both, so at most one of the
 * notes or title bubble is visible.
 */
package com.pridator.todo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextView;

public class ViewPlanDialog extends SDialogBase {
    private static final String TAG = "ViewPlanDialog";
    /**
     * Compile-time switch: with false, every log call and its string building is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * onCancel fires from the close button and from back; toEdit fires from the icon area only for
     * plans that are not archived.
     */
    public interface EventHandler {
        void onCancel();
        void toEdit();
    }

    /**
     * Static, so it is shared by all instances; each setupViews refreshes it. Day values are
     * treated as consecutive integers throughout (month sums add d to a start day).
     */
    private static int sToday = STimestamp.depNull();

    /**
     * Guards update() so nothing renders before the prepare callback delivers status data.
     */
    private boolean mDataReady = false;
    /**
     * Plan range from updateRange; a null max means the plan has no end day.
     */
    private int mMinDepoch = STimestamp.depNull();
    private int mMaxDepoch = STimestamp.depNull();
    /**
     * First day of the month shown in the calendar; stays null until updateCalendar fills it or
     * the calendar reports a page change.
     */
    private int mMonthBeginDepoch = STimestamp.depNull();

    private QPlan mPlan;
    private EventHandler mEventHandler;
    private NotesBubble mNotesBubble;
    private TitleBubble mTitleBubble;
    private final ChkBtnController mCbc = new ChkBtnController();

    @Override
    protected int layoutResId() {
        return R.layout.dialog_view_plan;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        // Refreshed per dialog, so status, rates and summaries are computed against the day the
        // dialog opened.
        sToday = STimestamp.getDepoch();

        dlg.setCanceledOnTouchOutside(false);

        dlg.findViewById(R.id.vpl_dlg_sib_close).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_sib_close onClick");
            closeAllPopups();
            if (mEventHandler != null) mEventHandler.onCancel();
            dismiss();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_icon).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_icon onClick");
            closeAllPopups();
            // Archived plans cannot be edited: popups close but the dialog stays open and toEdit
            // is not fired.
            if (mPlan != null && mPlan.archived) return;
            if (mEventHandler != null) mEventHandler.toEdit();
            dismiss();
        });

        dlg.findViewById(R.id.vpl_dlg_sib_share).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_sib_share onClick");
            share();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_body).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_body onClick");
            closeAllPopups();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_main).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_main onClick");
            closeAllPopups();
        });

        ((ScrollView) dlg.findViewById(R.id.vpl_dlg_lay_main)).setOnScrollChangeListener((v, x, y, ox, oy) -> {
            if (DEBUG) log("vpl_dlg_lay_main onScrollChange " + x + " " + y);
            closeAllPopups();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_main_frame).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_main_frame onClick");
            closeAllPopups();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_icon).setVisibility(View.VISIBLE);

        dlg.findViewById(R.id.vpl_dlg_lay_title).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_title onClick");
            closeAllPopups();
        });

        STextView stvTitle = dlg.findViewById(R.id.vpl_dlg_stv_title);
        stvTitle.setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_stv_title onClick");
            closeAllPopups();
            // The title bubble is only useful when the title view cannot show the full text.
            if (stvTitle.isTextTruncated()) openTitleBubble(dlg);
        });

        dlg.findViewById(R.id.vpl_dlg_lay_stat).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_stat onClick");
            closeAllPopups();
        });

        dlg.findViewById(R.id.vpl_dlg_lay_cal).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_lay_cal onClick");
            closeAllPopups();
        });

        dlg.findViewById(R.id.vpl_dlg_iv_notes).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_iv_notes onClick");
            openNotesBubble(dlg);
        });

        // Must run before the calendar receives its range below, otherwise it would get the null
        // defaults.
        updateRange();

        ReviewCalendar cal = dlg.findViewById(R.id.vpl_dlg_rcv_cal);
        cal.setPlan(mPlan);
        cal.setDepochRange(mMinDepoch, mMaxDepoch);
        cal.setEventHandler(new SCalendarView.EventHandler() {
            @Override
            public void onPageChanged(int depoch) {
                if (DEBUG) log("onPageChanged " + depoch);
                mMonthBeginDepoch = depoch;
                updateCalHeader(dlg);
                updateMonthSum(dlg);
                // Asks for status data of the newly shown month; the null argument means no
                // completion callback.
                if (mPlan != null) SStatusController.major().check(mPlan.id, mMonthBeginDepoch, null);
            }

            @Override
            public boolean onSelected(int depoch, int viewX, int viewY) {
                if (DEBUG) log("onSelected " + depoch);
                closeAllPopups();
                // Selection only dismisses popups; returning true reports the event as handled.
                return true;
            }

            @Override
            public void onBlankClicked() {
                if (DEBUG) log("onBlankClicked ");
                closeAllPopups();
            }

            @Override
            public void onScrollStatusChanged(boolean dragging) {
                if (DEBUG) log("onScrollStatusChanged " + dragging);
                closeAllPopups();
            }
        });
        dlg.findViewById(R.id.vpl_dlg_sib_prev).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_sib_prev onClick");
            closeAllPopups();
            cal.prevMonth();
        });
        dlg.findViewById(R.id.vpl_dlg_sib_next).setOnClickListener(v -> {
            if (DEBUG) log("vpl_dlg_sib_next onClick");
            closeAllPopups();
            cal.nextMonth();
        });

        mNotesBubble = dlg.findViewById(R.id.vpl_dlg_ntb_bub);
        mTitleBubble = dlg.findViewById(R.id.vpl_dlg_ttb_bub);

        // The plan check comes after all views are wired; with no plan the dialog dismisses itself
        // before requesting any data.
        if (mPlan == null) {
            dismiss();
            return;
        }
        mDataReady = false;
        // Status is never prepared past today: an open-ended plan or one ending after today uses
        // sToday, e.g. end = today + 10 gives last = sToday; a plan that ended earlier uses its
        // end day.
        int last = (STimestamp.isDepNull(mMaxDepoch) || mMaxDepoch > sToday) ? sToday : mMaxDepoch;
        // Rendering is deferred to this callback, which marks data ready and runs the first full
        // update.
        SStatusController.major().prepare(mPlan.id, last, () -> {
            mDataReady = true;
            update(dlg);
        });
    }

    @Override
    protected boolean onBackPressed() {
        if (DEBUG) log("onBackPressed");
        if (mEventHandler != null) mEventHandler.onCancel();
        dismiss();
        return true;
    }

    /**
     * An end not after begin counts as no end, e.g. begin 100 and end 100 leave mMaxDepoch null,
     * matching the open-ended branch in updateStat.
     */
    private void updateRange() {
        if (mPlan != null) {
            mMinDepoch = mPlan.begin;
            mMaxDepoch = STimestamp.depNull();
            if (mPlan.end > mPlan.begin) mMaxDepoch = mPlan.end;
        }
    }

    @Override
    protected void update(Dialog dialog) {
        if (DEBUG) log("update");
        // Called early (before the prepare callback) this returns silently; the callback calls it
        // again.
        if (mPlan == null || !mDataReady) return;

        updateIconTitle(dialog);
        updateStat(dialog);
        updateCalendar(dialog);
        updateChkBtn(dialog);
    }

    /**
     * Reads the cached status value for that plan and day and maps it to a QTask status.
     */
    private boolean isTaskDone(int planId, int depoch) {
        return (QTask.val2Status(SStatusController.major().get(planId, depoch)) == QTask.Status.done);
    }

    /**
     * Prefixes the reminder clock when reminders are on; with no plan the title is an empty
     * string.
     */
    private String getTitle() {
        String title = "";
        if (mPlan != null) {
            if (mPlan.remind) {
                title += STimestamp.getClockString(mPlan.remindClock) + " ";
            }
            title += mPlan.title;
        }
        return title;
    }

    private void updateIconTitle(@NonNull Dialog dlg) {
        if (mPlan == null) return;

        ImageView icon = dlg.findViewById(R.id.vpl_dlg_iv_icon);
        RoundView bg = dlg.findViewById(R.id.vpl_dlg_rv_icon);
        // The icon background stroke is cleared before showIcon paints the plan's icon onto it.
        bg.setStroke(Color.TRANSPARENT, 0);
        mPlan.showIcon(icon, bg);

        String title = getTitle();
        ((TextView) dlg.findViewById(R.id.vpl_dlg_stv_title)).setText(title);

        ImageView iv = dlg.findViewById(R.id.vpl_dlg_iv_notes);
        // The notes icon stays INVISIBLE rather than GONE when there is no note, so the layout
        // keeps its space.
        if (mPlan.note != null && !mPlan.note.isEmpty()) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }

        iv = dlg.findViewById(R.id.vpl_dlg_iv_edit);
        if (mPlan != null && mPlan.archived) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts arrive asynchronously; negative totals or more finished than total are treated as
     * invalid and leave the views unchanged.
     */
    private void updateStat(@NonNull Dialog dialog) {
        if (mPlan == null) return;


        Context ctx = dialog.getContext();
        DataController.major(ctx).queryPlanStatus(sToday, mPlan.id,
                (total, finished) -> {
                    if (total < 0 || finished > total) return;

                    int rate = 0;
                    if (total > 0) {
                        // Integer division truncates, e.g. 2 finished of 3 gives 66%. Zero total
                        // keeps the rate at 0 instead of dividing by zero.
                        rate = finished * 100 / total;
                    }

                    ((TextView) dialog.findViewById(R.id.vpl_dlg_tv_total)).setText(total + "");
                    ((TextView) dialog.findViewById(R.id.vpl_dlg_tv_finished)).setText(finished + "");
                    ((TextView) dialog.findViewById(R.id.vpl_dlg_tv_rate)).setText(rate + "%");

                    TextView tvSchedule = dialog.findViewById(R.id.vpl_dlg_tv_schedule);
                    String format = "";
                    int days;
                    // Open-ended plans show "begin at" and days elapsed, e.g. begin 100, today 110
                    // gives 10; fixed plans count inclusively, e.g. begin 100, end 109 gives 10.
                    if (mPlan.end <= mPlan.begin) {
                        format = ctx.getString(R.string.begin_at);
                        days = sToday - mPlan.begin;
                    } else {
                        days = mPlan.end - mPlan.begin + 1;
                    }
                    if (!format.isEmpty()) format += " ";
                    format += mPlan.getDatesString(ctx);
                    // A single day, or zero or negative elapsed days, gets no day count suffix.
                    if (days > 1) {
                        format += " (" + days + ctx.getString(R.string.days) + ")";
                    }
                    tvSchedule.setText(format);

                    int status = 0;
                    int xmlResId = 0;
                    // Strictly after begin, so a plan starting today or later shows no status
                    // badge.
                    boolean isInProgress = sToday > mPlan.begin;
                    // Order matters: archived wins, then finished (fixed end already passed, or
                    // end is today and today's task is done), then in progress. Open-ended plans
                    // never reach finished.
                    if (mPlan.archived) {
                        status = R.string.archived;
                        xmlResId = R.drawable.xml_st_archived_bg;
                    } else if (mPlan.end > mPlan.begin && (sToday > mPlan.end ||
                            (sToday == mPlan.end && isTaskDone(mPlan.id, sToday)))) {
                        status = R.string.finished;
                        xmlResId = R.drawable.xml_st_finished_bg;
                    } else if (isInProgress) {
                        status = R.string.in_progress;
                        xmlResId = R.drawable.xml_st_in_progress_bg;
                    }
                    TextView tvStatus = dialog.findViewById(R.id.vpl_dlg_tv_status);
                    // No status matched, so the badge is hidden but keeps its layout space.
                    if (xmlResId == 0) {
                        tvStatus.setVisibility(View.INVISIBLE);
                    } else {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(ctx.getString(status));
                        tvStatus.setBackgroundResource(xmlResId);
                    }
                });
    }

    private void updateCalendar(Dialog dlg) {
        // The first render starts on the month containing today; later renders keep the month the
        // user paged to.
        if (STimestamp.isDepNull(mMonthBeginDepoch)) {
            mMonthBeginDepoch = STimestamp.getMonthBeginDepoch(sToday);
        }
        ((ReviewCalendar) dlg.findViewById(R.id.vpl_dlg_rcv_cal)).update();
        updateCalHeader(dlg);
        updateMonthSum(dlg);
    }

    private void updateCalHeader(Dialog dlg) {
        String ym = STimestamp.getDepYearMonthString(mMonthBeginDepoch, false);
        TextView tv = dlg.findViewById(R.id.vpl_dlg_tv_ym);
        tv.setText(ym);
    }

    private void updateMonthSum(Dialog dlg) {
        if (mPlan == null) return;

        // Adding 31 to a month's first day always lands inside the following month (months have 28
        // to 31 days), so taking that day's month start gives the next month's first day.
        int nextMonth = STimestamp.getMonthBeginDepoch(mMonthBeginDepoch + 32 - 1);
        // For the current month only days up to today count, e.g. month start 200 and today 209
        // give 10; other months use their full length.
        int total = (sToday >= mMonthBeginDepoch && sToday < nextMonth) ? (sToday - mMonthBeginDepoch + 1) : (nextMonth - mMonthBeginDepoch);
        int numerator = 0;
        for (int d = 0; d < total; d++) {
            int depoch = mMonthBeginDepoch + d;
            if (isTaskDone(mPlan.id, depoch)) numerator++;
        }

        String sum = "";
        // The summary shows only when the plan has started, the month is not in the future, the
        // month ends after the plan begins and starts before the plan ends.
        if ((STimestamp.isDepNull(mMinDepoch) || sToday >= mMinDepoch) &&
                sToday >= mMonthBeginDepoch &&
                (STimestamp.isDepNull(mMinDepoch) || nextMonth > mMinDepoch) &&
                (STimestamp.isDepNull(mMaxDepoch) || mMonthBeginDepoch < mMaxDepoch)) {
            // Float percentage of done days, e.g. 6 of 10 gives 60, which selects the medium
            // praise string.
            float rate = (float) numerator * 100 / (float) total;
            int id;
            if (rate < 50) {
                id = R.string.praise_while_low;
            } else if (rate < 75) {
                id = R.string.praise_while_medium;
            } else {
                id = R.string.praise_while_high;
            }
            // The count of done days replaces the literal "X" in the monthly note template.
            sum = dlg.getContext().getString(R.string.monthly_note).replace("X", numerator + "")
                    + " " + dlg.getContext().getString(id);
        }
        ((TextView) dlg.findViewById(R.id.vpl_dlg_tv_sum)).setText(sum);
    }

    private void updateChkBtn(Dialog dlg) {
        // Needs the hosting activity for data queries and for copying plans; without it the button
        // is left unchanged.
        SActivityBase act = (SActivityBase) getActivity();
        if (mPlan == null || act == null) return;

        View layCheck = dlg.findViewById(R.id.vpl_dlg_lay_check);
        ImageView ivCheck = dlg.findViewById(R.id.vpl_dlg_iv_check);
        TextView tvCheck = dlg.findViewById(R.id.vpl_dlg_tv_check);

        // Archived plans turn the button into "copy a new plan": it copies the plan, refreshes
        // widgets once the copy arrives, and closes this dialog.
        if (mPlan.archived) {
            layCheck.setBackgroundResource(R.drawable.xml_plan_button_dis);
            layCheck.setOnClickListener(v -> {
                closeAllPopups();
                PlanDialogManager pdm = new PlanDialogManager(act);
                pdm.copyNewPlan(mPlan, plan -> DataController.updateWidgets(act));
                dismiss();
            });
            tvCheck.setText(dlg.getContext().getString(R.string.copy_a_new_plan));
            ivCheck.setImageResource(0);

        } else {
            DataController.major(act).queryPlanTask(mPlan.id, sToday,
                    task -> {
                        // No task exists for today, so the button is disabled and a tap only
                        // closes popups.
                        if (task == null) {
                            layCheck.setBackgroundResource(R.drawable.xml_plan_button_dis);
                            layCheck.setOnClickListener(v -> {
                                closeAllPopups();
                            });
                            String text = dlg.getContext().getString(R.string.no_task_today);
                            tvCheck.setText(text);
                            ivCheck.setImageResource(0);

                        } else {
                            // onDoneChanged refreshes the whole dialog because stats, status and
                            // month sums depend on today's completion; onUpdate redraws only this
                            // button.
                            mCbc.update(layCheck, ivCheck, tvCheck, task,
                                    new ChkBtnController.EventHandler() {
                                        @Override
                                        public void onDoneChanged() {
                                            closeAllPopups();
                                            update(dlg);
                                        }

                                        @Override
                                        public void onUpdate() {
                                            updateChkBtn(dlg);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Both bubbles are looked up in setupViews, and every listener calls this to hide them.
     */
    private void closeAllPopups() {
        mNotesBubble.hide();
        mTitleBubble.hide();
    }

    private void openNotesBubble(Dialog dlg) {
        if (mPlan == null) return;
        // Captured before closing so a tap on the icon toggles: an open bubble is hidden and not
        // reopened.
        boolean bubbleShowing = mNotesBubble.isShowing();
        closeAllPopups();
        if (!bubbleShowing) {
            ScrollView scroll = dlg.findViewById(R.id.vpl_dlg_lay_main);
            View titleLay = dlg.findViewById(R.id.vpl_dlg_lay_title);
            View icon = dlg.findViewById(R.id.vpl_dlg_iv_notes);
            float ix = icon.getX();
            float iw = (float) icon.getWidth();
            // Converts the icon's position into the bubble container's coordinates by summing the
            // scroll view, title layout and icon offsets and subtracting the current scroll.
            float iy = scroll.getY() + titleLay.getY() + icon.getY() - scroll.getScrollY();
            View container = dlg.findViewById(R.id.vpl_dlg_lay_bubbles);
            mNotesBubble.show(mPlan.note, container, ix, iy, iw);
        }
    }

    private void openTitleBubble(@NonNull Dialog dlg) {
        if (mPlan == null) return;

        boolean bubbleShowing = mTitleBubble.isShowing();
        closeAllPopups();
        if (!bubbleShowing) {
            ScrollView scroll = dlg.findViewById(R.id.vpl_dlg_lay_main);
            View titleLay = dlg.findViewById(R.id.vpl_dlg_lay_title);
            View title = dlg.findViewById(R.id.vpl_dlg_stv_title);
            float tw = (float) title.getWidth();
            // The title bubble is anchored at the horizontal middle of the title row rather than
            // at the title view's own x.
            float tx = (float) titleLay.getWidth() / 2;
            float ty = scroll.getY() + titleLay.getY() + title.getY() - scroll.getScrollY();
            View container = dlg.findViewById(R.id.vpl_dlg_lay_bubbles);
            // Shows the full title, including any reminder clock prefix, because the visible text
            // was truncated.
            mTitleBubble.show(getTitle(), container, tx, ty, tw);
        }
    }

    /**
     * Opens the share activity for this plan and closes the dialog; with no plan nothing opens and
     * the dialog stays.
     */
    private void share() {
        closeAllPopups();
        Activity act = getActivity();
        if (act == null) return;
        SActivityBase sab = (SActivityBase) act;
        if (mPlan != null) {
            ViewPlanShareActivity.startActivity(sab, mPlan.id);
            dismiss();
        }
    }

    private void setPlan(QPlan plan) {
        mPlan = plan;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Default entry point, which delays the show.
     */
    public static void showDialog(final SActivityBase activity,
                                  final QPlan plan, EventHandler handler) {
        showDialog(activity, plan, true, handler);
    }

    public static void showDialog(final SActivityBase activity,
                                  final QPlan plan, boolean delay, EventHandler handler) {
        SHandler shandler = new SHandler();
        int waitLength = 0;
        if (delay) {
            // With delay the show is posted 320 ms later; otherwise it is posted with zero delay,
            // still asynchronously.
            waitLength = 320;
        }
        shandler.postDelayed(() -> showDialog(activity, new OnShowDialogListener() {
            @Override
            public ViewPlanDialog newInstance() {
                return new ViewPlanDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                // The instance comes from newInstance above, so the cast holds; plan and handler
                // are injected here before setupViews reads mPlan.
                ViewPlanDialog planDlg = (ViewPlanDialog) dlg;
                planDlg.setPlan(plan);
                planDlg.setEventHandler(handler);
            }
        }), waitLength);
    }

    /**
     * Tags lines with the class name in brackets; prints only when DEBUG is on.
     */
    private static void log(String text) {
        if (DEBUG) {
            Log.d("[" + TAG + "]", text);
        }
    }
}
