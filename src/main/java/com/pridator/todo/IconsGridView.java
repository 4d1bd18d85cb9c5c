/*
 * A grid list of plan icons set up with gridNum 3 and a non-vertical layout; each item carries an
 * ItemData icon id. On update, an item redraws its icon and then colours its background. Selected
 * items use the plan colour chosen through setColor and get a visible stroke; other items use the
 * default icon background and a transparent stroke. setColor stores the colour id and refreshes
 * the selection look of all items.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class IconsGridView extends SListView {
    private final static boolean DEBUG = false;
    private static void log(String msg) {if (DEBUG) Log.d(TAG, msg);}

    public static class ItemData {
        /**
         * Icon id handed to QPlan.showIcon; items without data show icon 0.
         */
        final int icon;
        public ItemData(int icon) {this.icon = icon;}
    }

    private final static String TAG = "IconsGridView";

    /**
     * Plan colour id for selected items. Zero or below means none has been chosen yet.
     */
    private int mColor;

    public IconsGridView(Context context) {
        this(context, null);
    }

    public IconsGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_plan_icon_unit);
    }

    @Override
    protected void itemViewOnUpdate(View itemView, Item item, String command) {
        log("itemViewOnUpdate");

        ItemData data = getData(item);
        int icon = (data != null) ? data.icon : 0;

        if (itemView == null)
            return;

        // The icon image is reloaded only when no command is given. Any other command still
        // recolours the background and stroke below.
        if (cmdNone(command)) {
            ImageView iv = itemView.findViewById(R.id.item_iv_item);
            if (iv != null)
                QPlan.showIcon(iv, icon);
        }

        boolean selected = item != null && item.isSelected();
        RoundView rv = itemView.findViewById(R.id.item_rv_bg);
        if (rv != null) {
            int color;
            // With mColor at 0, a selected item keeps the default background but still gets the
            // stroke.
            if (selected && (mColor > 0)) {
                color = QPlan.getColor(mColor);
            } else {
                color = ContextCompat.getColor(rv.getContext(), R.color.colorIconBg);
            }
            rv.setColor(color);
            rv.setStroke(selected
                            ?ContextCompat.getColor(itemView.getContext(), R.color.colorIconStroke)
                            :Color.TRANSPARENT,
                    1);
        }
    }

    @Override
    protected boolean isVertical() {return false;}
    @Override
    protected int gridNum() {return 3;}

    /**
     * Stores the id and refreshes only the selection state, so the icons are not reloaded.
     */
    void setColor(int id) {
        mColor = id;
        notifyAllSelChanged();
    }

    static ItemData getData(Item item) {
        if (item == null)
            return null;
        // Returns null for a null item, so callers can pass list items without checking them.
        return item.getData(ItemData.class);
    }
}
