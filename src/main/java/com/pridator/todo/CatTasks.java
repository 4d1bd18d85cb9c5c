/*
 * Pairs a Category with its tasks. sort orders such pairs in place by comparing only their
 * categories with Category.compare.
 */
package com.pridator.todo;

import android.util.Log;

import java.util.Comparator;
import java.util.List;

class CatTasks {
    private static final boolean DEBUG = false;
    private static final String TAG = "CatTasks";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    Category category;
    List<QTask> tasks;

    CatTasks(Category category, List<QTask> tasks) {
        this.category = category;
        this.tasks = tasks;
    }

    static class SComparator implements Comparator<CatTasks> {
        @Override
        public int compare(CatTasks a, CatTasks b) {
            return Category.compare(a.category, b.category);
        }
    }

    static void sort(List<CatTasks> cats) {
        if (cats == null) return;
        CatTasks.SComparator comparator = new CatTasks.SComparator();
        // A null list is ignored. List.sort is stable, so pairs with equal categories keep their
        // order.
        cats.sort(comparator);
    }
}
