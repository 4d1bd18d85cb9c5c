/*
 * Binds a category to one of four row layouts: a menu entry, a list row, an edit row with delete
 * and sn buttons, or an append row with no category. setupView wires the row tap to EventHandler
 * and the delete and sn taps to OptHandler with an OPT_ code, then fills the name, icon and sn
 * badge. Selection and deletability are plain flags read at bind time, so changes show only once
 * the row is bound again.
 */
package com.pridator.todo;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.listview.SListViewItem;

class CategoryItem extends SListViewItem {
    private static final String TAG = "CategoryItem";
    private static final boolean DEBUG = false;

    final static int ITEM_TYPE_MENU = 1;
    final static int ITEM_TYPE_LIST = 2;
    final static int ITEM_TYPE_EDIT = 3;
    private final static int ITEM_TYPE_APPEND = 4;

    /**
     * Codes passed to OptHandler.onClick to say which button in the row was tapped.
     */
    final static int OPT_DELETE = 0;
    final static int OPT_SN = 1;

    private final Category mCategory;
    private EventHandler mEventHandler;
    private OptHandler mOptHandler;
    private boolean mSelected;
    private boolean mDeletable;

    CategoryItem(Category category, int type) {
        super();

        // Any other type, ITEM_TYPE_APPEND included, falls back to ITEM_TYPE_LIST, so an append
        // row can only come from the no-argument constructor.
        if (type != ITEM_TYPE_MENU && type != ITEM_TYPE_LIST && type != ITEM_TYPE_EDIT) {
            type = ITEM_TYPE_LIST;
        }

        ViewType = type;
        mCategory = category;
        mSelected = false;
        mDeletable = true;
    }

    /**
     * Append row: with no category, setupView stops after the row tap listener; mDeletable keeps
     * Java's default false.
     */
    CategoryItem() {
        super();

        ViewType = ITEM_TYPE_APPEND;
        mCategory = null;
        mSelected = false;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray result = new SparseIntArray();
        result.put(ITEM_TYPE_MENU, R.layout.item_category_menu);
        result.put(ITEM_TYPE_LIST, R.layout.item_category_unit);
        result.put(ITEM_TYPE_EDIT, R.layout.item_category_edit);
        result.put(ITEM_TYPE_APPEND, R.layout.item_category_append);
        return result;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        View v = view.findViewById(R.id.item_lay_item);
        if (v != null) {
            log("item_lay_item found! " + mSelected);
            v.setOnClickListener(v1 -> {
                log("onclick: " + mSelected);
                if (mEventHandler != null) mEventHandler.onClick(this, view);
            });
        }

        log("type: " + ViewType);

        if (mCategory == null) return;

        TextView tv = view.findViewById(R.id.item_tv_name);
        if (tv != null) {
            log("name: " + mCategory.getName());
            int color = getNameTextColor(tv);
            if (color != 0) tv.setTextColor(color);
            String name = mCategory.getName();
            // An empty name shows the library's default label instead of a blank row.
            if (name.isEmpty()) {
                tv.setText(view.getContext().getString(R.string.slib_default));
            } else {
                tv.setText(name);
            }
        }

        ImageView iv = view.findViewById(R.id.item_iv_icon);
        mCategory.showIcon(iv);

        v = view.findViewById(R.id.item_sib_remove);
        if (v != null) {
            v.setOnClickListener(v1 -> {
                if (mOptHandler != null) mOptHandler.onClick(OPT_DELETE, this);
            });
            // INVISIBLE rather than GONE, so the button keeps its space and the row's layout does
            // not shift.
            if (mDeletable) v.setVisibility(View.VISIBLE);
            else v.setVisibility(View.INVISIBLE);
        }

        v = view.findViewById(R.id.item_lay_sn);
        if (v != null) {
            v.setOnClickListener(v1 -> {
                if (mOptHandler != null) mOptHandler.onClick(OPT_SN, this);
            });
        }
        tv = view.findViewById(R.id.item_tv_sn);
        if (tv != null) {
            String num;
            // For example sn 3 shows "3", while sn 0 or any negative value shows "?".
            if (mCategory.sn > 0) num = "" + mCategory.sn;
            else num = "?";
            int color;
            int resId;
            // Selection swaps both the badge background drawable and its text colour.
            if (mSelected) {
                color = ContextCompat.getColor(view.getContext(), R.color.colorMajorText);
                resId = R.drawable.xml_item_bg_s;
            } else {
                color = ContextCompat.getColor(view.getContext(), R.color.colorMinorText);
                resId = R.drawable.xml_item_bg_d;
            }
            tv.setBackgroundResource(resId);
            tv.setTextColor(color);
            tv.setText(num);
        }
    }

    /**
     * Returns 0 for every type but the menu type, and setupView treats 0 as leaving the current
     * text colour; in menu rows the accent colour marks the selected entry.
     */
    private int getNameTextColor(TextView tv) {
        int color = 0;
        if (ViewType == ITEM_TYPE_MENU) {
            if (mSelected) color = ContextCompat.getColor(tv.getContext(), R.color.colorAccent);
            else color = ContextCompat.getColor(tv.getContext(), R.color.colorSubText);
        }
        return color;
    }

    private static void log(String s) {
    }

    interface EventHandler {
        void onClick(CategoryItem item, View view);
    }

    interface OptHandler {
        void onClick(int opt, CategoryItem item);
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    void setOptHandler(OptHandler handler) {
        mOptHandler = handler;
    }

    Category getCategory() {
        return mCategory;
    }

    boolean isSelected() {
        return mSelected;
    }

    /**
     * Only stores the flag; the views change on the next setupView call.
     */
    void setSelected(boolean s) {
        mSelected = s;
    }

    void setDeletable(boolean deletable) {
        mDeletable = deletable;
    }
}
