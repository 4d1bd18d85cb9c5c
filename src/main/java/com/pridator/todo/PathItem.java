/*
 * Binds one row of a dated path list, where each row is a day header, a task record or a bottom
 * filler, picked by which constructor built it. getLayoutResMap gives the list the layout for each
 * view type, and setupView fills whichever of those views the inflated layout contains. The header
 * part runs for every row, and the record part only when a record with a plan is present. Task
 * state comes from QTask.getStatus against the shared static sToday, which is computed lazily once
 * and then reused by every item.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.listview.SListViewItem;

class PathItem extends SListViewItem {
    private static final String TAG = "PathItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_TOP = 1;
    private static final int ITEM_TYPE_NORMAL = 2;
    private static final int ITEM_TYPE_BOTTOM = 3;

    /**
     * Package-visible and shared by all items; setupView fills it only while it is not positive,
     * so a later reset to zero makes the next bind recompute it.
     */
    static int sToday;

    private final QTask mRecord;
    private final int mDepoch;
    private final int mDayStatus;

    /**
     * Record row: depoch stays 0 and status -1, so the header views, if the layout has them, take
     * whatever branch -1 hits in the day-status switch.
     */
    PathItem(QTask record) {
        ViewType = ITEM_TYPE_NORMAL;
        mRecord = record;
        mDepoch = 0;
        mDayStatus = -1;
    }
    /**
     * Day header row carrying the day's depoch value and one of the QTask DAY_STATUS_ codes.
     */
    PathItem(int depoch, int status) {
        ViewType = ITEM_TYPE_TOP;
        mRecord = null;
        mDepoch = depoch;
        mDayStatus = status;
    }

    PathItem() {
        ViewType = ITEM_TYPE_BOTTOM;
        mRecord = null;
        mDepoch = 0;
        mDayStatus = -1;
    }

    /**
     * View-type keys must match the ViewType values the constructors set, or the list cannot find
     * a layout for an item.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();

        layouts.put(ITEM_TYPE_TOP, R.layout.item_path_top);
        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_path_unit);
        layouts.put(ITEM_TYPE_BOTTOM, R.layout.item_path_bottom);

        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;
        View v;
        Context context = view.getContext();

        int dotRes, colorRes = R.color.colorMajorLine;
        int textRes = R.string.on_this_day;
        // Any status value outside the listed cases shows path_no_plan text and a transparent
        // connecting line (colorRes 0).
        switch (mDayStatus) {
            case QTask.DAY_STATUS_NONE:
                dotRes = R.drawable.xml_path_dot_n;
                break;
            case QTask.DAY_STATUS_PARTIAL:
                dotRes = R.drawable.xml_path_dot_p;
                break;
            case QTask.DAY_STATUS_ALL_DONE:
                dotRes = R.drawable.xml_path_dot_a;
                break;
            case QTask.DAY_STATUS_FUTURE:
            case QTask.DAY_STATUS_EMPTY:
                dotRes = R.drawable.xml_path_dot_d;
                break;
            default:
                dotRes = R.drawable.xml_path_dot_d;
                textRes = R.string.path_no_plan;
                colorRes = 0;
                break;
        }

        v = view.findViewById(R.id.item_v_dot_top);
        if (v != null) v.setBackgroundResource(dotRes);

        v = view.findViewById(R.id.item_v_line_top);
        if (v != null) v.setBackgroundColor(colorRes == 0 ? Color.TRANSPARENT : ContextCompat.getColor(context, colorRes));

        TextView tvMsg = view.findViewById(R.id.item_tv_msg);
        if (tvMsg != null) tvMsg.setText(context.getString(textRes) + " [" + QTask.getPrettyDepochString(context, mDepoch) + "]");

        // Header and bottom rows stop here because they have no record; a record whose plan is
        // null also stops, since every later step reads the plan.
        if (mRecord == null) return;
        if (mRecord.plan == null) return;

        if (sToday <= 0) sToday = SDateTime.getDepoch(0L);
        // The same status drives the dot, the icon greying, the title style and the delayed label
        // below, so they always agree.
        QTask.Status status = mRecord.getStatus(sToday);
        View bg = view.findViewById(R.id.item_v_dot);
        if (bg != null) {
            switch (status) {
                case done:
                    bg.setBackgroundResource(R.drawable.xml_dot_all_done);
                    break;
                case ongoing:
                    bg.setBackgroundResource(R.drawable.xml_dot_partial);
                    break;
                case delayed:
                    bg.setBackgroundResource(R.drawable.xml_dot_none);
                    break;
                default:
                    bg.setBackgroundResource(R.drawable.xml_dot_future);
            }
        }

        SImageView iv = view.findViewById(R.id.item_iv_icon);
        RoundView roundIcon = view.findViewById(R.id.item_rv_icon);
        if (roundIcon != null) {
            roundIcon.setStroke(Color.TRANSPARENT, 0);
            if (status == QTask.Status.done) {
                roundIcon.setColor(QPlan.getArchivedColor());
                QPlan.showIcon(iv, mRecord.plan.icon);
                iv.setGrayscaleMode(true);
            } else {
                mRecord.plan.showIcon(iv, roundIcon);
                iv.setGrayscaleMode(false);
            }
        }

        STextView stv = view.findViewById(R.id.item_tv_title);
        if (stv != null) {
            int color;
            if (status == QTask.Status.done) {
                color = ContextCompat.getColor(context, R.color.colorSubText);
                stv.setCrossOutLine(true);
            } else {
                color = ContextCompat.getColor(context, R.color.colorMajorText);
                stv.setCrossOutLine(false);
            }
            stv.setTextColor(color);
            stv.setText(mRecord.plan.title);
        }

        TextView tv = view.findViewById(R.id.item_tv_clock);
        if (tv != null) {
            String msg = "--:--";
            // doneAt is compared with the start of the record's own day; for example, one hour
            // before that start gives (3600/86400)+1 = 1, shown as "-1d".
            if (mRecord.doneAt > 0) {
                int dayBegin = SDateTime.getDayBeginEpoch(mRecord.depoch);
                if (mRecord.doneAt < dayBegin) {
                    int days = ((dayBegin - mRecord.doneAt) / (24 * 60 * 60)) + 1;
                    msg = "-" + days + "d";
                } else if (mRecord.doneAt >= dayBegin + (24 * 60 * 60)) {
                    int days = ((mRecord.doneAt - dayBegin) / (24 * 60 * 60));
                    msg = "+" + days + "d";
                } else {
                    msg = SDateTime.getClockString(context, SDateTime.getClock(mRecord.doneAt));
                }
            } else if (mRecord.plan.remind) {
                msg = SDateTime.getClockString(context, mRecord.plan.remindClock);
            }
            tv.setText(msg);
        }

        TextView tvStatus = view.findViewById(R.id.item_tv_status);
        if (tvStatus != null) {
            if (status == QTask.Status.delayed) {
                // Check-in records and plain tasks use different wording for the same delayed
                // state.
                String text = context.getString(mRecord.pattern == Category.PATTERN_CHECK_INS ? R.string.not_checked_in : R.string.unfinished);
                tvStatus.setText(text);
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.GONE);
            }
        }
    }

    QTask getRecord() {
        return mRecord;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
