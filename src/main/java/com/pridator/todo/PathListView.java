/*
 * A list of one day's tasks under a header row. Every item carries an ItemData: the header, of
 * type ITEM_TYPE_TOP, holds only a day, and each default row holds a task and the day. Row binding
 * picks the dot, icon style, title style, clock text and delayed marker from the task's status
 * against the shared static sToday. Header binding picks the dot, line colour and title from the
 * day status that SStatusController holds for that day. Callers build items with the newItem
 * factories and pass them to setItems.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STextView;

public class PathListView extends SListView {
    private static final String TAG = PathListView.class.getSimpleName();
    private static final boolean DEBUG = Dbg.DEBUG && false;

    /**
     * Type id of the header row; task rows use the default type.
     */
    private static final int ITEM_TYPE_TOP = 1;

    public PathListView(Context context) {
        this(context, null);
    }

    public PathListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Task rows, the tail margin and the header each get their own layout; only the header
        // gets a separate bind method.
        setDefaultItemType(R.layout.item_path_unit);
        setTailMarginItemType(R.layout.item_path_tail_margin);
        addItemType(ITEM_TYPE_TOP, R.layout.item_path_top, this::topItemViewOnUpdate);
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        // While the list has no items it shows the loading text in the sub-text colour.
        String title = getContext().getString(R.string.slib_loading);
        EmptyUIConfig config = new EmptyUIConfig(0, title);
        config.setup(ContextCompat.getColor(getContext(), R.color.colorSubText), 0f);
        return config;
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String command) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        QTask tsk = data == null ? null : data.tsk;

        // Rows without a view, data, task or plan are left as they are.
        if (v == null || tsk == null || tsk.plan == null)
            return;

        Context context = v.getContext();

        // Falls back to the current day when no list rebuild has set sToday yet.
        if (STimestamp.isDepNull(sToday)) {
            sToday = STimestamp.getDepoch();
        }

        QTask.Status status = tsk.getStatus(sToday);
        // The future dot is the default and stays for any status not matched below.
        int resDot = R.drawable.xml_dot_future;
        switch (status) {
            case delayed:
                resDot = R.drawable.xml_dot_none;
                break;
            case ongoing:
                resDot = R.drawable.xml_dot_partial;
                break;
            case done:
                resDot = R.drawable.xml_dot_all_done;
                break;
        }
        View vwDot = v.findViewById(R.id.item_v_dot);
        if (vwDot != null) {
            vwDot.setBackgroundResource(resDot);
        }

        SImageView ivIcon = v.findViewById(R.id.item_iv_icon);
        RoundView rvIcon = v.findViewById(R.id.item_rv_icon);
        if (rvIcon != null) {
            rvIcon.setStroke(Color.TRANSPARENT, 0);
            // A done task is drawn with the archived colour and a grayscale icon; any other status
            // uses the plan's own icon and colour.
            if (status == QTask.Status.done) {
                rvIcon.setColor(QPlan.getArchivedColor());
                QPlan.showIcon(ivIcon, tsk.plan.icon);
                ivIcon.setGrayscaleMode(true);
            } else {
                tsk.plan.showIcon(ivIcon, rvIcon);
                ivIcon.setGrayscaleMode(false);
            }
        }

        STextView tvTitle = v.findViewById(R.id.item_tv_title);
        if (tvTitle != null) {
            int color;
            // Done titles are crossed out in the sub-text colour; others use the major text colour
            // without a line.
            if (status == QTask.Status.done) {
                color = ContextCompat.getColor(context, R.color.colorSubText);
                tvTitle.setCrossOutLine(true);
            } else {
                color = ContextCompat.getColor(context, R.color.colorMajorText);
                tvTitle.setCrossOutLine(false);
            }
            tvTitle.setTextColor(color);
            tvTitle.setText(tsk.plan.title);
        }

        TextView tvClock = v.findViewById(R.id.item_tv_clock);
        if (tvClock != null) {
            String clockText = "--:--";
            // For a finished task, doneAt is measured from the start of the task's day, treating
            // 86400 as one day. Done 3600 before the start gives 3600/86400 + 1 = "-1d", and 90000
            // before gives "-2d". Done 108000 after the start gives "+1d". Within the day it shows
            // the time of day. An unfinished task shows its reminder time if a reminder is set,
            // else "--:--".
            if (tsk.isFinished()) {
                long begin = STimestamp.getDayBeginEpoch(tsk.depoch);
                if (tsk.doneAt < begin) {
                    long days = (begin - tsk.doneAt) / 86400L + 1;
                    clockText = "-" + days + "d";
                } else if (tsk.doneAt >= (begin + 86400L)) {
                    long days = (tsk.doneAt - begin) / 86400L;
                    clockText = "+" + days + "d";
                } else {
                    int doneClock = STimestamp.getClock(tsk.doneAt);
                    clockText = STimestamp.getClockString(doneClock, false);
                }
            } else {
                if (tsk.plan.remind) {
                    clockText = STimestamp.getClockString(tsk.plan.remindClock, false);
                }
            }
            tvClock.setText(clockText);
        }

        View vwStatus = v.findViewById(R.id.item_iv_status);
        if (vwStatus != null) {
            // The status marker is visible only for delayed tasks.
            if (status == QTask.Status.delayed) {
                vwStatus.setVisibility(VISIBLE);
            } else {
                vwStatus.setVisibility(GONE);
            }
        }
    }

    protected void topItemViewOnUpdate(View v, Item item, String command) {
        log("topItemViewOnUpdate");
        int depoch = STimestamp.depNull();
        ItemData data = getData(item);
        if (data != null) {
            depoch = data.depoch;
        }

        // A header with no data or a depNull day is left unbound.
        if (v == null || STimestamp.isDepNull(depoch))
            return;

        // Defaults used for the future and empty statuses.
        int resDot = R.drawable.xml_path_dot_d;
        int colorLine = R.color.colorMajorLine;
        int strTitle = R.string.on_this_day;

        switch (SStatusController.major().get(depoch)) {
            case QTask.DAY_STATUS_NONE:
                resDot = R.drawable.xml_path_dot_n;
                break;
            case QTask.DAY_STATUS_PARTIAL:
                resDot = R.drawable.xml_path_dot_p;
                break;
            case QTask.DAY_STATUS_ALL_DONE:
                resDot = R.drawable.xml_path_dot_a;
                break;
            case QTask.DAY_STATUS_FUTURE:
            case QTask.DAY_STATUS_EMPTY:
                // keeps the default dot, line and title
                break;
            // Any other status switches to the "no plan" title and a transparent line, since a
            // colorLine of 0 maps to Color.TRANSPARENT below.
            default:
                strTitle = R.string.path_no_plan;
                colorLine = 0;
                break;
        }

        Context context = v.getContext();

        View vwDot = v.findViewById(R.id.item_v_dot_top);
        if (vwDot != null) {
            vwDot.setBackgroundResource(resDot);
        }

        View vwLine = v.findViewById(R.id.item_v_line_top);
        if (vwLine != null) {
            vwLine.setBackgroundColor(colorLine == 0 ? Color.TRANSPARENT : ContextCompat.getColor(context, colorLine));
        }

        TextView tvTitle = v.findViewById(R.id.item_tv_msg);
        if (tvTitle != null) {
            // Title is the chosen label followed by the day's pretty date in square brackets.
            String title = context.getString(strTitle) + " [" +
                    STimestamp.getDepPrettyDateString(context, depoch, true, false, false) + "]";
            tvTitle.setText(title);
        }
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View v, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    private static void log(String msg) {
        if (DEBUG) {
            Dbg.log(TAG, msg);
        }
    }

    /**
     * Payload of every item: only depoch for the header, and tsk plus depoch for a task row.
     */
    static public class ItemData {
        int depoch;
        QTask tsk = null;

        ItemData(int depoch) {
            this.depoch = depoch;
        }

        ItemData(QTask tsk, int depoch) {
            this.tsk = tsk;
            this.depoch = depoch;
        }
    }

    /**
     * Builds the header item for a day.
     */
    static Item newItem(int depoch) {
        ItemData data = new ItemData(depoch);
        return new Item(ITEM_TYPE_TOP, data);
    }

    /**
     * Builds a default-type task row for the task on the given day.
     */
    static Item newItem(QTask tsk, int depoch) {
        ItemData data = new ItemData(tsk, depoch);
        return new Item(data);
    }

    /**
     * Returns null for a null item so both bind methods can test one value.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        return item.getData(ItemData.class);
    }

    /**
     * Shared by every PathListView; PathFragment and PathShareActivity set it right before
     * setItems so that row statuses use the same day.
     */
    static int sToday = STimestamp.depNull();
}
