/*
 * Binds one archived plan to a list row inflated from item_archived_plan_unit: setupView fills the
 * colour strip, a greyscale icon, the title, a completed-count line from DataController and the
 * date range, and forwards row taps to an EventHandler set by the owner. The plan object is held
 * for the item's whole lifetime, and setPlan updates it in place rather than replacing it.
 */
package com.pridator.todo;

import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.listview.SListViewItem;

class ArchivedPlanItem extends SListViewItem {
    private static final String TAG = "ArchivedPlanItem";
    private static final boolean DEBUG = false;

    static final int ITEM_TYPE_NORMAL = 1;

    private final QPlan mPlan;
    private EventHandler mEventHandler;

    ArchivedPlanItem(QPlan plan) {
        super();

        ViewType = ITEM_TYPE_NORMAL;

        mPlan = plan;
    }

    /**
     * Keyed by the same constant the constructor stores in ViewType, so this item's view type
     * resolves to its single layout.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray result = new SparseIntArray();
        result.put(ITEM_TYPE_NORMAL, R.layout.item_archived_plan_unit);
        return result;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        View v = view.findViewById(R.id.item_lay_item);
        // The listener is installed before the plan null check, so a row whose plan is null is
        // still clickable and passes this item and the root view to the handler.
        v.setOnClickListener(v1 -> {
            if (mEventHandler != null) mEventHandler.onClick(this, view);
        });

        if (mPlan == null) return;

        CardColorIndexView cciv = view.findViewById(R.id.item_cciv_color);
        if (cciv != null) {
            cciv.setCornerRadius(7.5f);
            cciv.setColor(mPlan.getColor());
        }

        SImageView iv = view.findViewById(R.id.item_iv_icon);
        RoundView rvIconBg = view.findViewById(R.id.item_rv_icon);
        if (rvIconBg != null) {
            rvIconBg.setStroke(Color.TRANSPARENT, 0);
        }
        // The icon background's stroke is cleared before showIcon draws the greyscale icon on it.
        iv.setGrayscaleMode(true);
        mPlan.showIcon(iv, rvIconBg);

        TextView tv = view.findViewById(R.id.item_tv_title);
        if (tv != null) {
            tv.setText(mPlan.title);
        }

        tv = view.findViewById(R.id.item_tv_info);
        if (tv != null) {
            // The count is fetched each time the row is bound, through the shared DataController
            // instance.
            int completed = DataController.getInstance(view.getContext()).getCompletedCount(mPlan);
            tv.setText(QPlan.getComplInfoString(view.getContext(), completed));
        }

        tv = view.findViewById(R.id.item_tv_date);
        if (tv != null) {
            tv.setText(mPlan.getDatesString(view.getContext()));
        }
    }

    private static void log(String s) {
    }

    interface EventHandler {
        void onClick(ArchivedPlanItem item, View view);
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    QPlan getPlan() {
        return mPlan;
    }

    /**
     * Calls copy on the held plan instead of reassigning, since mPlan is final; the shown views
     * change only when setupView runs again.
     */
    void setPlan(QPlan plan) {
        mPlan.copy(plan);
    }
}
