/*
 * Binds one collapsible category block that holds a nested list of record rows, or an empty filler
 * block. The constructor picks a check-in or task layout from the category's pattern. setupView
 * wires the touch and title-toggle listeners, then fills the inner SListView with one RecordItem
 * per record. Clicks, check changes, blank taps and scroll starts from the nested list are all
 * relayed to this item's EventHandler, tagged with the row or block they came from. Closing the
 * block only hides the nested list; the records and their rows are kept.
 */
package com.pridator.todo;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class RecordCategoryItem extends SListViewItem {
    private static final String TAG = "RecordCategoryItem";
    private static final boolean DEBUG = false;

    /**
     * Package-visible so other code can tell task, check-in and empty blocks apart by ViewType.
     */
    static final int ITEM_TYPE_TASK = 1;
    static final int ITEM_TYPE_CHKIN = 2;
    static final int ITEM_TYPE_EMPTY = 3;

    interface EventHandler {
        void onItemClick(RecordItem item);
        void onRecordChanged(boolean checked, RecordItem item, RecordCategoryItem cItem);
        void onCloseChanged(boolean closed);
        void onTouched(RecordCategoryItem item);
    }

    private final Category mCategory;
    private final List<QTask> mRecords;
    private boolean mClosed;
    private EventHandler mEventHandler;
    /**
     * Held as a field so the title click listener can toggle the list that the latest bind found.
     */
    private SListView mSlv;

    RecordCategoryItem (Category category, List<QTask> records) {
        // A null category is treated as a task block rather than a check-in block.
        if ((category == null) || (category.pattern == Category.PATTERN_TASKS)) ViewType = ITEM_TYPE_TASK;
        else ViewType = ITEM_TYPE_CHKIN;
        mCategory = category;
        mRecords = records;
        mClosed = false;
    }
    
    RecordCategoryItem() {
        ViewType = ITEM_TYPE_EMPTY;
        mCategory = null;
        mRecords = null;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();

        layouts.put(ITEM_TYPE_TASK, R.layout.item_record_category_task);
        layouts.put(ITEM_TYPE_CHKIN, R.layout.item_record_category_chkin);
        layouts.put(ITEM_TYPE_EMPTY, R.layout.item_record_category_empty);

        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;
        View v;

        v = view.findViewById(R.id.item_lay_item);
        // Any tap on the block, including the empty filler, reports onTouched before anything else
        // is bound.
        v.setOnClickListener(v1 -> {
            if (mEventHandler != null) mEventHandler.onTouched(RecordCategoryItem.this);
        });

        // The empty filler has no category, so it gets no title or list.
        if (mCategory == null) return;    // ITEM_TYPE_EMPTY

        TextView tv = view.findViewById(R.id.item_tv_title);
        mSlv = view.findViewById(R.id.item_slv_list);
        if (tv != null) {
            updateTitle(tv);
            tv.setOnClickListener(v1 -> {
                // Each tap flips the collapsed state, then redraws the arrow, shows or hides the
                // list, and tells the handler the new state.
                mClosed = !mClosed;
                updateTitle(tv);
                if (mSlv != null) updateListVisiblity(mSlv);
                if (mEventHandler != null) mEventHandler.onCloseChanged(mClosed);
            });
        }
        // Visibility is applied before setupList, so an empty record list is hidden even when the
        // block is open.
        if (mSlv != null) {
            updateListVisiblity(mSlv);
            setupList(mSlv);
        }
    }

    private void updateTitle(TextView tv) {
        if (tv == null) return;
        if (mCategory == null) return;
        String msg = mCategory.getName();
        // A category with an empty name falls back to the slib_default string.
        if (msg.isEmpty()) msg = tv.getContext().getString(R.string.slib_default);
        tv.setText(msg);
        // A closed block shows the pull-down arrow and an open block the pull-up arrow.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, mClosed ? R.drawable.img_pulldown_b : R.drawable.img_pullup_b, 0);
    }

    private void updateListVisiblity(SListView v) {
        if (mClosed) v.setVisibility(View.GONE);
        else v.setVisibility(View.VISIBLE);
    }

    private void setupList(SListView slv) {
        if ((mRecords == null) || (mCategory == null) || (mRecords.size() <= 0)) {
            slv.setVisibility(View.GONE);
            return;
        }

        List<SListViewItem> items = new ArrayList<>();
        for (int i = 0; i < mRecords.size(); i ++) {
            // Each row is given the category pattern rather than its own, so every row in a block
            // shares the block's layout type.
            RecordItem item = new RecordItem(mCategory.pattern, mRecords.get(i));
            item.setEventHandler(new RecordItem.EventHandler() {
                @Override
                public void onClick(RecordItem item) {
                    // Relays are forwarded only if a handler is set when the event happens;
                    // onRecordChanged also passes this block so the receiver knows which category
                    // changed.
                    if (mEventHandler != null) mEventHandler.onItemClick(item);
                }

                @Override
                public void onCheckedChanged(boolean checked, RecordItem item) {
                    if (mEventHandler != null) mEventHandler.onRecordChanged(checked, item, RecordCategoryItem.this);
                }
            });
            items.add(item);
        }
        log("size: " + items.size());
        // Taps on the list's blank area and the start of a scroll count as touching this block.
        slv.setOnBlankClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onTouched(RecordCategoryItem.this);
        });
        slv.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView v) {
                if (mEventHandler != null) mEventHandler.onTouched(RecordCategoryItem.this);
            }

            @Override
            public void onEndScroll(SListView v) {

            }

            @Override
            public void onScrolled(SListView v, int pos, int ycrol) {

            }
        });
        // The rows are built anew on each bind, and RecordItem's map supplies their layouts.
        slv.init(items, RecordItem.getLayoutResMap());
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    Category getCategory() {
        return mCategory;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
