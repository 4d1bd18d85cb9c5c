/*
 * Shows check-in tasks in a two-column grid of item_cts_chkin rows. Each row's data is an ItemData
 * built from a task and its completion count, and drawing is handed to
 * TaskListView.tskItemViewOnUpdate, the same routine task rows use. The callback stored by
 * setDoneChangedCallback is passed along on every row update, so it should be set before rows are
 * drawn.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.list.SListView;

public class ChkInGridView extends SListView {
    private static final String TAG = "ChkInGridView";
    private static final boolean DEBUG = false;

    /**
     * Stays null until setDoneChangedCallback is called, and is then handed unchanged to each row
     * update.
     */
    private CatTasksListView.DoneChangedCallback mDoneChangedCallback;

    public static class ItemData extends TaskListView.ItemData {
        ItemData(QTask tsk, int completeCount) {
            super(tsk, completeCount);
        }
    }

    public ChkInGridView(Context context) {
        this(context, null);
    }

    public ChkInGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChkInGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_cts_chkin);
    }

    @Override
    protected int gridNum() {
        return 2;
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected void itemViewOnUpdate(View convertView, Item item, String tag) {
        log("itemViewOnUpdate");
        // With no item or no data the row is still drawn, with a null task, a count of 0 and a
        // null controller.
        ItemData data = getData(item);
        QTask tsk = null;
        int completeCount = 0;
        ChkBtnController cbc = null;
        if (data != null) {
            tsk = data.tsk;
            completeCount = data.completeCount;
            cbc = data.cbc;
        }
        TaskListView.tskItemViewOnUpdate(convertView, tsk, completeCount, cbc, mDoneChangedCallback);
    }

    void setDoneChangedCallback(CatTasksListView.DoneChangedCallback callback) {
        mDoneChangedCallback = callback;
    }

    /**
     * A null item gives null rather than an exception, which itemViewOnUpdate relies on for its
     * defaults.
     */
    static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    private static void log(String msg) {
    }
}
