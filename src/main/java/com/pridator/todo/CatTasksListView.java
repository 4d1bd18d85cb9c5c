/*
 * Shows one collapsible row per category, each holding its own nested list of that category's
 * tasks. newItem wraps a CatTasks in ItemData and picks the check-in row type when the category
 * uses the check-in pattern. On bind, itemViewOnUpdate fills the title, restores the collapsed
 * state kept in ItemData and fills the nested list as either a ChkInGridView or a TaskListView.
 * Completion counts keyed by plan id, and three callbacks, are set from outside and passed down to
 * or called from the nested lists.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class CatTasksListView extends SListView {
    private static final String TAG = "CatTasksListView";
    private static final boolean DEBUG = false;
    /**
     * Row type for check-in categories; every other category uses the default row type registered
     * in init.
     */
    private static final int ITEM_TYPE_CHKIN = 1;

    public static class ItemData {
        final CatTasks catTasks;
        /**
         * Collapsed state of this row; it lives on the data rather than on the view, so it
         * survives the row being rebound.
         */
        boolean closed = false;

        ItemData(CatTasks catTasks) {
            this.catTasks = catTasks;
        }
    }

    interface TouchedCallback {
        void onTouched();
    }

    interface DoneChangedCallback {
        void onDoneChanged(QTask tsk);
    }

    interface TaskClickCallback {
        void onTaskClick(QTask tsk);
    }

    /**
     * False until setItems gets a non-null list; it chooses between loading text and not-found
     * text when the list is empty.
     */
    private boolean mDataReady = false;

    private TouchedCallback mTouchedCallback;
    private DoneChangedCallback mDoneChangedCallback;
    private TaskClickCallback mTaskClickCallback;
    /**
     * Completed counts keyed by plan id; they are read only when a row is bound, so a new array
     * shows up on the next bind.
     */
    private SparseIntArray mCompleteCounts;

    public CatTasksListView(Context context) {
        this(context, null);
    }

    public CatTasksListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CatTasksListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reports a selection limit of zero to the base list.
     */
    @Override
    protected int selectMax() {
        return 0;
    }

    /**
     * Both category row layouts are filled by itemViewOnUpdate; the check-in layout is registered
     * under ITEM_TYPE_CHKIN, which newItem picks for check-in categories.
     */
    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_cts_tasks_unit);
        setTailMarginItemType(R.layout.item_cts_tail_margin);
        addItemType(ITEM_TYPE_CHKIN, R.layout.item_cts_chkins_unit, this::itemViewOnUpdate);
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        String str;
        if (mDataReady)
            str = getContext().getString(R.string.not_found_record);
        else
            str = getContext().getString(R.string.slib_loading);
        EmptyUIConfig euic = new EmptyUIConfig(0, str);
        euic.setup(ContextCompat.getColor(getContext(), R.color.colorSubText), 0);
        return euic;
    }

    /**
     * A null list means still loading: an empty list is shown with loading text. Any non-null
     * list, even an empty one, marks data ready, so the not-found text appears instead.
     */
    @Override
    public void setItems(List<Item> items) {
        if (items == null) {
            mDataReady = false;
            super.setItems(new ArrayList<>());
        } else {
            mDataReady = true;
            super.setItems(items);
        }
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String tag) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        if (v == null || data == null || data.catTasks == null || data.catTasks.category == null)
            return;
        TextView tvTitle = v.findViewById(R.id.item_tv_title);
        View lvList = v.findViewById(R.id.item_slv_list);
        if (tvTitle == null || lvList == null)
            return;

        updateTitle(tvTitle, data.catTasks.category, data.closed);
        // Tapping the title flips the stored closed flag, redraws the arrow icon, hides or shows
        // the nested list, then notifies the touched callback.
        tvTitle.setOnClickListener((view) -> {
            if (data == null)
                return;
            data.closed = !data.closed;
            if (data.catTasks != null)
                updateTitle(tvTitle, data.catTasks.category, data.closed);
            updateListVisibility(lvList, data.closed);
            if (mTouchedCallback != null)
                mTouchedCallback.onTouched();
        });
        updateListVisibility(lvList, data.closed);

        // This branch must agree with the row type chosen in newItem, because each setup method
        // casts the item_slv_list view to a different list class.
        if (data.catTasks.category.pattern == Category.PATTERN_CHECK_INS) {
            setupChkInList(v, data.catTasks.tasks);
        } else {
            setupTaskList(v, data.catTasks.tasks);
        }
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View v, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    private void updateTitle(TextView tvTitle, Category cat, boolean closed) {
        if (tvTitle == null || cat == null)
            return;

        // An empty display name falls back to the default string; the arrow shows pull-down when
        // closed and pull-up when open.
        String str = cat.getName();
        if (str.isEmpty())
            str = tvTitle.getContext().getString(R.string.slib_default);
        tvTitle.setText(str);

        int iconRes;
        if (closed)
            iconRes = R.drawable.img_pulldown_b;
        else
            iconRes = R.drawable.img_pullup_b;
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
    }

    private void updateListVisibility(View lvList, boolean closed) {
        if (lvList == null)
            return;

        if (closed)
            lvList.setVisibility(GONE);
        else
            lvList.setVisibility(VISIBLE);
    }

    /**
     * Null tasks are skipped here, while setupTaskList keeps them with a count of zero. Counts
     * come from mCompleteCounts by plan id; SparseIntArray.get returns 0 for a missing id, so
     * tasks without a stored count show zero.
     */
    private void setupChkInList(View v, List<QTask> tasks) {
        if (v == null)
            return;
        ChkInGridView lvList = v.findViewById(R.id.item_slv_list);
        List<ChkInGridView.ItemData> data = new ArrayList<>();
        if (tasks != null) {
            for (QTask tsk : tasks) {
                if (tsk != null) {
                    int count = 0;
                    if (tsk.plan != null && mCompleteCounts != null)
                        count = mCompleteCounts.get(tsk.plan.id);
                    data.add(new ChkInGridView.ItemData(tsk, count));
                }
            }
        }
        lvList.setData(data);
        // The done callback is handed over at bind time, so a later change reaches only rows bound
        // afterwards; the touched and click callbacks are read inside the listeners at click time.
        lvList.setDoneChangedCallback(mDoneChangedCallback);
        lvList.setItemClickCallback((position, item) -> {
            if (mTouchedCallback != null)
                mTouchedCallback.onTouched();

            // The clicked item's task is taken out with TaskListView.getData, and the click
            // callback fires only when a task is found.
            TaskListView.ItemData itemData = TaskListView.getData(item);
            QTask tsk = null;
            if (itemData != null)
                tsk = itemData.tsk;
            if (tsk != null && mTaskClickCallback != null)
                mTaskClickCallback.onTaskClick(tsk);
        });
        // Taps on empty space in the nested list count as a touch too.
        lvList.setOnBlankClickListener((view) -> {
            if (mTouchedCallback != null)
                mTouchedCallback.onTouched();
        });
    }

    private void setupTaskList(View v, List<QTask> tasks) {
        if (v == null)
            return;
        TaskListView lvList = v.findViewById(R.id.item_slv_list);
        List<TaskListView.ItemData> data = new ArrayList<>();
        if (tasks != null) {
            for (QTask tsk : tasks) {
                // A null task, a task without a plan, or a missing counts array all give a count
                // of zero.
                int count = (tsk != null && tsk.plan != null && mCompleteCounts != null) ? mCompleteCounts.get(tsk.plan.id) : 0;
                data.add(new TaskListView.ItemData(tsk, count));
            }
        }
        lvList.setData(data);
        lvList.setDoneChangedCallback(mDoneChangedCallback);
        lvList.setItemClickCallback((position, item) -> {
            if (mTouchedCallback != null)
                mTouchedCallback.onTouched();

            TaskListView.ItemData itemData = TaskListView.getData(item);
            QTask tsk = null;
            if (itemData != null)
                tsk = itemData.tsk;
            if (tsk != null && mTaskClickCallback != null)
                mTaskClickCallback.onTaskClick(tsk);
        });
        lvList.setOnBlankClickListener((view) -> {
            if (mTouchedCallback != null)
                mTouchedCallback.onTouched();
        });
    }

    void setTouchedCallback(TouchedCallback cb) {
        mTouchedCallback = cb;
    }

    void setDoneChangedCallback(DoneChangedCallback cb) {
        mDoneChangedCallback = cb;
    }

    void setTaskClickCallback(TaskClickCallback cb) {
        mTaskClickCallback = cb;
    }

    /**
     * Stores the reference without rebinding any row; the counts apply when rows are next bound.
     */
    void setCompleteCounts(SparseIntArray counts) {
        mCompleteCounts = counts;
    }

    /**
     * Tasks-pattern categories and null inputs both get the default row type.
     */
    static Item newItem(CatTasks catTasks) {
        ItemData data = new ItemData(catTasks);
        if (catTasks != null && catTasks.category != null
                && catTasks.category.pattern == Category.PATTERN_CHECK_INS)
            return new Item(ITEM_TYPE_CHKIN, data);
        else
            return new Item(data);
    }

    /**
     * Returns null for a null item; otherwise the item's data read as ItemData.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        else
            return item.getData(ItemData.class);
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
