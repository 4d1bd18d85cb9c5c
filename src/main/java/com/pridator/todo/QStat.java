/*
 * Holds completed and planned counts for one category, plan and day, stored as a record and
 * serialized to JSON through Gson; the copy constructor duplicates every field.
 */
package com.pridator.todo;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;

class QStat extends SRecord {
    private static final String TAG = "QStat";
    private static final boolean DEBUG = false;

    int catId;
    int planId;
    int depoch;
    int completed;
    int planned;

    QStat() {
        catId = 0;
        planId = 0;
        depoch = STimestamp.depNull();
        completed = 0;
        planned = 0;
    }

    QStat(QStat stat) {
        super(stat);
        catId = stat.catId;
        planId = stat.planId;
        depoch = stat.depoch;
        completed = stat.completed;
        planned = stat.planned;
    }

    @Override
    public QStat decode(String cs) {
        return new Gson().fromJson(cs, QStat.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    /**
     * A stat counts as empty when its record id, category id or plan id is not positive, or its
     * day is null.
     */
    boolean isEmpty() {
        return id <= 0
                || catId <= 0
                || planId <= 0
                || STimestamp.isDepNull(depoch);
    }

    private static void log(String content) {
    }
}
