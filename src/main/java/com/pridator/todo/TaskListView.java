/*
 * Binds task rows. itemViewOnUpdate unpacks the row's ItemData and passes its task, completion
 * count and ChkBtnController to the static tskItemViewOnUpdate, which does all the drawing. The
 * controller is made once per ItemData, so its state stays with the row's data. Its update call
 * gets a handler that redraws the same view or forwards a done change to the callback set by
 * setDoneChangedCallback. The controller's done, delayed and highlighting states drive the styling
 * of background, icon, head, dash line, title and info text.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SDashLine;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STextView;

public class TaskListView extends SListView {
    private static final String TAG = "TaskListView";
    private static final boolean DEBUG = false;

    public static class ItemData {
        QTask tsk;
        int completeCount;
        /**
         * Final and created with the ItemData, so the controller's state follows the data rather
         * than the recycled view.
         */
        final ChkBtnController cbc = new ChkBtnController();

        ItemData(QTask task) {
            tsk = task;
            completeCount = 0;
        }

        ItemData(QTask task, int complete_count) {
            tsk = task;
            completeCount = complete_count;
        }
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_cts_task);
    }

    @Override
    protected void itemViewOnUpdate(View item_v, Item item, String command) {
        log("itemViewOnUpdate");

        final ItemData data = getData(item);
        QTask task = (data != null) ? data.tsk : null;
        int completeCount = (data != null) ? data.completeCount : 0;
        // With no data all three stay empty, and tskItemViewOnUpdate then returns without drawing.
        ChkBtnController cbc = (data != null) ? data.cbc : null;

        tskItemViewOnUpdate(item_v, task, completeCount, cbc, mDoneChangedCallback);
    }

    static void tskItemViewOnUpdate(View item_v, QTask task, int completeCount, ChkBtnController cbc, CatTasksListView.DoneChangedCallback done_changed_callback) {
        // Returns without touching the view when there is no controller, task or plan, leaving the
        // row as it was last drawn.
        if ((item_v == null) || (cbc == null) || (task == null) || (task.plan == null))
            return;

        final CatTasksListView.DoneChangedCallback cb = done_changed_callback;
        final QTask tsk = task;
        final View i_v = item_v;
        final ChkBtnController c = cbc;
        final int cc = completeCount;
        ImageView iv_done = item_v.findViewById(R.id.item_iv_done);
        // iv_done fills both of the first two view arguments. onUpdate redraws by calling this
        // method again with the captured arguments whenever the controller calls it. onDoneChanged
        // reports the task only when a callback was given.
        cbc.update(iv_done, iv_done, null, tsk, new ChkBtnController.EventHandler() {
            @Override
            public void onDoneChanged() {
                if (cb != null)
                    cb.onDoneChanged(tsk);
            }

            @Override
            public void onUpdate() {
                tskItemViewOnUpdate(i_v, tsk, cc, c, cb);
            }
        });

        View item_lay_item_v = item_v.findViewById(R.id.item_lay_item);
        if (item_lay_item_v != null)
            item_lay_item_v.setBackgroundResource(cbc.isDelayed() ? R.drawable.xml_item_bg_a : R.drawable.xml_item_bg);

        SImageView siv_icon = item_v.findViewById(R.id.item_siv_icon);
        RoundView rv_icon = item_v.findViewById(R.id.item_rv_icon);
        if ((rv_icon != null) && (siv_icon != null)) {
            rv_icon.setStroke(Color.TRANSPARENT, 0);
            // A done task shows its plan icon in greyscale on the archived colour; otherwise the
            // plan draws its own icon and colour.
            if (cbc.isDone()) {
                rv_icon.setColor(QPlan.getArchivedColor());
                QPlan.showIcon(siv_icon, task.plan.icon);
                siv_icon.setGrayscaleMode(true);
            }
            else {
                task.plan.showIcon(siv_icon, rv_icon);
                siv_icon.setGrayscaleMode(false);
            }
        }

        View item_lay_icon_v = item_v.findViewById(R.id.item_lay_icon);
        if (item_lay_icon_v != null) {
            // Highlighting enlarges the icon and the title by the same factor: a scale of 1.1, and
            // 17.6 is 16 times 1.1.
            if (cbc.isHighlighting()) {
                item_lay_icon_v.setScaleX(1.1f);
                item_lay_icon_v.setScaleY(1.1f);
            }
            else {
                item_lay_icon_v.setScaleX(1.0f);
                item_lay_icon_v.setScaleY(1.0f);
            }
        }

        View item_lay_head_v = item_v.findViewById(R.id.item_lay_head);
        if (item_lay_head_v != null) {
            item_lay_head_v.setBackgroundResource(cbc.isDone() ? R.drawable.xml_item_head_bg : 0);
        }

        SDashLine sdl = item_v.findViewById(R.id.item_sdl_dash_line);
        if (sdl != null) {
            if (cbc.isDone())
                sdl.setVisibility(View.INVISIBLE);
            else {
                sdl.setColor(ContextCompat.getColor(item_v.getContext(), R.color.colorDashLine));
                sdl.setVisibility(View.VISIBLE);
            }
        }

        String clock_string = task.getClockString();
        STextView stv_title = item_v.findViewById(R.id.item_stv_title);
        if (stv_title != null) {
            stv_title.setTextColor(cbc.isDone() ? ContextCompat.getColor(item_v.getContext(), R.color.colorSubText) : ContextCompat.getColor(item_v.getContext(), R.color.colorMajorText));
            // Check-in tasks show only the plan title. Others put the clock string and a space
            // before it, or nothing when the clock string is empty: clock C and title T give "C
            // T".
            String title = (task.pattern == Category.PATTERN_CHECK_INS) ? "" : (clock_string.isEmpty()? clock_string : clock_string + " ");
            title += task.plan.title;
            stv_title.setText(title);
            stv_title.setCrossOutLine(cbc.isDone() || cbc.isHighlighting());
            stv_title.setTextSize(cbc.isHighlighting() ? 17.6f : 16f);
        }

        STextView stv_time = item_v.findViewById(R.id.item_stv_time);
        if (stv_time != null) {
            stv_time.setText(clock_string);
        }

        TextView tv_info;
        if (cbc.isDone()) {
            tv_info = item_v.findViewById(R.id.item_tv_info);
            String info = item_v.getContext().getString(R.string.check_in_info);
            // Each "X" in the check_in_info string becomes completeCount, so a count of 3 shows as
            // "3".
            info = info.replace("X", "" + completeCount);
            if (tv_info != null)
                tv_info.setText(info);
        }
        else {
            tv_info = item_v.findViewById(R.id.item_tv_info);
            if (tv_info != null) {
                // One-time plans show their dates; repeating plans show the repeat description.
                tv_info.setText((task.plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) ? task.plan.getDatesString(item_v.getContext()) : task.plan.getRepeatString(item_v.getContext()));
            }
        }
    }

    /**
     * Optional; when null, done changes are not reported.
     */
    private CatTasksListView.DoneChangedCallback mDoneChangedCallback;
    void setDoneChangedCallback(CatTasksListView.DoneChangedCallback cb) {
        mDoneChangedCallback = cb;
    }

    static ItemData getData(Item item) {
        return (item == null) ? null : item.getData(ItemData.class);
    }

    public TaskListView(Context context) {
        this(context, null);
    }

    public TaskListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static void log(String msg) {
    }
}
