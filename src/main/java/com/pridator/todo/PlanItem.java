/*
 * Binds one row of the plan list: a plan unit, a header counting finished plans with an open or
 * closed arrow, a divider line, or an empty bottom row. The two constructors make units and
 * headers, and the private one is reached only through newLineItem and newBottomItem, which set
 * ViewType afterwards. setupView branches on whether a plan is present, so headers, lines and
 * empty rows all take the header branch and rely on the null checks for views their layouts lack.
 * Clicks are forwarded to an EventHandler that is read only at click time.
 */
package com.pridator.todo;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

class PlanItem extends SListViewItem {
    private static final String TAG = "PlanItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_HEADER = 2;
    private static final int ITEM_TYPE_LINE = 3;
    private static final int ITEM_TYPE_EMPTY = 4;

    interface EventHandler {
        void onClick(PlanItem item, View view);
    }

    private QPlan mPlan;
    private final boolean mFinished;
    private int mNum;
    private boolean mOpened;
    private EventHandler mEventHandler;

    PlanItem(QPlan plan, boolean finished) {
        ViewType = ITEM_TYPE_NORMAL;
        mPlan = plan;
        mFinished = finished;
    }

    PlanItem(int num, boolean opened) {
        ViewType = ITEM_TYPE_HEADER;
        mPlan = null;
        mFinished = false;
        mNum = num;
        mOpened = opened;
    }
    
    /**
     * Leaves ViewType unset; the static factories must assign it before the item is used.
     */
    private PlanItem() {
        mPlan = null;
        mFinished = false;
    }
    
    static PlanItem newLineItem() {
        PlanItem item = new PlanItem();
        item.ViewType = ITEM_TYPE_LINE;
        return item;
    }
    
    static PlanItem newBottomItem() {
        PlanItem item = new PlanItem();
        item.ViewType = ITEM_TYPE_EMPTY;
        return item;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();

        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_plan_unit);
        layouts.put(ITEM_TYPE_HEADER, R.layout.item_plan_header);
        layouts.put(ITEM_TYPE_LINE, R.layout.item_plan_line);
        layouts.put(ITEM_TYPE_EMPTY, R.layout.item_plan_empty);

        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;

        View v = view.findViewById(R.id.item_lay_item);
        if (v != null) {
            v.setOnClickListener(v1 -> {
                // The handler is looked up when the click happens, so setEventHandler may be
                // called before or after the view is bound.
                if (mEventHandler != null) mEventHandler.onClick(PlanItem.this, view);
            });
        }

        if (mPlan != null) {
            CardColorIndexView cciv = view.findViewById(R.id.item_cciv_color);
            if (cciv != null) {
                cciv.setCornerRadius(7.5f);
                cciv.setColor(mPlan.getColor());
            }

            ImageView icon = view.findViewById(R.id.item_iv_icon);
            RoundView roundIcon = view.findViewById(R.id.item_rv_icon);
            if (roundIcon != null) roundIcon.setStroke(Color.TRANSPARENT, 0);
            mPlan.showIcon(icon, roundIcon);

            TextView tv = view.findViewById(R.id.item_tv_title);
            if (tv != null) {
                if (mFinished) tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorSubText));
                else tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorMajorText));
                tv.setText(mPlan.title);
            }

            tv = view.findViewById(R.id.item_tv_repeat);
            // One-time plans show their dates, repeating plans a short repeat summary.
            if (tv != null) tv.setText(mPlan.repeat == QPlan.REPEAT_TYPE_ONE_TIME ? mPlan.getDatesString(view.getContext()) : mPlan.getRepeatShortString(view.getContext()));

            tv = view.findViewById(R.id.item_tv_remind);
            if (tv != null) {
                if (mPlan.remind) tv.setVisibility(View.VISIBLE);
                else tv.setVisibility(View.GONE);
                // The reminder clock is set even when the view is hidden, so showing it later
                // needs no rebind.
                tv.setText(SDateTime.getClockString(view.getContext(), mPlan.remindClock));
            }
        } else {
            // Reached by header, line and empty rows alike; views missing from a layout are
            // skipped by the null checks.
            TextView tv = view.findViewById(R.id.item_tv_num);
            if (tv != null) {
                tv.setText(view.getContext().getString(R.string.finished_list_label) + " (" + mNum + ")");
            }

            ImageView iv = view.findViewById(R.id.item_iv_more);
            if (iv != null) {
                // The arrow points up while the finished list is open and down while it is closed;
                // setOpened only changes the flag, so the row must be rebound to update the arrow.
                if (mOpened) iv.setImageResource(R.drawable.img_cal_pullup_g);
                else iv.setImageResource(R.drawable.img_cal_pulldown_g);
            }
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * A header built with a count of 0 is not reported as a header, and neither are line or empty
     * rows.
     */
    boolean isHeader() {
        return (mPlan == null) && (mNum > 0);
    }

    boolean isUnit() {
        return mPlan != null;
    }

    void setOpened(boolean opened) {
        mOpened = opened;
    }

    QPlan getPlan() {
        return mPlan;
    }

    /**
     * The first call builds a new QPlan from the argument. Later calls run copy on the existing
     * object, so the reference returned by getPlan stays the same object once it is set.
     */
    void setPlan(QPlan plan) {
        if (mPlan == null) {
            mPlan = new QPlan(plan);
        } else {
            mPlan.copy(plan);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
