/*
 * Builds a shareable card for one plan. load reads the plan id from the launching intent, queries
 * the plan and then its task, and keeps both in fields. update then fills the icon, title and
 * status views from those fields before handing on to the base class. When the plan has no task, a
 * placeholder task is built from a copy of the plan, its start day and its category pattern.
 * updateInfo supplies a footer line from the days-with-you count, and other screens open this one
 * through the static startActivity with a plan id.
 */
package com.pridator.todo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

public class ViewTaskShareActivity extends SShareActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "ViewTaskShareActivity";

    /**
     * Key under which startActivity stores the plan id and load reads it back; an id of 0 or below
     * counts as no plan.
     */
    private static final String EXTRA_PLAN_ID = "EXTRA_PLAN_ID";

    /**
     * Set asynchronously by load; update and its helpers draw nothing of their own while this is
     * null.
     */
    private QPlan mPlan = null;
    private QTask mTask = null;

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_view_task_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SScreen.setStatusBarLightTheme(this, true);
    }

    @Override
    protected void hideBeforeShare() {
    }

    @Override
    protected void showAfterShare() {
    }

    @Override
    protected void load(LoadCallback callback) {
        int pid = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pid = bundle.getInt(EXTRA_PLAN_ID, 0);
            // Only a positive id starts the queries; missing extras, a missing key or an id of 0
            // or below fall through to the base load with the same callback.
            if (pid > 0) {
                // The results are kept in the fields, assigned through this.
                DataController.major(this).queryPlan(pid, plan -> {
                    this.mPlan = plan;
                    // A plan id that no longer resolves ends in the base load, so mPlan stays null
                    // and update skips the plan views.
                    if (plan == null) {
                        super.load(callback);
                        return;
                    }

                    // The task query waits for the plan because it needs mPlan.id, and the
                    // callback fires only once both results are stored.
                    DataController.major(this).queryPlanTask(this.mPlan.id, task -> {
                        this.mTask = task;
                        if (this.mTask == null) {
                            // Placeholder task used when none exists, so the status code still has
                            // a task with the plan's start day.
                            this.mTask = new QTask();
                            this.mTask.plan = new QPlan(this.mPlan);
                            this.mTask.depoch = this.mPlan.begin;
                            // The pattern is copied only when the plan has a category; otherwise
                            // the placeholder keeps its default pattern.
                            if (plan.category != null) {
                                this.mTask.pattern = this.mPlan.category.pattern;
                            }
                        }
                        if (callback != null) {
                            callback.loadDone();
                        }
                    });
                });
            } else {
                super.load(callback);
            }
        } else {
            super.load(callback);
        }
    }

    @Override
    protected void update(UpdateCallback callback) {
        // Both helpers read mPlan, and updateStat also reads mTask, so they depend on load having
        // stored its results first.
        if (mPlan != null) {
            updateIconTitle();
            updateStat();
        }
        super.update(callback);
    }

    private void updateIconTitle() {
        if (mPlan == null) {
            return;
        }
        ImageView ivIcon = findViewById(R.id.iv_vts_icon);
        RoundView rvIcon = findViewById(R.id.rv_vts_icon);
        rvIcon.setStroke(Color.TRANSPARENT, 0.0f);
        mPlan.showIcon(ivIcon, rvIcon);

        TextView tvTitle = findViewById(R.id.tv_vts_title);
        // With a reminder enabled, the reminder clock goes in front of the title, separated by a
        // space; otherwise only the title is shown.
        String titleStr = "";
        if (mPlan.remind) {
            titleStr += STimestamp.getClockString(mPlan.remindClock) + " ";
        }
        titleStr += mPlan.title;
        tvTitle.setText(titleStr);
    }

    private void updateStat() {
        if (mPlan == null) {
            return;
        }
        TextView tvDate = findViewById(R.id.tv_vts_stat_date);

        // resid and resStatBg describe the status badge, while statMsg and statColor describe the
        // stat line; a resStatBg left at 0 hides the badge.
        int resid = 0;
        String statMsg = "";
        int statColor = 0;

        int resStatBg = 0;
        boolean showStat = false;
        // A finished task takes priority over every date check and shows its completion time with
        // a finished or checked-in badge.
        if (mTask != null && mTask.isFinished()) {
            tvDate.setVisibility(View.VISIBLE);
            tvDate.setText(STimestamp.getShortTimeString(mTask.doneAt, true));

            statMsg = getString(R.string.finished);
            statColor = ContextCompat.getColor(this, R.color.colorDlgMajorText);
            resid = R.string.finished;
            if (mTask.isCheckIn()) {
                resid = R.string.checked_in;
            }
            resStatBg = R.drawable.xml_st_finished_bg;
            showStat = true;

        } else {
            tvDate.setVisibility(View.GONE);
            long timestamp = STimestamp.getCurEpoch();
            int nowDepoch = STimestamp.getDepoch(timestamp);
            // days is the plan's start day minus today in day-epoch units; for example, begin 105
            // and today 100 give 5, which shows the left-days text with X replaced by 5 and no
            // badge.
            int days = mPlan.begin - nowDepoch;
            if (days > 0) {
                statMsg = getString(R.string.left_days_title).replace("X", "" + days);
                statColor = ContextCompat.getColor(this, R.color.colorDlgMajorText);
                showStat = true;
            } else {
                // only today's plan can still be in progress
                boolean inProgress = false;
                // On the start day the plan is in progress unless its reminder clock has already
                // passed; a past plan (days below 0) is never in progress.
                if (days == 0) {
                    inProgress = true;
                    int nowClock = STimestamp.getClock(timestamp);
                    if (mPlan.remind && (nowClock > mPlan.remindClock)) {
                        inProgress = false;
                    }
                }

                if (inProgress) {
                    statMsg = getString(R.string.in_progress);
                    statColor = ContextCompat.getColor(this, R.color.colorDlgPrimaryText);
                    resid = R.string.in_progress;
                    resStatBg = R.drawable.xml_st_in_progress_bg;
                    showStat = true;
                }
            }
        }

        // unfinished
        if (!showStat) {
            // Reached for a past unfinished plan or for a start-day plan whose reminder time has
            // passed; check-in tasks get the not-checked-in badge text instead.
            statMsg = getString(R.string.unfinished_title);
            statColor = ContextCompat.getColor(this, R.color.colorAccent);
            resid = R.string.unfinished;
            if (mTask.isCheckIn()) {
                resid = R.string.not_checked_in;
            }
            resStatBg = R.drawable.xml_st_unfinished_bg;
            showStat = true;
        }

        // Archiving replaces only the badge text and background; the stat line's message and
        // colour chosen above stay.
        if (mPlan.archived) {
            resid = R.string.archived;
            resStatBg = R.drawable.xml_st_archived_bg;
        }

        TextView tvStat = findViewById(R.id.tv_vts_stat);
        tvStat.setTextColor(statColor);
        tvStat.setText(statMsg);

        TextView tvDateStr = findViewById(R.id.tv_vts_schedule);
        String str = getString(R.string.plan_date) + ": ";
        tvDateStr.setText(str + STimestamp.getDepochDateString(mPlan.begin, false));

        TextView tvStatus = findViewById(R.id.tv_vts_status);
        // Only a future, unarchived plan leaves this at 0, and INVISIBLE hides the badge while
        // keeping its layout space.
        if (resStatBg == 0) {
            tvStatus.setVisibility(View.INVISIBLE);
        } else {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getString(resid));
            tvStatus.setBackgroundResource(resStatBg);
        }
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        DataController.major(this).getWithYouDays(days -> {
            // A count of 1 or less shows the logo text; otherwise XX is replaced, so 12 days gives
            // the with-you message containing 12.
            String info = days <= 1 ? getString(R.string.text_logo) : getString(R.string.slib_with_you_info).replace("XX", "" + days);
            if (callback != null) {
                callback.doUpdate(info);
            }
        });
    }

    /**
     * Puts the plan id under EXTRA_PLAN_ID and starts this screen through the base class's
     * for-result helper.
     */
    public static void startActivity(SActivityBase activity, int planId) {
        Intent intent = new Intent(activity, ViewTaskShareActivity.class);
        intent.putExtra(EXTRA_PLAN_ID, planId);
        startActivityForResult(activity, intent);
    }

    private static void log(final String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
