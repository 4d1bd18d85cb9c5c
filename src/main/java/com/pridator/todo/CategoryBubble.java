/*
 * Pop-up bubble that lists a blank entry plus every category in a single-choice CategoryListView.
 * show(Category, ...) records the current category and passes through the overridden show, which
 * shifts the anchor by fixed dp gaps and mirrors x for right-to-left layouts. goingToShow rebuilds
 * the list each time the bubble opens and preselects the entry whose name matches the recorded
 * category. A tap on an entry reports its Category to the EventHandler and hides the bubble.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

import java.util.ArrayList;
import java.util.List;

public class CategoryBubble extends SBubbleBase {
    private static final String TAG = "CategoryBubble";
    private static final boolean DEBUG = false;

    /**
     * Offsets in dp added to the anchor point before the base class places the bubble.
     */
    private static final int GAP_X_IN_DP = 60;
    private static final int GAP_Y_IN_DP = 170;

    private EventHandler mEventHandler;
    /**
     * Category current when the bubble opened. setupList compares names against it, so
     * show(Category, ...) has to set it before the bubble is shown.
     */
    private Category mCategory;

    private boolean mIsRTL;

    public CategoryBubble(Context context) {
        this(context, null);
    }

    public CategoryBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CategoryBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mIsRTL = SScreen.isRTL();
    }

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams bodyParams = new BodyParams();
        int width = 160;
        // The languages listed here get a 180 dp wide body instead of 160 dp; the height is fixed
        // at 200 dp.
        switch (SAppInfo.getLang()) {
            case "in-id":
            case "pt-pt":
            case "tl-ph":
                width = 180;
                break;
        }
        bodyParams.width = SScreen.dp2Px(width);
        bodyParams.height = SScreen.dp2Px(200);
        return bodyParams;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_category_bubble;
    }

    @Override
    protected void goingToShow() {
        // The empty listener makes the bubble body clickable, so taps on it are handled here and
        // do nothing.
        this.setOnClickListener(v -> {
        });
        setupList();
    }

    @Override
    protected void goingToHide() {

    }

    private void setupList() {
        DataController controller = DataController.major(getContext());
        List<Category> cats = controller.getCategories(false);
        // A blank entry with id 0 and an empty name goes first. CategoryListView shows it with the
        // default label string.
        Category cancel = new Category();
        cancel.id = 0;
        cancel.name = "";
        cats.add(0, cancel);
        List<SListView.Item> items = new ArrayList<>();
        // index counts only non-null categories, so it stays equal to the list position. If
        // several names match, the last one wins, and -1 leaves nothing selected.
        int index = 0;
        int selected = -1;
        for (Category cat : cats) {
            if (cat != null) {
                items.add(CategoryListView.newMenuItem(cat));
                if (cat.name != null && cat.name.equals(mCategory.name)) {
                    selected = index;
                }
                index++;
            }
        }
        CategoryListView listView = findViewById(R.id.slv_ctb_list);
        listView.setSelMax(1);
        listView.setItems(items);
        listView.setSelected(selected);
        listView.setItemClickCallback((position, item) -> {
            Category cat = null;
            CategoryListView.ItemData data = CategoryListView.getData(item);
            if (data != null) {
                cat = data.cat;
            }
            if (mEventHandler != null && cat != null) {
                mEventHandler.onItemClick(cat);
            }
            this.hide();
        });
    }

    @Override
    public void show(View parent, float px, float py) {
        if (mIsRTL) {
            // Mirrors x from the right edge. For example, with parent width 1080, px 300 and a gap
            // of 150 px, the result is 1080 - (300 - 150) = 930.
            px = parent.getWidth() - (px - SScreen.dpToPx(GAP_X_IN_DP));
        } else {
            px += SScreen.dpToPx(GAP_X_IN_DP);
        }
        py += SScreen.dpToPx(GAP_Y_IN_DP);
        super.show(parent, px, py);
    }

    /**
     * In right-to-left mode py is added into px before py is reset to 0, so the vertical position
     * comes only from the GAP_Y offset applied in show(View, float, float).
     */
    public void show(Category cat, View parent, float px, float py) {
        mCategory = cat;
        if (mIsRTL) {
            px += py;
        }
        py = 0f;
        this.show(parent, px, py);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onItemClick(Category category);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
