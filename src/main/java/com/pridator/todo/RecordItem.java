/*
 * Binds one record row for a task or check-in list. A ChkBtnController owned by the item handles
 * the done button and decides the done, delayed and highlighting states that the rest of the row
 * reads. setupView attaches the row click, then update fills the icon, title, time and info text
 * from the record, its plan and the controller. The controller calls back into update to redraw
 * the row, and reports done changes to the item's EventHandler.
 */
package com.pridator.todo;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.SDashLine;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.listview.SListViewItem;

class RecordItem extends SListViewItem {
    private static final String TAG = "RecordItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_TASK = 1;
    private static final int ITEM_TYPE_CHKIN = 2;

    interface EventHandler {
        void onClick(RecordItem item);
        void onCheckedChanged(boolean checked, RecordItem item);
    }

    private final QTask mRecord;
    /**
     * One controller per item, kept across rebinds so its state matches the row shown.
     */
    private final ChkBtnController mCbc = new ChkBtnController();
    private EventHandler mEventHandler;

    RecordItem (int pattern, QTask record) {
        // Any pattern other than check-ins, including unknown values, uses the task layout.
        if (pattern == Category.PATTERN_CHECK_INS) ViewType = ITEM_TYPE_CHKIN;
        else ViewType = ITEM_TYPE_TASK;
        mRecord = record;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();

        layouts.put(ITEM_TYPE_TASK, R.layout.item_record_task);
        layouts.put(ITEM_TYPE_CHKIN, R.layout.item_record_chkin);

        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;
        View v;

        v = view.findViewById(R.id.item_lay_item);
        v.setOnClickListener(v1 -> {
            if (mEventHandler != null) mEventHandler.onClick(RecordItem.this);
        });

        // All state-dependent drawing lives in update so the controller's onUpdate callback can
        // redraw the row without re-adding the click listener.
        update(view);
    }

    private void update(View parent) {
        // A record without a plan leaves the row as inflated, since title, icon and repeat text
        // all come from the plan.
        if (mRecord == null) return;
        if (mRecord.plan == null) return;

        ImageView ivChkBtn = parent.findViewById(R.id.item_iv_done);
        // The done button image is passed as both controller views, and the third view slot is
        // left null.
        mCbc.update(ivChkBtn, ivChkBtn, null, mRecord, new ChkBtnController.EventHandler() {
            @Override
            public void onDoneChanged() {
                // The checked flag is derived from doneAt after the controller changes it: any
                // positive doneAt counts as checked.
                if (mEventHandler != null) mEventHandler.onCheckedChanged(mRecord.doneAt > 0, RecordItem.this);
            }

            @Override
            public void onUpdate() {
                // Redraws against the same parent view that was bound, so the row's views must
                // still belong to this item.
                update(parent);
            }
        });

        View bg = parent.findViewById(R.id.item_lay_item);
        // Delayed records get the alternate item background.
        if (bg != null) bg.setBackgroundResource(mCbc.isDelayed() ? R.drawable.xml_item_bg_a : R.drawable.xml_item_bg);

        SImageView iv = parent.findViewById(R.id.item_siv_icon);
        RoundView roundIcon = parent.findViewById(R.id.item_rv_icon);
        if ((roundIcon != null) && (iv != null)) {
            roundIcon.setStroke(Color.TRANSPARENT, 0);
            if (mCbc.isDone()) {
                roundIcon.setColor(QPlan.getArchivedColor());
                QPlan.showIcon(iv, mRecord.plan.icon);
                iv.setGrayscaleMode(true);
            } else {
                mRecord.plan.showIcon(iv, roundIcon);
                iv.setGrayscaleMode(false);
            }
        }
        View lay = parent.findViewById(R.id.item_lay_icon);
        if (lay != null) {
            // Highlighted rows scale the icon by 1.1; the title size below matches, 16.0 * 1.1 =
            // 17.6.
            if (mCbc.isHighlighting()) {
                lay.setScaleX(1.1f);
                lay.setScaleY(1.1f);
            } else {
                lay.setScaleX(1.0f);
                lay.setScaleY(1.0f);
            }
        }

        lay = parent.findViewById(R.id.item_lay_head);
        // The head background is cleared (resource 0) unless the record is done.
        if (lay != null) lay.setBackgroundResource(mCbc.isDone() ? R.drawable.xml_item_head_bg : 0);

        SDashLine dashLine = parent.findViewById(R.id.item_sdl_dash_line);
        if (dashLine != null) {
            if (mCbc.isDone()) {
                dashLine.setVisibility(View.INVISIBLE);
            } else {
                dashLine.setColor(ContextCompat.getColor(parent.getContext(), R.color.colorDashLine));
                dashLine.setVisibility(View.VISIBLE);
            }
        }

        String clockStr = mRecord.getClockString(parent.getContext());
        STextView stv = parent.findViewById(R.id.item_stv_title);
        if (stv != null) {
            int color;
            if (mCbc.isDone()) color = ContextCompat.getColor(parent.getContext(), R.color.colorSubText);
            else color = ContextCompat.getColor(parent.getContext(), R.color.colorMajorText);
            stv.setTextColor(color);
            String text = "";
            // Task rows prefix the title with the clock string and a space, e.g. "08:00" and "Run"
            // give "08:00 Run"; an empty clock gives just "Run", and check-in rows never get a
            // prefix.
            if (mRecord.pattern != Category.PATTERN_CHECK_INS) {
                text = clockStr;
                if (!text.isEmpty()) text += " ";
            }
            text += mRecord.plan.title;
            stv.setText(text);
            // The title is crossed out both when done and while highlighted.
            stv.setCrossOutLine(mCbc.isDone() || mCbc.isHighlighting());
            if (mCbc.isHighlighting()) stv.setTextSize(17.6f);
            else stv.setTextSize(16.0f);
        }
        stv = parent.findViewById(R.id.item_stv_time);
        if (stv != null) {
            stv.setText(clockStr);
        }
        TextView tv = parent.findViewById(R.id.item_tv_info);
        if (tv != null) {
            String text;
            if (mCbc.isDone()) {
                DataController dc = DataController.getInstance(parent.getContext());
                int completedCount = 0;
                if (mRecord.plan != null) completedCount = dc.getCompletedCount(mRecord.plan, mRecord.depoch);
                // The "X" in the check_in_info text is replaced by the plan's completed count up
                // to this record's depoch, e.g. a count of 5 puts "5" in its place.
                text = parent.getContext().getString(R.string.check_in_info).replace("X", "" + completedCount);
            } else {
                // Unfinished one-time plans show their dates, repeating plans the full repeat
                // description.
                text = mRecord.plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME ? mRecord.plan.getDatesString(parent.getContext()) : mRecord.plan.getRepeatString(parent.getContext());
            }
            tv.setText(text);
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    QTask getRecord() {
        return mRecord;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
