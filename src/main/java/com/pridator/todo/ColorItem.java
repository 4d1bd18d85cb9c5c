/*
 * Binds one palette colour choice to a round swatch from item_plan_color_unit: the fill comes from
 * QPlan.getColor applied to the stored value, a 1-wide stroke marks the selected swatch, and taps
 * go to an EventHandler.
 */
package com.pridator.todo;

import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.listview.SListViewItem;

class ColorItem extends SListViewItem {
    private static final String TAG = "ColorItem";
    private static final boolean DEBUG = false;

    static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Not a colour itself but the value passed to QPlan.getColor; getColor returns it unchanged,
     * so callers get back the same value they constructed with.
     */
    private final int mColor;
    private EventHandler mEventHandler;
    private boolean mSelected;

    ColorItem(int color) {
        super();

        ViewType = ITEM_TYPE_NORMAL;

        mColor = color;
        mSelected = false;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray result = new SparseIntArray();
        result.put(ITEM_TYPE_NORMAL, R.layout.item_plan_color_unit);
        return result;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        RoundView rv = view.findViewById(R.id.item_rv_item);

        rv.setColor(QPlan.getColor(mColor));

        rv.setStroke(mSelected ? ContextCompat.getColor(view.getContext(), R.color.colorIconStroke) : Color.TRANSPARENT, 1);
        rv.setOnClickListener(v1 -> {
            if (mEventHandler != null) mEventHandler.onClick(this, view);
        });
    }

    private static void log(String s) {
    }

    interface EventHandler {
        void onClick(ColorItem item, View view);
    }

    int getColor() {
        return mColor;
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Stored only; the stroke changes on the next setupView call.
     */
    void setSelected(boolean selected) {
        mSelected = selected;
    }
}
