/*
 * Lays out colour swatches in a horizontal grid, four per line. Each item's data holds a colour id
 * that QPlan.getColor turns into the swatch colour, and the selected item gets a visible stroke.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class ColorsGridView extends SListView {
    private static final String TAG = "ColorsGridView";
    private static final boolean DEBUG = false;

    public static class ItemData {
        /**
         * An id passed through QPlan.getColor when drawing, not a ready colour value.
         */
        final int color;

        public ItemData(int color) {
            this.color = color;
        }
    }

    public ColorsGridView(Context context) {
        this(context, null);
    }

    public ColorsGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_plan_color_unit);
    }

    @Override
    protected int gridNum() {
        return 4;
    }

    @Override
    protected boolean isVertical() {
        return false;
    }

    @Override
    protected void itemViewOnUpdate(View convertView, Item item, String tag) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        // Without data the swatch falls back to id 0.
        int colorId = 0;
        if (data != null) {
            colorId = data.color;
        }
        if (convertView != null) {
            // Assumes the item layout contains item_rv_item, since the result is used without a
            // null check.
            RoundView rv = convertView.findViewById(R.id.item_rv_item);
            rv.setColor(QPlan.getColor(colorId));
            // Unselected swatches still get a stroke of width 1.f, in transparent, so every swatch
            // is stroked with the same width and only the stroke colour marks the selection.
            int bgColor = Color.TRANSPARENT;
            if (item != null && item.isSelected()) {
                bgColor = ContextCompat.getColor(convertView.getContext(), R.color.colorIconStroke);
            }
            rv.setStroke(bgColor, 1.f);
        }
    }

    static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    private static void log(String msg) {
    }
}
