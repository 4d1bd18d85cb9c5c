/*
 * Models one day's to-do entry tied to a plan. It handles JSON encoding, derives the entry's
 * status and clock time, and rolls a day's list up into a single day status. It also sorts entries
 * and builds the widget payload and widget row. The comparator reads the static sDayBegin, and
 * only sort() sets it, so a sort through SComparator alone uses whatever day the last sort() set.
 * Widget code serializes copies of tasks into WidgetData, then renders each task into RemoteViews
 * with updateWidgetDisplay.
 */
package com.pridator.todo;

import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;

import java.util.Comparator;
import java.util.List;

public class QTask extends SRecord {
    private static final String TAG = "QTask";
    private static final boolean DEBUG = false;
    
    /**
     * Results of getDayStatus: NA for a null list, EMPTY for no tasks, FUTURE when the first
     * task's day is after the current day, otherwise NONE, PARTIAL or ALL_DONE by completion.
     */
    static final int DAY_STATUS_NA = 0;
    static final int DAY_STATUS_NONE = 1;
    static final int DAY_STATUS_PARTIAL = 2;
    static final int DAY_STATUS_ALL_DONE = 3;
    static final int DAY_STATUS_FUTURE = 4;
    static final int DAY_STATUS_EMPTY = 5;

    /**
     * Stored as ints through status2Value/val2Status: delayed 1, ongoing 2, done 3, future 4, none
     * 0.
     */
    enum Status {delayed, ongoing, done, future, none}
    
    /**
     * Start-of-day epoch that compare() passes to getEpoch; assigned only in sort().
     */
    private static long sDayBegin = STimestamp.NULL();

    /**
     * Day number this task belongs to; getStatus and getDayStatus compare it against the current
     * day number.
     */
    int depoch = STimestamp.depNull();
    QPlan plan;
    int pattern;
    int chkCnt;
    String note;
    /**
     * Completion epoch; STimestamp.NULL() means not done, and every done/undone check here tests
     * this field alone.
     */
    long doneAt = STimestamp.NULL();
    boolean notified;

    QTask() {
        super();
        plan = new QPlan();
        pattern = 0;
        depoch = STimestamp.depNull();
        note = "";
        doneAt = STimestamp.NULL();
        chkCnt = 0;
        notified = false;
    }

    /**
     * Copies a task for the widget payload; the plan is copied through QPlan's copy constructor
     * rather than shared.
     */
    QTask(QTask task) {
        super(task);
        plan = new QPlan(task.plan);
        pattern = task.pattern;
        depoch = task.depoch;
        note = task.note;
        doneAt = task.doneAt;
        chkCnt = task.chkCnt;
        notified = task.notified;
    }
    
    /**
     * Ignores this instance's fields and returns a new task parsed from the JSON text by Gson.
     */
    @Override
    public QTask decode(String txt) {
        return (new Gson()).fromJson(txt, QTask.class);
    }

    @Override
    public String encode() {
        return (new Gson()).toJson(this);
    }

    boolean isCheckIn() {
        // category pattern 1: check-in
        return plan != null && plan.category != null && plan.category.pattern == Category.PATTERN_CHECK_INS;
    }
    
    boolean isFinished() {
        return !STimestamp.ISNULL(doneAt);
    }

    /**
     * Gives the reminder clock for an undone task, the completion clock for a done task whose plan
     * has a reminder, and -1 for a done task without one.
     */
    int getClock() {
        if (STimestamp.ISNULL(doneAt)) {
            return plan.remindClock;
        }
        if (plan != null && plan.remind) {
            return STimestamp.getClock(doneAt);
        }
        return -1;
    }

    /**
     * Builds the sort key in seconds. A reminder wins: depochBegin plus remindClock minutes, so
     * remindClock 510 gives depochBegin + 30600. Next comes the completion time. An undone task
     * without a reminder gets the day's last second (+86399) and sorts after timed ones.
     */
    private long getEpoch(long depochBegin) {
        long ret;
        if (plan != null && plan.remind) {
            ret = depochBegin + 60L * plan.remindClock;
            if (DEBUG) log("getEpoch -> remindClock: " + ret);
        } else if (!STimestamp.ISNULL(doneAt)) {
            ret = doneAt;
            if (DEBUG) log("getEpoch -> doneAt: " + ret);
        } else {
            ret = depochBegin + 86399L;
            if (DEBUG) log("getEpoch -> no remind: " + ret);
        }
        return ret;
    }
    
    /**
     * Uses the same priority as getEpoch (reminder, then completion time) and returns an empty
     * string when neither applies.
     */
    String getClockString() {
        QPlan plan = this.plan;
        String ret;
        if (plan != null && plan.remind) {
            ret = STimestamp.getClockString(plan.remindClock, true);
        } else if (!STimestamp.ISNULL(doneAt)) {
            ret = STimestamp.getClockString(STimestamp.getClock(doneAt), true);
        } else {
            ret = "";
        }
        return ret;
    }

    /**
     * Order matters: the future check runs before the done check, so a done task on a later day
     * still reports future. A done task on today or an earlier day reports done.
     */
    Status getStatus(int depochCur) {
        if (STimestamp.isDepNull(depochCur)) depochCur = STimestamp.getDepoch();  // use today as cur depoch

        if (depoch > depochCur) return Status.future;  // future date -> future
        if (!STimestamp.ISNULL(doneAt)) return Status.done;  // done in any previous date -> done

        if (depoch == depochCur) {
            // On the task's own day, a reminder already passed makes it delayed: remindClock 540
            // with the current clock at 545 gives delayed.
            if (plan != null && plan.remind && STimestamp.getClock(STimestamp.getCurEpoch()) > plan.remindClock) return Status.delayed;  // outdated -> delayed
            return Status.ongoing;  // only undone & inprogress todos shall keep valid
        } else {
            // previous date, not done yet -> delayed
            return Status.delayed;
        }
    }
    
    /**
     * Inverse of val2Status; these ints are what ReviewCalendar reads back from SStatusController.
     */
    static int status2Value(Status status) {
        int ret;
        switch (status) {
            case ongoing: ret = 2; break;
            case done: ret = 3; break;
            case delayed: ret = 1; break;
            case future: ret = 4; break;
            default: ret = 0; break;  // none
        }
        return ret;
    }
    
    /**
     * Any int outside 1..4, including 0, maps to none.
     */
    static Status val2Status(int val) {
        Status ret;
        switch (val) {
            case 2: ret = Status.ongoing; break;
            case 3: ret = Status.done; break;
            case 1: ret = Status.delayed; break;
            case 4: ret = Status.future; break;
            default: ret = Status.none; break;
        }
        return ret;
    }
    
    static int getDayStatus(List<QTask> tasks, int depochCur) {
        if (tasks == null) return DAY_STATUS_NA;
        if (tasks.size() <= 0 || tasks.get(0) == null) return DAY_STATUS_EMPTY;
        if (STimestamp.isDepNull(depochCur)) depochCur = STimestamp.getDepoch();  // use today as cur depoch
        // Only the first task's day is checked, so the list is taken to hold a single day's tasks.
        if (tasks.get(0).depoch > depochCur) return DAY_STATUS_FUTURE;

        boolean hasDone = false;
        boolean hasUndone = false;
        // Null entries are skipped, and the loop stops as soon as both a done and an undone task
        // have been seen, since the result is then PARTIAL.
        for (QTask task : tasks) {
            if (task == null) continue;
            if (STimestamp.ISNULL(task.doneAt)) {
                hasUndone = true;
                if (hasDone) break;
            } else {
                hasDone = true;
                if (hasUndone) break;
            }
        }
        if (hasDone && hasUndone) return DAY_STATUS_PARTIAL;
        if (hasDone) return DAY_STATUS_ALL_DONE;
        if (hasUndone) return DAY_STATUS_NONE;
        return DAY_STATUS_EMPTY;  // can reach here
    }

    /**
     * Ordering: nulls last, undone before done, then ascending by getEpoch at sDayBegin, with NULL
     * epochs after real ones. Two undone tasks with reminders at 08:00 and 07:30 sort 07:30 first.
     */
    private static int compare(QTask v1, QTask v2) {
        if (v1 == null && v2 == null) return 0;
        
        long epoch1, epoch2;
        
        if (v1 == null) return 1;
        if (v2 == null) return -1;

        boolean v1Done = !STimestamp.ISNULL(v1.doneAt);
        boolean v2Done = !STimestamp.ISNULL(v2.doneAt);
        if (v1Done && !v2Done) return 1;
        if (!v1Done && v2Done) return -1;

        epoch1 = v1.getEpoch(sDayBegin);
        epoch2 = v2.getEpoch(sDayBegin);

        boolean epochNull1 = STimestamp.ISNULL(epoch1);
        boolean epochNull2 = STimestamp.ISNULL(epoch2);
        if (epochNull1 && epochNull2) return 0;
        if (epochNull1) return 1;
        if (epochNull2) return -1;
        
        return Long.compare(epoch1, epoch2);
    }

    /**
     * Wraps compare(), so it depends on sDayBegin having been set by sort() first.
     */
    public static class SComparator implements Comparator<QTask> {
        @Override
        public int compare(QTask c1, QTask c2) {
            return QTask.compare(c1, c2);
        }
    }

    static void sort(List<QTask> tasks) {
        if (tasks == null || tasks.size() <= 0) return;
        // Must run before sorting, because the comparator reads this day start for every task.
        sDayBegin = STimestamp.getDayBeginEpoch(tasks.get(0).depoch);
        tasks.sort(new QTask.SComparator());
    }
    
    /**
     * Returns null for a null list; otherwise each task is copied into WidgetData and serialized
     * with the day and timestamp.
     */
    static String getWidgetJson(int depoch, long timestamp, List<QTask> tsks) {
        if (tsks == null) return null;

        WidgetData wd = new WidgetData();
        wd.depoch = depoch;
        wd.timestamp = timestamp;

        wd.tsks = new QTask[tsks.size()];
        for (int i = 0; i < tsks.size(); i++) {
            QTask t = tsks.get(i);
            wd.tsks[i] = new QTask(t);
        }

        return (new Gson()).toJson(wd);
    }

    static String getWidgetJson(int depoch, long timestamp, String err) {
        // Returns null for a null or empty error, so a payload built here always carries err.
        if (err == null || err.isEmpty()) return null;

        WidgetData wd = new WidgetData();
        wd.depoch = depoch;
        wd.timestamp = timestamp;
        wd.err = err;

        return (new Gson()).toJson(wd);
    }
    
    static WidgetData getWidgetData(String json) {
        return (new Gson()).fromJson(json, WidgetData.class);
    }

    /**
     * Widget payload: one of the two getWidgetJson builders fills tsks, the other fills err, and
     * getWidgetData reads either form back.
     */
    static class WidgetData {
        int depoch = STimestamp.depNull();
        long timestamp = STimestamp.NULL();
        QTask[] tsks;
        String err;
    }

    /**
     * Fills one widget row. It does nothing when context, views or element ids are null. The
     * background marks delayed tasks, and undone tasks get the plan's icon background, checkbox
     * and major text color. Done tasks get a cleared icon background, the done check and sub text
     * color.
     */
    void updateWidgetDisplay(Context context, int appWidgetId, int appWidgetSize, RemoteViews remoteViews, WidgetConfigures.TaskBarElements elements, boolean fromWidget) {
        if (context == null) return;
        if (remoteViews == null) return;
        if (elements == null) return;

        int bgRes = ChkBtnController.isTaskDelayed(this) ? R.drawable.xml_widget_item_bg_a : R.drawable.xml_item_bg;
        remoteViews.setImageViewResource(elements.bg, bgRes);
        
        QPlan.showIcon(remoteViews, elements.icon, this.plan);
        
        int checkIcon;
        int txtColor;
        if (STimestamp.ISNULL(doneAt)) {
            QPlan.showIconBg(context, remoteViews, elements.icbg, this.plan);
            checkIcon = R.drawable.img_task_chkbox;
            txtColor = ContextCompat.getColor(context, R.color.colorMajorText);
        } else {
            QPlan.showIconBg(context, remoteViews, elements.icbg, null);
            checkIcon = R.drawable.img_task_done_g;
            txtColor = ContextCompat.getColor(context, R.color.colorSubText);
        }
        remoteViews.setImageViewResource(elements.done, checkIcon);
        
        // The widget path passes this task's id with the click intent; the other path sets up a
        // home click intent without it.
        if (fromWidget) SWidgets.setupClickPendingIntent(context, appWidgetId, appWidgetSize, remoteViews, elements.done, id);
        else SWidgets.setupHomeClickPendingIntent(context, remoteViews, elements.done, appWidgetId, appWidgetSize);
        
        remoteViews.setTextColor(elements.title, txtColor);

        String txt = getClockString();
        // A space is added only after a non-empty clock string, so untimed tasks show the plan
        // title alone.
        if (!txt.isEmpty()) txt += " ";
        if (plan != null) txt += plan.title;
        
        remoteViews.setTextViewText(elements.title, txt);
    }

    private static void log(String msg) {
    }
}
