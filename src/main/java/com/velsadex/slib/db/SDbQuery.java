/*
 * table() starts a Query bound to the outer object's database. where, orWhere and the parenthesis
 * calls append text with ? placeholders to one WHERE buffer, while the values go to an argument
 * list in the same order. Join, group, order, limit and offset are only stored until a read or
 * write runs. Read methods build one SELECT through selectSql and copy rows out of a cursor, while
 * insert, update and delete hand the table, where text and arguments to SQLiteDatabase. A Query
 * keeps its state after any of these calls, so it can run again with the same conditions.
 */
package com.velsadex.slib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsadex.slib.calendar.STimestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query handle over one open database. Values go in as bound parameters; rows come back as maps
 * of column name to string (null for SQL NULL).
 */
public class SDbQuery {
    private final SQLiteDatabase mDb;

    public SDbQuery(SQLiteDatabase db) {
        mDb = db;
    }

    public Query table(String table) {
        return new Query(table);
    }

    public class Query {
        private final String mTable;
        private final StringBuilder mJoin = new StringBuilder();
        private final StringBuilder mWhere = new StringBuilder();
        /**
         * Bound values in the order their ? marks appear in mWhere; joins add none.
         */
        private final List<String> mArgs = new ArrayList<>();
        private final List<String> mOrders = new ArrayList<>();
        private String mGroupBy;
        /**
         * -1 means unset for both mLimit and mOffset.
         */
        private int mLimit = -1;
        private int mOffset = -1;
        // true right after an opening parenthesis: the next condition takes no AND/OR
        private boolean mOpened;

        private Query(String table) {
            mTable = table;
        }

        /**
         * where(a, =, 1).orWhere(b, =, 2) builds "a = ? OR b = ?" with args [1, 2]; the very first
         * condition gets no joiner.
         */
        private void addCond(String joiner, String cond) {
            if (mWhere.length() > 0 && !mOpened) {
                mWhere.append(joiner);
            }
            mWhere.append(cond);
            mOpened = false;
        }

        private String makeCond(String col, String op, String value) {
            // A null value is written as a literal NULL with no argument, so where(x, IS, null)
            // gives "x IS NULL" and the counts of placeholders and arguments stay equal.
            if (value == null) {
                return col + " " + op + " NULL";
            }
            mArgs.add(value);
            return col + " " + op + " ?";
        }

        public Query where(String col, String op, String value) {
            addCond(" AND ", makeCond(col, op, value));
            return this;
        }

        /**
         * The raw text goes in unchanged and adds no arguments.
         */
        public Query where(String raw) {
            addCond(" AND ", raw);
            return this;
        }

        public Query orWhere(String col, String op, String value) {
            addCond(" OR ", makeCond(col, op, value));
            return this;
        }

        public Query parenthesisOpen() {
            // Joins with AND like any other condition, then mOpened drops the joiner of the first
            // condition inside;
            // where(a,=,1).parenthesisOpen().where(b,=,2).orWhere(c,=,3).parenthesisClose() gives
            // "a = ? AND (b = ? OR c = ?)".
            addCond(" AND ", "(");
            mOpened = true;
            return this;
        }

        public Query parenthesisClose() {
            // Appends directly, with no joiner and no check that a parenthesis is open.
            mWhere.append(")");
            return this;
        }

        public Query leftJoin(String table, String col1, String op, String col2) {
            // Both sides are column text, not bound values.
            mJoin.append(" LEFT JOIN ").append(table).append(" ON ").append(col1).append(" ").append(op).append(" ").append(col2);
            return this;
        }

        public Query orderBy(String col, String dir) {
            mOrders.add(col + " " + dir);
            return this;
        }

        public Query groupBy(String col) {
            mGroupBy = col;
            return this;
        }

        public Query limit(int limit) {
            mLimit = limit;
            return this;
        }

        public Query offset(int offset) {
            mOffset = offset;
            return this;
        }

        private String whereClause() {
            return mWhere.length() > 0 ? mWhere.toString() : null;
        }

        private String[] whereArgs() {
            return mArgs.toArray(new String[0]);
        }

        private String selectSql(String cols, int limit) {
            StringBuilder sb = new StringBuilder("SELECT ").append(cols).append(" FROM ").append(mTable).append(mJoin);
            if (mWhere.length() > 0) sb.append(" WHERE ").append(mWhere);
            if (mGroupBy != null) sb.append(" GROUP BY ").append(mGroupBy);
            if (!mOrders.isEmpty()) sb.append(" ORDER BY ").append(String.join(", ", mOrders));
            // SQLite needs LIMIT before OFFSET, and LIMIT -1 means no limit, so offset(20) alone
            // gives "LIMIT -1 OFFSET 20".
            if (limit >= 0 || mOffset >= 0) sb.append(" LIMIT ").append(limit >= 0 ? limit : -1);
            if (mOffset >= 0) sb.append(" OFFSET ").append(mOffset);
            return sb.toString();
        }

        private List<HashMap<String, String>> select(String cols, int limit) {
            List<HashMap<String, String>> list = new ArrayList<>();
            // try-with-resources closes the cursor even when reading throws.
            try (Cursor c = mDb.rawQuery(selectSql(cols, limit), whereArgs())) {
                String[] names = c.getColumnNames();
                while (c.moveToNext()) {
                    HashMap<String, String> row = new HashMap<>();
                    for (int i = 0; i < names.length; i++) {
                        // Every value is read as text, and SQL NULL stays null rather than
                        // becoming a string.
                        row.put(names[i], c.isNull(i) ? null : c.getString(i));
                    }
                    list.add(row);
                }
            }
            return list;
        }

        private Long aggregate(String func, String col) {
            // Only the first row is read, so with a GROUP BY the result belongs to the first
            // group.
            try (Cursor c = mDb.rawQuery(selectSql(func + "(" + col + ")", mLimit), whereArgs())) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            }
            return null;
        }

        public int max(String col, int def) {
            Long v = aggregate("MAX", col);
            // def covers no matching rows, or rows holding only NULLs, where MAX gives NULL.
            return v == null ? def : v.intValue();
        }

        public int min(String col, int def) {
            Long v = aggregate("MIN", col);
            return v == null ? def : v.intValue();
        }

        public int count(String col) {
            Long v = aggregate("COUNT", col);
            // COUNT(col) skips NULLs in col; pass "*" to count all rows.
            return v == null ? 0 : v.intValue();
        }

        public int sum(String col) {
            Long v = aggregate("SUM", col);
            return v == null ? 0 : v.intValue();
        }

        /** One row per group: the group column plus the total as "<col>_sum". */
        public List<HashMap<String, String>> sumList(String col) {
            // Summing "amt" grouped by "cat" selects "cat, SUM(amt) AS amt_sum".
            String cols = "SUM(" + col + ") AS " + col + "_sum";
            if (mGroupBy != null) cols = mGroupBy + ", " + cols;
            return select(cols, mLimit);
        }

        public HashMap<String, String> first() {
            // A limit of 1 replaces mLimit, while order and offset still apply.
            List<HashMap<String, String>> list = select("*", 1);
            return list.isEmpty() ? null : list.get(0);
        }

        public String value(String col) {
            List<HashMap<String, String>> list = select(col, 1);
            // The row key is col as given, so it must match the column name the cursor reports.
            return list.isEmpty() ? null : list.get(0).get(col);
        }

        public List<HashMap<String, String>> get() {
            return select("*", mLimit);
        }

        public List<HashMap<String, String>> get(List<String> keys) {
            return select(String.join(", ", keys), mLimit);
        }

        /** Returns the new row id, or null when the insert failed. */
        public String insert(HashMap<String, String> item) {
            ContentValues cv = toValues(item);
            // a new row given no creation time (NULL() or none) is stamped with the current one
            Long created = cv.getAsLong("cre_at");
            // A map with cre_at "0" gets the current epoch, while a map without the key is
            // inserted without one.
            if (item.containsKey("cre_at") && (created == null || STimestamp.ISNULL(created))) {
                cv.put("cre_at", STimestamp.getCurEpoch());
            }
            long id = mDb.insert(mTable, null, cv);
            // SQLiteDatabase.insert returns -1 on error; otherwise the row id comes back as
            // decimal text.
            return id < 0 ? null : "" + id;
        }

        public void update(HashMap<String, String> item) {
            // With no conditions the where clause is null, which updates every row; joins, order
            // and limit are not used.
            mDb.update(mTable, toValues(item), whereClause(), whereArgs());
        }

        public void delete() {
            // The same rule applies here: with no conditions, every row of the table is deleted.
            mDb.delete(mTable, whereClause(), whereArgs());
        }
    }

    private static ContentValues toValues(HashMap<String, String> item) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, String> e : item.entrySet()) {
            // Every value goes in as a String or null.
            cv.put(e.getKey(), e.getValue());
        }
        return cv;
    }
}
