/*
 * Shows the archived plans of one category in a list and lets the user resume, delete or view each
 * one through a pop-up option menu. onCreate and every category-bar change call setupList, which
 * asks DataController for archived plans and their completion counts and hands them to the list as
 * rows. Tapping a row opens the menu beside it. Resume and delete call DataController and, in its
 * callback, remove that row in place instead of reloading the list. closeOptMenu restores
 * scrolling and hides the mask on blank taps, scrolls, category changes, pause and the back key.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SMaskedOptionMenu;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class ArchivedPlanActivity extends SActivityBase {
    private static final String TAG = "ArchivedPlanActivity";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    /**
     * Indices of the option menu entries; onOptionClick acts on 0, 2 and 3 and ignores any other
     * index.
     */
    private static final int OPT_RESUME   = 0;
    private static final int OPT_DELETE   = 2;
    private static final int OPT_DETAILS  = 3;

    /**
     * Category chosen in the category bar; it is null until the bar reports one and is passed
     * as-is to the archived-plan query.
     */
    private Category mCategory;
    private SPromptWindow mPromptWindow;
    private SMaskedOptionMenu mMomOptMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_arch_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
        setContentView(R.layout.activity_archived_plan, R.id.archived_plan_main_view);
        mPromptWindow = new SPromptWindow(this);
        mMomOptMenu = findViewById(R.id.mom_arch_menu);
        findViewById(R.id.sib_arch_back).setOnClickListener(v -> finish());
        findViewById(R.id.v_arch_menu_mask).setOnClickListener(v -> closeOptMenu());
        ((CategoryBar)findViewById(R.id.ctb_arch_bar)).setEventHandler(category -> {
            // A category change closes any open menu before reloading, because the menu's captured
            // plan and row position would no longer match the new list.
            mCategory = category;
            closeOptMenu();
            setupList();
        });
        ArchivedPlanListView list = findViewById(R.id.slv_arch_list);
        list.setItemClickCallback(this::onItemClick);
        list.setOnBlankClickListener(view -> closeOptMenu());
        list.setScrollStateCallback(scrolling -> closeOptMenu());
        // Initial load, with mCategory still null.
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closing the menu before super.onPause means the list is scrollable and the mask hidden
        // when the activity comes back.
        closeOptMenu();
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        // Releases the option menu before the base class tears down.
        if (mMomOptMenu != null) mMomOptMenu.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the prompt, then the option menu; only when neither was open does the
        // key reach the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPromptWindow != null && mPromptWindow.isShowing()) {
                mPromptWindow.close();
                return true;
            }
            if (closeOptMenu()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupList() {
        // The callback builds one ItemData per non-null plan and pairs it with its completion
        // count looked up by plan id, or 0 when no counts are given; a null list yields an empty
        // item list.
        DataController.major(this).queryArchivedPlans(mCategory, 0, 0, (list, counts) -> {
            List<ArchivedPlanListView.ItemData> items = new ArrayList<>();
            if (list != null) {
                for (QPlan plan : list) {
                    if (plan == null) continue;
                    int count = 0;
                    if (counts != null) {
                        count = counts.get(plan.id);
                    }
                    items.add(new ArchivedPlanListView.ItemData(plan, count));
                }
            }
            ((ArchivedPlanListView)findViewById(R.id.slv_arch_list)).setData(items);
        });
    }

    /**
     * Re-enables scrolling and hides the mask even if the menu was already closed; returns true
     * only when it actually closed an open menu, which onKeyDown uses to consume the back key.
     */
    private boolean closeOptMenu() {
        ((ArchivedPlanListView)findViewById(R.id.slv_arch_list)).setScrollEnabled(true);
        findViewById(R.id.v_arch_menu_mask).setVisibility(View.INVISIBLE);
        if ((mMomOptMenu != null) && (mMomOptMenu.opened())) {
            mMomOptMenu.close();
            return true;
        }
        return false;
    }

    /**
     * Rows without ItemData or with a null plan are ignored.
     */
    private void onItemClick(int pos, SListView.Item item) {
        ArchivedPlanListView.ItemData data = ArchivedPlanListView.getData(item);
        QPlan plan = (data != null) ? data.plan : null;
        if (plan != null) {
            toggleOptMenu(plan, pos);
        }
    }

    /**
     * Tapping any row while the menu is open only closes it, so a second tap is needed to open it
     * for a row.
     */
    private void toggleOptMenu(QPlan plan, int pos) {
        if (mMomOptMenu == null) return;
        ArchivedPlanListView list = findViewById(R.id.slv_arch_list);
        View vMask = findViewById(R.id.v_arch_menu_mask);
        if (mMomOptMenu.opened()) {
            mMomOptMenu.close();
            list.setScrollEnabled(true);
            vMask.setVisibility(View.INVISIBLE);
            return;
        }
        if (plan != null) {
            // plan and pos are captured here, so a chosen option applies to the row that opened
            // the menu.
            // Align the menu with the clicked row
            // Adds the list's own Y to the row's Y within the list. For example, a list at 120 px
            // with a row at 300 px puts the menu at 420 px.
            float menuY = list.getY() + list.getY(pos);
            mMomOptMenu.setY(menuY);
            mMomOptMenu.setEventHandler(new SMaskedOptionMenu.EventHandler() {
                @Override
                public void onClick(int index) {
                    onOptionClick(plan, pos, index);
                    // The menu closes after every option, whichever was chosen.
                    closeOptMenu();
                }

                @Override
                public void onClosed() {}
            });
            // While the menu is open the list stops scrolling, and the mask catches taps outside
            // the menu and closes it.
            mMomOptMenu.open();
            list.setScrollEnabled(false);
            vMask.setVisibility(View.VISIBLE);
        }
    }

    private void onOptionClick(QPlan plan, int pos, int index) {
        if (plan != null) {
            log("index: " + index);
            if (index == OPT_RESUME) {
                resumePlan(plan, pos);
            } else if (index == OPT_DELETE) {
                deletePlan(plan, pos);
            } else if (index == OPT_DETAILS) {
                openDetailsDialog(plan);
            }
        }
    }

    /**
     * Unarchives the plan; once DataController reports completion, the row at pos is removed and
     * widgets are updated via DataController.updateWidgets.
     */
    private void resumePlan(QPlan plan, int pos) {
        if (plan == null) return;
        DataController.major(this).setArchived(plan, false, () -> {
            ((ArchivedPlanListView)findViewById(R.id.slv_arch_list)).removeItem(pos);
            DataController.updateWidgets(this);
        });
    }

    /**
     * Asks for confirmation first: only the first button (OK) deletes the plan, and the row is
     * removed once delPlan's callback runs. Cancelling or closing the prompt any other way leaves
     * the plan untouched.
     */
    private void deletePlan(QPlan plan, int pos) {
        if (plan == null) return;
        log("deletePlan OUT");
        // Without a prompt window nothing is deleted.
        if (mPromptWindow == null) return;
        log("deletePlan IN");
        mPromptWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(result -> {
            if (result == SPromptWindow.CLOSED_BUTTON1) {
                DataController.major(this).delPlan(plan, () -> {
                    ((ArchivedPlanListView)findViewById(R.id.slv_arch_list)).removeItem(pos);
                });
            }
        });
        mPromptWindow.open(0, getString(R.string.del_confirm_question), null);
    }

    private void openDetailsDialog(QPlan plan) {
        if (plan == null) return;
        // One-time plans open the task viewer and every other repeat type opens the plan viewer;
        // both handlers leave cancel and edit empty, so choosing edit from here does nothing.
        if (plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
            ViewTaskDialog.showDialog(this, plan, new ViewTaskDialog.EventHandler() {
                @Override
                public void onCancel() {

                }

                @Override
                public void toEdit() {

                }
            });
        } else {
            ViewPlanDialog.showDialog(this, plan, new ViewPlanDialog.EventHandler() {
                @Override
                public void onCancel() {

                }

                @Override
                public void toEdit() {

                }
            });
        }
    }

    /**
     * A null caller is ignored; the intent carries no extras, so the screen starts with no
     * category selected.
     */
    public static void startActivity(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ArchivedPlanActivity.class);
            activity.startActivity(intent);
        }
    }
}
