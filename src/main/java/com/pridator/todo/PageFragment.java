/*
 * Base for the pages hosted in MainActivity's tabs. It adds three hooks that the activity calls
 * for top-button clicks, date changes and per-minute ticks, each empty by default, so a page
 * overrides only the ones it needs.
 */
package com.pridator.todo;

import android.util.Log;

import com.velsadex.slib.core.SFragment;

abstract class PageFragment extends SFragment {
    private static final String TAG = "PageFragment";
    private static final boolean DEBUG = false;

    public PageFragment(int layoutId) {
        super(layoutId);
    }

    public void onTopBtnClick() {

    }

    public void onSystemDateChanged(int depoch) {

    }

    public void updatePerMinute() {

    }

    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
