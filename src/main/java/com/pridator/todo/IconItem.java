/*
 * Binds one plan icon choice, or an empty placeholder, to a grid cell: setupView shows the icon,
 * passes taps to an EventHandler and paints the round background. The background uses the plan
 * colour given through setColor only while the item is selected, and the plain icon background
 * otherwise.
 */
package com.pridator.todo;

import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.listview.SListViewItem;

class IconItem extends SListViewItem {
    private static final String TAG = "IconItem";
    private static final boolean DEBUG = false;

    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_EMPTY = 2;

    private final int mIcon;
    private int mColor;
    private EventHandler mEventHandler;
    private boolean mSelected;

    IconItem(int icon) {
        super();

        ViewType = ITEM_TYPE_NORMAL;

        mIcon = icon;
        mColor = 0;
        mSelected = false;
    }

    /**
     * Placeholder cell using item_plan_icon_empty with icon 0; setupView skips any view that
     * layout lacks.
     */
    IconItem() {
        super();

        ViewType = ITEM_TYPE_EMPTY;

        mIcon = 0;
        mColor = 0;
        mSelected = false;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray result = new SparseIntArray();
        result.put(ITEM_TYPE_NORMAL, R.layout.item_plan_icon_unit);
        result.put(ITEM_TYPE_EMPTY, R.layout.item_plan_icon_empty);
        return result;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        ImageView iv = view.findViewById(R.id.item_iv_item);
        if (iv != null) {
            QPlan.showIcon(iv, mIcon);
            iv.setOnClickListener(v1 -> {
                if (mEventHandler != null) mEventHandler.onClick(this, view);
            });
        }

        RoundView rv = view.findViewById(R.id.item_rv_bg);

        if (rv != null) {
            int color;
            // Colour 0, the starting value, counts as unset: a selected item with colour 3 gets
            // QPlan.getColor(3), but with colour 0, or when unselected, it gets colorIconBg.
            if (mSelected && mColor > 0) color = QPlan.getColor(mColor);
            else color = ContextCompat.getColor(rv.getContext(), R.color.colorIconBg);
            rv.setColor(color);
            rv.setStroke(mSelected ? ContextCompat.getColor(view.getContext(), R.color.colorIconStroke) : Color.TRANSPARENT, 1);
        }
    }

    private static void log(String s) {
    }

    interface EventHandler {
        void onClick(IconItem item, View view);
    }

    int getIcon() {
        return mIcon;
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Stored only; it shows on the next setupView call, and only while the item is selected.
     */
    void setColor(int color) {
        mColor = color;
    }
}
