/*
 * Shows the plan list for the category picked in the category bar. loadPlans first queries the
 * plans, then queries today's done-at times for them, then setupList splits the plans into open
 * rows and a collapsible group of finished ones. Tapping a plan row opens an option menu placed at
 * that row, offering archive, edit, delete and details. While the menu is open, list scrolling is
 * off and a mask view catches taps to close it. After an action, either the whole list is reloaded
 * or the single row and its entries in mPlans and mDoneAtList are removed.
 */
package com.pridator.todo;

import android.view.View;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SMaskedOptionMenu;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;

import java.util.ArrayList;
import java.util.List;

public class PlanFragment extends PageFragment {
    private static final String TAG = "PlanFragment";
    private static final boolean DEBUG = false;

    /**
     * Indexes reported by the option menu's onClick, dispatched in onOptionClick.
     */
    private static final int OPT_ARCHIVE = 0x00;
    private static final int OPT_EDIT    = 0x01;
    private static final int OPT_DELETE  = 0x02;
    private static final int OPT_DETAILS = 0x03;

    private SPromptWindow mPromptWindow;
    private STipTextView mTtvTip;
    private SMaskedOptionMenu mMomOptMenu;

    private Category mCategory;
    private List<QPlan> mPlans = new ArrayList<>();
    /**
     * Paired with mPlans by index: entry i is the done-at time for plan i. Missing tail entries
     * count as STimestamp.NULL() in setupList.
     */
    private List<Long> mDoneAtList = new ArrayList<>();
    /**
     * Whether the finished group is expanded; collapsed in init and kept across reloads.
     */
    private boolean mFinishedListShown;

    public PlanFragment() {
        super(R.layout.page_plan);
    }

    @Override
    protected void init() {
        log("init");

        // Without a host, init returns before any view is bound; later code checks mPromptWindow
        // and mMomOptMenu for null.
        MainActivity activity = (MainActivity)getHost();
        if (activity == null) {
            return;
        }

        mPromptWindow = new SPromptWindow(activity);
        mTtvTip = findViewById(R.id.ttv_plan_tip);
        mMomOptMenu = findViewById(R.id.mom_plan_menu);
        findViewById(R.id.v_plan_menu_mask).setOnClickListener((v) -> {
            closeOptMenu();
        });

        // category bar
        CategoryBar bar = findViewById(R.id.ctb_plan_bar);
        // Picking a category stores it, closes any open menu and reloads the list for it.
        bar.setEventHandler(category -> {
            mCategory = category;
            closeOptMenu();
            loadPlans();
        });

        // plan list
        mFinishedListShown = false;
        PlanListView slv = findViewById(R.id.slv_plan_list);
        slv.setItemClickCallback(this::onItemClick);
        slv.setOnBlankClickListener(v -> {
            closeOptMenu();
        });
        slv.setScrollStateCallback(scrolling -> {
            closeOptMenu();
        });
    }

    @Override
    public void update() {
        log("update");

        updateBar();
        loadPlans();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();

        closeOptMenu();
    }

    @Override
    public void onRelease() {
        log("onRelease");
        super.onRelease();

        if (mMomOptMenu != null) {
            mMomOptMenu.release();
        }
        if (mTtvTip != null) {
            mTtvTip.release();
        }
    }

    @Override
    public boolean onBackPressed() {
        log("onBackPressed");

        // Back closes the prompt first, then an open option menu, and only then falls through to
        // the default handling.
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }

        // closeOptMenu is true only when it actually closed an open menu, so the back press is
        // consumed only in that case.
        return closeOptMenu() || super.onBackPressed();
    }

    @Override
    public void onTopBtnClick() {
        MainActivity activity = (MainActivity)getHost();
        if (activity == null) {
            return;
        }

        // The current category seeds the new plan; after it is saved, the list is reloaded and
        // widgets are refreshed.
        activity.pdm.newPlan(mCategory, plan -> {
            loadPlans();
            DataController.updateWidgets(activity);
        });
    }

    private void updateBar() {
        CategoryBar bar = findViewById(R.id.ctb_plan_bar);
        bar.update(mCategory);
    }

    private void loadPlans() {
        MainActivity activity = (MainActivity)getHost();
        if (activity == null) {
            return;
        }

        // The second query receives mPlans, so its results line up with the plans by index. A null
        // plan list leaves the current list untouched.
        DataController.major(activity).queryPlanList(false, mCategory, 0, 0, plans -> {
            if (plans == null) {
                return;
            }

            mPlans = plans;
            int depoch = STimestamp.getDepoch();
            DataController.major(activity).queryRecordDoneAtList(depoch, mPlans, doneAtList -> {
                // If the done-at query returns null, the list stays empty and every plan is
                // treated as having no done-at time.
                mDoneAtList.clear();
                if (doneAtList != null) {
                    mDoneAtList = doneAtList;
                }

                setupList();
            });
        });
    }

    private void setupList() {
        // Builds the rows in order. Take plans A and D open and B and C finished. Collapsed, this
        // gives header, line, A, D. Expanded, B and C go in at 0 and 1, making i 2, which gives
        // header, B, C, line, A, D.
        int depoch = STimestamp.getDepoch();
        List<SListView.Item> items = new ArrayList<>();
        List<QPlan> finished = new ArrayList<>();
        for (int i = 0; i < mPlans.size(); i++) {
            long doneAt = STimestamp.NULL();
            // Guards against a done-at list shorter than mPlans.
            if (i < mDoneAtList.size()) {
                doneAt = mDoneAtList.get(i);
            }

            QPlan plan = mPlans.get(i);
            if (plan == null) {
                continue;
            }
            if (plan.isFinished(depoch, doneAt)) {
                finished.add(plan);
                continue;
            }

            items.add(PlanListView.newItem(plan, false));
        }

        // add finished
        if (!finished.isEmpty()) {
            int i = 0;
            // count covers every finished plan for the header even when the group is collapsed,
            // while i counts only the rows actually inserted.
            int count = 0;
            for (QPlan plan : finished) {
                if (plan == null) {
                    continue;
                }
                ++count;

                if (!mFinishedListShown) {
                    continue;
                }
                items.add(i++, PlanListView.newItem(plan, true));
            }
            items.add(0, PlanListView.newHeaderItem(count, mFinishedListShown));
            // i + 1 accounts for the header that was just inserted at 0.
            items.add(i + 1, PlanListView.newLineItem());
        }

        PlanListView slv = findViewById(R.id.slv_plan_list);
        slv.setItems(items);
    }

    private void toggleFinishedList() {
        mFinishedListShown = !mFinishedListShown;
        setupList();
    }

    /**
     * Scrolling is re-enabled and the mask hidden even if no menu was open, so this is safe to
     * call from any tap or scroll.
     */
    private boolean closeOptMenu() {
        PlanListView slv = findViewById(R.id.slv_plan_list);
        slv.setScrollEnabled(true);
        findViewById(R.id.v_plan_menu_mask).setVisibility(View.INVISIBLE);

        if (mMomOptMenu != null && mMomOptMenu.opened()) {
            mMomOptMenu.close();
            return true;
        }

        return false;
    }

    private void onItemClick(int index, SListView.Item item) {
        // A header tap toggles the finished group; other rows open the menu only when they carry a
        // plan.
        if (PlanListView.getHeaderData(item) != null) {
            toggleFinishedList();
            return;
        }

        QPlan plan = null;
        PlanListView.ItemData data = PlanListView.getData(item);
        if (data != null) {
            plan = data.plan;
        }
        if (plan != null) {
            toggleOptMenu(plan, index);
        }
    }

    private void toggleOptMenu(QPlan plan, int pos) {
        if (mMomOptMenu == null) {
            return;
        }

        PlanListView slv = findViewById(R.id.slv_plan_list);
        View vMask = findViewById(R.id.v_plan_menu_mask);
        // With the menu already open, any row tap just closes it, even a tap on a different row,
        // and does not open it again.
        if (mMomOptMenu.opened()) {
            mMomOptMenu.close();
            slv.setScrollEnabled(true);
            vMask.setVisibility(View.INVISIBLE);
            return;
        }

        if (plan != null) {
            // The menu is placed at the list's top plus the tapped row's offset.
            float y = slv.getY() + slv.getY(pos);
            mMomOptMenu.setY(y);
            mMomOptMenu.setEventHandler(new SMaskedOptionMenu.EventHandler() {
                @Override
                public void onClick(int index) {
                    // The handler captures this plan and row position, then closes the menu after
                    // running the option.
                    onOptionClick(plan, index, pos);
                    closeOptMenu();
                }

                @Override
                public void onClosed() {
                }
            });
            mMomOptMenu.open();
            slv.setScrollEnabled(false);
            vMask.setVisibility(View.VISIBLE);
        }
    }

    private void onOptionClick(QPlan plan, int index, int pos) {
        if (plan == null) {
            return;
        }

        log("index: " + index);
        switch (index) {
            case OPT_ARCHIVE:
                archivePlan(plan, pos);

                if (mTtvTip != null) {
                    mTtvTip.show(1, 1000);
                }
                break;

            case OPT_EDIT:
                editPlan(plan, pos);
                break;

            case OPT_DELETE:
                deletePlan(plan, pos);
                break;

            case OPT_DETAILS:
                openDetailsDialog(plan, pos);
                break;
        }
    }

    private void archivePlan(QPlan plan, int pos) {
        MainActivity activity = (MainActivity)getHost();
        if (activity == null) {
            return;
        }

        // After archiving, the row is removed locally instead of reloading the list.
        DataController.major(activity).setArchived(plan, true, () -> {
            // Removes the row directly instead of reloading. pos is the row's index in the list
            // items, including header and line rows, not its index in mPlans.
            // mDoneAtList pairs with mPlans by index, so it loses the same entry.
            int i = mPlans.indexOf(plan);
            if (i >= 0 && i < mDoneAtList.size()) mDoneAtList.remove(i);
            mPlans.remove(plan);
            PlanListView slv = findViewById(R.id.slv_plan_list);
            slv.removeItem(pos);
        });
    }

    private void editPlan(QPlan plan, int pos) {
        MainActivity activity = (MainActivity)getHost();
        if (activity == null) {
            return;
        }

        // A save reloads the whole list; deletion from the editor removes just this row, the same
        // way archiving does.
        activity.pdm.editPlan(plan, updated -> {
            loadPlans();
            DataController.updateWidgets(activity);
        }, () -> {
            int i = mPlans.indexOf(plan);
            if (i >= 0 && i < mDoneAtList.size()) mDoneAtList.remove(i);
            mPlans.remove(plan);
            PlanListView slv = findViewById(R.id.slv_plan_list);
            slv.removeItem(pos);

            DataController.updateWidgets(activity);
        });
    }

    private void deletePlan(QPlan plan, int pos) {
        if (mPromptWindow == null) {
            return;
        }

        mPromptWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 1);
        // Only the first button, set up as OK, deletes; any other close does nothing.
        mPromptWindow.setOnWindowClosed(result -> {
            if (result == SPromptWindow.CLOSED_BUTTON1) {
                MainActivity activity = (MainActivity)getHost();
                if (activity == null) {
                    return;
                }

                DataController.major(activity).delPlan(plan, () -> {
                    int i = mPlans.indexOf(plan);
                    if (i >= 0 && i < mDoneAtList.size()) mDoneAtList.remove(i);
                    mPlans.remove(plan);
                    PlanListView slv = findViewById(R.id.slv_plan_list);
                    slv.removeItem(pos);

                    DataController.updateWidgets(activity);
                });
            }
        });
        mPromptWindow.open(0, getString(R.string.del_confirm_question), null);
    }

    private void openDetailsDialog(QPlan plan, int pos) {
        MainActivity activity = (MainActivity)getHost();
        if (activity == null || plan == null) {
            return;
        }

        // One-time plans open the task viewer and repeating plans open the plan viewer. Both edit
        // through editPlan with the same row position, and cancelling reloads the bar and the
        // list.
        if (plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
            ViewTaskDialog.showDialog(activity, plan, new ViewTaskDialog.EventHandler() {
                @Override
                public void toEdit() {
                    editPlan(plan, pos);
                }

                @Override
                public void onCancel() {
                    update();
                }
            });
            return;
        }

        ViewPlanDialog.showDialog(activity, plan, new ViewPlanDialog.EventHandler() {
            @Override
            public void toEdit() {
                editPlan(plan, pos);
            }

            @Override
            public void onCancel() {
                update();
            }
        });
    }
    
    private static void log(String msg) {
        // DEBUG is a compile-time false, so nothing is logged.
        if (DEBUG) {
            LogUtils.log(TAG, msg);
        }
    }
}
