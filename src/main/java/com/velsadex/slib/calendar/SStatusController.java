package com.velsadex.slib.calendar;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velsadex.slib.db.SDbQuery;

/**
 * Cache of completion status values per day: key 0 holds the combined status of all plans, a
 * plan id holds that plan's own. Values are computed by the data controller through the two
 * callbacks given to setUpdateCallback: UpdateCallback loads a range in the background and
 * answers on the main thread; PrepareCallback computes with a db handle the caller already holds.
 */
public class SStatusController {
    private static final int PAGE_MARGIN = 7;      // days before a page's first day
    private static final int PAGE_DAYS = 42 + 7;   // six calendar weeks plus a margin
    private static final int ALL_DAYS_BEGIN = 1;   // first depoch after depNull()

    public interface UpdateCallback {
        void onUpdate(int planId, int sd, int ed, StatusCallback callback);
    }

    public interface StatusCallback {
        void onDone(SparseIntArray arr);
    }

    public interface PrepareCallback {
        SparseIntArray onPrepare(SDbQuery db, int planId, int sd, int ed);
    }

    public interface DoneCallback {
        void onDone();
    }

    /** Loaded days [sd, ed) of one key and their values. */
    private static class Range {
        int sd, ed;
        final SparseIntArray vals = new SparseIntArray();
        // day -> sequence number of its last update(), so an older load does not overwrite it
        final SparseIntArray updSeq = new SparseIntArray();
    }

    private static SStatusController sMajor;

    public static synchronized SStatusController major() {
        if (sMajor == null) {
            sMajor = new SStatusController();
        }
        return sMajor;
    }

    private UpdateCallback mUpdateCb;
    private PrepareCallback mPrepareCb;
    private final SparseArray<Range> mRanges = new SparseArray<>();
    // bumped when the cache is dropped, so loads started before are discarded
    private int mGeneration;
    private int mSeq;
    // days changed by update(): reloaded once the running action has committed
    private final SparseIntArray mDirty = new SparseIntArray();
    private boolean mFlushPosted;

    private SStatusController() {
    }

    public void setUpdateCallback(UpdateCallback updateCb, PrepareCallback prepareCb) {
        mUpdateCb = updateCb;
        mPrepareCb = prepareCb;
    }

    /** Drops all cached values (a new day changes them) and loads the days around d. */
    public void prepare(int d) {
        synchronized (this) {
            mRanges.clear();
            mGeneration++;
        }
        load(0, d - PAGE_DAYS, d + PAGE_DAYS, null);
    }

    /** Loads the plan's values for every day up to d (inclusive), then calls cb. */
    public void prepare(int planId, int d, DoneCallback cb) {
        load(planId, ALL_DAYS_BEGIN, d + 1, cb);
    }

    /** Recomputes day d at once with the caller's db, for every key whose loaded range holds d. */
    public void update(SDbQuery db, int d) {
        if (mPrepareCb == null || STimestamp.isDepNull(d)) return;
        SparseIntArray keys = new SparseIntArray();
        synchronized (this) {
            for (int i = 0; i < mRanges.size(); i++) {
                Range r = mRanges.valueAt(i);
                if (d >= r.sd && d < r.ed) keys.put(mRanges.keyAt(i), 1);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            int planId = keys.keyAt(i);
            SparseIntArray arr = mPrepareCb.onPrepare(db, planId, d, d + 1);
            synchronized (this) {
                Range r = mRanges.get(planId);
                if (r == null) continue;
                r.vals.delete(d);
                if (arr != null && arr.indexOfKey(d) >= 0) r.vals.put(d, arr.get(d));
                r.updSeq.put(d, ++mSeq);
            }
        }
        // update() may run before the caller's own change (e.g. a delete), so read the day again
        // after the action: loads queue behind it on the data controller's worker.
        boolean post;
        synchronized (this) {
            mDirty.put(d, d);
            post = !mFlushPosted;
            mFlushPosted = true;
        }
        if (post) new Handler(Looper.getMainLooper()).post(this::flushDirty);
    }

    private void flushDirty() {
        SparseIntArray los = new SparseIntArray();
        SparseIntArray his = new SparseIntArray();
        synchronized (this) {
            mFlushPosted = false;
            for (int i = 0; i < mRanges.size(); i++) {
                Range r = mRanges.valueAt(i);
                for (int j = 0; j < mDirty.size(); j++) {
                    int d = mDirty.keyAt(j);
                    if (d < r.sd || d >= r.ed) continue;
                    int key = mRanges.keyAt(i);
                    if (los.indexOfKey(key) < 0 || d < los.get(key)) los.put(key, d);
                    if (his.indexOfKey(key) < 0 || d > his.get(key)) his.put(key, d);
                }
            }
            mDirty.clear();
        }
        for (int i = 0; i < los.size(); i++) {
            load(los.keyAt(i), los.valueAt(i), his.get(los.keyAt(i)) + 1, null);
        }
    }

    /** Makes sure the calendar page starting at pageBegin is loaded (all plans). */
    public void check(int pageBegin, DoneCallback cb) {
        check(0, pageBegin, cb);
    }

    public void check(int planId, int pageBegin, DoneCallback cb) {
        int sd = pageBegin - PAGE_MARGIN;
        int ed = pageBegin + PAGE_DAYS;
        boolean loaded;
        synchronized (this) {
            Range r = mRanges.get(planId);
            loaded = r != null && r.sd <= sd && r.ed >= ed;
        }
        if (loaded) {
            if (cb != null) cb.onDone();
        } else {
            load(planId, sd, ed, cb);
        }
    }

    public int get(int depoch) {
        return get(0, depoch);
    }

    public synchronized int get(int planId, int depoch) {
        Range r = mRanges.get(planId);
        return r == null ? 0 : r.vals.get(depoch, 0);
    }

    private void load(int planId, int sd, int ed, DoneCallback cb) {
        if (mUpdateCb == null) {
            if (cb != null) cb.onDone();
            return;
        }
        final int gen, seq;
        synchronized (this) {
            gen = mGeneration;
            seq = mSeq;
        }
        mUpdateCb.onUpdate(planId, sd, ed, arr -> {
            synchronized (this) {
                if (gen == mGeneration) merge(planId, sd, ed, arr, seq);
            }
            if (cb != null) cb.onDone();
        });
    }

    private void merge(int planId, int sd, int ed, SparseIntArray arr, int seq) {
        Range r = mRanges.get(planId);
        if (r == null || sd > r.ed || ed < r.sd) {
            // not joinable with what is loaded: start over with the new range
            r = new Range();
            r.sd = sd;
            r.ed = ed;
            mRanges.put(planId, r);
        } else {
            for (int i = r.vals.size() - 1; i >= 0; i--) {
                int d = r.vals.keyAt(i);
                if (d >= sd && d < ed && r.updSeq.get(d, 0) <= seq) r.vals.removeAt(i);
            }
            r.sd = Math.min(r.sd, sd);
            r.ed = Math.max(r.ed, ed);
        }
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                int d = arr.keyAt(i);
                if (d >= sd && d < ed && r.updSeq.get(d, 0) <= seq) r.vals.put(d, arr.valueAt(i));
            }
        }
    }
}
