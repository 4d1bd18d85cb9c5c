/*
 * Shows a read-only summary of one plan for sharing: its icon and title, task totals and
 * completion rate, schedule, a status badge, and a month calendar with a monthly completion note.
 * load reads the plan id from the launching intent and fetches the plan. It then prepares the
 * status controller at today, or at the plan's end if that has passed, and fetches the plan's
 * tasks before signalling the base class. update fills every section from mPlan and mTaskList, and
 * calendar page changes refresh the month header and summary through mMonthBeginDepoch.
 * updateRange derives the depoch bounds from the plan, and those bounds limit both the calendar
 * and the praise rule.
 */
package com.pridator.todo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

public class ViewPlanShareActivity extends SShareActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ViewPlanShareActivity";
    private static final String EXTRA_PLAN_ID = "EXTRA_PLAN_ID";

    /**
     * Calendar bounds in depochs: the minimum is the plan's begin day, and the maximum is its end
     * day, or null when the plan has no end after its begin.
     */
    private int mMinDepoch = STimestamp.depNull();
    private int mMaxDepoch = STimestamp.depNull();
    /**
     * First depoch of the month the calendar shows, set by the page-change callback and read by
     * the header and the monthly summary.
     */
    private int mMonthBeginDepoch = STimestamp.depNull();

    private QPlan mPlan;
    /**
     * Plan tasks keyed by depoch, so get(day) returns that day's task, or null when the day has
     * none.
     */
    private SparseArray<QTask> mTaskList;

    /**
     * Today's depoch, captured in onCreate; the status, schedule and monthly figures all compare
     * against this snapshot rather than the live clock.
     */
    private static int sToday = STimestamp.depNull();

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_view_plan_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sToday = STimestamp.getDepoch();

        SScreen.setStatusBarLightTheme(this, true);
    }

    @Override
    protected void load(LoadCallback callback) {
        // Only a plan id greater than zero starts the asynchronous load; a missing bundle or id
        // falls through to the base class load.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int planId = bundle.getInt(EXTRA_PLAN_ID, 0);
            if (planId > 0) {
                DataController.major(this).queryPlan(planId, plan -> {
                    mPlan = plan;
                    updateRange();
                    if (mPlan != null) {
                        int depoch = STimestamp.getDepoch();
                        // Clamps the preparation day to the plan's end once the plan has ended,
                        // e.g. end 109 and today 120 prepares day 109; open-ended plans use today.
                        if (!STimestamp.isDepNull(mMaxDepoch) && mMaxDepoch <= depoch)
                            depoch = mMaxDepoch;
                        SStatusController.major().prepare(mPlan.id, depoch, () -> {
                            // Tasks are fetched only after status preparation finishes, and
                            // loadDone fires only after both, so update sees mPlan and mTaskList
                            // together.
                            DataController.major(this).queryPlanTasks(mPlan.id, taskList -> {
                                mTaskList = taskList;
                                if (callback != null)
                                    callback.loadDone();
                            });
                        });
                    } else super.load(callback);
                });
                // Returns here because completion is reported from the query callback; the base
                // load runs there only when the plan query yields null.
                return;
            }
        }

        super.load(callback);
    }

    @Override
    protected void update(UpdateCallback callback) {
        if (mPlan == null) {
            super.update(callback);
            return;
        }

        // Recomputes the range from the current plan before the calendar receives its bounds.
        updateRange();

        ReviewCalendar reviewCalendar = findViewById(R.id.rcv_vps_cal);
        reviewCalendar.setPlan(mPlan);

        log("mMinDepoch: " + mMinDepoch);
        log("mMaxDepoch: " + mMaxDepoch);
        reviewCalendar.setDepochRange(mMinDepoch, mMaxDepoch);

        reviewCalendar.setEventHandler(new SCalendarView.EventHandler() {
            @Override
            public void onPageChanged(int depoch) {
                log("onPageChanged " + depoch);
                // Each page change moves the month anchor, refreshes the header and summary, and
                // asks the status controller to check that month for this plan.
                mMonthBeginDepoch = depoch;

                updateCalHeader();

                updateMonthSum();

                if (mPlan != null)
                    SStatusController.major().check(mPlan.id, mMonthBeginDepoch, null);
            }

            @Override
            public boolean onSelected(int depoch, int x, int y) {
                log("onSelected " + depoch);
                return true;
            }

            @Override
            public void onBlankClicked() {
                log("onBlankClicked ");
            }

            @Override
            public void onScrollStatusChanged(boolean begin) {
                log("onScrollStatusChanged " + begin);
            }
        });

        // The prev and next buttons page the calendar one month back or forward.
        View v = findViewById(R.id.sib_vps_prev);
        v.setOnClickListener(view -> reviewCalendar.prevMonth());
        v = findViewById(R.id.sib_vps_next);
        v.setOnClickListener(view -> reviewCalendar.nextMonth());

        updateIconTitle();

        updateStat();

        updateCalendar();

        super.update(callback);
    }

    /**
     * A plan whose end is not after its begin gets a null maximum, so the calendar has no upper
     * bound.
     */
    private void updateRange() {
        if (mPlan != null) {
            mMinDepoch = mPlan.begin;
            mMaxDepoch = STimestamp.depNull();
            if (mPlan.end > mPlan.begin) {
                mMaxDepoch = mPlan.end;
            }
        }
    }

    private void updateIconTitle() {
        if (mPlan != null) {
            ImageView iv = findViewById(R.id.iv_vps_icon);
            RoundView rv = findViewById(R.id.rv_vps_icon);
            rv.setStroke(Color.TRANSPARENT, 0);
            mPlan.showIcon(iv, rv);

            // The reminder clock string and a space go before the title only when the plan has a
            // reminder.
            String title = "";
            if (mPlan.remind) {
                String clockString = STimestamp.getClockString(mPlan.remindClock);
                title += clockString + " ";
            }
            title += mPlan.title;

            TextView tv = findViewById(R.id.tv_vps_title);
            tv.setText(title);
        }
    }

    private void updateStat() {
        if (mPlan == null)
            return;
        if (mTaskList == null)
            return;
        // The percentage uses integer division, e.g. 3 finished of 8 gives 37; with no tasks, all
        // three figures stay zero.
        int totalCount = mTaskList.size();
        int finishedCount = 0;
        int finishedPercent = 0;
        if (totalCount > 0) {
            for (int i = 0; i < totalCount; ++i)
                if (mTaskList.valueAt(i).isFinished())
                    ++finishedCount;
            finishedPercent = finishedCount * 100 / totalCount;
        }

        TextView tv = findViewById(R.id.tv_vps_total);
        tv.setText("" + totalCount);
        tv = findViewById(R.id.tv_vps_finished);
        tv.setText("" + finishedCount);
        tv = findViewById(R.id.tv_vps_rate);
        tv.setText("" + finishedPercent + "%");
        tv = findViewById(R.id.tv_vps_schedule);
        String schedule = "";
        int dates;
        // No end after begin means open-ended, so the text says when the plan began and dates
        // counts days since begin; otherwise dates is the inclusive span, e.g. begin 100 and end
        // 109 gives 10.
        if (mPlan.end <= mPlan.begin) {
            schedule = getString(R.string.begin_at);
            dates = sToday - mPlan.begin;
        } else {
            dates = mPlan.end - mPlan.begin + 1;
        }
        if (!schedule.isEmpty())
            schedule += ": ";
        schedule += mPlan.getDatesString(this);
        // The day count is added only above one day, so single-day plans and plans begun today
        // show just their dates.
        if (dates > 1)
            schedule += " (" + dates + getString(R.string.days) + ")";
        tv.setText(schedule);

        int statusStringRes = 0;
        int statusResId = 0;
        // Archived overrides everything else; otherwise the badge becomes in progress once today
        // is past begin, and plans with an end may raise it to finished.
        if (mPlan.archived) {
            statusStringRes = R.string.archived;
            statusResId = R.drawable.xml_st_archived_bg;
        } else {
            if (sToday > mPlan.begin) {
                //In progress
                statusStringRes = R.string.in_progress;
                statusResId = R.drawable.xml_st_in_progress_bg;
            }

            //Keep the default status if it does not have an end date
            if (mPlan.end > mPlan.begin) {
                // Finished applies after the end day, or on the end day itself once today's task
                // has a completion time; it replaces the in-progress badge.
                QTask task = mTaskList.get(sToday);
                if (sToday > mPlan.end
                    || (sToday == mPlan.end && task != null && !STimestamp.ISNULL(task.doneAt))) {
                    //Finished
                    statusStringRes = R.string.finished;
                    statusResId = R.drawable.xml_st_finished_bg;
                }
            }
        }

        tv = findViewById(R.id.tv_vps_status);
        // No status is chosen only when the plan is not archived and today is not past begin; the
        // badge is then hidden but keeps its space.
        if (statusResId == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(statusStringRes));
            tv.setBackgroundResource(statusResId);
        }
    }

    private void updateCalendar() {
        ReviewCalendar reviewCalendar = findViewById(R.id.rcv_vps_cal);
        reviewCalendar.update();

        updateCalHeader();

        updateMonthSum();
    }

    private void updateCalHeader() {
        String ym = STimestamp.getDepYearMonthString(mMonthBeginDepoch, false);
        TextView tv = findViewById(R.id.tv_vps_ym);
        tv.setText(ym);
    }

    private void updateMonthSum() {
        if (mTaskList == null)
            return;

        // Adding 31 days to a month's first day always lands in the following month, so this gives
        // that month's first day as an exclusive end.
        int endDepoch = STimestamp.getMonthBeginDepoch(mMonthBeginDepoch + 31);
        float completedCount = 0;
        // Counts the days of the month whose task has a completion time; days without a task are
        // skipped.
        for (int i = mMonthBeginDepoch; i < endDepoch; ++i) {
            QTask task = mTaskList.get(i);
            if (task == null || STimestamp.ISNULL(task.doneAt))
                continue;
            ++completedCount;
        }

        float totalCount;
        // In the current month only the days up to and including today count, e.g. 12 done by day
        // 20 gives 60 percent; other months use their full length.
        if (sToday >= mMonthBeginDepoch && sToday < endDepoch)
            totalCount = sToday - mMonthBeginDepoch + 1;
        else
            totalCount = endDepoch - mMonthBeginDepoch;
        float p = completedCount * 100 / totalCount;
        int praiseResId;
        // Below 50 percent selects the low praise, 50 up to 75 the medium praise, and 75 or more
        // the high praise.
        if (p < 50)
            praiseResId = R.string.praise_while_low;
        else if (p < 75)
            praiseResId = R.string.praise_while_medium;
        else
            praiseResId = R.string.praise_while_high;
        // The X placeholder in the note receives the count of completed days.
        String sum = getString(R.string.monthly_note).replace("X", "" + (int)completedCount);
        // Praise is added only when the plan has begun, the shown month is not in the future, the
        // month ends after the plan begins and starts before the plan ends; a null bound skips its
        // own check.
        if ((STimestamp.ISNULL(mMinDepoch) || sToday >= mMinDepoch) &&
                sToday >= mMonthBeginDepoch &&
                (STimestamp.ISNULL(mMinDepoch) || endDepoch > mMinDepoch) &&
                (STimestamp.ISNULL(mMaxDepoch) || mMonthBeginDepoch < mMaxDepoch)) {
            sum += " " + getString(praiseResId);
        }

        TextView tv = findViewById(R.id.tv_vps_sum);
        tv.setText(sum);
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        // Footer text shows the logo text for one day or less, and otherwise the with-you message
        // with XX replaced by the day count.
        DataController.major(this).getWithYouDays(days -> {
            String info;

            if (days <= 1)
                info = getString(R.string.text_logo);
            else
                info = getString(R.string.slib_with_you_info).replace("XX", "" + days);

            if (callback != null)
                callback.doUpdate(info);
        });
    }

    @Override
    protected void hideBeforeShare() {
        // Hides the month navigation buttons while sharing; showAfterShare makes them visible
        // again.
        View v = findViewById(R.id.sib_vps_prev);
        v.setVisibility(View.INVISIBLE);
        v = findViewById(R.id.sib_vps_next);
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showAfterShare() {
        View v = findViewById(R.id.sib_vps_prev);
        v.setVisibility(View.VISIBLE);
        v = findViewById(R.id.sib_vps_next);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Launches this screen for a plan; the id is stored under EXTRA_PLAN_ID for load to read back,
     * and load ignores ids of zero or below.
     */
    public static void startActivity(SActivityBase activity, int planId) {
        Intent intent = new Intent(activity, ViewPlanShareActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PLAN_ID, planId);
        intent.putExtras(bundle);

        startActivityForResult(activity, intent);
    }

    private static void log(String msg) {
    }
}
