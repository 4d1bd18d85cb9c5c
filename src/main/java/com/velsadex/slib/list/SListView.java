/*
 * Stacks a RecyclerView and a centred empty-state TextView in one FrameLayout, and adapts an
 * in-memory list of Item objects to the RecyclerView. Data arrives either whole through setItems
 * or setData, or in pages from a DataLoader. checkLoadMore asks for the next page from scroll
 * events and after each page, and a serial number makes pages from a replaced source be dropped.
 * Every data change ends in updateEmptyView, so the empty view follows both the item list and the
 * loading flag. Selection is kept in each Item and reaches the rows as a CMD_SEL_CHANGED payload,
 * so only rows whose flag changed are rebound.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List or grid of Items on a RecyclerView. Subclasses register their row layouts in init(): the
 * default type, an optional tail-margin row after the last item, and extra types with their own
 * updater. With no items, the view from emptyUIConfig() shows instead.
 */
public abstract class SListView extends FrameLayout {
    /**
     * Type 0 rows use the default layout and itemViewOnUpdate, and so does any item whose type was
     * never registered with addItemType.
     */
    public static final int ITEM_TYPE_DEFAULT = 0;
    /**
     * The adapter reports this view type only for the position after the last item, so subclasses
     * must not register -1 as an extra type.
     */
    private static final int ITEM_TYPE_TAIL_MARGIN = -1;

    /** Update command for a selection change; a plain (full) update has no command. */
    protected static final String CMD_SEL_CHANGED = "CMD_SEL_CHANGED";

    /**
     * Type and payload are fixed at construction, while the selection flag is changed only by
     * SListView through setSelected and item clicks.
     */
    public static class Item {
        private final int mType;
        private final Object mData;
        private boolean mSelected = false;

        public Item(Object data) {
            this(ITEM_TYPE_DEFAULT, data);
        }

        public Item(int type, Object data) {
            mType = type;
            mData = data;
        }

        /** The data when it is a clazz, else null. */
        public <T> T getData(Class<T> clazz) {
            // Returns null both when the data is null and when it is of another class. For
            // example, an Item holding an Integer returns null for getData(String.class).
            return clazz.isInstance(mData) ? clazz.cast(mData) : null;
        }

        public boolean isSelected() {
            return mSelected;
        }
    }

    /** Text (and image above it) shown while the list has no items. */
    public static class EmptyUIConfig {
        final int imageResId;
        final String text;
        /**
         * updateEmptyView skips a 0 colour, so a colour applied by an earlier config stays on the
         * TextView.
         */
        int textColor = 0;
        float textSize = 0;

        public EmptyUIConfig(int imageResId, String text) {
            this.imageResId = imageResId;
            this.text = text;
        }

        /** Text colour and size in sp; 0 keeps the default. */
        public void setup(int textColor, float textSize) {
            this.textColor = textColor;
            this.textSize = textSize;
        }
    }

    /**
     * Binds one registered extra row type, with command following the same rule as
     * itemViewOnUpdate: null for a full bind, otherwise CMD_SEL_CHANGED.
     */
    public interface ItemViewUpdater {
        void onUpdate(View view, Item item, String command);
    }

    public interface ItemClickCallback {
        void onItemClick(int position, Item item);
    }

    public interface OnBlankClickListener {
        void onBlankClick(View view);
    }

    public interface ScrollStateCallback {
        void onScrollStateChanged(boolean scrolling);
    }

    public interface DataCallback {
        void onDataLoad(List<Item> items);
    }

    public interface DataLoader {
        /**
         * start is the number of items already held and num is the page size. The callback may run
         * later or before load returns, and a page delivered after the source was replaced is
         * ignored.
         */
        void load(int start, int num, DataCallback callback);
    }

    /**
     * Holds the layout and binder for one extra type, stored in mItemTypes under its type number.
     */
    private static class ItemType {
        final int layoutResId;
        final ItemViewUpdater updater;

        ItemType(int layoutResId, ItemViewUpdater updater) {
            this.layoutResId = layoutResId;
            this.updater = updater;
        }
    }

    private final RecyclerView mRecyclerView;
    private final TextView mEmptyView;
    private final Adapter mAdapter = new Adapter();
    private final ListLayoutManager mLayoutManager;
    private final List<Item> mItems = new ArrayList<>();
    /**
     * Holds only the extra types; the default type and the tail row keep their layouts in the two
     * fields below.
     */
    private final SparseArray<ItemType> mItemTypes = new SparseArray<>();
    private int mDefaultLayoutResId = 0;
    /**
     * A value of 0 turns the tail row off, as checked in hasTailMargin.
     */
    private int mTailMarginLayoutResId = 0;

    private ItemClickCallback mItemClickCallback;
    private OnBlankClickListener mOnBlankClickListener;
    private ScrollStateCallback mScrollStateCallback;
    /**
     * True only while setScrollEnabled stops a scroll, which keeps that state change away from the
     * scroll callback.
     */
    private boolean mStoppingScroll = false;

    private DataLoader mDataLoader;
    private int mPageSize;
    private int mPrefetch;
    /**
     * Set from a load request until its matching page arrives. While set, it blocks a second
     * request and keeps the empty view hidden.
     */
    private boolean mLoading = false;
    /**
     * Set by an empty or null page, and cleared only by setDataCallback.
     */
    private boolean mNoMoreData = false;
    /** Bumped by every new data source, so a late page of an old source is dropped. */
    private int mLoadSerial = 0;

    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(GONE);
        mEmptyView.setOnClickListener(this::blankClicked);
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // init() runs from this constructor, before any subclass constructor body or field
        // initializer. The same holds for gridNum() and isVertical() just below, so subclass
        // fields are not yet set when they run.
        init();

        // GridLayoutManager needs at least one span, so a gridNum() below 1 gives a single-column
        // list, or a single-row list when horizontal.
        mLayoutManager = new ListLayoutManager(context, Math.max(1, gridNum()),
                isVertical() ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each item takes one cell and the tail row spans the whole line. With 3 columns
                // and 5 items, positions 0 to 4 take 1 span each and position 5 takes 3.
                return position < mItems.size() ? 1 : mLayoutManager.getSpanCount();
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap that lands on no child view, such as the space past the last row, is
                // reported as a blank click.
                if (mRecyclerView.findChildViewUnder(e.getX(), e.getY()) == null) {
                    blankClicked(mRecyclerView);
                }
                return false;
            }
        });
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false leaves the touch with the RecyclerView; the detector only
                // watches the events.
                return false;
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Dragging and settling both report true, and idle reports false.
                if (mScrollStateCallback != null && !mStoppingScroll) {
                    mScrollStateCallback.onScrollStateChanged(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step re-checks the prefetch distance, which is how paging advances
                // as the user scrolls.
                checkLoadMore();
            }
        });

        // There are no items yet at this point, so the empty view shows whenever emptyUIConfig()
        // supplies a config.
        updateEmptyView();
    }

    // ---- subclass hooks ----

    /** Registers the item types. */
    protected abstract void init();

    /** Most items selectable at once; 0 = no selection. */
    protected int selectMax() {
        return 1;
    }

    /** Null = nothing shown while empty. Asked again on every data change. */
    protected EmptyUIConfig emptyUIConfig() {
        return null;
    }

    /** Binds a default-type row; command is null for a full update, else what changed. */
    protected abstract void itemViewOnUpdate(View view, Item item, String command);

    protected void tailMarginItemViewOnUpdate(View view, Item item) {
    }

    /** Columns (or rows for a horizontal grid). */
    protected int gridNum() {
        return 1;
    }

    protected boolean isVertical() {
        return true;
    }

    protected void setDefaultItemType(int layoutResId) {
        mDefaultLayoutResId = layoutResId;
    }

    protected void setTailMarginItemType(int layoutResId) {
        mTailMarginLayoutResId = layoutResId;
    }

    /** An extra row type; a null updater binds nothing. */
    protected void addItemType(int type, int layoutResId, ItemViewUpdater updater) {
        mItemTypes.put(type, new ItemType(layoutResId, updater));
    }

    protected boolean cmdNone(String command) {
        return command == null || command.isEmpty();
    }

    // ---- data ----

    public void setItems(List<Item> items) {
        // Dropping the loader and bumping the serial makes onPageLoaded ignore any page still in
        // flight.
        mDataLoader = null;
        mLoading = false;
        mLoadSerial++;
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        mAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /** Each data object becomes a default-type item. */
    public void setData(List<?> data) {
        List<Item> items = new ArrayList<>();
        if (data != null) {
            for (Object o : data) {
                items.add(new Item(o));
            }
        }
        setItems(items);
    }

    /**
     * Pages the items in through loader: pageSize at a time, the next page once at most prefetch
     * items are left below the last visible one; an empty page ends the loading. extra is not used.
     */
    public void setDataCallback(int pageSize, int prefetch, DataLoader loader, Object extra) {
        // The serial is bumped first, so a page requested by the previous source is dropped when
        // it arrives.
        mLoadSerial++;
        mDataLoader = loader;
        mPageSize = pageSize;
        mPrefetch = prefetch;
        mLoading = false;
        mNoMoreData = false;
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        // loadMore sets mLoading before updateEmptyView runs, so the empty view stays hidden until
        // the first page returns. If the loader answers synchronously, onPageLoaded has already
        // cleared mLoading by then.
        loadMore();
        updateEmptyView();
    }

    private void loadMore() {
        // At most one request is in flight at a time, and none is made after the source has
        // reported its end.
        if (mDataLoader == null || mLoading || mNoMoreData) return;
        mLoading = true;
        // The serial is captured so the callback can tell whether the source it was issued for is
        // still current.
        final int serial = mLoadSerial;
        // Pages follow on from the current count. With pageSize 20, the second request asks for
        // start 20 and num 20.
        mDataLoader.load(mItems.size(), mPageSize, items -> onPageLoaded(serial, items));
    }

    private void onPageLoaded(int serial, List<Item> items) {
        // A stale page is dropped without touching mLoading, because that flag belongs to the
        // current source.
        if (serial != mLoadSerial) return;
        mLoading = false;
        // Only an empty or null page marks the end. A short page that is not empty is appended,
        // and loading may continue.
        if (items == null || items.isEmpty()) {
            mNoMoreData = true;
        }
        if (items != null && !items.isEmpty()) {
            mItems.addAll(items);
            mAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
        // Runs after the new rows are laid out. If those rows do not fill the view, no scroll
        // event will come to request more, so this check keeps paging going.
        post(this::checkLoadMore);
    }

    private void checkLoadMore() {
        // An empty list is skipped because setDataCallback requests the first page itself.
        if (mDataLoader == null || mLoading || mNoMoreData || mItems.isEmpty()) return;
        int last = mLayoutManager.findLastVisibleItemPosition();
        // NO_POSITION is returned while no row is laid out.
        if (last == RecyclerView.NO_POSITION) return;
        // Compares the items remaining below the last visible one with prefetch. With 20 items,
        // prefetch 5 and last visible position 14, 20 - 1 - 14 = 5, which is at most 5, so the
        // next page is requested.
        if (mItems.size() - 1 - last <= mPrefetch) {
            loadMore();
        }
    }

    /** Rebinds every row. */
    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mItems.size()) return;
        mItems.remove(position);
        // The tail row disappears together with the last item, so two adapter positions vanish at
        // once. A full refresh keeps the adapter count consistent where a single removal notice
        // would not.
        if (mItems.isEmpty()) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyItemRemoved(position);
        }
        updateEmptyView();
    }

    // ---- selection ----

    /** Selects only this position (none for an invalid one). */
    public void setSelected(int position) {
        List<Integer> positions = new ArrayList<>();
        positions.add(position);
        setSelected(positions);
    }

    /** Selects these positions, the first selectMax() of them. */
    public void setSelected(List<Integer> positions) {
        int max = selectMax();
        // Clearing first sends a notice only for rows whose flag actually changes.
        for (int i = 0; i < mItems.size(); i++) {
            setItemSelected(i, false);
        }
        int count = 0;
        if (positions != null) {
            for (Integer pos : positions) {
                if (count >= max) break;
                // Skips nulls, out-of-range positions and repeats. With selectMax() 2 and
                // positions [3, 3, 7, 9], items 3 and 7 are selected, the second 3 is skipped and
                // 9 is never reached. A selectMax() of 0 selects nothing.
                if (pos != null && pos >= 0 && pos < mItems.size() && !mItems.get(pos).mSelected) {
                    setItemSelected(pos, true);
                    count++;
                }
            }
        }
    }

    public void notifyAllSelChanged() {
        // Rebinds every item row with the selection command; the tail row lies outside this range
        // and is not rebound.
        mAdapter.notifyItemRangeChanged(0, mItems.size(), CMD_SEL_CHANGED);
    }

    private void setItemSelected(int position, boolean selected) {
        Item item = mItems.get(position);
        if (item.mSelected != selected) {
            item.mSelected = selected;
            // The payload reaches bind as the command, so the row can update its selection look
            // without a full rebind.
            mAdapter.notifyItemChanged(position, CMD_SEL_CHANGED);
        }
    }

    /** In a single-choice list a click moves the selection; wider selections are set by the host. */
    private void clickSelect(int position) {
        // Clicking the item that is already selected changes nothing.
        if (selectMax() == 1 && !mItems.get(position).mSelected) {
            setSelected(position);
        }
    }

    // ---- view ----

    public void setScrollEnabled(boolean enabled) {
        // The layout manager reports that it cannot scroll while this is false, which blocks user
        // drags and flings in both directions.
        mLayoutManager.mScrollEnabled = enabled;
        if (!enabled) {
            // A scroll stopped here is not reported as the user's.
            mStoppingScroll = true;
            mRecyclerView.stopScroll();
            mStoppingScroll = false;
        }
    }

    /** Top of the row at position within this view; 0 when the row is not laid out. */
    public float getY(int position) {
        View v = mLayoutManager.findViewByPosition(position);
        // The row's y is relative to the RecyclerView, so adding the RecyclerView's top gives a
        // position inside this FrameLayout.
        return v != null ? mRecyclerView.getTop() + v.getY() : 0f;
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    public void setItemClickCallback(ItemClickCallback callback) {
        mItemClickCallback = callback;
    }

    public void setOnBlankClickListener(OnBlankClickListener listener) {
        mOnBlankClickListener = listener;
    }

    public void setScrollStateCallback(ScrollStateCallback callback) {
        mScrollStateCallback = callback;
    }

    private void blankClicked(View v) {
        if (mOnBlankClickListener != null) {
            mOnBlankClickListener.onBlankClick(v);
        }
    }

    private void itemClicked(int position) {
        // Ignores positions that no longer index an item.
        if (position < 0 || position >= mItems.size()) return;
        // Selection is updated before the callback runs, so in a single-choice list the callback
        // already sees isSelected() true for the clicked item.
        clickSelect(position);
        if (mItemClickCallback != null) {
            mItemClickCallback.onItemClick(position, mItems.get(position));
        }
    }

    private void updateEmptyView() {
        // A config is requested only while the list is empty and not loading, and the subclass may
        // return a different one on each call.
        EmptyUIConfig config = mItems.isEmpty() && !mLoading ? emptyUIConfig() : null;
        if (config == null) {
            mEmptyView.setVisibility(GONE);
            return;
        }
        mEmptyView.setText(config.text);
        if (config.textColor != 0) {
            mEmptyView.setTextColor(config.textColor);
        }
        if (config.textSize > 0) {
            mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSize);
        }
        // An image resource of 0 puts no drawable above the text.
        mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, config.imageResId, 0, 0);
        mEmptyView.setVisibility(VISIBLE);
    }

    private boolean hasTailMargin() {
        // There is no tail row on an empty list, so one never sits alone behind the empty view.
        return mTailMarginLayoutResId != 0 && !mItems.isEmpty();
    }

    private static class ListLayoutManager extends GridLayoutManager {
        boolean mScrollEnabled = true;

        ListLayoutManager(Context context, int spanCount, int orientation) {
            super(context, spanCount, orientation, false);
        }

        @Override
        public boolean canScrollVertically() {
            return mScrollEnabled && super.canScrollVertically();
        }

        @Override
        public boolean canScrollHorizontally() {
            return mScrollEnabled && super.canScrollHorizontally();
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public int getItemCount() {
            // Adds one position at the end for the tail row when it is enabled.
            return mItems.size() + (hasTailMargin() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= mItems.size()) return ITEM_TYPE_TAIL_MARGIN;
            int type = mItems.get(position).mType;
            // Unregistered types fall back to the default. For example, an item of type 5 with no
            // addItemType(5, ...) uses the default layout and itemViewOnUpdate.
            return mItemTypes.get(type) != null ? type : ITEM_TYPE_DEFAULT;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout;
            if (viewType == ITEM_TYPE_TAIL_MARGIN) {
                layout = mTailMarginLayoutResId;
            } else if (viewType == ITEM_TYPE_DEFAULT) {
                layout = mDefaultLayoutResId;
            } else {
                // Only registered types reach this branch, because getItemViewType maps every
                // other type to the default.
                layout = mItemTypes.get(viewType).layoutResId;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            final Holder holder = new Holder(v);
            v.setOnClickListener(view -> {
                // The position is read at click time because a holder is reused for other rows.
                // NO_POSITION means the row is being removed or the data is mid-refresh.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if (pos < mItems.size()) {
                    itemClicked(pos);
                } else {
                    // A click on the tail row counts as a blank click.
                    blankClicked(view);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            bind(holder, position, null);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position, @NonNull List<Object> payloads) {
            String command = null;
            // A full bind arrives with an empty payload list and leaves command null. When several
            // String payloads are merged, the last one wins.
            for (Object p : payloads) {
                if (p instanceof String) command = (String) p;
            }
            bind(holder, position, command);
        }

        private void bind(Holder holder, int position, String command) {
            View v = holder.itemView;
            if (position >= mItems.size()) {
                // The tail row is bound with a null item.
                tailMarginItemViewOnUpdate(v, null);
                return;
            }
            Item item = mItems.get(position);
            // The view type is recomputed here so that an unregistered item type binds through
            // itemViewOnUpdate.
            int type = getItemViewType(position);
            if (type == ITEM_TYPE_DEFAULT) {
                itemViewOnUpdate(v, item, command);
            } else {
                ItemViewUpdater updater = mItemTypes.get(type).updater;
                // A type registered with a null updater leaves its inflated layout unbound.
                if (updater != null) {
                    updater.onUpdate(v, item, command);
                }
            }
        }
    }
}
