/*
 * Lets the user add, rename, delete and reorder categories. Outside edit mode the list shows every
 * category plus a trailing add row. Pressing Edit numbers the categories in their current order
 * and enters edit mode, where tapping a row's order option adds a copy of it to mSortedCats in tap
 * order; these picks are listed first and preselected. Pressing Done saves the picks first and the
 * rest after them with fresh sort numbers, then reloads and redraws the list once the save
 * completes.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends SActivityBase {
    private static final String TAG = "CategoryActivity";
    private static final boolean DEBUG = false;

    /**
     * Copies of the categories the user picked in edit mode, in pick order; cleared each time edit
     * mode is entered.
     */
    private final List<Category> mSortedCats = new ArrayList<>();
    private List<Category> mCategories;
    private SPromptWindow mPromptWindow;
    /**
     * Edit mode flag; updateBtn and setupList read it to choose the header buttons and the kind of
     * rows.
     */
    private boolean mEditing;

    public static void startActivity(SActivityBase act) {
        if (act == null)
            return;

        Intent it = new Intent(act, CategoryActivity.class);
        act.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_cate_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
        setContentView(R.layout.activity_category, R.id.category_main_view);

        // Categories must be loaded before setupList, which does nothing while the list is null.
        loadCategories();
        mPromptWindow = new SPromptWindow(this);

        findViewById(R.id.sib_cate_back).setOnClickListener((v) -> finish());
        findViewById(R.id.stb_cate_cancel).setOnClickListener((v) -> cancelEdit());
        findViewById(R.id.stb_cate_opt).setOnClickListener((v) -> toggleDoneEdit());

        updateBtn();
        setupList();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open prompt, then leaves edit mode without saving; only
                // otherwise does it fall through to the default handling.
                if (mPromptWindow != null && mPromptWindow.isShowing()) {
                    mPromptWindow.close();
                    return true;
                }

                if (mEditing) {
                    cancelEdit();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadCategories() {
        mCategories = DataController.major(this).getCategories(true);
    }

    private void updateBtn() {
        View sibBack = findViewById(R.id.sib_cate_back);
        View sibCancel = findViewById(R.id.stb_cate_cancel);
        TextView tbOpt = findViewById(R.id.stb_cate_opt);
        int resId;
        if (mEditing) {
            sibBack.setVisibility(View.GONE);
            sibCancel.setVisibility(View.VISIBLE);
            resId = R.string.slib_done;
        } else {
            sibBack.setVisibility(View.VISIBLE);
            sibCancel.setVisibility(View.GONE);
            resId = R.string.slib_edit;
        }
        tbOpt.setText(getString(resId));
    }

    private void setupList() {
        if (mCategories == null)
            return;

        List<SListView.Item> items = new ArrayList<>();
        List<Integer> selections = new ArrayList<>();
        // Selection limit passed to the list: zero outside edit mode, unlimited while editing.
        int selMax = 0;
        // Picks come first and are preselected by position. Example: categories A, B, C with picks
        // C then A give rows C, A, B with selections 0 and 1.
        if (mEditing) {
            int sel = 0;
            for (int i = 0; i < mSortedCats.size(); i++) {
                Category cat = mSortedCats.get(i);
                if (cat != null) {
                    items.add(CategoryListView.newEditItem(cat, !mCategories.isEmpty()));
                    selections.add(sel++);
                }
            }
            selMax = Integer.MAX_VALUE;
        }
        for (int i = 0; i < mCategories.size(); i++) {
            Category cat = mCategories.get(i);
            // Picks were already added above, so skipping them here keeps each category to a
            // single row.
            if (mEditing && inSortedList(cat))
                continue;
            if (cat != null) {
                if (mEditing)
                    items.add(CategoryListView.newEditItem(cat, !mCategories.isEmpty()));
                else
                    items.add(CategoryListView.newItem(cat));
            }
        }
        // The trailing add row carries no category; a click on it outside edit mode opens the
        // dialog to add one.
        if (!mEditing) {
            items.add(CategoryListView.newItem());
        }
        CategoryListView lv = findViewById(R.id.slv_cate_list);
        lv.setSelMax(selMax);
        lv.setItems(items);
        lv.setSelected(selections);
        lv.setItemClickCallback((position, item) -> {
            Category cat = null;
            CategoryListView.ItemData data = CategoryListView.getData(item);
            if (data != null)
                cat = data.cat;

            // Row clicks open the dialog to edit a category only in edit mode, and to add one only
            // outside it.
            if (mEditing && cat != null)
                openEditDialog(cat);
            else if (!mEditing && cat == null)
                openEditDialog(null);
        });
        lv.setOptionCallback((option, item) -> {
            Category cat = null;
            CategoryListView.ItemData data = CategoryListView.getData(item);
            if (data != null)
                cat = data.cat;
            if (cat == null)
                return;
            if (option == CategoryListView.OPT_DELETE)
                deleteCategory(cat);
            else if (option == CategoryListView.OPT_SN)
                toggleSelect(cat);
        });
    }

    /**
     * Matches by id, since picks are copies and not the same objects as those in mCategories.
     */
    private boolean inSortedList(Category cat) {
        if (cat == null)
            return false;
        for (Category cat1 : mSortedCats) {
            if (cat1.id == cat.id)
                return true;
        }
        return false;
    }

    private void cancelEdit() {
        mEditing = false;
        updateBtn();
        setupList();
    }

    private void toggleDoneEdit() {
        // Leaving edit mode does not redraw the list here; saveSn redraws it from the save
        // callback.
        if (mEditing) {
            saveSn();
            mEditing = false;
        } else {
            mSortedCats.clear();
            // Numbers the categories 1 to n in their current order before picking starts.
            rebuildSn(mCategories);
            mEditing = true;
            setupList();
        }
        updateBtn();
    }

    /**
     * Picks get 1 to k in pick order and the rest continue from k+1 in their current order.
     * Example: picks C then A out of A, B, C give C=1, A=2, B=3. The saved list mixes the pick
     * copies with the remaining original objects.
     */
    private void saveSn() {
        int sn = 1;
        for (int i = 0; i < mSortedCats.size(); i++) {
            Category cat = mSortedCats.get(i);
            cat.sn = sn++;
        }

        List<Category> saveCats = new ArrayList<>(mSortedCats);
        for (int i = 0; i < mCategories.size(); i++) {
            Category cat = mCategories.get(i);
            if (inSortedList(cat))
                continue;
            cat.sn = sn++;
            saveCats.add(cat);
        }

        DataController.major(this).saveCategories(saveCats, () -> {
            loadCategories();
            setupList();
        });
    }

    private void rebuildSn(List<Category> cats) {
        if (cats == null)
            return;
        for (int i = 0; i < cats.size(); i++) {
            Category cat = cats.get(i);
            cat.sn = i + 1;
        }
    }

    private void openEditDialog(Category cat) {
        EditCategoryDialog.showDialog(this, cat, (c) -> {
            // A category without a positive id is new and is added; any other is edited.
            if (c.id <= 0)
                DataController.major(this).addCategory(c, () -> {
                    loadCategories();
                    setupList();
                });
            else
                DataController.major(this).editCategory(c, () -> {
                    loadCategories();
                    // Picks are copies made before the edit: they take the stored name and pattern.
                    for (Category pick : mSortedCats) {
                        for (Category cat1 : mCategories) {
                            if (cat1.id == pick.id) {
                                pick.name = cat1.name;
                                pick.pattern = cat1.pattern;
                            }
                        }
                    }
                    setupList();
                });
        });
    }

    private void deleteCategory(Category cat) {
        log("deleteCategory OUT");
        if (mPromptWindow == null)
            return;

        log("deleteCategory IN");
        mPromptWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 1);
        // Only the first button, OK, deletes; both lists are trimmed by id and renumbered only
        // after the delete completes.
        mPromptWindow.setOnWindowClosed((button) -> {
            if (button == SPromptWindow.CLOSED_BUTTON1) {
                DataController.major(this).delCategory(cat, () -> {
                    removeFromList(cat, mCategories);
                    removeFromList(cat, mSortedCats);
                    rebuildSn(mCategories);
                    rebuildSn(mSortedCats);
                    setupList();
                });
            }
        });
        mPromptWindow.open(0, getString(R.string.category_del_confirm_question), null);
    }

    /**
     * Removes the first category with the same id, if there is one.
     */
    private void removeFromList(Category cat, List<Category> cats) {
        if (cat == null || cats == null)
            return;
        for (int i = 0; i < cats.size(); i++) {
            Category cat1 = cats.get(i);
            if (cat1.id == cat.id) {
                cats.remove(i);
                break;
            }
        }
    }

    private void toggleSelect(Category cat) {
        if (inSortedList(cat)) {
            mSortedCats.remove(cat);
        } else {
            // A copy is stored, so renumbering the picks leaves the objects in mCategories
            // unchanged.
            mSortedCats.add(new Category(cat));
        }

        // Picks are renumbered 1 to k after every add or remove, so their numbers stay contiguous.
        int sn = 1;
        for (Category cat1 : mSortedCats) {
            cat1.sn = sn++;
        }

        setupList();
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
