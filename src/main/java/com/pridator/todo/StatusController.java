/*
 * Caches an integer status per day, computed by QTask.getDayStatus from that day's task list.
 * There are two maps: one filled with no plan, and one for the plan set by setPlan. A lookup
 * returns a cached positive status. Otherwise it asks DataController for PRELOAD_UPDATE_SPAN days
 * of task lists at that depoch and caches all of them, so nearby days are then served from memory.
 * invalidate and setPlan drop entries so they are recomputed on the next lookup.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velsadex.slib.utils.SDateTime;

import java.util.List;

class StatusController {
    private static final String TAG = "StatusController";
    private static final boolean DEBUG = false;

    /**
     * Created lazily by getInstance and held in a static field; both caches live as long as the
     * instance does.
     */
    private static StatusController sInstance;

    private final SparseIntArray mDayStatusList;
    private final SparseIntArray mPlanDayStatusList;
    private QPlan mPlan;

    private static final int PRELOAD_UPDATE_SPAN = 31;

    private StatusController() {
        mDayStatusList = new SparseIntArray();
        mPlanDayStatusList = new SparseIntArray();
    }

    public static StatusController getInstance() {
        if (sInstance == null) {
            sInstance = new StatusController();
        }
        return sInstance;
    }

    private void update(Context context, int today, QPlan plan, int depoch, SparseIntArray list) {
        if (context == null) {
            return;
        }
        update(DataController.getInstance(context), today, plan, depoch, list);
    }

    private void update(DataController dc, int today, QPlan plan, int depoch, SparseIntArray list) {
        if (dc == null) {
            return;
        }
        final SparseArray<List<QTask>> tasks = dc.getDayTaskLists(plan, depoch, PRELOAD_UPDATE_SPAN);
        for (int i = 0; i < tasks.size(); i++) {
            final int d = tasks.keyAt(i);
            final List<QTask> taskList = tasks.valueAt(i);
            if (taskList == null) {
                continue;
            }
            // Each day's status is judged relative to the today value passed in.
            list.put(d, QTask.getDayStatus(taskList, today));
        }
    }

    private int get(Context context, SparseIntArray list, int depoch, QPlan plan) {
        if (list == null) {
            return 0;
        }
        final int status = list.get(depoch);
        // A status of 0 counts as not cached, so such days trigger a reload on every lookup.
        if (status > 0) {
            return status;
        }
        if (context == null) {
            return 0;
        }
        final int today = SDateTime.getDepoch(0);
        update(context, today, plan, depoch, list);
        return list.get(depoch);
    }

    public void load(DataController dc, int today) {
        // Fills the no-plan cache for the span at today, so later getDayStatus calls in that span
        // need no reload.
        update(dc, today, null, today, mDayStatusList);
    }

    public int getDayStatus(Context context, int depoch) {
        return get(context, mDayStatusList, depoch, null);
    }

    public void invalidate(int depoch) {
        mDayStatusList.delete(depoch);
        mPlanDayStatusList.delete(depoch);
    }

    public void setPlan(QPlan plan) {
        mPlan = plan;
        // The cached statuses belong to the previous plan, so they are dropped.
        mPlanDayStatusList.clear();
    }

    public boolean planIsArchived() {
        if (mPlan != null) {
            return mPlan.archived;
        } else {
            return false;
        }
    }

    public int getPlanDayStatus(Context context, int depoch) {
        return get(context, mPlanDayStatusList, depoch, mPlan);
    }

    private static void log(String msg) {
        if (DEBUG) {
            LogFile.Logd(TAG, msg);
        }
    }
}
