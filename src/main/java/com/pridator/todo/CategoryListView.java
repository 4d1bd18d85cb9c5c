/*
 * List view for categories that uses a default unit row plus menu, edit and append rows, each
 * registered in init with its own update callback. Static factories wrap a Category in ItemData
 * and pick the row type, and getData unwraps it again. doItemViewOnUpdate fills every row type
 * except append, setting the name, icon, remove button and serial number, and skips views that a
 * layout lacks. The remove button and the serial-number area report OPT_DELETE or OPT_SN with the
 * row's Item through OptionCallback. selectMax returns whatever setSelMax stored.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class CategoryListView extends SListView {
    private static final String TAG = "CategoryListView";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_MENU = 1;
    private static final int ITEM_TYPE_EDIT = 2;
    private static final int ITEM_TYPE_APPEND = 3;

    /**
     * Option codes passed to OptionCallback.onOption.
     */
    static final int OPT_DELETE = 0;
    static final int OPT_SN = 1;

    interface OptionCallback {
        void onOption(int opt, Item item);
    }

    private OptionCallback mOptionCallback;
    /**
     * Returned from selectMax; it stays 0 until setSelMax is called.
     */
    private int mSelMax;

    public CategoryListView(Context context) {
        this(context, null);
    }

    public CategoryListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_category_unit);
        addItemType(ITEM_TYPE_MENU, R.layout.item_category_menu, this::menuItemViewOnUpdate);
        addItemType(ITEM_TYPE_EDIT, R.layout.item_category_edit, this::editItemViewOnUpdate);
        addItemType(ITEM_TYPE_APPEND, R.layout.item_category_append, this::appendItemViewOnUpdate);
    }

    @Override
    protected int selectMax() {
        return mSelMax;
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, String command) {
        // Default unit rows are filled without the menu text coloring.
        doItemViewOnUpdate(view, item, false);
    }

    protected void menuItemViewOnUpdate(View view, Item item, String command) {
        log("menuItemViewOnUpdate");
        doItemViewOnUpdate(view, item, true);
    }

    protected void editItemViewOnUpdate(View view, Item item, String command) {
        log("editItemViewOnUpdate");
        doItemViewOnUpdate(view, item, false);
    }

    /**
     * Append rows get no data binding; newItem() creates them with null data.
     */
    protected void appendItemViewOnUpdate(View view, Item item, String command) {
        log("appendItemViewOnUpdate");
    }

    private void doItemViewOnUpdate(View view, Item item, boolean menu) {
        log("itemViewOnUpdate");
        Category cat = null;
        boolean removable = true;
        ItemData data = CategoryListView.getData(item);
        if (data != null) {
            cat = data.cat;
            removable = data.deletable;
        }
        // Rows without ItemData or without a category, such as the append row, keep their layout
        // as it is.
        if (view == null || cat == null) return;
        boolean selected = item.isSelected();

        TextView name = view.findViewById(R.id.item_tv_name);
        if (name != null) {
            log("name: " + cat.getName());
            // A color of 0 leaves the name color as the layout sets it. Only menu rows recolor the
            // name: accent when selected, sub text otherwise.
            int color = 0;
            if (menu) {
                if (selected) {
                    color = ContextCompat.getColor(getContext(), R.color.colorAccent);
                } else {
                    color = ContextCompat.getColor(getContext(), R.color.colorSubText);
                }
            }
            if (color != 0) {
                name.setTextColor(color);
            }
            String nameStr = cat.getName();
            // An empty name, such as the blank first entry that CategoryBubble adds, is shown as
            // the default label string instead.
            if (nameStr.isEmpty()) {
                nameStr = view.getContext().getString(R.string.slib_default);
            }
            name.setText(nameStr);
        }
        ImageView icon = view.findViewById(R.id.item_iv_icon);
        cat.showIcon(icon);
        View remove = view.findViewById(R.id.item_sib_remove);
        if (remove != null) {
            // The listener is set again on every bind, so it always reports the Item this view
            // currently shows.
            remove.setOnClickListener(v -> {
                if (mOptionCallback != null) {
                    mOptionCallback.onOption(OPT_DELETE, item);
                }
            });
            // INVISIBLE keeps the button's space, so rows line up whether or not they can be
            // deleted. Items built with ItemData(cat) are not deletable.
            if (removable) {
                remove.setVisibility(VISIBLE);
            } else {
                remove.setVisibility(INVISIBLE);
            }
        }
        View sn = view.findViewById(R.id.item_lay_sn);
        if (sn != null) {
            sn.setOnClickListener(v -> {
                if (mOptionCallback != null) {
                    mOptionCallback.onOption(OPT_SN, item);
                }
            });
        }
        TextView snText = view.findViewById(R.id.item_tv_sn);
        if (snText != null) {
            // A serial number above 0 is shown as text; 0 or a negative value shows a question
            // mark.
            String snStr = cat.sn > 0 ? cat.sn + "" : "?";
            int color, bkg;
            if (selected) {
                color = ContextCompat.getColor(view.getContext(), R.color.colorMajorText);
                bkg = R.drawable.xml_item_bg_s;
            } else {
                color = ContextCompat.getColor(view.getContext(), R.color.colorMinorText);
                bkg = R.drawable.xml_item_bg_d;
            }
            snText.setBackgroundResource(bkg);
            snText.setTextColor(color);
            snText.setText(snStr);
        }
    }

    void setOptionCallback(OptionCallback optionCallback) {
        mOptionCallback = optionCallback;
    }

    void setSelMax(int selMax) {
        mSelMax = selMax;
    }

    static Item newItem() {
        return new Item(ITEM_TYPE_APPEND, null);
    }

    static Item newItem(Category cat) {
        ItemData data = new ItemData(cat);
        return new Item(data);
    }

    static Item newMenuItem(Category cat) {
        ItemData data = new ItemData(cat);
        return new Item(ITEM_TYPE_MENU, data);
    }

    static Item newEditItem(Category cat, boolean removable) {
        ItemData data = new ItemData(cat, removable);
        return new Item(ITEM_TYPE_EDIT, data);
    }

    static ItemData getData(Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }

    /**
     * Payload attached to each Item. deletable controls the remove button and is false unless set
     * through the two-argument constructor.
     */
    public static class ItemData {
        Category cat;
        boolean deletable;

        ItemData(Category cat) {
            this.cat = cat;
            deletable = false;
        }

        ItemData(Category cat, boolean deletable) {
            this.cat = cat;
            this.deletable = deletable;
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
