/*
 * Holds one user category (display name, pattern of tasks or check-ins, and a sort number) stored
 * as an SRecord and serialized with Gson. load builds the built-in categories and, given a
 * Context, fills a shared map from their marker names to localized labels, which getName then
 * uses; until load runs with a Context, getName returns the stored name as is. Pattern lookups
 * index small parallel tables, using index 1 for check-ins and 0 for every other value. compare
 * and SComparator order categories by sort number, putting unnumbered ones last.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.velsadex.slib.platform.SRecord;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Category extends SRecord {
    private static final String TAG = "Category";
    private static final boolean DEBUG = false;

    static final int PATTERN_TASKS = 0;
    static final int PATTERN_CHECK_INS = 1;

    /**
     * These three arrays are parallel by index: marker name, label resource and pattern for each
     * built-in category.
     */
    private static final String[] INNER_CATEGORIES = {
            "$CHKIN$",
            "$WORK$",
            "$LIFE$",
            "$ANNIV$"
    };

    private static final int[] INNER_CATEGORY_STRING_RES = {
            R.string.category_check_in,
            R.string.category_work_plan,
            R.string.category_daily_life,
            R.string.category_anniversary
    };

    private static final int[] INNER_CATEGORIE_TYPES = {
            PATTERN_CHECK_INS,
            PATTERN_TASKS,
            PATTERN_TASKS,
            PATTERN_TASKS
    };

    private static final int[] PATTERN_NAME_STRING_RES = {
            R.string.pattern_tasks,
            R.string.pattern_check_ins
    };

    private static final int[] PATTERN_ICON_DRAWABLE_RES = {
            0,
            R.drawable.img_pattern_chk_ins
    };

    private static final int[] PATTERN_ICON_DIM_DRAWABLE_RES = {
            0,
            R.drawable.img_pattern_chk_ins_d
    };

    /**
     * Shared by all instances and filled only by load; it is cleared first, so a reload replaces
     * the labels.
     */
    private static final HashMap<String, String> mInnerTypeNames = new HashMap<>();

    String name;
    int pattern;
    /**
     * Sort position; values of 1 or more sort ascending, and 0 or less go after them.
     */
    int sn;

    Category() {
        name = "";
        pattern = PATTERN_TASKS;
        sn = 0;
    }

    Category(Category src) {
        super(src);
        name = src.name;
        pattern = src.pattern;
        sn = src.sn;
    }

    @Override
    public Category decode(String s) {
        return new Gson().fromJson(s, Category.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    /**
     * Returns fresh defaults on each call, numbered 1 to 4 in table order, with the marker string
     * as the stored name. Example: "$CHKIN$" gets the check-ins pattern and sn 1.
     */
    static Category[] load(Context ctx) {
        if (ctx != null) {
            mInnerTypeNames.clear();
            for (int i = 0; i < INNER_CATEGORIES.length; i++) {
                mInnerTypeNames.put(INNER_CATEGORIES[i], ctx.getString(INNER_CATEGORY_STRING_RES[i]));
            }
        }
        Category[] dfts = new Category[INNER_CATEGORIES.length];
        for (int i = 0; i < INNER_CATEGORIES.length; i++) {
            Category dft = new Category();
            dfts[i] = dft;
            dft.name = INNER_CATEGORIES[i];
            dft.pattern = INNER_CATEGORIE_TYPES[i];
            dft.sn = i + 1;
        }
        return dfts;
    }

    /**
     * Counts as empty when it has no positive id or no name.
     */
    boolean isEmpty() {
        if (id <= 0)
            return true;
        else if (name == null || name.isEmpty())
            return true;
        else
            return false;
    }

    String getName() {
        String innerName = mInnerTypeNames.get(name);
        if (innerName != null)
            return innerName;
        else
            return name;
    }

    String getPatternName(Context ctx) {
        int idx;
        if (pattern == PATTERN_CHECK_INS)
            idx = 1;
        else
            idx = 0;
        return ctx.getString(PATTERN_NAME_STRING_RES[idx]);
    }

    /**
     * The tasks pattern maps to resource 0 in both icon tables.
     */
    int getIconRes() {
        if (pattern == PATTERN_CHECK_INS)
            return PATTERN_ICON_DRAWABLE_RES[1];
        else
            return PATTERN_ICON_DRAWABLE_RES[0];
    }

    int getIconResDim() {
        if (pattern == PATTERN_CHECK_INS)
            return PATTERN_ICON_DIM_DRAWABLE_RES[1];
        else
            return PATTERN_ICON_DIM_DRAWABLE_RES[0];
    }

    void showIcon(ImageView ivIcon) {
        if (ivIcon != null)
            ivIcon.setImageResource(getIconRes());
    }

    public static class SComparator implements Comparator<Category> {

        @Override
        public int compare(Category o1, Category o2) {
            return Category.compare(o1, o2);
        }
    }

    /**
     * Nulls sort after everything. Example: sn 2 against sn 5 gives -3; sn 0 against sn 3 gives 1,
     * so the unnumbered one goes last; sn 0 against sn -1 gives 0. The subtraction runs only when
     * both are positive, so it cannot overflow.
     */
    static int compare(Category c1, Category c2) {
        if (c1 == null && c2 == null)
            return 0;
        if (c1 == null)
            return 1;
        if (c2 == null)
            return -1;

        if (c1.sn == c2.sn)
            return 0;
        else if (c1.sn <= 0 && c2.sn <= 0)
            return 0;
        else if (c1.sn <= 0)
            return 1;
        else if (c2.sn <= 0)
            return -1;
        else
            return c1.sn - c2.sn;
    }

    static void sort(List<Category> cats) {
        if (cats == null)
            return;
        cats.sort(new SComparator());
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
