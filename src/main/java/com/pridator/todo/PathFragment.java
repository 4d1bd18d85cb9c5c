/*
 * A page that lists the tasks of one day, chosen with a PathCalendarBar. A bar selection or an
 * update() call stores the day in mDepoch and queries its path tasks. The result rebuilds a
 * PathListView with a header item for that day followed by one item per non-null task. mDepoch
 * starts as today, and the top button opens the share screen for whatever day it holds. Per-minute
 * ticks redraw existing rows without a new query.
 */
package com.pridator.todo;

import android.view.View;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class PathFragment extends PageFragment {
    private static final String TAG = PathFragment.class.getSimpleName();
    private static final boolean DEBUG = Dbg.DEBUG && false;

    /**
     * The day being listed; init fills it only while it is depNull, so a later init keeps the
     * chosen day.
     */
    private int mDepoch = STimestamp.depNull();

    public PathFragment() {
        super(R.layout.page_path);
    }

    @Override
    protected void init() {
        log("init");

        int today = STimestamp.getDepoch();
        if (STimestamp.isDepNull(mDepoch)) {
            mDepoch = today;
        }

        setupBar();

        // init installs an empty list; rows appear only once setupList runs from update or a bar
        // selection.
        ArrayList<SListView.Item> items = new ArrayList<>();
        PathListView listView = findViewById(R.id.slv_path_list);
        listView.setItems(items);
    }

    @Override
    public void update() {
        log("update");

        setupList();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    public void onRelease() {
        log("onRelease");
        super.onRelease();
    }

    @Override
    public boolean onBackPressed() {
        log("onBackPressed");
        return super.onBackPressed();
    }

    @Override
    public void onTopBtnClick() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        // Hands the currently listed day to the share screen.
        PathShareActivity.startActivity(host, mDepoch);
    }

    @Override
    public void updatePerMinute() {
        log("updatePerMinute");
        // Re-binds the rows already in the list; no query runs, and PathListView.sToday keeps the
        // value set at the last rebuild.
        PathListView listView = findViewById(R.id.slv_path_list);
        listView.notifyDataChanged();
    }

    private void setupBar() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        PathCalendarBar bar = findViewById(R.id.pcb_path_bar);
        // Moves the bar to today first, then routes each later selection into mDepoch and a list
        // rebuild.
        bar.returnToday();
        bar.setEventHandler(depoch -> {
            mDepoch = depoch;
            setupList();
        });
    }

    private void updateBar() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        PathCalendarBar bar = findViewById(R.id.pcb_path_bar);
        // Called from every query result, so the bar is shown and refreshed each time the list is
        // rebuilt.
        bar.setVisibility(View.VISIBLE);
        bar.update();
    }

    private void setupList() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        // The whole list is rebuilt on each result. The header item for the queried day is always
        // first, even when tasks is null.
        int depoch = mDepoch;
        // depoch is captured before the query so rows are labelled with the day actually asked
        // for, even if mDepoch changes before the callback runs.
        DataController.major(host).queryPathTasks(depoch, tasks -> {
            updateBar();

            // sToday is refreshed before setItems so each row's status is judged against the
            // current day.
            PathListView.sToday = STimestamp.getDepoch();
            List<SListView.Item> items = new ArrayList<>();
            items.add(PathListView.newItem(depoch));

            if (tasks == null) {
                log("noPlansYet");
            } else {
                log("tasks size: " + tasks.size());
                log("mDepoch: " + mDepoch);

                for (QTask tsk : tasks) {
                    if (tsk == null)
                        continue;
                    items.add(PathListView.newItem(tsk, depoch));
                }
            }

            PathListView listPath = findViewById(R.id.slv_path_list);
            listPath.setItems(items);
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Dbg.log(TAG, msg);
        }
    }
}
