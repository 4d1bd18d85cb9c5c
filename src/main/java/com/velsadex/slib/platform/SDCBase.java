/*
 * Builds and migrates a SQLite schema from the DbInfo a subclass returns, then runs database work
 * passed in as QueryAction lambdas. Each action goes to one shared single-thread executor and runs
 * inside a transaction that commits only if the action returns normally. Its code and result are
 * then posted to the main looper. initDb must run before any query, because query uses the helper
 * that initDb creates. The remaining helpers build SDbQuery queries for start-up data preparation,
 * day counting and back-filling upgraded columns, and they parse string row maps with fallbacks.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.db.SDbQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of a data controller: owns the SQLite database described by getDbInfo(), runs query
 * actions one at a time on a background thread (each in a transaction) and delivers their results
 * on the main thread. Result code 0 is success, -1 a failed action.
 */
public abstract class SDCBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDCBase";

    /**
     * These are the codes passed to QueryResultCallback. Any exception in an action gives
     * CODE_FAILED with a null result.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_FAILED = -1;

    // one worker runs all actions in order; daemon so it never keeps the process alive
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        // The executor is static, so actions from every SDCBase instance share this one thread and
        // run strictly in submission order.
        Thread t = new Thread(r, "SDCBase");
        t.setDaemon(true);
        return t;
    });

    /**
     * Set by initDb. A query on a controller without it throws inside the worker, and the caller
     * receives CODE_FAILED.
     */
    private SQLiteOpenHelper mHelper;

    public static class TableEntry {
        final String name;
        /**
         * For a create or a "!" entry this is the full column list placed inside CREATE TABLE's
         * parentheses. For any other upgrade entry it is one column definition for ADD COLUMN,
         * such as "note TEXT".
         */
        final String fields;
        final String flag;

        public TableEntry(String name, String fields) {
            this(name, fields, null);
        }

        /** flag "!" in an upgrade group drops and recreates the table with these fields. */
        public TableEntry(String name, String fields, String flag) {
            this.name = name;
            this.fields = fields;
            this.flag = flag;
        }
    }

    public static class IndexEntry {
        final String name;
        final String table;
        final String columns;

        public IndexEntry(String name, String table, String columns) {
            this.name = name;
            this.table = table;
            this.columns = columns;
        }
    }

    public static class DbInfo {
        final String name;
        final int version;
        final TableEntry[] tables;
        final IndexEntry[] indexes;
        /**
         * Either upgrade array may be null, and any step with no group in range is skipped.
         */
        final TableEntry[][] upgradeTables;
        final IndexEntry[][] upgradeIndexes;

        /** upgradeTables[i] / upgradeIndexes[i] bring version i + 1 to version i + 2. */
        public DbInfo(String name, int version, TableEntry[] tables, IndexEntry[] indexes,
                      TableEntry[][] upgradeTables, IndexEntry[][] upgradeIndexes) {
            this.name = name;
            this.version = version;
            this.tables = tables;
            this.indexes = indexes;
            this.upgradeTables = upgradeTables;
            this.upgradeIndexes = upgradeIndexes;
        }
    }

    public interface ActionCallback {
        void onDone();
    }

    public interface QueryCallback {
        void onDone(int status, Object data);
    }

    public interface GetWithYouDaysCallback {
        void onDone(int days);
    }

    public interface QueryAction {
        Object run(SDbQuery db);
    }

    public interface QueryResultCallback {
        void onDone(int code, Object result);
    }

    protected abstract DbInfo getDbInfo();

    protected abstract String[] TABLE_NAMES();

    protected abstract int DB_VER_NUM();

    /**
     * Called by prepareData on the worker thread, inside the same transaction as
     * getPrepareDataCount.
     */
    protected abstract void doPrepareData(SDbQuery db);

    protected abstract int getPrepareDataCount(SDbQuery db);

    //---------------------------------------------------------------------------------------------
    protected void initDb(Context context) {
        final DbInfo info = getDbInfo();
        // Uses the application context so the helper does not keep an activity alive.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), info.name, null, info.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A fresh install gets the current schema straight from tables and indexes, and
                // upgrade groups run only for existing databases. tables must not be null, while
                // indexes may be.
                for (TableEntry t : info.tables) {
                    createTable(db, t);
                }
                if (info.indexes != null) {
                    for (IndexEntry i : info.indexes) {
                        createIndex(db, i);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (int v = oldVersion; v < newVersion; v++) {
                    // Picks the group for the step from v to v + 1. Upgrading from 2 to 4 runs
                    // groups 1 and 2, and upgrading from 1 to 2 runs group 0.
                    int g = v - 1;
                    if (info.upgradeTables != null && g >= 0 && g < info.upgradeTables.length) {
                        for (TableEntry t : info.upgradeTables[g]) {
                            if ("!".equals(t.flag)) {
                                // Dropping the table discards all of its rows before it is
                                // recreated with the new fields.
                                db.execSQL("DROP TABLE IF EXISTS " + t.name);
                                createTable(db, t);
                            } else {
                                // Each entry adds one column, so adding two columns to a table
                                // takes two entries.
                                db.execSQL("ALTER TABLE " + t.name + " ADD COLUMN " + t.fields);
                            }
                        }
                    }
                    if (info.upgradeIndexes != null && g >= 0 && g < info.upgradeIndexes.length) {
                        for (IndexEntry i : info.upgradeIndexes[g]) {
                            createIndex(db, i);
                        }
                    }
                }
            }
        };
    }

    private static void createTable(SQLiteDatabase db, TableEntry t) {
        // IF NOT EXISTS turns a repeated create of the same table into a no-op instead of an
        // error.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t.name + " (" + t.fields + ")");
    }

    private static void createIndex(SQLiteDatabase db, IndexEntry i) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + i.name + " ON " + i.table + " (" + i.columns + ")");
    }

    protected void query(QueryAction action, QueryResultCallback callback) {
        query(null, action, callback);
    }

    /** Runs action on the background thread; callback gets (code, result) on the main thread. */
    protected void query(String name, QueryAction action, QueryResultCallback callback) {
        sExecutor.execute(() -> {
            int code = CODE_OK;
            Object result = null;
            try {
                SQLiteDatabase sdb = mHelper.getWritableDatabase();
                // Everything the action writes commits together. If the action throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the work back.
                sdb.beginTransaction();
                try {
                    result = action.run(new SDbQuery(sdb));
                    sdb.setTransactionSuccessful();
                } finally {
                    sdb.endTransaction();
                }
            } catch (Exception e) {
                // name is used only to label log lines.
                Log.e(TAG, "query " + name + " failed", e);
                code = CODE_FAILED;
                result = null;
            }
            if (DEBUG) Log.d(TAG, "query " + name + " done: " + code);
            if (callback != null) {
                final int c = code;
                final Object r = result;
                // The callback runs on the main thread, after the transaction has ended.
                new Handler(Looper.getMainLooper()).post(() -> callback.onDone(c, r));
            }
        });
    }

    /** Counts the preparation steps, then runs them; callback gets (code, count). */
    public void prepareData(SActivityBase act, QueryCallback callback) {
        query("prepareData", db -> {
            // The count is taken before doPrepareData runs, so it reflects the work that was
            // pending.
            int count = getPrepareDataCount(db);
            if (DEBUG) Log.d(TAG, "prepare data count " + count);
            doPrepareData(db);
            return count;
        }, (code, result) -> {
            if (callback != null) {
                // result is the Integer count on success and null on CODE_FAILED.
                callback.onDone(code, result);
            }
        });
    }

    /** Days since the oldest row of table was created, counting today as day 1. */
    protected void getWithYouDays(String table, GetWithYouDaysCallback callback) {
        query("getWithYouDays", db -> {
            // Leaves out rows whose cre_at is NULL or not above STimestamp.NULL().
            String value = db.table(table).where("cre_at", ">", "" + STimestamp.NULL()).where("cre_at", "IS NOT", null)
                    .orderBy("cre_at", "asc").value("cre_at");
            int today = STimestamp.getDepoch();
            int first = today;
            if (value != null) {
                try {
                    first = STimestamp.getDepoch(Long.parseLong(value));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad cre_at " + value);
                }
            }
            // With first at 98 and today at 100 the result is 3. With no row or an unparsable
            // value, first stays at today and gives 1, and max keeps the result at least 1.
            return Math.max(1, today - first + 1);
        }, (code, result) -> {
            if (callback != null) {
                // A failed query has a null result, so the callback receives 1.
                callback.onDone(result instanceof Integer ? (Integer) result : 1);
            }
        });
    }

    /** Rows of table with any of keys still NULL (columns added by an upgrade, not yet filled). */
    protected int getFixEpochDataCount(SDbQuery db, String table, List<String> keys) {
        SDbQuery.Query q = db.table(table);
        for (int i = 0; i < keys.size(); i++) {
            // The first key goes to where and the rest go to orWhere, so a row matches when any of
            // the keys is NULL.
            if (i == 0) {
                q = q.where(keys.get(i), "IS", null);
            } else {
                q = q.orWhere(keys.get(i), "IS", null);
            }
        }
        // An empty key list returns 0 without running a count.
        return keys.isEmpty() ? 0 : q.count("id");
    }

    /** Fills each NULL newKeys[i] from oldKeys[i]; an old value <= 0 (legacy "none") becomes NULL(). */
    protected void fixEpochData(SDbQuery db, String table, List<String> oldKeys, List<String> newKeys) {
        // Old and new keys pair up by index, and extra entries in the longer list are ignored.
        for (int i = 0; i < oldKeys.size() && i < newKeys.size(); i++) {
            String oldKey = oldKeys.get(i);
            String newKey = newKeys.get(i);
            List<String> keys = new ArrayList<>();
            keys.add("id");
            keys.add(oldKey);
            // Reads the id and old value of each row whose new column is still NULL.
            List<HashMap<String, String>> items = db.table(table).where(newKey, "IS", null).get(keys);
            for (HashMap<String, String> item : items) {
                long v = mapGetTime(item, oldKey);
                HashMap<String, String> up = new HashMap<>();
                // For example, an old value of 1500 is copied as 1500, while 0 or -3 is written as
                // STimestamp.NULL().
                up.put(newKey, "" + (v > 0 ? v : STimestamp.NULL()));
                // Each row is updated separately by id, inside the caller's transaction.
                db.table(table).where("id", "=", mapGet(item, "id")).update(up);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    protected static String mapGet(HashMap<String, String> map, String key) {
        // A null map and a missing key both return null.
        if (map == null) return null;
        return map.get(key);
    }

    protected static int mapGetInt(HashMap<String, String> map, String key) {
        String v = mapGet(map, key);
        if (v == null) return 0;
        try {
            // Missing text, or text that is not an integer such as "1.5", returns 0.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static boolean mapGetBool(HashMap<String, String> map, String key) {
        String v = mapGet(map, key);
        // True only for "true" in any letter case or for "1"; "yes", "2" and null all give false.
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    protected static int mapGetDepoch(HashMap<String, String> map, String key) {
        String v = mapGet(map, key);
        // Missing or unparsable values return STimestamp.depNull() rather than 0.
        if (v == null) return STimestamp.depNull();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return STimestamp.depNull();
        }
    }

    protected static long mapGetTime(HashMap<String, String> map, String key) {
        String v = mapGet(map, key);
        // Missing or unparsable values return STimestamp.NULL().
        if (v == null) return STimestamp.NULL();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return STimestamp.NULL();
        }
    }
}
