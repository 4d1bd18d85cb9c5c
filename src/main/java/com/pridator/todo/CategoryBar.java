/*
 * Builds a horizontal strip of text tabs: one leading tab for all categories, followed by one tab
 * per category from DataController. init inflates the layout and waits until the view has a
 * nonzero height before building the tabs, using a layout-change listener. setupList rebuilds
 * every tab from scratch, and mCurPos holds the selected position, where 0 is the all tab and i +
 * 1 is the category at list index i. A tab click restyles the old and new tab and reports the
 * chosen Category, or null for the all tab, to the EventHandler.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.util.List;

public class CategoryBar extends RelativeLayout {
    private static final String TAG = "CategoryBar";
    private static final boolean DEBUG = false;

    /**
     * Receives tab selections. It may stay null, and then clicks only restyle the tabs.
     */
    private EventHandler mEventHandler;

    /**
     * Selected tab position in the container: 0 for the all tab, otherwise the category's list
     * index plus one.
     */
    private int mCurPos;
    /**
     * True while setupViews still has to run once a layout pass gives the view a height.
     */
    private boolean mLayoutPending;

    public CategoryBar(Context context) {
        this(context, null);
    }

    public CategoryBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CategoryBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.lay_category_bar, this);
        // A view that has only just been constructed reports height 0 here, so the deferred branch
        // below is the usual path.
        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // The listener stays attached, but mLayoutPending limits it to building the tabs once;
        // later rebuilds go through update.
        this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        setupList(null);
    }

    private void setupList(Category curItem) {
        DataController controller = DataController.major(getContext());
        List<Category> items = controller.getCategories(false);
        LinearLayout container = this.findViewById(R.id.lay_ctbv_container);
        // Clearing the old tabs first keeps child indexes equal to tab positions, which the click
        // handler relies on through getChildAt(mCurPos).
        container.removeAllViews();
        // A null curItem selects the all tab; otherwise a matching id picks position i + 1, so a
        // match at list index 2 gives mCurPos 3.
        if (curItem == null) {
            mCurPos = 0;
        } else {
            for (int i = 0; i < items.size(); i++) {
                Category item = items.get(i);
                if (item != null && curItem.id == item.id) {
                    mCurPos = i + 1;
                }
            }
        }
        addChild(container, 0, items);
        for (int i = 0; i < items.size(); i++) {
            addChild(container, i + 1, items);
        }
    }

    /**
     * Maps a tab position to its category. Position 0, or any position out of range, gives null,
     * meaning the all tab; n = 3 returns items.get(2).
     */
    private Category getCategory(List<Category> items, int n) {
        if (n > 0 && n <= items.size()) {
            return items.get(n - 1);
        }
        return null;
    }

    private void addChild(LinearLayout container, int n, List<Category> items) {
        Category item = getCategory(items, n);
        STextView child = new STextView(getContext());
        child.setGravity(Gravity.CENTER);
        child.setPadding(SScreen.dp2Px(18), 0, SScreen.dp2Px(10), 0);
        child.setTypeface(null, Typeface.BOLD);
        child.setTextSize(13);
        // n and item are fixed per tab, while mCurPos is read at click time, so the previously
        // selected tab is looked up and restyled first.
        child.setOnClickListener(v -> {
            if (mCurPos != n) {
                updateChild((STextView) container.getChildAt(mCurPos), false, getCategory(items, mCurPos));
                mCurPos = n;
                updateChild((STextView) container.getChildAt(mCurPos), true, getCategory(items, mCurPos));
                if (mEventHandler != null) {
                    mEventHandler.onSelected(item);
                }
            }
        });
        updateChild(child, mCurPos == n, item);
        container.addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void updateChild(STextView child, boolean selected, Category item) {
        if (child == null) return;
        // A null item is the all tab, and its label comes from the category_all string.
        String name = item == null ? getContext().getString(R.string.category_all) : item.getName();
        int icon = 0;
        if (item != null) {
            // Selected tabs use the full icon and the others the dimmed one; 0 means no icon, and
            // then drawable padding is left as it was.
            icon = selected ? item.getIconRes() : item.getIconResDim();
            if (icon != 0) {
                child.setDrawablePadding(3);
            }
        }
        child.setDrawables(icon, 0);
        int resColor = selected ? R.color.colorMajorText : R.color.colorMinorText;
        child.setTextColor(ContextCompat.getColor(getContext(), resColor));
        child.setText(name);
    }

    /**
     * Rebuilds all tabs from the current data and selects the tab whose category id matches
     * curItem.
     */
    public void update(Category curItem) {
        setupList(curItem);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onSelected(Category item);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
