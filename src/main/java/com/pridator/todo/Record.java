/*
 * A to-do record for one day (depoch), tied to a plan and stored as JSON through Gson. It works
 * out a time of day, a status for itself and a combined status for a day's records, and it sorts
 * records or list items by completion and time. Both sort paths set the static sDayBegin from the
 * first record's day before Collections.sort calls compare, so compare must run only after sort or
 * sortItems has set it.
 */
package com.pridator.todo;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Todo record, instance of plan
class Record extends SRecord {
    private final static String TAG = "Record";
    private final static boolean DEBUG = false;

    /**
     * Per-record state returned by getStatus.
     */
    enum Status {
        delayed,
        ongoing,
        done,
        future,
    }

    /**
     * Codes returned by getDayStatus: NA for a null list, EMPTY for an empty list, a null first
     * element or only null records.
     */
    static final int DAY_STATUS_NA = 0;
    static final int DAY_STATUS_NONE = 1;
    static final int DAY_STATUS_PARTIAL = 2;
    static final int DAY_STATUS_ALL_DONE = 3;
    static final int DAY_STATUS_FUTURE = 4;
    static final int DAY_STATUS_EMPTY = 5;

    Plan plan;
    int pattern;
    int depoch;
    String note;
    /**
     * Epoch seconds when the record was done; every check treats zero or less as not done.
     */
    int doneAt;
    int chkCnt;
    boolean notified;

    Record() {
        plan = new Plan();
        pattern = 0;
        depoch = 0;
        note = "";
        doneAt = 0;
        chkCnt = 0;
        notified = false;
    }

    Record(final Record r) {
        super(r);

        plan = new Plan(r.plan);
        pattern = r.pattern;
        depoch = r.depoch;
        note = r.note;
        doneAt = r.doneAt;
        chkCnt = r.chkCnt;
        notified = r.notified;
    }

    @Override
    public Record decode(String str) {
        return (new Gson()).fromJson(str, Record.class);
    }

    @Override
    public String encode() {
        return (new Gson()).toJson(this);
    }

    boolean isCheckIn() {
        // category pattern 1 marks a check-in category
        return ((plan != null) && (plan.category != null) && (plan.category.pattern == Category.PATTERN_CHECK_INS));
    }

    /**
     * Returns the done time's clock first, then the reminder clock, else -1; getEpoch checks these
     * in the opposite order.
     */
    int getClock() {
        int ret;
        if (doneAt > 0) {
            ret = SDateTime.getClock(doneAt);
        } else if ((plan != null) && plan.remind) {
            ret = plan.remindClock;
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Places the record within its day for sorting. With dayBegin 1000 and remindClock 480 it
     * gives 1000 + 480 * 60 = 29800. With no reminder and not done, it gives the day's last
     * second, dayBegin + 86399, so such records sort after timed ones.
     */
    private int getEpoch(int dayBegin) {
        int ret;
        if ((plan != null) && plan.remind) {
            ret = dayBegin + (plan.remindClock * 60);
            log("getEpoch -> remindClock: " + ret);
        } else if (doneAt > 0) {
            ret = doneAt;
            log("getEpoch -> doneAt: " + ret);
        } else {
            ret = dayBegin + 86400 - 1;
            log("getEpoch -> no remind: " + ret);
        }

        return ret;
    }

    String getClockString(Context context) {
        if ((plan != null) && plan.remind) {
            return SDateTime.getClockString(context, plan.remindClock);
        } else if (doneAt > 0) {
            return SDateTime.getClockString(context, SDateTime.getClock(doneAt));
        }

        return "";
    }

    /**
     * A today of zero or less is replaced by the current depoch. A future day wins over done, so a
     * done record on a later day still reads future. On today, a passed reminder clock makes it
     * delayed. An undone record on an earlier day is delayed.
     */
    Status getStatus(int today) {
        if (today <= 0) today = SDateTime.getDepoch(0);

        if (depoch > today) return Status.future;
        if (doneAt > 0) return Status.done;
        if (depoch == today) {
            if ((plan != null) && plan.remind) {
                int now = SDateTime.getClock(SDateTime.getEpochTime());
                if (now > plan.remindClock) {
                    return Status.delayed;
                }
            }

            return Status.ongoing;
        }
        return Status.delayed;
    }

    /**
     * Only the first record's depoch decides FUTURE, so the list is taken as one day's records.
     */
    static int getDayStatus(final List<Record> records, int today) {
        if (records == null) return DAY_STATUS_NA;
        if ((records.size() > 0) && (records.get(0) != null)) {
            if (today <= 0) today = SDateTime.getDepoch(0);
            if (records.get(0).depoch > today) return DAY_STATUS_FUTURE;

            SDateTime.getClock(SDateTime.getEpochTime());
            boolean hasDone = false;
            boolean hasNone = false;
            // The loop stops as soon as both a done and an undone record are seen. For example,
            // [done, undone, done] stops at the second record and gives PARTIAL.
            for (Record r : records) {
                if (r == null) continue;
                if (r.doneAt > 0) {
                    hasDone = true;
                    if (hasNone) break;
                } else {
                    hasNone = true;
                    if (hasDone) break;
                }
            }

            if (hasDone && hasNone) return DAY_STATUS_PARTIAL;
            if (hasDone) return DAY_STATUS_ALL_DONE;
            if (hasNone) return DAY_STATUS_NONE;

            return DAY_STATUS_EMPTY;
        }

        return DAY_STATUS_EMPTY;
    }

    private static int sDayBegin = 0;
    /**
     * Orders null records last and done records after undone ones, then by ascending getEpoch time
     * against sDayBegin.
     */
    private static int compare(final Record r1, final Record r2) {
        if ((r1 == null) && (r2 == null)) return 0;
        else if (r1 == null) return 1;
        else if (r2 == null) return -1;

        if ((r1.doneAt > 0) && (r2.doneAt <= 0)) return 1;
        else if ((r1.doneAt <= 0) && (r2.doneAt > 0)) return -1;

        int epoch1 = r1.getEpoch(sDayBegin);
        int epoch2 = r2.getEpoch(sDayBegin);

        if ((epoch1 < 0) && (epoch2 < 0)) return 0;
        else if (epoch1 < 0) return 1;
        else if (epoch2 < 0) return -1;

        // For example, 29800 against 86399 gives a negative value, so the reminder record comes
        // first.
        return epoch1 - epoch2;
    }

    public static class SComparator implements Comparator<Record> {
        @Override
        public int compare(Record r1, Record r2) {
            return Record.compare(r1, r2);
        }
    }

    static void sort(final List<Record> records) {
        if ((records != null) && (records.size() > 0)) {
            // The day begin comes from the first record's depoch and is applied to all records.
            sDayBegin = SDateTime.getDayBeginEpoch(records.get(0).depoch);
            Collections.sort(records, new SComparator());
        }
    }

    public static class ItemComparator implements Comparator<SListViewItem> {
        @Override
        public int compare(SListViewItem item1, SListViewItem item2) {
            if ((item1 == null) && (item2 == null)) return 0;
            // An item that is neither a record item nor a path item sorts before the other item.
            if (!(item1 instanceof RecordItem) && !(item1 instanceof PathItem)) return -1;
            if (!(item2 instanceof RecordItem) && !(item2 instanceof PathItem)) return 1;

            Record r1 = ((item1 instanceof RecordItem) ? ((RecordItem) item1).getRecord() : ((PathItem) item1).getRecord());
            Record r2 = ((item2 instanceof RecordItem) ? ((RecordItem) item2).getRecord() : ((PathItem) item2).getRecord());

            return Record.compare(r1, r2);
        }
    }

    static void sortItems(List<SListViewItem> items) {
        if ((items != null) && (items.size() > 0)) {
            // The day comes from the first record or path item; items of other types may come first.
            int depoch = STimestamp.depNull();
            for (SListViewItem item : items) {
                if (item instanceof RecordItem) {
                    depoch = ((RecordItem) item).getRecord().depoch;
                    break;
                } else if (item instanceof PathItem) {
                    depoch = ((PathItem) item).getRecord().depoch;
                    break;
                }
            }
            sDayBegin = SDateTime.getDayBeginEpoch(depoch);
            Collections.sort(items, new ItemComparator());
        }
    }

    private static void log(String msg) {
    }
}
