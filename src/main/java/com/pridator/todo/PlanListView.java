/*
 * Renders a list of plans in three row kinds: plan rows backed by ItemData, a finished-section
 * header backed by HeaderData, and a separator line with no data. init registers a layout and an
 * update callback for each kind. The static factories wrap data into Item objects for the caller
 * to load into the list. The update callbacks read that data back through getData and
 * getHeaderData, and they still work when data or child views are missing.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;

public class PlanListView extends SListView {
    private static final String TAG = "PlanListView";
    private static final boolean DEBUG = false;

    /**
     * Type keys passed to addItemType; the factories must use the same values so each row gets its
     * registered layout and callback.
     */
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_LINE = 2;

    public PlanListView(Context context) {
        this(context, null);
    }

    public PlanListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Plan rows use the default item type and are bound by itemViewOnUpdate. The line type
        // gets a null callback because its layout has nothing that varies per row.
        setDefaultItemType(R.layout.item_plan_unit);
        setTailMarginItemType(R.layout.item_plan_tail_margin);
        addItemType(ITEM_TYPE_HEADER,
                R.layout.item_plan_header,
                this::headerItemViewOnUpdate);
        addItemType(ITEM_TYPE_LINE, R.layout.item_plan_line, null);
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        // The empty state shows the not-found message in the secondary text color.
        String s = getContext().getString(R.string.not_found_plan);
        EmptyUIConfig config = new EmptyUIConfig(0, s);
        config.setup(ContextCompat.getColor(getContext(), R.color.colorSubText), 0);
        return config;
    }

    @Override
    protected void itemViewOnUpdate(View convertView, Item item, String payload) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        final QPlan plan = data != null ? data.plan : null;
        final boolean isDone = data != null && data.isDone;
        // Rows whose item carries no ItemData are left as they are. Every child lookup below is
        // null-checked, so a layout that lacks one of the views still has the rest filled in.
        if (convertView != null && plan != null) {
            CardColorIndexView cciv = convertView.findViewById(R.id.item_cciv_color);
            if (cciv != null) {
                cciv.setCornerRadius(7.5f);
                cciv.setColor(plan.getColor());
            }

            ImageView iv = convertView.findViewById(R.id.item_iv_icon);
            RoundView rv = convertView.findViewById(R.id.item_rv_icon);
            if (rv != null) {
                // Clears the stroke before showIcon sets the fill, so the icon circle shows only
                // the plan color.
                rv.setStroke(Color.TRANSPARENT, 0);
            }
            plan.showIcon(iv, rv);

            TextView tvTitle = convertView.findViewById(R.id.item_tv_title);
            if (tvTitle != null) {
                // Finished plans get the secondary text color and the others get the main text
                // color.
                tvTitle.setTextColor(isDone ?
                        ContextCompat.getColor(convertView.getContext(), R.color.colorSubText)
                        : ContextCompat.getColor(convertView.getContext(), R.color.colorMajorText));
                tvTitle.setText(plan.title);
            }

            TextView tvRepeat = convertView.findViewById(R.id.item_tv_repeat);
            if (tvRepeat != null) {
                // One-time plans show their date or date range. Repeating plans show the short
                // repeat summary, such as the weekly form that shortens four or more days to
                // first...last.
                tvRepeat.setText(plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME ?
                        plan.getDatesString(convertView.getContext())
                        : plan.getRepeatShortString(convertView.getContext()));
            }

            TextView tvRemind = convertView.findViewById(R.id.item_tv_remind);
            if (tvRemind != null) {
                // The reminder label is hidden when reminders are off, but its text is still
                // refreshed from remindClock.
                if (plan.remind) {
                    tvRemind.setVisibility(VISIBLE);
                } else {
                    tvRemind.setVisibility(GONE);
                }

                tvRemind.setText(STimestamp.getClockString(plan.remindClock));
            }
        }
    }

    /**
     * Binds the finished-section header; when the item has no HeaderData, the count shows 0 and
     * the arrow shows as closed.
     */
    protected void headerItemViewOnUpdate(View convertView, Item item, String payload) {
        log("headerItemViewOnUpdate");
        HeaderData data = getHeaderData(item);
        final int num = data != null ? data.num : 0;
        final boolean opened = data != null && data.opened;
        if (convertView != null) {
            TextView tvNum = convertView.findViewById(R.id.item_tv_num);
            if (tvNum != null) {
                // The label text is the finished label followed by the count in parentheses, so
                // num 3 gives the label plus " (3)".
                tvNum.setText(convertView.getContext().getString(R.string.finished_list_label)
                        + " (" + num + ")");
            }
            ImageView iv = convertView.findViewById(R.id.item_iv_more);
            if (iv != null) {
                // Shows the pull-up arrow when the section is open and the pull-down arrow when it
                // is closed.
                if (opened) {
                    iv.setImageResource(R.drawable.img_cal_pullup_g);
                } else {
                    iv.setImageResource(R.drawable.img_cal_pulldown_g);
                }
            }
        }
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View convertView, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    /**
     * Payload of a header row: num is the count shown and opened picks the arrow.
     */
    static class HeaderData {
        int num;
        boolean opened;

        HeaderData(int num, boolean opened) {
            this.num = num;
            this.opened = opened;
        }
    }

    /**
     * Payload of a plan row; isDone changes only the title color.
     */
    public static class ItemData {
        QPlan plan;
        boolean isDone;

        ItemData(QPlan plan, boolean isDone) {
            this.plan = plan;
            this.isDone = isDone;
        }
    }

    static Item newHeaderItem(int num, boolean opened) {
        HeaderData data = new HeaderData(num, opened);
        return new Item(ITEM_TYPE_HEADER, data);
    }

    static Item newLineItem() {
        return new Item(ITEM_TYPE_LINE, null);
    }

    /**
     * Builds a plan row. No type is passed, unlike the header and line factories, and
     * itemViewOnUpdate reads the ItemData back.
     */
    static Item newItem(QPlan plan, boolean isDone) {
        ItemData data = new ItemData(plan, isDone);
        return new Item(data);
    }

    /**
     * A null item gives null; otherwise the payload is looked up by class, so each getter expects
     * an item built by its matching factory.
     */
    static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    static HeaderData getHeaderData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(HeaderData.class);
    }

    private static void log(String text) {
    }
}
