/*
 * Shows the task list for one chosen day beneath a calendar bar, and reloads it whenever the day,
 * the plans or a task's done state change. init sets the chosen day to today if it is unset. It
 * wires the bar so that picking a day stores it and reloads, and it routes every kind of list
 * touch to closeCalendar. setupList is the single reload path: it asks DataController for that
 * day's tasks and fills the list when the answer arrives. Task clicks open a check-in or details
 * dialog, and edits or cancels made from those dialogs reload the list.
 */
package com.pridator.todo;

import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends PageFragment {
    private static final boolean DEBUG = false;
    private static void log(String msg) {if (DEBUG) Log.d("HomeFragment", msg);}

    private final static String TAG = "HomeFragment";

    /**
     * Day currently shown. It stays depNull until init runs, so setupList does nothing before
     * then.
     */
    private int mDepoch = STimestamp.depNull();
    /**
     * Day whose query is still running. The result callback resets it to depNull, which lets that
     * day be queried again.
     */
    private int mLoadingDepoch = STimestamp.depNull();

    public HomeFragment() {
        super(R.layout.page_today);
    }

    @Override
    protected void init() {
        log("init");

        Log.i(TAG, "[test] HomeFragment init ");

        // A day that is already chosen is kept; only an unset mDepoch becomes today.
        int now = STimestamp.getDepoch();
        if (STimestamp.isDepNull(mDepoch))
            mDepoch = now;

        setupBar();

        CatTasksListView lv = findViewById(R.id.slv_today_list);
        // The list starts empty and gets items only from setupList.
        lv.setItems(null);
        // Clicks, touches, blank taps and scrolling all hide an open calendar, so any use of the
        // list dismisses it.
        lv.setItemClickCallback((position, item) -> closeCalendar());
        lv.setTouchedCallback(this::closeCalendar);
        lv.setOnBlankClickListener(view -> closeCalendar());
        lv.setScrollStateCallback(scrolling -> closeCalendar());
        lv.setDoneChangedCallback(this::tskDoneChanged);
        lv.setTaskClickCallback(this::tskOnClick);
    }

    @Override
    public void update() {
        log("update");

        Log.i(TAG, "[test] HomeFragment update " + mDepoch);

        CalendarBar bar = findViewById(R.id.ctb_today_bar);
        // Refreshes the bar first, then reloads the tasks for mDepoch.
        bar.updateCalendar();

        setupList();
    }

    @Override
    public void updatePerMinute() {
        log("updatePerMinute");

        CatTasksListView lv = findViewById(R.id.slv_today_list);
        // Redraws the existing items without querying again, so time-based text can change each
        // minute.
        lv.notifyDataChanged();
    }

    @Override
    public void onPause() {
        log("onPause");

        super.onPause();
        closeCalendar();
    }

    @Override
    public void onRelease() {
        log("onRelease");

        super.onRelease();

        CalendarBar bar = findViewById(R.id.ctb_today_bar);
        bar.release();
    }

    @Override
    public boolean onBackPressed() {
        log("onBackPressed");
        // An open calendar takes the back press and consumes it. Only when nothing was hidden does
        // the press fall through to the default handling.
        return closeCalendar() || super.onBackPressed();
    }

    @Override
    public void onTopBtnClick() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        // Once the new-plan flow reports back, the day is reloaded and the widgets are updated so
        // they include the new plan.
        host.pdm.newPlan(null, qPlan -> {
            setupList();
            DataController.updateWidgets(host);
        });
    }

    @Override
    public void onSystemDateChanged(int depoch) {
        CalendarBar bar = findViewById(R.id.ctb_today_bar);
        bar.returnToday();
    }

    private void setupBar() {
        MainActivity host = (MainActivity) getHost();
        if (host == null) {
            return;
        }

        CalendarBar bar = findViewById(R.id.ctb_today_bar);
        // Picking a day in the bar becomes the shown day and triggers a reload.
        bar.setEventHandler(depoch -> {
            mDepoch = depoch;
            setupList();
        });

        bar.returnToday();
    }

    private void setupList() {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;
        if (STimestamp.isDepNull(mDepoch))
            return;
        // While categories are not ready, the list is cleared instead of queried, and
        // mLoadingDepoch is left unchanged.
        if (!DataController.major(host).categoriesReady()) {
            CatTasksListView lv = findViewById(R.id.slv_today_list);
            lv.setItems(null);
            return;
        }
        // A query for this day is already in progress
        if (!STimestamp.isDepNull(mLoadingDepoch) && (mLoadingDepoch == mDepoch))
            return;

        // Tapping the same day twice quickly sends one query: the second call stops at the check
        // above. Picking another day meanwhile overwrites this value, so both queries run and each
        // result replaces the list as it arrives.
        mLoadingDepoch = mDepoch;

        // A null list yields an empty item list. The completion counts are passed on in either
        // case.
        DataController.major(host).queryCatTasks(mDepoch, (list, array) -> {
            List<SListView.Item> items = new ArrayList<>();

            if (list != null) {
                Log.i(TAG, "[test] catTasksList " + list.size());

                for (CatTasks catTasks : list)
                    items.add(CatTasksListView.newItem(catTasks));
            }

            CatTasksListView lv = findViewById(R.id.slv_today_list);
            lv.setCompleteCounts(array);
            lv.setItems(items);

            mLoadingDepoch = STimestamp.depNull();
        });
    }

    /**
     * After a done toggle, a task that is now finished and is a check-in first opens the check-in
     * dialog, and the day is always reloaded.
     */
    private void tskDoneChanged(QTask task) {
        closeCalendar();

        if (task == null)
            return;

        if (task.isFinished() && task.isCheckIn()) {
            openChkInDoneDialog(task);
        }

        setupList();
    }

    private void tskOnClick(QTask task) {
        if (getHost() == null)
            return;
        if (task == null)
            return;

        // Finished check-in tasks open the check-in dialog, which can lead on to details; all
        // other tasks open details directly.
        if (task.isFinished() && task.isCheckIn()) {
            openChkInDoneDialog(task);
        } else {
            openDetailsDialog(task);
        }
    }

    private void openChkInDoneDialog(QTask task) {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;
        if (task == null)
            return;

        CheckInDialog.showDialog(host, task, new CheckInDialog.EventHandler() {
            @Override
            public void toCheckDetail(QTask task) {
                openDetailsDialog(task);
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    private void openDetailsDialog(QTask task) {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;
        if (task == null)
            return;

        // A task without a plan opens no dialog.
        QPlan plan = task.plan;
        if (plan == null)
            return;

        // A non-repeating plan is shown as a single task
        if (plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
            ViewTaskDialog.showDialog(host, plan, new ViewTaskDialog.EventHandler() {
                @Override
                public void toEdit() {
                    editPlan(plan);
                }

                @Override
                public void onCancel() {
                    setupList();
                }
            });
        } else {
            ViewPlanDialog.showDialog(host, plan, false, new ViewPlanDialog.EventHandler() {
                @Override
                public void toEdit() {
                    editPlan(plan);
                }

                @Override
                public void onCancel() {
                    setupList();
                }
            });
        }
    }

    private void editPlan(QPlan planToEdit) {
        MainActivity host = (MainActivity) getHost();
        if (host == null)
            return;

        // Both the save callback and the second callback reload the list.
        host.pdm.editPlan(planToEdit, qPlan -> setupList(), this::setupList);
    }

    /**
     * Returns true only if a showing bar was actually hidden, so onBackPressed can tell whether
     * the press was used.
     */
    private boolean closeCalendar() {
        CalendarBar bar = findViewById(R.id.ctb_today_bar);
        if ((bar == null) || !bar.isShowing())
            return false;
        bar.hide();
        return true;
    }
}
