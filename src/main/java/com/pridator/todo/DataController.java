/*
 * Singleton data layer that stores plans, their dated tasks (kept in the "records" table),
 * categories, per-day stats and cards, and caches categories and non-archived plans in memory.
 * Each prepareData call works out the current day number and flags a day change. doPrepareData
 * then moves old int time columns to BIGINT ones, loads categories and plans, and runs a one-off
 * stats rebuild. On a new day it also creates the tasks that active plans are missing and fills
 * stats up to today. The query* and mutating methods pass a work lambda that gets a db handle to
 * query(), and a second lambda that receives a code and the returned object; any code other than 0
 * falls back to empty or null defaults. Task inserts and deletes keep the stats table and
 * SStatusController in step, and plan and category edits refresh reminders through
 * SNotifyController.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One shared instance is reached through major(). The caches below are read and written inside
 * query work lambdas, so their content depends on which of those lambdas have already run.
 */
class DataController extends SDCBase {
    /**
     * With DEBUG false, log() prints nothing. The Log.i calls in queryCatTasks do not go through
     * log() and still print.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "DataController";

    private static final String TBL_PLANS = "plans";
    /**
     * Task rows live in a table named "records"; methods such as updateRecordPattern and
     * removeAllPlanRecordsExcept work on these same rows.
     */
    private static final String TBL_TASKS = "records";
    private static final String TBL_CATEGORIES = "categories";
    private static final String TBL_STATS = "stats";
    private static final String TBL_CARDS = "cards";

    private static DataController sInstance;

    /**
     * Reentry guard for checkInWithNewDate: a call made while one is running returns at once.
     */
    private boolean mCheckingIn;
    /**
     * Set by prepareData before super.prepareData runs, so doPrepareData and getPrepareDataCount
     * agree on whether the new-day steps (task check-in and stat check-in) are done.
     */
    private boolean mPpdDateChanged;
    /**
     * Day numbers (depochs) of the last and current prepare. Both start as the null day, so the
     * first prepareData of an instance counts as a date change.
     */
    private int mPpdLast = STimestamp.depNull(), mPpdToday = STimestamp.depNull();
    /**
     * Built-in categories from Category.load. loadAllCategories inserts them only when the
     * categories table is empty.
     */
    private final Category[] mInnerCategories;
    /**
     * Category cache keyed by id. makePlan and queryCatTasks resolve categories here, so it must
     * be loaded before plans are built.
     */
    private final SparseArray<Category> mCategories = new SparseArray<>();
    /**
     * Cache of non-archived plans keyed by id, read first by getPlan. loadAllPlans adds to it
     * without clearing it; doDelPlan and archiving through setArchived remove entries.
     */
    private final SparseArray<QPlan> mBufferedPlans = new SparseArray<>();
    /**
     * Plans that isFinished reports as not finished when filed. checkInWithNewDate,
     * makeNotifyItems and getPlansForStat walk this set.
     */
    private final SparseArray<QPlan> mActivePlans = new SparseArray<>();
    /**
     * Plans filed as finished. Every path that files a plan puts it in either this set or
     * mActivePlans after removing it from both.
     */
    private final SparseArray<QPlan> mFinishedPlans = new SparseArray<>();

    /**
     * Lazily creates the instance. Only the context of the first call is used; later contexts are
     * ignored.
     */
    static DataController major(Context context) {
        if (sInstance == null) {
            sInstance = new DataController(context);
        }
        return sInstance;
    }

    /**
     * The fields built at declaration, such as DB_INFO, exist before this body runs, so initDb can
     * read the schema. With a null context only the built-in categories are loaded: no db is
     * opened and no status hooks are registered.
     */
    private DataController(Context context) {
        log("new data controller");
        mInnerCategories = Category.load(context);
        if (context == null) return;

        mCheckingIn = false;
        initDb(context);
        initStatusController();
    }

    //---------------------------------------------------------------------------------------------
    private final DbInfo DB_INFO = new DbInfo(
            "fmk.mtodo",
            DB_VER_NUM(),
            new TableEntry[] {
                    new TableEntry(TBL_PLANS,
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "archived boolean NOT NULL, " +
                                    "archived_at BIGINT NULL, " +
                                    "icon int(11) NOT NULL, " +
                                    "color varchar(10) NOT NULL, " +
                                    "title varchar(42) NOT NULL, " +
                                    "cat_id int(11) NOT NULL, " +
                                    "begin int(11) NOT NULL, " +
                                    "end int(11) NOT NULL, " +
                                    "repeat int(4) NOT NULL, " +
                                    "repeat_val int(8) NOT NULL, " +
                                    "note text NOT NULL, " +
                                    "remind boolean NOT NULL, " +
                                    "remind_clock int(8) NOT NULL, " +
                                    "remind_tone int(11) NOT NULL, " +
                                    "liked boolean NOT NULL, " +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL," +
                                    "created_at int(11) NOT NULL," +
                                    "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_TASKS,
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "plan_id int(11) NOT NULL, " +
                                    "pattern int(8) NOT NULL, " +
                                    "depoch int(11) NOT NULL, " +
                                    "note text NOT NULL, " +
                                    "done_at int(11) NOT NULL, " +
                                    "fin_at BIGINT NULL, " +
                                    "chk_cnt int(11) NOT NULL, " +
                                    "notified boolean NOT NULL, " +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL," +
                                    "created_at int(11) NOT NULL," +
                                    "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_CATEGORIES,
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "name varchar(22) NOT NULL, " +
                                    "pattern int(8) NOT NULL, " +
                                    "sn int(8) NOT NULL, " +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL," +
                                    "created_at int(11) NOT NULL," +
                                    "updated_at int(11) NULL DEFAULT 0"),
                    new TableEntry(TBL_CARDS,
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "img varchar(255) NOT NULL, " +
                                    "phr text NOT NULL, " +
                                    "reason int(8) NOT NULL, " +
                                    "achieve int(11) NOT NULL, " +
                                    "depoch int(11) NOT NULL, " +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL," +
                                    "created_at int(11) NOT NULL," +
                                    "updated_at int(11) NULL DEFAULT 0"),
                    new TableEntry(TBL_STATS,
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                    "usr_id int(11) NOT NULL DEFAULT 0, " +
                                    "plan_id int(11) NOT NULL, " +
                                    "cat_id int(11) NOT NULL, " +
                                    "depoch int(11) NOT NULL, " +
                                    "planned int(11) NOT NULL, " +
                                    "completed int(11) NOT NULL, " +
                                    "flag varchar(3) NULL, " +
                                    "cre_at BIGINT NULL," +
                                    "upd_at BIGINT NULL," +
                                    "created_at int(11) NOT NULL," +
                                    "updated_at int(11) NULL DEFAULT 0")
            },
            new IndexEntry[] { },
            new TableEntry[][] {
                    new TableEntry[] {
                            new TableEntry(TBL_STATS,
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                            "usr_id int(11) NOT NULL DEFAULT 0, " +
                                            "plan_id int(11) NOT NULL, " +
                                            "cat_id int(11) NOT NULL, " +
                                            "depoch int(11) NOT NULL, " +
                                            "planned int(11) NOT NULL, " +
                                            "completed int(11) NOT NULL, " +
                                            "flag varchar(3) NULL, " +
                                            "created_at int(11) NOT NULL," +
                                            "updated_at int(11) NULL DEFAULT 0", "!"),
                    },
                    new TableEntry[] {
                            new TableEntry(TBL_PLANS, "archived_at BIGINT NULL"),
                            new TableEntry(TBL_PLANS, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_PLANS, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_TASKS, "fin_at BIGINT NULL"),
                            new TableEntry(TBL_TASKS, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_TASKS, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_CATEGORIES, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_CATEGORIES, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_CARDS, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_CARDS, "upd_at BIGINT NULL"),
                            new TableEntry(TBL_STATS, "cre_at BIGINT NULL"),
                            new TableEntry(TBL_STATS, "upd_at BIGINT NULL")
                    }
            },
            new IndexEntry[][] { }
    );

    /**
     * Hands the base class the schema: database name, version DB_VER_NUM(), the create statements
     * for five tables, and two upgrade steps. The first step lists the stats table with a "!"
     * marker. The second adds the nullable BIGINT time columns (archived_at, fin_at, cre_at,
     * upd_at).
     */
    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Same five tables as in DB_INFO, in the order plans, tasks, categories, cards, stats.
     */
    @Override
    protected final String[] TABLE_NAMES() {
        return new String[] { TBL_PLANS, TBL_TASKS, TBL_CATEGORIES, TBL_CARDS, TBL_STATS };
    }

    /**
     * The order of steps matters. Epoch columns are fixed first so that times are read from the
     * BIGINT columns. Categories load before plans because makePlan looks each category up in
     * mCategories. Plans load before check-in because checkInWithNewDate walks mActivePlans. The
     * one-off stats rebuild runs before the daily stat fill-in.
     */
    @Override
    protected void doPrepareData(SDbQuery db) {
        fixEpochData(db);

        loadAllCategories(db);
        for (int i = 0; i < mCategories.size(); i++) {
            Category category = mCategories.valueAt(i);
        }

        loadAllPlans(db, mPpdToday);
        for (int i = 0; i < mBufferedPlans.size(); i++) {
            QPlan plan = mBufferedPlans.valueAt(i);
        }
        // Runs on every prepare, but only does work while the upgrade flag checked in statPrepare
        // is still pending.
        statPrepare(db, mPpdToday);
        if (mPpdDateChanged) {
            checkInWithNewDate(db, mPpdToday);
            statCheckIn(db, mPpdToday);
        }

        initCards(db);
    }

    /**
     * Mirrors the branches of doPrepareData, including the new-day steps only when mPpdDateChanged
     * is set. Loading categories and plans and seeding cards add nothing to the count.
     */
    @Override
    protected int getPrepareDataCount(SDbQuery db) {
        int count = getFixEpochDataCount(db);
        count += getStatPrepareCount(db, mPpdToday);
        if (mPpdDateChanged) {
            count += getChkInWithNewDateCnt(db, mPpdToday);
            count += getStatCheckInCount(db, mPpdToday);
        }
        return count;
    }

    /**
     * Compares today with the last prepared day held in memory only. Two prepares on the same day
     * skip the new-day steps, while a new instance treats its first prepare as a change. This must
     * run before super.prepareData so the overridden hooks see the updated fields.
     */
    @Override
    public void prepareData(SActivityBase act, QueryCallback callback) {
        mPpdToday = STimestamp.getDepoch();
        mPpdDateChanged = false;
        if (mPpdToday != mPpdLast) {
            mPpdDateChanged = true;
            mPpdLast = mPpdToday;
        }
        super.prepareData(act, callback);
    }

    //---------------------------------------------------------------------------------------------
    private int getFixEpochDataCount(SDbQuery db) {
        List<String> oldKeys = new ArrayList<>();
        oldKeys.add("cre_at");
        oldKeys.add("upd_at");
        int count = getFixEpochDataCount(db, TBL_PLANS, oldKeys);
        count += getFixEpochDataCount(db, TBL_STATS, oldKeys);
        count += getFixEpochDataCount(db, TBL_CATEGORIES, oldKeys);
        count += getFixEpochDataCount(db, TBL_CARDS, oldKeys);
        oldKeys.add("fin_at");
        count += getFixEpochDataCount(db, TBL_TASKS, oldKeys);
        return count;
    }

    /**
     * The old and new lists are matched by position: created_at to cre_at, updated_at to upd_at,
     * and, for tasks only, done_at to fin_at. Appending after the first four calls keeps the first
     * two pairs in place for the tasks call.
     */
    private void fixEpochData(SDbQuery db) {
        List<String> oldKeys = new ArrayList<>();
        List<String> newKeys = new ArrayList<>();

        oldKeys.add("created_at"); newKeys.add("cre_at");
        oldKeys.add("updated_at"); newKeys.add("upd_at");

        fixEpochData(db, TBL_PLANS, oldKeys, newKeys);
        fixEpochData(db, TBL_STATS, oldKeys, newKeys);
        fixEpochData(db, TBL_CATEGORIES, oldKeys, newKeys);
        fixEpochData(db, TBL_CARDS, oldKeys, newKeys);

        oldKeys.add("done_at"); newKeys.add("fin_at");
        fixEpochData(db, TBL_TASKS, oldKeys, newKeys);
    }

    //---------------------------------------------------------------------------------------------
    void checkInWithNewDate(SDbQuery db, int d) {
        if (db == null) return;
        if (mCheckingIn) return;
        mCheckingIn = true;

        // check the tasks of active plans
        for (int i = 0; i < mActivePlans.size(); i++) {
            QPlan plan = mActivePlans.valueAt(i);
            checkPlanTasks(db, plan, d);
        }

        SStatusController.major().prepare(d);
        loadNotifyItems();

        Configs.setLastCheckInDepoch(d);
        mCheckingIn = false;
    }

    private int getChkInWithNewDateCnt(SDbQuery db, int today) {
        if (db == null) return 0;

        int count = 0;
        {
            // Newest task day across all plans. With no task rows the max is the null day and the
            // estimate is 0.
            int d = db.table(TBL_TASKS).max("depoch", STimestamp.depNull());
            if (STimestamp.isDepNull(d)) {
                return 0;
            } else {
                // An estimate only: days since the newest task times the number of active plans.
                // Example: newest task at 100, today 103, 4 active plans gives 12. A newest
                // task after today gives a negative product, reported as 0.
                count += (today - d) * mActivePlans.size();

                if (count < 0) {
                    return 0;
                }
            }
        }
        return count;
    }

    /**
     * Plans that start after d are skipped. A one-time plan keeps a single open row that moves
     * forward to min(d, end). A repeating plan gets a row for each arranged day from its newest
     * existing task day up to the scan end.
     */
    private void checkPlanTasks(SDbQuery db, QPlan plan, int d) {
        if (db == null) return;
        if (plan == null) return;
        if (plan.begin > d) return;

        // ld is the newest task day of this plan within its range. When end is not after begin,
        // only the lower bound applies. This query is built before the end is raised to begin
        // below.
        SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id).where("depoch", ">=", "" + plan.begin);
        if (plan.end > plan.begin) {
            q = q.where("depoch", "<=", "" + plan.end);
        }
        int ld = q.max("depoch", STimestamp.depNull());

        // for compatibility
        if (plan.end < plan.begin) plan.end = plan.begin;

        // Cap for the one-time case. Example: begin 100, end 110, d 105 gives ed 105. An
        // unfinished row at 103 is below both 110 and 105, so it is deleted and a row at 105 is
        // added. A finished row stays where it is.
        int ed = Math.min(d, plan.end);

        // One-time branch: result stays the null day unless there is no row yet or the newest row
        // is unfinished and behind the cap.
        if (plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
            int result = STimestamp.depNull();
            if (STimestamp.isDepNull(ld)) {
                if (d >= plan.begin) {
                    result = ed;
                }
            } else {
                // For one-time plans the done time is read from a matching row of the plan
                // whatever its day, so the day passed here does not narrow the lookup.
                long fd = getTaskDoneAt(db, ld, plan);
                if (STimestamp.ISNULL(fd)) {
                    if (ld < plan.end && ld < ed) {
                        delTaskAt(db, ld, plan);
                        result = ed;
                    }
                }
            }
            if (STimestamp.isDepNull(result)) {
                return;
            }

            // add the plan task
            QTask task = getTaskAt(db, result, plan);
            // The existence check stops a second row on the same day, for example when check-in
            // runs again for the same day.
            if (task == null) {
                addTask(db, result, plan);
            }
        } else {
            // Repeating branch. bd is the newest task day of the plan over all days, not only
            // within its range, or the begin day if the plan has no rows. That day is scanned
            // again, but its row is found in tasksArr, so it is not duplicated.
            int bd;
            {
                int lrd = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id).max("depoch", STimestamp.depNull());
                if (STimestamp.isDepNull(lrd)) {
                    bd = plan.begin;
                } else {
                    bd = lrd;
                }
            }

            // When the end is not after bd, as for an open-ended plan whose end equals its begin,
            // the scan runs to d. Example: begin = end = 100, newest row 104, d 107: days 104 to
            // 107 are checked and 105, 106 and 107 are added where hasArrangements is true.
            if (plan.end <= bd) {
                ed = d;
            }
            // Existing rows keyed by day for the scan below. makeTask may delete rows whose plan
            // cannot be found while this list is built.
            SparseArray<QTask> tasksArr = getTasksBetween(db, bd, ed, plan);

            for (int gd = bd; gd <= ed; gd++) {
                if (plan.hasArrangements(gd)) {
                    QTask task = tasksArr.get(gd);
                    if (task == null) {
                        addTask(db, gd, plan);
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private QTask makeTask(SDbQuery db, HashMap<String, String> item) {
        if (db == null) return null;
        if (item == null) return null;

        QTask task = new QTask();

        task.id = mapGetInt(item, "id");
        task.usrId = mapGetInt(item, "usr_id");
        int planId = mapGetInt(item, "plan_id");
        QPlan plan = getPlan(db, planId);
        if (plan != null && plan.category != null) {
            task.plan = new QPlan(plan);
        } else {
            delTask(db, task);
            return null;
        }
        // The pattern comes from the plan's current category, not from the stored pattern column.
        task.pattern = plan.category.pattern;
        task.depoch = mapGetDepoch(item, "depoch");
        task.note = mapGet(item, "note");
        // Times are read from the BIGINT columns (fin_at, cre_at, upd_at), not from the legacy int
        // columns.
        task.doneAt = mapGetTime(item, "fin_at");
        task.chkCnt = mapGetInt(item, "chk_cnt");
        task.notified = mapGetBool(item, "notified");
        task.flag = mapGet(item, "flag");
        task.createdAt = mapGetTime(item, "cre_at");
        task.updatedAt = mapGetTime(item, "upd_at");

        return task;
    }

    /**
     * Serializes a task for insert or update. id is left out, so an update keeps the row id. The
     * legacy NOT NULL int columns are written as 0 because real times live in the BIGINT columns.
     * plan_id is 0 when the task has no plan, and booleans become "true" or "false" through string
     * concatenation.
     */
    private HashMap<String, String> makeTaskItem(QTask task) {
        HashMap<String, String> item = new HashMap<>();

        item.put("usr_id", "" + task.usrId);
        item.put("plan_id", "" + ((task.plan != null) ? task.plan.id : 0));
        item.put("pattern", "" + task.pattern);
        item.put("depoch", "" + task.depoch);
        item.put("note", task.note);
        item.put("fin_at", "" + task.doneAt);
        item.put("done_at", "0");
        item.put("chk_cnt", "" + task.chkCnt);
        item.put("notified", "" + task.notified);
        item.put("flag", task.flag);
        item.put("cre_at", "" + task.createdAt);
        item.put("upd_at", "" + task.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        return item;
    }

    interface QueryTaskCallback {
        void onDone(QTask task);
    }

    /**
     * Loads one task by id. The callback gets null when no row matches, when the code is not 0, or
     * when makeTask dropped the row because its plan is gone.
     */
    void queryTask(int taskId, QueryTaskCallback callback) {
        query("queryTask", db -> {
            HashMap<String, String> item = db.table(TBL_TASKS).where("id", "=", "" + taskId).first();
            return makeTask(db, item);
        }, (code, result) -> {
            QTask task = null;
            if (code == 0) {
                if (result instanceof QTask) {
                    task = (QTask) result;
                }
            }

            if (callback != null) {
                callback.onDone(task);
            }
        });
    }

    /**
     * Row of the plan on day d, or null. makeTask may delete that row if its plan cannot be found.
     */
    private QTask getTaskAt(SDbQuery db, int d, QPlan plan) {
        if (db == null) return null;
        if (plan == null) return null;

        HashMap<String, String> item = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id).where("depoch", "=", "" + d).first();
        return makeTask(db, item);
    }

    /**
     * Repeating plans are matched on the day; one-time plans match any of their rows. When no row
     * matches, Long.parseLong(null) throws and the null time is returned, as it is for an
     * unparsable value.
     */
    private long getTaskDoneAt(SDbQuery db, int d, QPlan plan) {
        if (db == null) return STimestamp.NULL();
        if (plan == null) return STimestamp.NULL();

        SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id);
        if (plan.repeat != QPlan.REPEAT_TYPE_ONE_TIME) {
            q = q.where("depoch", "=", "" + d);
        }

        long doneAt;
        String value = q.value("fin_at");
        try {
            doneAt = Long.parseLong(value);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            doneAt = STimestamp.NULL();
        }
        return doneAt;
    }

    /**
     * Inserts an unfinished row for day d with the given plan object itself, not a copy. If the
     * insert result does not parse as an int, the id is not set, but the status update and stat
     * row still happen. appendStat adds a planned=1 stat row only when none exists for this plan,
     * category and day.
     */
    private QTask addTask(SDbQuery db, int d, QPlan plan) {
        if (db == null) return null;
        if (plan == null) return null;
        if (plan.category == null) return null;

        QTask task = new QTask();
        task.depoch = d;
        task.plan = plan;
        task.pattern = plan.category.pattern;

        HashMap<String, String> item = makeTaskItem(task);
        String strId = db.table(TBL_TASKS).insert(item);
        log("strId " + strId);
        log(strId);
        try {
            task.id = Integer.parseInt(strId);
            log("addTask done: " + task.id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }

        // to keep task status updated
        SStatusController.major().update(db, d);
        // for stats
        appendStat(db, d, plan);

        return task;
    }

    /**
     * An id of 0 or less means insert; otherwise the row with that id is updated. A null day
     * becomes today. A finished one-time plan loses its reminder. The status for the task's day
     * and the stat row's completed flag are then refreshed. The callback fires whatever the code,
     * including for a null task, where nothing is written.
     */
    void saveTask(QTask task, ActionCallback callback) {
        query("saveTask", db -> {
            if (task != null && task.plan != null) {
                if (STimestamp.isDepNull(task.depoch)) {
                    task.depoch = STimestamp.getDepoch();
                }
                HashMap<String, String> item = makeTaskItem(task);
                // After an insert, the parsed id is written back to the caller's task, so a second
                // save of the same object becomes an update.
                if (task.id <= 0) {
                    String strId = db.table(TBL_TASKS).insert(item);
                    log("strId " + strId);
                    log(strId);
                    try {
                        task.id = Integer.parseInt(strId);
                        log("saveTask done: " + task.id);
                    } catch (Exception e) {
                        log("Exception:" + e.getMessage());
                    }
                } else {
                    db.table(TBL_TASKS).where("id", "=", "" + task.id).update(item);
                }

                // remove notify if the plan never repeat
                if (task.isFinished() && task.plan != null && task.plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
                    // Reminders are keyed by plan id, so this removes the plan's only reminder.
                    SNotifyController.getInstance().del(task.plan.id);
                }

                // to keep task status updated
                SStatusController.major().update(db, task.depoch);
                // statistics
                modifyStat(db, task);
            }
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Removes one row by id, together with its stat row for the same plan and day. withdrawStat
     * does nothing when task.plan or its category is null.
     */
    private void delTask(SDbQuery db, QTask task) {
        if (db == null) return;
        if (task == null) return;

        // update task status
        SStatusController.major().update(db, task.depoch);
        // remove the task
        db.table(TBL_TASKS).where("id", "=", "" + task.id).delete();
        // for stats
        withdrawStat(db, task.depoch, task.plan);
    }

    /**
     * Deletes every row of the plan on day d along with that day's stat rows, after updating the
     * status for that day.
     */
    private void delTaskAt(SDbQuery db, int d, QPlan plan) {
        if (db == null) return;
        if (plan == null) return;
        if (STimestamp.isDepNull(d)) return;

        // update task status
        SStatusController.major().update(db, d);
        // remove the task
        db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id).where("depoch", "=", "" + d).delete();
        // for stats
        withdrawStat(db, d, plan);
    }

    /**
     * Reads id and depoch of the matched rows before deleting them, because the days are needed
     * afterwards. The SparseIntArray holds each day once, so status and stat work runs once per
     * day. Example: rows on days 5, 5 and 7 lead to two passes. A null plan makes withdrawStat a
     * no-op.
     */
    private void handleBatchDeletion(SDbQuery db, SDbQuery.Query q, QPlan plan) {
        // for stats
        if (db == null || q == null) return;

        List<String> keys = new ArrayList<>();
        keys.add("id"); keys.add("depoch");

        List<HashMap<String, String>> items = q.get(keys);
        q.delete();

        SparseIntArray arr = new SparseIntArray();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                int taskId = mapGetInt(item, "id");
                int d = mapGetDepoch(item, "depoch");
                arr.put(d, d);
            }
        }

        for (int i = 0; i < arr.size(); i++) {
            int d = arr.keyAt(i);

            // to keep task status updated
            SStatusController.major().update(db, d);

            // for stats
            withdrawStat(db, d, plan);
        }
    }

    /**
     * With ed after sd, removes the plan's rows before sd or after ed. Otherwise the plan is
     * treated as open-ended and only rows before sd go. The parentheses keep the OR from escaping
     * the plan_id filter.
     */
    private void delTasksNotInRange(SDbQuery db, QPlan plan, int sd, int ed) {
        if (db == null) return;
        if (plan == null) return;
        if (STimestamp.ISNULL(sd)) return;

        SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id);
        if (ed > sd) {
            q = q.parenthesisOpen().where("depoch", "<", "" + sd).orWhere("depoch", ">", "" + ed).parenthesisClose();
        } else {
            q = q.where("depoch", "<", "" + sd);
        }
        handleBatchDeletion(db, q, plan);
    }

    /**
     * Deletes all rows of the plan. The plan is looked up first so stats can be withdrawn; if it
     * is not found, the rows are still deleted but stats stay.
     */
    private void delPlanTasks(SDbQuery db, int planId) {
        if (db == null) return;

        QPlan plan = getPlan(db, planId);
        handleBatchDeletion(db, db.table(TBL_TASKS).where("plan_id", "=", "" + planId), plan);
    }

    /**
     * Only rows whose stored pattern differs are rewritten, so calling it again with the same
     * pattern changes nothing.
     */
    private void updateRecordPattern(SDbQuery db, int planId, int pattern) {
        if (db == null) return;

        HashMap<String, String> item = new HashMap<>();
        item.put("pattern", "" + pattern);
        db.table(TBL_TASKS).where("plan_id", "=", "" + planId).where("pattern", "!=", "" + pattern).update(item);
    }

    /**
     * Keeps only the row with the given id. Stats and statuses of the deleted rows are not touched
     * here.
     */
    private void removeAllPlanRecordsExcept(SDbQuery db, int planId, int id) {
        if (db == null) return;

        db.table(TBL_TASKS).where("plan_id", "=", "" + planId).where("id", "!=", "" + id).delete();
    }

    /**
     * Row with the highest day for the plan, built through makeTask, so null if none exists or its
     * plan is missing.
     */
    private QTask getPlanLastRecord(SDbQuery db, int planId) {
        if (db == null) return null;

        HashMap<String, String> item = db.table(TBL_TASKS).where("plan_id", "=", "" + planId).orderBy("depoch", "desc").first();
        return makeTask(db, item);
    }

    /**
     * Stored rows for day d in cre_at order. For days after today the list is reconciled with the
     * plans arranged that day. Rows of plans no longer arranged are dropped, and each arranged
     * plan without a row gets an unsaved placeholder task. A null db or null day gives an empty
     * list.
     */
    private List<QTask> getDayTasks(SDbQuery db, int d) {
        List<QTask> list = new ArrayList<>();
        if (db == null) return list;
        if (STimestamp.isDepNull(d)) return list;

        List<HashMap<String, String>> items = db.table(TBL_TASKS).where("depoch", "=", "" + d).orderBy("cre_at", "asc").get();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QTask task = makeTask(db, item);
                if (task != null) {
                    log("return : found " + task.id);
                    list.add(task);
                }
            }
        }
        if (d > STimestamp.getDepoch()) {
            SparseArray<QPlan> plans = getPlans(db, d);
            // Iterates backwards so remove(i) does not skip the next element. Deleting matched
            // plans from the map leaves only the plans that still need placeholders.
            for (int i = list.size() - 1; i >= 0; i--) {
                QTask task = list.get(i);
                if (task == null || task.plan == null) {
                    list.remove(i);
                } else {
                    QPlan plan = plans.get(task.plan.id);
                    if (plan == null) {
                        list.remove(i);
                    } else {
                        plans.delete(task.plan.id);
                    }
                }
            }

            for (int i = 0; i < plans.size(); i++) {
                QPlan plan = plans.valueAt(i);
                if (plan == null) continue;
                if (plan.category == null) continue;

                // Placeholder with no id and no done time; it is never inserted into the table.
                QTask task = new QTask();

                task.plan = new QPlan(plan);
                task.pattern = plan.category.pattern;
                task.depoch = d;

                list.add(task);
            }
        }

        QTask.sort(list);
        return list;
    }

    /**
     * Carries the task groups and the completed counts back through the single result object that
     * query passes on.
     */
    private static class QueryCatTasksRes {
        final List<CatTasks> catTasksList = new ArrayList<>();
        SparseIntArray completeCounts;
    }

    interface QueryCatTasksCallback {
        void onDone(List<CatTasks> catTasksList, SparseIntArray completeCounts);
    }

    /**
     * Groups the day's tasks by category id. Tasks whose category is not in mCategories go under
     * id 0 with a blank placeholder category. For a null day the work returns before the counts
     * are set, so the callback gets an empty list and null counts, as it does when the code is not
     * 0.
     */
    void queryCatTasks(int d, QueryCatTasksCallback callback) {
        query("queryCatTasks", db -> {
            QueryCatTasksRes res = new QueryCatTasksRes();
            List<CatTasks> catTasksList = new ArrayList<>();
            if (STimestamp.isDepNull(d)) return res;

            // get all completed plans
            res.completeCounts = getPlanCompletedCounts(db);

            List<QTask> tasks = getDayTasks(db, d);
            SparseArray<List<QTask>> tasksListMap = new SparseArray<>();
            Log.i(TAG, "[test] -------->>> dayTasks " + tasks.size());

            for (QTask tsk : tasks) {
                Log.i(TAG, "[test] tsk " + tsk.id);
                Log.i(TAG, "[test] tsk ## " + tsk.pattern);
                if (tsk.plan == null) continue;
                if (tsk.plan.category == null) continue;
                Log.i(TAG, "[test] plan ---> " + tsk.plan.title);
                Log.i(TAG, "[test] plan.category " + tsk.plan.category.name);
                Log.i(TAG, "[test] plan.category " + tsk.plan.category.id);

                // A category id missing from the cache is folded into group 0, so deleted or
                // unknown categories share one group.
                int cid = tsk.plan.category.id;
                Category category = mCategories.get(cid);
                if (category == null) cid = 0;
                Log.i(TAG, "[test] cid " + cid);

                List<QTask> categoryTasks = tasksListMap.get(cid);
                if (categoryTasks == null) {
                    Log.i(TAG, "[test] tasks (" + cid + ") created");
                    categoryTasks = new ArrayList<>();
                    tasksListMap.put(cid, categoryTasks);
                }

                categoryTasks.add(tsk);
            }
            Log.i(TAG, "[test] tasksListMap "+ tasksListMap.size());
            for (int i = 0; i < tasksListMap.size(); i++) {
                int cid = tasksListMap.keyAt(i);
                List<QTask> categoryTasks = tasksListMap.valueAt(i);

                Category category;
                // Group 0 gets a fresh Category with an empty name, because no cached category has
                // that id.
                if (cid == 0) {
                    category = new Category();
                    category.id = 0;
                    category.name = "";
                } else {
                    category = mCategories.get(cid);
                }

                if (categoryTasks != null) {
                    CatTasks catTasks = new CatTasks(category, categoryTasks);
                    res.catTasksList.add(catTasks);
                }
            }

            CatTasks.sort(res.catTasksList);

            return res;
        }, (code, result) -> {
            List<CatTasks> catTasksList = new ArrayList<>();
            SparseIntArray completeCounts = null;
            if (code == 0) {
                if (result instanceof QueryCatTasksRes) {
                    QueryCatTasksRes res = (QueryCatTasksRes) result;
                    catTasksList = res.catTasksList;
                    completeCounts = res.completeCounts;
                }
            }

            if (callback != null) {
                callback.onDone(catTasksList, completeCounts);
            }
        });
    }

    interface QueryTasksCallback {
        void onDone(List<QTask> tasks);
    }

    /**
     * null tells the caller there are no plans at all, which differs from an empty list for a day
     * without tasks. A code other than 0 yields an empty list.
     */
    void queryPathTasks(int d, QueryTasksCallback callback) {
        query("queryPathTasks", db -> {
            List<QTask> tasks = null;
            if (!noPlansYet(db)) {
                tasks = getDayTasks(db, d);
            }
            return tasks;
        }, (code, result) -> {
            List<QTask> tasks = new ArrayList<>();
            if (code == 0) {
                if (result == null) {
                    tasks = null;
                } else if (result instanceof List) {
                    tasks = (List<QTask>) result;
                }
            }

            if (callback != null) {
                callback.onDone(tasks);
            }
        });
    }

    private static class QueryPlanStatusData {
        int total, compl;
    }

    interface QueryPlanStatusCallback {
        void onDone(int total, int compl);
    }

    /**
     * A planId of 0 or less returns without running the query or calling the callback. total
     * counts the plan's rows up to d, or all of them for the null day. compl counts those whose
     * fin_at is above the null time and not SQL NULL.
     */
    void queryPlanStatus(int d, int planId, QueryPlanStatusCallback callback) {
        if (planId <= 0) return;

        query(db -> {
            QueryPlanStatusData data = new QueryPlanStatusData();

            SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + planId);
            if (!STimestamp.isDepNull(d)) {
                q = q.where("depoch", "<=", "" + d);
            }
            data.total = q.count("id");

            q = db.table(TBL_TASKS).where("plan_id", "=", "" + planId).where("fin_at", ">", "" + STimestamp.NULL()).where("fin_at", "IS NOT", null);
            if (!STimestamp.isDepNull(d)) {
                q = q.where("depoch", "<=", "" + d);
            }
            data.compl = q.count("id");
            return data;
        }, (code, result) -> {
            int total = 0, compl = 0;
            if (code == 0) {
                if (result instanceof QueryPlanStatusData) {
                    QueryPlanStatusData data = (QueryPlanStatusData) result;
                    total = data.total;
                    compl = data.compl;
                }
            }

            if (callback != null) {
                callback.onDone(total, compl);
            }
        });
    }

    /**
     * Builds lightweight tasks (day, plan, done time) per day in the inclusive range, for stats.
     * The day's list is created before the plan lookup, so a day whose rows all lack a plan maps
     * to an empty list, which statCheckInAt ignores.
     */
    private SparseArray<List<QTask>> getTasksListForStat(SDbQuery db, int fromDepoch, int toDepoch) {
        SparseArray<List<QTask>> tasksListMap = new SparseArray<>();
        if (db == null) return tasksListMap;
        if (STimestamp.isDepNull(fromDepoch)) return tasksListMap;
        if (STimestamp.isDepNull(toDepoch)) return tasksListMap;

        List<String> keys = new ArrayList<>();
        keys.add("depoch");
        keys.add("plan_id");
        keys.add("fin_at");

        List<HashMap<String, String>> items = db.table(TBL_TASKS).where("depoch", ">=", "" + fromDepoch).where("depoch", "<=", "" + toDepoch).get(keys);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);

                int d = mapGetDepoch(item, "depoch");
                if (STimestamp.isDepNull(d)) continue;

                List<QTask> tasks = tasksListMap.get(d);
                if (tasks == null) {
                    tasks = new ArrayList<>();
                    tasksListMap.put(d, tasks);
                }

                QTask task = new QTask();
                task.depoch = d;

                QPlan plan = getPlan(db, mapGetInt(item, "plan_id"));
                if (plan == null) continue;
                task.plan = plan;

                task.doneAt = mapGetTime(item, "fin_at");

                tasks.add(task);
            }
        }

        return tasksListMap;
    }

    /**
     * Rows of the plan within the inclusive day range, keyed by day. If a day has several rows,
     * the last one read replaces the others in the map.
     */
    private SparseArray<QTask> getTasksBetween(SDbQuery db, int sd, int ed, QPlan plan) {
        SparseArray<QTask> tasks = new SparseArray<>();

        if (db == null) return tasks;
        if (plan == null) return tasks;
        if (STimestamp.isDepNull(sd)) return tasks;
        if (STimestamp.isDepNull(ed)) return tasks;

        List<HashMap<String, String>> items = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id).where("depoch", ">=", "" + sd).where("depoch", "<=", "" + ed).get();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QTask task = makeTask(db, item);
                if (task == null) continue;
                if (STimestamp.ISNULL(task.depoch)) continue;
                tasks.put(task.depoch, task);
            }
        }

        return tasks;
    }

    interface QueryPlanTasksCallback {
        void onDone(SparseArray<QTask> tasks);
    }

    /**
     * The callback gets an empty array when the code is not 0.
     */
    void queryPlanTasks(int planId, QueryPlanTasksCallback callback) {
        query(db -> getPlanTasks(db, planId), (code, result) -> {
            SparseArray<QTask> planTasks = new SparseArray<>();
            if (code == 0) {
                if (result instanceof SparseArray) {
                    planTasks = (SparseArray<QTask>) result;
                }
            }

            if (callback != null) {
                callback.onDone(planTasks);
            }
        });
    }

    /**
     * All rows of the plan keyed by day. Rows dropped by makeTask and rows with a null day are
     * left out.
     */
    private SparseArray<QTask> getPlanTasks(SDbQuery db, int planId) {
        SparseArray<QTask> tasks = new SparseArray<>();

        if (db == null) return tasks;

        List<HashMap<String, String>> items = db.table(TBL_TASKS).where("plan_id", "=", "" + planId).orderBy("depoch", "asc").get();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QTask task = makeTask(db, item);
                if (task == null) continue;
                if (STimestamp.ISNULL(task.depoch)) continue;
                tasks.put(task.depoch, task);
            }
        }

        return tasks;
    }

    /**
     * The null day means the plan's row is picked from any day.
     */
    void queryPlanTask(int planId, QueryTaskCallback callback) {
        queryPlanTask(planId, STimestamp.depNull(), callback);
    }

    /**
     * A planId of 0 or less returns without calling the callback. Ordering by fin_at descending
     * puts the row with the largest finish time first, so among several rows a finished one is
     * returned first.
     */
    void queryPlanTask(int planId, int d, QueryTaskCallback callback) {
        if (planId <= 0) return;

        query(db -> {
            SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + planId);
            if (!STimestamp.isDepNull(d)) {
                q = q.where("depoch", "=", "" + d);
            }
            HashMap<String, String> item = q.orderBy("fin_at", "desc").first();
            return makeTask(db, item);
        }, (code, result) -> {
            QTask task = null;
            if (code == 0) {
                if (result instanceof QTask) {
                    task = (QTask) result;
                }
            }

            if (callback != null) {
                callback.onDone(task);
            }
        });
    }

    /**
     * Counts finished rows on day d whose plan is in the given set. Each finished row counts, so
     * two finished rows of one plan add 2.
     */
    private int getDoneTasksNum(SDbQuery db, int d, SparseArray<QPlan> plans) {
        int count = 0;
        if (db == null) return count;
        if (plans == null || plans.size() <= 0) return count;
        if (STimestamp.ISNULL(d)) return count;

        List<String> keys = new ArrayList<>();
        keys.add("plan_id");
        List<HashMap<String, String>> items = db.table(TBL_TASKS).where("depoch", "=", "" + d).where("fin_at", ">", "" + STimestamp.NULL()).get(keys);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                if (item == null) continue;
                if (plans.get(mapGetInt(item, "plan_id")) != null) {
                    count++;
                }
            }
        }

        return count;
    }

    // Plans
    private void loadAllPlans(SDbQuery db, int d) {
        // Refills the active and finished sets from non-archived rows, filing each plan by
        // isFinished for day d with its done time. mBufferedPlans is added to without being
        // cleared.
        if (db == null) return;

        mActivePlans.clear();
        mFinishedPlans.clear();

        List<HashMap<String, String>> items = db.table(TBL_PLANS).where("archived", "=", "false").get();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QPlan plan = makePlan(item);
                if (plan == null) continue;

                // For one-time plans the done time comes from any of the plan's rows; for
                // repeating plans it comes from the row on day d.
                if (plan.isFinished(d, getPlanTaskDoneAt(db, plan, d))) {
                    mFinishedPlans.put(plan.id, plan);
                } else {
                    mActivePlans.put(plan.id, plan);
                }
                mBufferedPlans.put(plan.id, plan);
            }
        }
    }

    interface QueryPlanListCallback {
        void onDone(List<QPlan> planList);
    }

    /**
     * Pages plans by archived flag and optional category, ordered by title. An offset below 0
     * means no offset and a count of 0 or less means no limit. The archived value is compared as
     * "true" or "false", the same strings makePlanItem writes.
     */
    void queryPlanList(boolean archived, Category category, int offset, int count, QueryPlanListCallback callback) {
        query(db -> {
            List<QPlan> planList = new ArrayList<>();
            SDbQuery.Query q = db.table(TBL_PLANS).where("archived", "=", "" + archived);
            if (category != null) {
                q = q.where("cat_id", "=", "" + category.id);
            }
            q = q.orderBy("title", "asc");
            if (offset >= 0) {
                q = q.offset(offset);
            }
            if (count > 0) {
                q = q.limit(count);
            }
            List<HashMap<String, String>> items = q.get();
            if (items != null) {
                for (HashMap<String, String> item : items) {
                    QPlan plan = makePlan(item);
                    planList.add(plan);
                }
            }
            return planList;
        }, (code, result) -> {
            List<QPlan> itemList = new ArrayList<>();
            if (code == 0) {
                if (result instanceof List) {
                    itemList = (List<QPlan>) result;
                }
            }

            if (callback != null) {
                callback.onDone(itemList);
            }
        });
    }

    /**
     * Reads the id of any plan row; a null value means the plans table is empty.
     */
    private boolean noPlansYet(SDbQuery db) {
        if (db == null) return true;

        String value = db.table(TBL_PLANS).value("id");
        return value == null;
    }

    interface QueryDoneAtListCallback {
        void onDone(List<Long> doneAtList);
    }

    /**
     * One done time per plan, in list order, with the null time where a plan has no finished row.
     * A null day or null list gives an empty list.
     */
    void queryRecordDoneAtList(int d, List<QPlan> planList, QueryDoneAtListCallback callback) {
        query(db -> {
            List<Long> list = new ArrayList<>();
            if (!STimestamp.isDepNull(d) && planList != null) {
                for (int i = 0; i < planList.size(); i++) {
                    QPlan plan = planList.get(i);
                    long doneAt = getPlanTaskDoneAt(db, plan, d);
                    list.add(doneAt);
                }
            }
            return list;
        }, (code, result) -> {
            List<Long> list = new ArrayList<>();
            if (code == 0) {
                if (result instanceof List) {
                    list = (List<Long>) result;
                }
            }

            if (callback != null) {
                callback.onDone(list);
            }
        });
    }

    /**
     * Same lookup as getTaskDoneAt, with the plan and day arguments in the other order and an
     * extra guard for the null day.
     */
    private long getPlanTaskDoneAt(SDbQuery db, QPlan plan, int d) {
        if (db == null) return STimestamp.NULL();
        if (STimestamp.isDepNull(d)) return STimestamp.NULL();
        if (plan == null) return STimestamp.NULL();

        SDbQuery.Query q = db.table(TBL_TASKS).where("plan_id", "=", "" + plan.id);
        if (plan.repeat != QPlan.REPEAT_TYPE_ONE_TIME) {
            q = q.where("depoch", "=", "" + d);
        }
        long doneAt;
        String value = q.value("fin_at");
        try {
            doneAt = Long.parseLong(value);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            doneAt = STimestamp.NULL();
        }
        return doneAt;
    }

    private static class QueryArchivedPlansRes {
        final List<QPlan> plans = new ArrayList<>();
        SparseIntArray completeCounts = null;
    }

    interface QueryArchivedPlansCallback {
        void onDone(List<QPlan> plans, SparseIntArray completeCounts);
    }

    /**
     * Archived plans of one category, or of all of them, by title, with per-plan completed counts.
     * offset < 0 means no offset and count <= 0 means no limit. The callback always gets a
     * non-null count array.
     */
    void queryArchivedPlans(Category category, int offset, int count, QueryArchivedPlansCallback callback) {
        query(db -> {
            QueryArchivedPlansRes res = new QueryArchivedPlansRes();

            // get all completed plans
            res.completeCounts = getPlanCompletedCounts(db);

            // Compared as the string "true", matching how makePlanItem and setArchived write the
            // column.
            SDbQuery.Query q = db.table(TBL_PLANS).where("archived", "=", "true");
            if (category != null) {
                q = q.where("cat_id", "=", "" + category.id);
            }
            q = q.orderBy("title", "asc");
            if (offset >= 0) {
                q = q.offset(offset);
            }
            if (count > 0) {
                q = q.limit(count);
            }
            List<HashMap<String, String>> items = q.get();
            if (items != null) {
                for (HashMap<String, String> item : items) {
                    QPlan plan = makePlan(item);
                    res.plans.add(plan);
                }
            }
            return res;
        }, (code, result) -> {
            List<QPlan> plans = new ArrayList<>();
            SparseIntArray completeCounts = new SparseIntArray();
            if (code == 0) {
                if (result instanceof QueryArchivedPlansRes) {
                    QueryArchivedPlansRes res = (QueryArchivedPlansRes) result;
                    plans = res.plans;
                    if (res.completeCounts != null) {
                        completeCounts = res.completeCounts;
                    }
                }
            }

            if (callback != null) {
                callback.onDone(plans, completeCounts);
            }
        });
    }

    /**
     * The chain selects non-archived open-ended plans (begin equal to end) that began by d, or
     * non-archived ranged plans whose range covers d. The archived test is repeated on each side
     * of orWhere so both alternatives carry it. hasArrangements then drops plans not scheduled on
     * d.
     */
    private SparseArray<QPlan> getPlans(SDbQuery db, int d) {
        SparseArray<QPlan> planList = new SparseArray<>();
        if (db == null) return planList;
        if (STimestamp.isDepNull(d)) return planList;

        List<HashMap<String, String>> items = db.table(TBL_PLANS).
                where("archived", "=", "false").where("begin = end").where("begin", "<=", "" + d).
                orWhere("archived", "=", "false").where("begin < end").where("begin", "<=", "" + d).where("end", ">=", "" + d).
                orderBy("title", "asc").get();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QPlan plan = makePlan(item);
                if (plan == null) continue;

                if (plan.hasArrangements(d)) {
                    planList.put(plan.id, plan);
                }
            }
        }

        return planList;
    }

    /**
     * Works from the caches, not the db, walking active plans and then finished plans as one index
     * range. Example: 3 active and 2 finished give i = 0 to 2 in mActivePlans and i = 3 to 4 as
     * finished indexes 0 and 1. A catId of 0 or less means all categories.
     */
    private SparseArray<QPlan> getPlansForStat(int d, int catId) {
        SparseArray<QPlan> planList = new SparseArray<>();
        if (STimestamp.isDepNull(d)) return planList;

        for (int i = 0; i < mActivePlans.size() + mFinishedPlans.size(); i++) {
            QPlan plan;
            if (i < mActivePlans.size()) {
                plan = mActivePlans.valueAt(i);
            } else {
                int index = i - mActivePlans.size();
                plan = mFinishedPlans.valueAt(index);
            }

            if (plan == null) continue;
            if (plan.category == null) continue;
            if (catId > 0) {
                if (plan.category.id != catId) continue;
            }

            if (plan.hasArrangements(d)) {
                planList.put(plan.id, plan);
            }
        }

        return planList;
    }

    /**
     * A category id missing from the cache gets a blank Category, so plans built here never have a
     * null category. Times come from the BIGINT columns.
     */
    private QPlan makePlan(HashMap<String, String> item) {
        if (item == null) return null;

        QPlan plan = new QPlan();

        plan.id = mapGetInt(item, "id");
        plan.usrId = mapGetInt(item, "usr_id");
        plan.archived = mapGetBool(item, "archived");
        plan.archivedAt = mapGetTime(item, "archived_at");
        plan.icon = mapGetInt(item, "icon");
        plan.color = mapGet(item, "color");
        plan.title = mapGet(item, "title");
        int catId = mapGetInt(item, "cat_id");
        Category category = mCategories.get(catId);
        if (category == null) {
            category = new Category();
        }
        plan.category = category;
        plan.begin = mapGetDepoch(item, "begin");
        plan.end = mapGetDepoch(item, "end");
        plan.repeat = mapGetInt(item, "repeat");
        plan.repeatVal = mapGetInt(item, "repeat_val");
        plan.note = mapGet(item, "note");
        plan.remind = mapGetBool(item, "remind");
        plan.remindClock = mapGetInt(item, "remind_clock");
        plan.remindTone = mapGetInt(item, "remind_tone");
        plan.liked = mapGetBool(item, "liked");
        plan.flag = mapGet(item, "flag");
        plan.createdAt = mapGetTime(item, "cre_at");
        plan.updatedAt = mapGetTime(item, "upd_at");

        return plan;
    }

    /**
     * Ids of every plan in the category, archived ones included.
     */
    private List<Integer> getPlanIds(SDbQuery db, Category category) {
        List<Integer> planIds = new ArrayList<>();
        if (db == null) return planIds;
        if (category == null) return planIds;

        List<String> keys = new ArrayList<>();
        keys.add("id");

        List<HashMap<String, String>> items = db.table(TBL_PLANS).where("cat_id", "=", "" + category.id).get(keys);
        if (items != null) {
            for (HashMap<String, String> item : items) {
                int planId = mapGetInt(item, "id");
                planIds.add(planId);
            }
        }

        return planIds;
    }

    interface QueryPlanCallback {
        void onDone(QPlan plan);
    }

    /**
     * The callback gets null when the plan is missing or the code is not 0.
     */
    void queryPlan(int planId, QueryPlanCallback callback) {
        query(db -> getPlan(db, planId), (code, result) -> {
            QPlan plan = null;
            if (code == 0) {
                if (result instanceof QPlan) {
                    plan = (QPlan) result;
                }
            }

            if (callback != null) {
                callback.onDone(plan);
            }
        });
    }

    /**
     * Cached plans are returned directly, so callers share and may change the cached object.
     * Archived plans are read from the db each time and are not cached.
     */
    private QPlan getPlan(SDbQuery db, int planId) {
        QPlan plan = mBufferedPlans.get(planId);
        if (plan != null) return plan;
        if (db == null) return null;

        HashMap<String, String> item = db.table(TBL_PLANS).where("id", "=", "" + planId).first();
        plan = makePlan(item);
        if (plan == null) return null;

        if (!plan.archived) {
            mBufferedPlans.put(plan.id, plan);
            log("getPlan mBufferedPlans: " + mBufferedPlans.size());
        }
        return plan;
    }

    /**
     * plan.category must not be null, because its id is written. id is left out, so updates keep
     * the row id.
     */
    private HashMap<String, String> makePlanItem(QPlan plan) {
        HashMap<String, String> item = new HashMap<>();

        item.put("usr_id", "" + plan.usrId);
        item.put("archived", "" + plan.archived);
        item.put("archived_at", "" + plan.archivedAt);
        item.put("icon", "" + plan.icon);
        item.put("color", plan.color);
        item.put("title", plan.title);
        item.put("cat_id", "" + plan.category.id);
        item.put("begin", "" + plan.begin);
        item.put("end", "" + plan.end);
        item.put("repeat", "" + plan.repeat);
        item.put("repeat_val", "" + plan.repeatVal);
        item.put("note", plan.note);
        item.put("remind", "" + plan.remind);
        item.put("remind_clock", "" + plan.remindClock);
        item.put("remind_tone", "" + plan.remindTone);
        item.put("liked", "" + plan.liked);
        item.put("flag", plan.flag);
        item.put("cre_at", "" + plan.createdAt);
        item.put("upd_at", "" + plan.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        return item;
    }

    /**
     * Inserts the plan, caches it, files it as finished or active using isFinished with the null
     * done time, and creates task rows for arranged days from begin to today. If the insert id
     * does not parse, the catch skips caching and task creation, but the reminder update still
     * runs. The callback fires in every case.
     */
    void addPlan(QPlan plan, ActionCallback callback) {
        if (plan == null) return;

        query(db -> {
            log("addPlan " + plan.title);
            HashMap<String, String> item = makePlanItem(plan);
            String strId = db.table(TBL_PLANS).insert(item);
            log("strId " + strId);
            log(strId);
            try {
                plan.id = Integer.parseInt(strId);
                log("addPlan done: " + plan.id);

                if (!plan.archived) {
                    mBufferedPlans.put(plan.id, plan);
                    log("addPlan mBufferedPlans: " + mBufferedPlans.size());
                }

                int today = STimestamp.getDepoch();
                if (plan.isFinished(today, STimestamp.NULL())) {
                    mFinishedPlans.put(plan.id, plan);
                } else {
                    mActivePlans.put(plan.id, plan);
                }

                // Example: begin 100 and today 102 call hasArrangements for days 100, 101 and 102,
                // adding up to three rows. A begin after today adds none.
                for (int d = plan.begin; d <= today; d++) {
                    if (plan.hasArrangements(d)) {
                        addTask(db, d, plan);
                    }
                }
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }

            updateNotifyItem(plan);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * preCatId is the category before the edit; stat rows filed under it are moved to the new
     * category. Steps: drop the plan from both sets, write the row, re-file it if it is not
     * archived, trim tasks outside the new range, then rebuild tasks per repeat type, rewrite task
     * patterns and refresh the reminder.
     */
    void editPlan(QPlan plan, int preCatId, ActionCallback callback) {
        if (plan == null) return;

        query(db -> {
            mActivePlans.remove(plan.id);
            mFinishedPlans.remove(plan.id);

            HashMap<String, String> item = makePlanItem(plan);
            db.table(TBL_PLANS).where("id", "=", "" + plan.id).update(item);

            int today = STimestamp.getDepoch();
            if (!plan.archived) {
                mBufferedPlans.put(plan.id, plan);
                log("editPlan mBufferedPlans: " + mBufferedPlans.size());

                if (plan.isFinished(today, getPlanTaskDoneAt(db, plan, today))) {
                    mFinishedPlans.put(plan.id, plan);
                } else {
                    mActivePlans.put(plan.id, plan);
                }
            }

            // Must run before the rebuild below, so the last-record lookup and the scan only see
            // rows inside the new range.
            delTasksNotInRange(db, plan, plan.begin, plan.end);

            if (plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
                QTask lastRecord = getPlanLastRecord(db, plan.id);
                if (lastRecord != null) {
                    // If the plan never repeat, keep the last record only.
                    removeAllPlanRecordsExcept(db, plan.id, lastRecord.id);
                    modifyStatCatId(db, lastRecord, preCatId);
                } else {
                    // No record left: add one for the end day, or today if the plan runs on
                    if (today >= plan.begin) {
                        int d;
                        // Example: begin 100, end 105, today 110 puts the row at 105. End 120 with
                        // today 110 puts it at 110, and so does an end equal to begin.
                        if (plan.end > plan.begin && plan.end < today) {
                            d = plan.end;
                        } else {
                            d = today;
                        }
                        addTask(db, d, plan);
                    }
                }
            } else {
                // Days that have a row after the cleanup, so the loop below adds rows only where
                // none exist.
                SparseIntArray days = new SparseIntArray();

                SparseArray<QTask> tasksArr = getPlanTasks(db, plan.id);
                for (int i = 0; i < tasksArr.size(); i++) {
                    QTask task = tasksArr.valueAt(i);
                    if (task == null) continue;

                    if (!plan.hasArrangements(task.depoch)) {
                        delTask(db, task);
                        // removeAt followed by i-- keeps the next element from being skipped. The
                        // removed day is still put in days, but an unarranged day is never added
                        // back below.
                        tasksArr.removeAt(i);
                        i--;
                    } else {
                        modifyStatCatId(db, task, preCatId);
                    }
                    days.put(task.depoch, task.depoch);
                }

                for (int d = plan.begin; d <= today; d++) {
                    if (!STimestamp.isDepNull(days.get(d))) {
                        continue;
                    }
                    if (plan.hasArrangements(d)) {
                        addTask(db, d, plan);
                    }
                }
            }

            if (plan.category != null) {
                updateRecordPattern(db, plan.id, plan.category.pattern);
            }

            updateNotifyItem(plan);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * The callback fires after doDelPlan whatever the code.
     */
    void delPlan(QPlan plan, ActionCallback callback) {
        if (plan == null) return;

        query(db -> {
            doDelPlan(db, plan.id);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Tasks and their stats go first, because delPlanTasks looks the plan up through getPlan while
     * the row and cache entry still exist. Then the row, all three cache entries and the reminder
     * are removed.
     */
    private void doDelPlan(SDbQuery db, int planId) {
        if (db == null) return;

        delPlanTasks(db, planId);
        db.table(TBL_PLANS).where("id", "=", "" + planId).delete();
        mBufferedPlans.remove(planId);
        mActivePlans.remove(planId);
        mFinishedPlans.remove(planId);
        log("delPlan mBufferedPlans: " + mBufferedPlans.size());
        SNotifyController.getInstance().del(planId);
    }

    /**
     * Ids are collected before any deletion into a SparseIntArray, which drops duplicates, and
     * then each plan is deleted with its tasks, stats and reminder.
     */
    private void delPlans(SDbQuery db, Category category) {
        if (db == null) return;
        if (category == null) return;

        List<String> keys = new ArrayList<>();
        keys.add("id");
        List<HashMap<String, String>> items = db.table(TBL_PLANS).where("cat_id", "=", "" + category.id).get(keys);
        SparseIntArray arr = new SparseIntArray();
        if (items != null) {
            for (HashMap<String, String> item:items) {
                int planId = mapGetInt(item, "id");
                arr.put(planId, planId);
            }
        }

        for (int i = 0; i < arr.size(); i++) {
            int planId = arr.valueAt(i);
            doDelPlan(db, planId);
        }
    }

    /**
     * Only the archived column is written. Unarchiving caches the plan again, files it, and for an
     * active plan creates missing task rows up to today. Archiving removes it from all three
     * caches.
     */
    void setArchived(QPlan plan, boolean archived, ActionCallback callback) {
        if (plan == null) return;

        query(db -> {
            HashMap<String, String> item = new HashMap<>();
            item.put("archived", "" + archived);
            db.table(TBL_PLANS).where("id", "=", "" + plan.id).update(item);

            plan.archived = archived;
            int today = STimestamp.getDepoch();

            mActivePlans.remove(plan.id);
            mFinishedPlans.remove(plan.id);

            if (!plan.archived) {
                mBufferedPlans.put(plan.id, plan);

                if (plan.isFinished(today, getPlanTaskDoneAt(db, plan, today))) {
                    mFinishedPlans.put(plan.id, plan);
                } else {
                    mActivePlans.put(plan.id, plan);

                    checkPlanTasks(db, plan, today);
                }
            } else {
                mBufferedPlans.remove(plan.id);
            }
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Delegates to the base class with the plans table.
     */
    void getWithYouDays(GetWithYouDaysCallback callback) {
        getWithYouDays(TBL_PLANS, callback);
    }

    //---------------------------------------------------------------------------------------------
    private void loadAllCategories(SDbQuery db) {
        // Clears and reloads the cache from the table. When no rows exist, the built-in categories
        // are inserted through doAddCategory, which also caches them and skips names already
        // present.
        if (db == null) return;

        List<HashMap<String, String>> items = db.table(TBL_CATEGORIES).get();
        mCategories.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                Category category = makeCategory(item);
                if (category == null) continue;
                mCategories.put(category.id, category);
            }
        }

        if (mCategories.size() <= 0) {
            if (mInnerCategories != null) {
                for (Category category : mInnerCategories) {
                    doAddCategory(db, category);
                }
            }
        }
    }

    /**
     * False until at least one category is cached, such as before the first load or when seeding
     * failed.
     */
    boolean categoriesReady() {
        return mCategories.size() > 0;
    }

    private Category makeCategory(HashMap<String, String> item) {
        if (item == null) return null;

        Category category = new Category();

        category.id = mapGetInt(item, "id");
        category.usrId = mapGetInt(item, "usr_id");
        category.name = mapGet(item, "name");
        category.pattern = mapGetInt(item, "pattern");
        category.sn = mapGetInt(item, "sn");
        category.flag = mapGet(item, "flag");
        category.createdAt = mapGetTime(item, "cre_at");
        category.updatedAt = mapGetTime(item, "upd_at");

        return category;
    }

    /**
     * With copy true, the caller gets new Category objects, so edits do not reach the cache until
     * they are saved. With copy false, the cached objects themselves are returned. Both lists are
     * sorted with Category.sort.
     */
    List<Category> getCategories(boolean copy) {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < mCategories.size(); i++) {
            Category category = mCategories.valueAt(i);
            if (copy) {
                categories.add(new Category(category));
            } else {
                categories.add(category);
            }
        }
        Category.sort(categories);
        return categories;
    }

    /**
     * id is left out; the legacy int time columns are written as 0, as for the other tables.
     */
    private HashMap<String, String> makeCategoryItem(Category category) {
        HashMap<String, String> item = new HashMap<>();

        item.put("usr_id", "" + category.usrId);
        item.put("name", category.name);
        item.put("pattern", "" + category.pattern);
        item.put("sn", "" + category.sn);
        item.put("flag", category.flag);
        item.put("cre_at", "" + category.createdAt);
        item.put("upd_at", "" + category.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        return item;
    }

    /**
     * The callback fires even when doAddCategory skipped a duplicate name.
     */
    void addCategory(Category category, ActionCallback callback) {
        if (category == null) return;

        query(db -> {
            doAddCategory(db, category);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * A row with the same name stops the insert, leaving category.id unchanged. On success the
     * caller's object itself is cached under the new id.
     */
    private void doAddCategory(SDbQuery db, Category category) {
        if (db == null) return;
        if (category == null) return;

        log("addCategory " + category.name);

        String name = db.table(TBL_CATEGORIES).where("name", "=", category.name).value("name");
        if (name != null) return;

        HashMap<String, String> item = makeCategoryItem(category);
        String strId = db.table(TBL_CATEGORIES).insert(item);
        log("strId " + strId);
        log(strId);
        try {
            category.id = Integer.parseInt(strId);
            log("addCategory done: " + category.id);
            mCategories.put(category.id, category);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    /**
     * A name clash with another category makes the save a no-op, but the callback still fires.
     */
    void editCategory(Category category, ActionCallback callback) {
        if (category == null) return;

        query(db -> {
            doSaveCategory(db, category);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * Saves in list order; a name clash skips only that category.
     */
    void saveCategories(List<Category> list, ActionCallback callback) {
        if (list == null) return;

        query(db -> {
            for (Category category : list) {
                doSaveCategory(db, category);
            }
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    /**
     * The same name rule, checked against other ids. After the update the cache holds its own
     * copy, and every plan of the category gets that copy, its task pattern and notification
     * refreshed.
     */
    private void doSaveCategory(SDbQuery db, Category category) {
        if (db == null) return;

        String name = db.table(TBL_CATEGORIES).where("id", "!=", "" + category.id).where("name", "=", category.name).value("name");
        if (name != null) return;

        HashMap<String, String> item = makeCategoryItem(category);
        db.table(TBL_CATEGORIES).where("id", "=", "" + category.id).update(item);
        mCategories.put(category.id, new Category(category));

        List<Integer> ids = getPlanIds(db, category);
        for (int planId : ids) {
            updateRecordPattern(db, planId, category.pattern);
            QPlan plan = getPlan(db, planId);
            // The plan gets the fresh cached copy, so its tasks and reminder use the new pattern
            // and name. updateNotifyItem returns at once for a null plan.
            if (plan != null) plan.category = mCategories.get(category.id);
            updateNotifyItem(plan);
        }
    }

    /**
     * Plans go first, with their tasks, stats and reminders, and then the category row and its
     * cache entry.
     */
    void delCategory(Category category, ActionCallback callback) {
        if (category == null) return;

        query(db -> {
            delPlans(db, category);
            db.table(TBL_CATEGORIES).where("id", "=", "" + category.id).delete();
            mCategories.remove(category.id);
            return null;
        }, (code, result) -> {
            if (callback != null) {
                callback.onDone();
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    private int getStatPrepareCount(SDbQuery db, int d) {
        int count = 0;

        int version = Configs.getUpgradeFromVerion();
        if (version < 61) {
            if (Configs.isStatFix61Unfinished()) {
                count += getStatFixData61Count(db, d);
            }
        }

        return count;
    }

    /**
     * The flag is set right after the rebuild, so on later prepares the rebuild does not run
     * again.
     */
    private void statPrepare(SDbQuery db, int d) {
        int version = Configs.getUpgradeFromVerion();
        if (version < 61) {
            if (Configs.isStatFix61Unfinished()) {
                statFixData61(db, d);
                Configs.setStatFix61Finished();
            }
        }
    }

    private int getStatFixData61Count(SDbQuery db, int d) {
        return db.table(TBL_TASKS).count("id");
    }

    /**
     * Rebuilds stats from the earliest task day to d. The stats table is wiped only when at least
     * one task row exists.
     */
    private void statFixData61(SDbQuery db, int d) {
        int sd;
        int gd, ed;

        sd = db.table(TBL_TASKS).min("depoch", STimestamp.depNull());
        if (STimestamp.isDepNull(sd)) return;

        db.table(TBL_STATS).delete();

        ed = d;

        SparseArray<List<QTask>> tasksListMap = getTasksListForStat(db, sd, ed);

        // Days with no entry in the map give a null list, which statCheckInAt ignores.
        for (gd = sd; gd <= ed; gd++) {
            List<QTask> tasks = tasksListMap.get(gd);
            statCheckInAt(db, gd, tasks);
        }
    }

    /**
     * Starts at the newest stat day, or at the earliest task day when there are no stats, and
     * fills through d. Days that already have rows are left alone by statCheckInAt, so starting on
     * the last stat day adds only pairs still missing there.
     */
    private void statCheckIn(SDbQuery db, int d) {
        if (db == null) return;
        if (STimestamp.isDepNull(d)) return;

        int sd;
        int gd, ed;

        ed = d;

        sd = db.table(TBL_STATS).max("depoch", STimestamp.depNull());
        if (STimestamp.isDepNull(sd)) {
            sd = db.table(TBL_TASKS).min("depoch", STimestamp.depNull());
            if (STimestamp.isDepNull(sd)) return;
        }

        SparseArray<List<QTask>> tasksListMap = getTasksListForStat(db, sd, ed);

        for (gd = sd; gd <= ed; gd++) {
            List<QTask> tasks = tasksListMap.get(gd);
            statCheckInAt(db, gd, tasks);
        }
    }

    /**
     * Estimate of the days statCheckIn walks. Example: newest stat day 100 and d 104 give 4, while
     * the loop covers five days. A start after d gives 0.
     */
    private int getStatCheckInCount(SDbQuery db, int d) {
        if (db == null) return 0;

        int sd;
        int count = 0;

        sd = db.table(TBL_STATS).max("depoch", STimestamp.depNull());
        if (STimestamp.isDepNull(sd)) {
            sd = db.table(TBL_TASKS).min("depoch", STimestamp.depNull());
            if (STimestamp.isDepNull(sd)) return 0;
        }

        count += d - sd;
        if (count < 0) return 0;
        return count;
    }

    /**
     * Adds one stat row for each category and plan pair on day d that has none yet; rows that
     * already exist are not changed.
     */
    private void statCheckInAt(SDbQuery db, int d, List<QTask> tasks) {
        if (db == null) return;
        if (tasks == null) return;
        if (tasks.isEmpty()) return;

        SparseArray<SparseArray<Pair<Integer, Integer>>> statData = getStatData(tasks);
        for (int i = 0; i < statData.size(); i++) {
            int catId = statData.keyAt(i);
            SparseArray<Pair<Integer, Integer>> pairs = statData.valueAt(i);
            for (int j = 0; j < pairs.size(); j++) {
                int planId = pairs.keyAt(j);

                QStat stat = getStat(db, d, planId, catId);
                if (stat != null) continue;

                Pair<Integer, Integer> pair = pairs.valueAt(j);
                if (pair == null) continue;

                stat = new QStat();
                stat.catId = catId;
                stat.planId = planId;
                stat.depoch = d;
                stat.completed = pair.first;
                stat.planned = pair.second;

                addStat(db, stat);
            }
        }
    }

    /**
     * Maps category id to plan id to (completed, planned). Pair is immutable, so a new pair
     * replaces the old one for each task. Example: plan 7 in category 2 with two rows on the day,
     * one finished, ends as (1, 2).
     */
    private SparseArray<SparseArray<Pair<Integer, Integer>>> getStatData(List<QTask> tasks) {
        SparseArray<SparseArray<Pair<Integer, Integer>>> statData = new SparseArray<>();
        if (tasks == null || tasks.isEmpty()) return statData;

        for (QTask task : tasks) {
            if (task == null) continue;
            if (task.plan == null) continue;
            if (task.plan.category == null) continue;

            int cid = task.plan.category.id;
            int pid = task.plan.id;

            SparseArray<Pair<Integer, Integer>> categoryData = statData.get(cid);
            if (categoryData == null) {
                categoryData = new SparseArray<>();
                statData.put(cid, categoryData);
            }

            Pair<Integer, Integer> planData = categoryData.get(pid);
            if (planData == null) {
                planData = new Pair<>(0, 0);
                categoryData.put(pid, planData);
            }
            int completed = planData.first;
            int planned = planData.second;

            if (task.isFinished()) {
                completed++;
            }
            planned++;

            planData = new Pair<>(completed, planned);
            categoryData.put(pid, planData);
        }

        return statData;
    }

    interface QueryStatListCallback {
        void onDone(SparseArray<QStat> stats);
    }

    /**
     * Sums the stats rows per day, optionally for one category, and clears planId because the
     * totals span plans. Every day in the range is present. From today on, planned becomes the
     * number of cached plans arranged that day, and for today completed is counted from the db.
     * Later days keep their stored completed sums, or 0.
     */
    void queryStatLists(int catId, int fromDepoch, int toDepoch, QueryStatListCallback callback) {
        query(db -> {
            SparseArray<QStat> stats = new SparseArray<>();
            if (STimestamp.isDepNull(fromDepoch)) return stats;
            if (STimestamp.isDepNull(toDepoch)) return stats;

            int sd = fromDepoch;
            int ed = toDepoch;

            SDbQuery.Query q = db.table(TBL_STATS).where("depoch", ">=", "" + sd).where("depoch", "<=", "" + ed);
            if (catId > 0) {
                q = q.where("cat_id", "=", "" + catId);
            }
            List<HashMap<String, String>> items = q.get();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    HashMap<String, String> item = items.get(i);
                    QStat stat = makeStat(item);
                    if (stat == null) continue;

                    QStat dayStat = stats.get(stat.depoch);
                    if (dayStat == null) {
                        // The first row of a day is copied as that day's accumulator, and later
                        // rows of the day are added into it.
                        dayStat = new QStat(stat);
                    } else {
                        dayStat.planned += stat.planned;
                        dayStat.completed += stat.completed;
                    }
                    dayStat.planId = 0;
                    stats.put(dayStat.depoch, dayStat);
                }
            }

            int today = STimestamp.getDepoch();
            for (int d = sd; d <= ed; d++) {
                QStat stat = stats.get(d);
                if (stat == null) {
                    stat = new QStat();
                    stat.depoch = d;
                    stat.catId = catId;
                    stat.planId = 0;
                    stat.completed = 0;
                    stat.planned = 0;
                    stats.put(d, stat);
                }
                // Cached plans give the scheduled count even for days whose task rows or stats do
                // not exist yet.
                if (d >= today) {
                    // today and later are computed from the loaded plans
                    SparseArray<QPlan> plans = getPlansForStat(d, catId);
                    stat.planned = plans.size();
                    if (d == today) {
                        stat.completed = getDoneTasksNum(db, d, plans);
                    }
                }
            }
            return stats;
        }, (code, result) -> {
            SparseArray<QStat> stats = new SparseArray<>();
            if (code == 0) {
                if (result instanceof SparseArray) {
                    stats = (SparseArray<QStat>) result;
                }
            }

            if (callback != null) {
                callback.onDone(stats);
            }
        });
    }

    interface QueryCompleteCntCallback {
        void onDone(int cnt);
    }

    /**
     * Sum of completed over all stat rows of the plan. A null plan gives 0, as does a code other
     * than 0.
     */
    void queryPlanCompletedCount(QPlan plan, QueryCompleteCntCallback callback) {
        query(db -> {
            int count = 0;
            if (plan == null) return count;
            count = db.table(TBL_STATS).where("plan_id", "=", "" + plan.id).sum("completed");
            return count;
        }, (code, result) -> {
            int count = 0;
            if (code == 0) {
                if (result instanceof Integer) {
                    count = (Integer) result;
                }
            }

            if (callback != null) {
                callback.onDone(count);
            }
        });
    }

    /**
     * Completed sums grouped by plan id. The sum is read from the "completed_sum" key that sumList
     * returns.
     */
    private SparseIntArray getPlanCompletedCounts(SDbQuery db) {
        SparseIntArray array = new SparseIntArray();
        if (db == null) return array;

        List<HashMap<String, String>> items = db.table(TBL_STATS).groupBy("plan_id").sumList("completed");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                int planId = mapGetInt(item, "plan_id");
                int sum = mapGetInt(item, "completed_sum");
                array.put(planId, sum);
            }
        }

        return array;
    }

    /**
     * Builds a QStat from a stats row, reading the BIGINT time columns.
     */
    private QStat makeStat(HashMap<String, String> item) {
        if (item == null) return null;

        QStat stat = new QStat();

        stat.id = mapGetInt(item, "id");
        stat.usrId = mapGetInt(item, "usr_id");
        stat.catId = mapGetInt(item, "cat_id");
        stat.planId = mapGetInt(item, "plan_id");
        stat.depoch = mapGetDepoch(item, "depoch");
        stat.completed = mapGetInt(item, "completed");
        stat.planned = mapGetInt(item, "planned");
        stat.flag = mapGet(item, "flag");
        stat.createdAt = mapGetTime(item, "cre_at");
        stat.updatedAt = mapGetTime(item, "upd_at");

        return stat;
    }

    /**
     * planId must be positive. catId may be 0, which covers uncategorized plans.
     */
    private QStat getStat(SDbQuery db, int d, int planId, int catId) {
        if (db == null) return null;
        if (STimestamp.isDepNull(d)) return null;
        if (planId <= 0) return null;
        if (catId < 0) return null;

        HashMap<String, String> item = db.table(TBL_STATS).where("plan_id", "=", "" + planId).where("cat_id", "=", "" + catId).where("depoch", "=", "" + d).first();
        return makeStat(item);
    }

    /**
     * Inserts a new row; the caller must first check with getStat to avoid two rows for the same
     * plan, category and day.
     */
    private void addStat(SDbQuery db, QStat stat) {
        if (db == null) return;
        if (stat == null) return;

        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + stat.usrId);
        item.put("cat_id", "" + stat.catId);
        item.put("plan_id", "" + stat.planId);
        item.put("depoch", "" + stat.depoch);
        item.put("completed", ("" + stat.completed));
        item.put("planned", ("" + stat.planned));
        item.put("flag", stat.flag);
        item.put("cre_at", "" + stat.createdAt);
        item.put("upd_at", "" + stat.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        db.table(TBL_STATS).insert(item);
    }

    /**
     * Rewrites every column of the row with stat.id, which must come from an earlier getStat.
     */
    private void saveStat(SDbQuery db, QStat stat) {
        if (db == null) return;
        if (stat == null) return;

        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + stat.usrId);
        item.put("cat_id", "" + stat.catId);
        item.put("plan_id", "" + stat.planId);
        item.put("depoch", "" + stat.depoch);
        item.put("completed", ("" + stat.completed));
        item.put("planned", ("" + stat.planned));
        item.put("flag", stat.flag);
        item.put("cre_at", "" + stat.createdAt);
        item.put("upd_at", "" + stat.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        db.table(TBL_STATS).where("id", "=", "" + stat.id).update(item);
    }

    /**
     * Deletes the plan's stat rows on day d in every category.
     */
    private void delStat(SDbQuery db, int d, QPlan plan) {
        if (db == null) return;
        if (plan == null) return;
        if (STimestamp.isDepNull(d)) return;

        db.table(TBL_STATS).where("plan_id", "=", "" + plan.id).where("depoch", "=", "" + d).delete();
    }

    /**
     * One stat row per plan, category and day is created as planned 1 and completed 0. An existing
     * row is left as is.
     */
    private void appendStat(SDbQuery db, int d, QPlan plan) {
        if (plan == null) return;
        if (plan.category == null) return;
        if (STimestamp.isDepNull(d)) return;

        QStat stat = getStat(db, d, plan.id, plan.category.id);
        if (stat != null) return;

        stat = new QStat();
        stat.depoch = d;
        stat.catId = plan.category.id;
        stat.planId = plan.id;

        stat.planned = 1;
        stat.completed = 0;

        addStat(db, stat);
    }

    /**
     * completed is set to 1 or 0 rather than incremented, because each plan has a single planned
     * row per day. Nothing happens if that row does not exist.
     */
    private void modifyStat(SDbQuery db, QTask task) {
        if (task == null) return;
        if (task.plan == null) return;
        if (task.plan.category == null) return;

        QStat stat = getStat(db, task.depoch, task.plan.id, task.plan.category.id);
        if (stat == null) return;

        if (task.isFinished()) {
            stat.completed = 1;
        } else {
            stat.completed = 0;
        }

        saveStat(db, stat);
    }

    /**
     * Moves the day's stat row from the previous category to the current one. Nothing happens when
     * the category is unchanged or no row exists under preCatId.
     */
    private void modifyStatCatId(SDbQuery db, QTask task, int preCatId) {
        if (task == null) return;
        if (task.plan == null) return;
        if (task.plan.category == null) return;

        if (task.plan.category.id == preCatId) return;

        QStat stat = getStat(db, task.depoch, task.plan.id, preCatId);
        if (stat == null) return;

        stat.catId = task.plan.category.id;

        saveStat(db, stat);
    }

    /**
     * Removes the plan's stat rows for the day. A plan without a category is skipped.
     */
    private void withdrawStat(SDbQuery db, int d, QPlan plan) {
        if (db == null) return;
        if (plan == null) return;
        if (plan.category == null) return;
        if (STimestamp.isDepNull(d)) return;

        delStat(db, d, plan);
    }

    //---------------------------------------------------------------------------------------------
    private int getCardsCount(SDbQuery db) {
        if (db == null) return 0;
        return db.table(TBL_CARDS).count("id");
    }

    /**
     * The achieve column is read into completeNum.
     */
    private Card makeCard(HashMap<String, String> item) {
        if (item == null) return null;
        Card card = new Card();

        card.id = mapGetInt(item, "id");
        card.usrId = mapGetInt(item, "usr_id");
        card.img = mapGet(item, "img");
        card.phr = mapGet(item, "phr");
        card.reason = mapGetInt(item, "reason");
        card.completeNum = mapGetInt(item, "achieve");
        card.depoch = mapGetDepoch(item, "depoch");
        card.flag = mapGet(item, "flag");
        card.createdAt = mapGetTime(item, "cre_at");
        card.updatedAt = mapGetTime(item, "upd_at");

        return card;
    }

    interface QueryCardListCallback {
        void onDone(List<Card> list);
    }

    /**
     * Cards with the newest day come first. An offset below 0 means no offset and a count of 0 or
     * less means no limit; the callback gets an empty list when the code is not 0.
     */
    void queryCards(int offset, int count, QueryCardListCallback callback) {
        query(db -> {
            List<Card> list = new ArrayList<>();
            SDbQuery.Query q = db.table(TBL_CARDS);
            if (offset >= 0) {
                q = q.offset(offset);
            }
            if (count > 0) {
                q = q.limit(count);
            }
            List<HashMap<String, String>> items = q.orderBy("depoch", "desc").get();
            if (items != null) {
                for (HashMap<String, String> item : items) {
                    Card card = makeCard(item);
                    if (card != null) {
                        list.add(card);
                    }
                }
            }
            return list;
        }, (code, result) -> {
            List<Card> list = new ArrayList<>();
            if (code == 0) {
                if (result instanceof List) {
                    list = (List<Card>) result;
                }
            }

            if (callback != null) {
                callback.onDone(list);
            }
        });
    }

    interface QueryCardCallback {
        void onDone(Card card);
    }

    /**
     * The callback gets null when no card matches or the code is not 0.
     */
    void queryCard(int cardId, QueryCardCallback callback) {
        query(db -> {
            HashMap<String, String> item = db.table(TBL_CARDS).where("id", "=", "" + cardId).first();
            return makeCard(item);
        }, (code, result) -> {
            Card card = null;
            if (code == 0) {
                if (result instanceof Card) {
                    card = (Card) result;
                }
            }

            if (callback != null) {
                callback.onDone(card);
            }
        });
    }

    /**
     * completeNum is written to the achieve column; id is left out.
     */
    private HashMap<String, String> makeCardItem(Card card) {
        HashMap<String, String> item = new HashMap<>();

        item.put("usr_id", "" + card.usrId);
        item.put("img", card.img);
        item.put("phr", card.phr);
        item.put("reason", "" + card.reason);
        item.put("achieve", "" + card.completeNum);
        item.put("depoch", "" + card.depoch);
        item.put("flag", card.flag);
        item.put("cre_at", "" + card.createdAt);
        item.put("upd_at", "" + card.updatedAt);

        item.put("created_at", "0");
        item.put("updated_at", "0");

        return item;
    }

    /**
     * On success the new id is written back into the card; if the id does not parse, the row is
     * still inserted.
     */
    private void addCard(SDbQuery db, Card card) {
        if (db == null) return;
        if (card == null) return;

        HashMap<String, String> item = makeCardItem(card);
        String strId = db.table(TBL_CARDS).insert(item);
        log("strId " + strId);
        log(strId);
        try {
            card.id = Integer.parseInt(strId);
            log("addCard done: " + card.id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    //---------------------------------------------------------------------------------------------
    void initStatusController() {
        // Registers two hooks: an update callback that runs doUpdateStatus through query and hands
        // back a day-to-status array (empty on failure), and prepareStatus, which
        // computes the same with a given db.
        SStatusController.major()
                .setUpdateCallback((planId, sd, ed, callback) -> query("updateStatus",
                        db -> doUpdateStatus(db, planId, sd, ed), (code, result) -> {
                    SparseIntArray arr = new SparseIntArray();
                    if (code == 0) {
                        if (result instanceof SparseIntArray) {
                            arr = (SparseIntArray) result;
                        }
                    }
                    if (callback != null) {
                        callback.onDone(arr);
                    }
                }), this::prepareStatus);
    }

    /**
     * Registered as the status controller's prepare hook. It computes statuses with the given db
     * directly instead of going through query.
     */
    private SparseIntArray prepareStatus(SDbQuery db, int planId, int sd, int ed) {
        return doUpdateStatus(db, planId, sd, ed);
    }

    /**
     * A planId of 0 or less gives per-day aggregates. Otherwise it returns one status value per
     * task day of the plan in [sd, ed), with ed excluded. Example: sd 10 and ed 13 cover days 10,
     * 11 and 12. If a day has several rows, the last one in cre_at order sets its value.
     */
    private SparseIntArray doUpdateStatus(SDbQuery db, int planId, int sd, int ed) {
        if (planId <= 0) {
            return doUpdateDayStatus(db, sd, ed);
        }

        SparseIntArray arr = new SparseIntArray();
        if (db == null) return arr;
        if (STimestamp.isDepNull(sd)) return arr;
        if (STimestamp.isDepNull(ed)) return arr;

        List<QTask> tasks = new ArrayList<>();

        List<String> keys = new ArrayList<>();
        keys.add("id");
        keys.add("depoch");
        keys.add("fin_at");
        List<HashMap<String, String>> items = db.table(TBL_TASKS)
                .where("depoch", ">=", "" + sd).where("depoch", "<", "" + ed).where("plan_id", "=", "" + planId).orderBy("cre_at", "asc").get(keys);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);

                QTask task = new QTask();
                task.id = mapGetInt(item, "id");
                task.depoch = mapGetDepoch(item, "depoch");

                task.doneAt = mapGetTime(item, "fin_at");

                if (STimestamp.isDepNull(task.depoch)) continue;
                tasks.add(task);
            }
        }

        int today = STimestamp.getDepoch();
        for (QTask task : tasks) {
            if (task == null) continue;
            if (STimestamp.isDepNull(task.depoch)) continue;

            int statValue = QTask.status2Value(task.getStatus(today));
            arr.put(task.depoch, statValue);
        }

        return arr;
    }

    /**
     * Creates an empty list for each day in [sd, ed) so that days with no tasks still get a value
     * from getDayStatus. Rows whose day has no list are skipped.
     */
    private SparseIntArray doUpdateDayStatus(SDbQuery db, int sd, int ed) {
        SparseIntArray arr = new SparseIntArray();
        if (db == null) return arr;
        if (STimestamp.isDepNull(sd)) return arr;
        if (STimestamp.isDepNull(ed)) return arr;

        SparseArray<List<QTask>> tasksArr = new SparseArray<>();

        // prepare data container
        for (int d = sd; d < ed; d++) {
            tasksArr.put(d, new ArrayList<>());
        }

        List<String> keys = new ArrayList<>();
        keys.add("id");
        keys.add("depoch");
        keys.add("fin_at");
        List<HashMap<String, String>> items = db.table(TBL_TASKS)
                .where("depoch", ">=", "" + sd).where("depoch", "<", "" + ed).orderBy("cre_at", "asc").get(keys);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> item = items.get(i);
                QTask task = new QTask();
                task.id = mapGetInt(item, "id");
                task.depoch = mapGetDepoch(item, "depoch");
                task.doneAt = mapGetTime(item, "fin_at");
                if (STimestamp.ISNULL(task.depoch)) continue;

                List<QTask> list = tasksArr.get(task.depoch);
                if (list != null) {
                    list.add(task);
                }
            }
        }

        int today = STimestamp.getDepoch();
        for (int i = 0; i < tasksArr.size(); i++) {
            int d = tasksArr.keyAt(i);
            List<QTask> list = tasksArr.valueAt(i);
            if (list == null) continue;
            int statValue = QTask.getDayStatus(list, today);
            arr.put(d, statValue);
        }

        return arr;
    }

    //---------------------------------------------------------------------------------------------
    void loadNotifyItems() {
        makeNotifyItems();
    }

    private void makeNotifyItems() {
        for (int i = 0; i < mActivePlans.size(); i++) {
            QPlan plan = mActivePlans.valueAt(i);
            updateNotifyItem(plan);
        }
    }

    /**
     * With reminders off, the plan's entry is deleted. Otherwise the item covers from begin to
     * end, or has a null end day for open-ended plans. A ranged one-time plan gets type one-time
     * and value 1; any other plan passes its repeat type and repeatVal. The alert window is
     * remindClock plus or minus REMIND_DELTA_MINUTES.
     */
    private void updateNotifyItem(QPlan plan) {
        if (plan == null) return;
        if (plan.id <= 0) return;

        if (!plan.remind) {
            SNotifyController.getInstance().del(plan.id);
            return;
        }

        SNotifyController.Item item = new SNotifyController.Item();
        item.id = plan.id;
        item.d = plan.begin;
        if (plan.end > plan.begin) {
            item.e = plan.end;
        } else {
            item.e = STimestamp.depNull();
        }
        if (plan.end > plan.begin && plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
            item.type = QPlan.REPEAT_TYPE_ONE_TIME;
            item.v = 1;
        } else {
            item.type = plan.repeat;
            item.v = plan.repeatVal;
        }
        item.c0 = plan.remindClock - QPlan.REMIND_DELTA_MINUTES;
        item.c1 = plan.remindClock + QPlan.REMIND_DELTA_MINUTES;
        item.title = STimestamp.getClockString(plan.remindClock);
        if (plan.category != null) {
            // cont is set to "c" only for check-in pattern categories; for other patterns it is
            // left unset.
            if (plan.category.pattern == Category.PATTERN_CHECK_INS) {
                item.cont = "c";
            }
        }
        item.param = plan.title;

        SNotifyController.getInstance().save(item);
    }

    /**
     * Hands MainActivity.class to SNotifyController.check.
     */
    static void checkForNotification(Context ctx) {
        SNotifyController.check(ctx, MainActivity.class);
    }

    //---------------------------------------------------------------------------------------------
    void queryWidgetTasks(int d, QueryTasksCallback callback) {
        query("queryWidgetTasks", db -> {
            if (mCategories.size() <= 0) {
                loadAllCategories(db);
            }
            if (mActivePlans.size() <= 0) {
                loadAllPlans(db, d);
            }
            if (Configs.getLastCheckInDepoch() != d) {
                checkInWithNewDate(db, d);
            }
            return getOnGoingTasks(db, d);
        }, (code, result) -> {
            List<QTask> tasks = new ArrayList<>();
            if (code == 0) {
                if (result == null) {
                    tasks = null;
                } else if (result instanceof List) {
                    tasks = (List<QTask>) result;
                }
            }

            if (callback != null) {
                callback.onDone(tasks);
            }
        });
    }

    /**
     * Joins plans so the tasks can be ordered by reminder time, while selecting only the task
     * columns. fin_at at or below the null time counts as unfinished, and the limit keeps at most
     * three tasks.
     */
    private List<QTask> getOnGoingTasks(SDbQuery db, int d) {
        List<QTask> list = new ArrayList<>();
        if (db == null) return list;
        if (STimestamp.isDepNull(d)) return list;

        List<String> keys = new ArrayList<>();
        keys.add(TBL_TASKS + ".*");
        List<HashMap<String, String>> items = db.table(TBL_TASKS).leftJoin(TBL_PLANS, TBL_TASKS + ".plan_id", "=", TBL_PLANS + ".id").
                where(TBL_TASKS + ".depoch", "=", "" + d).where(TBL_TASKS + ".fin_at", "<=", "" + STimestamp.NULL()).
                orderBy("remind_clock", "asc").limit(3).get(keys);
        if (items != null) {
            for (HashMap<String, String> item : items) {
                QTask task = makeTask(db, item);
                if (task != null) {
                    list.add(task);
                }
            }
        }

        // Nothing found while some of the day's tasks have no finish time: return null
        if (items == null || items.size() <= 0) {
            int count = db.table(TBL_TASKS).where("depoch", "=", "" + d).where("fin_at", "IS", null).count("id");
            if (count > 0) {
                return null;
            }
        }

        return list;
    }

    /**
     * Asks SWidgets to refresh the app widgets.
     */
    static void updateWidgets(Context ctx) {
        SWidgets.notifyUpdate(ctx);
    }

    /**
     * Seeds three cards when the cards table is empty. Each has an empty image, a fixed phrase, a
     * reason, a completeNum and a fixed day number.
     */
    private void initCards(SDbQuery db) {
        if (db == null) return;
        if (getCardsCount(db) > 0) return;

        Card card = new Card();
        card.img = "";
        card.phr = "一朵花刚开，别评价，让她长大、盛开。\n——陈丹青 《荒废集》";
        card.reason = Card.REASON_TASKS;
        card.completeNum = 1;
        card.depoch = 18892;
        addCard(db, card);

        Card card2 = new Card();
        card2.img = "";
        card2.phr = "太阳未出时，全世界都像一个梦，唯有月亮是真实的；太阳出来后，全世界都真实了唯有月亮像一个梦。";
        card2.reason = Card.REASON_CHECK_INS;
        card2.completeNum = 1;
        card2.depoch = 18894;
        addCard(db, card2);

        Card card3 = new Card();
        card3.img = "";
        card3.phr = "世间万物皆有情，难得最是心从容。\n——汪曾祺";
        card3.reason = Card.REASON_TASKS;
        card3.completeNum = 10;
        card3.depoch = 18915;
        addCard(db, card3);
    }

    /**
     * Read by the DB_INFO initializer as the schema version.
     */
    @Override
    protected int DB_VER_NUM() {
        return 3;
    }

    /**
     * Prints only when DEBUG is true.
     */
    private static void log(String text) {
        if (DEBUG) {
            Log.i(TAG, text);
        }
    }
}
