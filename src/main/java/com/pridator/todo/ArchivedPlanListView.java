/*
 * Renders archived plans as a list, one row per ItemData holding a plan and its completion count.
 * Every row uses one layout, and itemViewOnUpdate fills in its colour bar, grayscale icon, title,
 * completion text and date range. With no rows, the list shows a message in the sub-text colour.
 * ArchivedPlanActivity builds the ItemData objects and reads them back through getData when a row
 * is tapped.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SImageView;

public class ArchivedPlanListView extends SListView {
    private static final String TAG = "ArchivedPlanListView";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    public ArchivedPlanListView(Context context) {
        this(context, null);
    }

    public ArchivedPlanListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArchivedPlanListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        // Every row is inflated from this one layout.
        setDefaultItemType(R.layout.item_archived_plan_unit);
    }

    @Override
    protected int selectMax() {
        // Returns 0 as the selection maximum for the base list; taps are handled by the activity's
        // item click callback.
        return 0;
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        String message = getContext().getString(R.string.not_found_archived_plan);
        EmptyUIConfig uiConfig = new EmptyUIConfig(0, message);
        // The empty-state message is tinted with colorSubText.
        uiConfig.setup(ContextCompat.getColor(getContext(), R.color.colorSubText), 0);
        return uiConfig;
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, String tag) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        QPlan plan = (data != null) ? data.plan : null;
        int count = (data != null) ? data.completeCount : 0;
        // Rows whose data or plan is missing are left as they are.
        if ((view == null) || (plan == null)) return;
        CardColorIndexView vCci = view.findViewById(R.id.item_cciv_color);
        if (vCci != null) {
            vCci.setCornerRadius(7.5f);
            vCci.setColor(plan.getColor());
        }
        SImageView vImg = view.findViewById(R.id.item_iv_icon);
        RoundView vRnd = view.findViewById(R.id.item_rv_icon);
        if (vRnd != null) vRnd.setStroke(Color.TRANSPARENT, 0);
        // Icons are always drawn in grayscale, and the round view's stroke is cleared to
        // transparent.
        vImg.setGrayscaleMode(true);
        plan.showIcon(vImg, vRnd);
        TextView vText = view.findViewById(R.id.item_tv_title);
        if (vText != null) vText.setText(plan.title);
        // The completion text is built from the count the activity paired with this plan.
        String infoText = QPlan.getComplInfoString(view.getContext(), count);
        vText = view.findViewById(R.id.item_tv_info);
        if (vText != null) vText.setText(infoText);
        vText = view.findViewById(R.id.item_tv_date);
        if (vText != null) {
            vText.setText(plan.getDatesString(view.getContext()));
        }
    }

    /**
     * Row payload: the plan plus its completion count, as looked up by plan id in the activity's
     * query.
     */
    static public class ItemData {
        QPlan plan;
        int completeCount;

        ItemData(QPlan plan_, int count_) {
            plan = plan_;
            completeCount = count_;
        }
    }

    /**
     * Returns null for a null item; otherwise returns the item's data as ItemData.
     */
    static ItemData getData(Item item) {
        return (item != null) ? item.getData(ItemData.class) : null;
    }
}
