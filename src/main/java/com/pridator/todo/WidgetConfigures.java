/*
 * Registers the home-screen widget's behaviour with SWidgets: init sets the main activity and a
 * callback object that the widget code calls. loadJson queries today's widget tasks and encodes
 * them, or a notice string, as JSON. onUpdate decodes that JSON and draws the date, the update
 * time, the refresh click targets and up to three task rows into RemoteViews. onClick marks a task
 * done and refreshes the widgets, and TaskBarElements holds the view ids of one row so that each
 * task can draw itself into a given row.
 */
package com.pridator.todo;

import android.app.PendingIntent;
import android.content.Context;
import android.media.ToneGenerator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SDataController;

import java.util.List;

public class WidgetConfigures {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetConfigures";

    /**
     * One entry per task row in the standard widget layout, so onUpdate shows at most three tasks
     * and ignores any further tasks in the data.
     */
    private static final TaskBarElements TASK_BAR_ELEMENTS[] = {
            new TaskBarElements(R.id.wdg_std_lay_frame1, R.id.wdg_std_iv_bg1, R.id.wdg_std_iv_icbg1, R.id.wdg_std_iv_icon1, R.id.wdg_std_tv_title1, R.id.wdg_std_iv_done1),
            new TaskBarElements(R.id.wdg_std_lay_frame2, R.id.wdg_std_iv_bg2, R.id.wdg_std_iv_icbg2, R.id.wdg_std_iv_icon2, R.id.wdg_std_tv_title2, R.id.wdg_std_iv_done2),
            new TaskBarElements(R.id.wdg_std_lay_frame3, R.id.wdg_std_iv_bg3, R.id.wdg_std_iv_icbg3, R.id.wdg_std_iv_icon3, R.id.wdg_std_tv_title3, R.id.wdg_std_iv_done3),
    };

    public static void init() {
        SWidgets.configure.mainClass = MainActivity.class;
        SWidgets.configure.callback = new SWidgets.Callback() {
            @Override
            public int getLayoutId() {
                return R.layout.widget_layout_standard;
            }

            @Override
            public void onUpdate(final RemoteViews rvs, final Context context, final int widgetId, final String json) {
                if (rvs == null || context == null) {
                    return;
                }

                QTask.WidgetData wd = null;
                // A null or empty JSON string leaves wd null, which skips the header and leads to
                // the empty state with the default empty text.
                if (json != null && !json.isEmpty()) {
                    wd = QTask.getWidgetData(json);
                }
                if (wd != null) {
                    String tmp = STimestamp.getDepochDateString(wd.depoch, false);
                    rvs.setTextViewText(R.id.wdg_std_tv_date, tmp);

                    tmp = context.getString(R.string.slib_updated_at_x).replace("X", STimestamp.getShortTimeString(wd.timestamp, false));
                    rvs.setTextViewText(R.id.wdg_std_tv_upd, tmp);

                    // The same pending intent goes on both the updated-at text and the refresh
                    // icon, so tapping either fires the notify intent for this widget id.
                    PendingIntent pi = SWidgets.makeNotifyPendingIntent(context, 0, widgetId);
                    rvs.setOnClickPendingIntent(R.id.wdg_std_tv_upd, pi);

                    rvs.setOnClickPendingIntent(R.id.wdg_std_iv_refresh, pi);
                }

                if (wd != null && wd.tsks != null && wd.tsks.length > 0) {
                    // The controller is enabled before any row is drawn, and the VIP flag is read
                    // once and passed to every row.
                    SDataController.major().enable(context);
                    boolean vip = SUsrAcc.current().isVip();
                    rvs.setViewVisibility(R.id.wdg_std_lay_list, View.VISIBLE);
                    rvs.setViewVisibility(R.id.wdg_std_tv_empty, View.INVISIBLE);

                    // Loops over the row slots rather than the tasks: with two tasks, rows one and
                    // two show and row three is hidden, and a null entry in tsks also hides its
                    // row.
                    for (int i=0; i<TASK_BAR_ELEMENTS.length; i++) {
                        QTask tsk = null;
                        if (i < wd.tsks.length) {
                            tsk = wd.tsks[i];
                        }

                        TaskBarElements elements = TASK_BAR_ELEMENTS[i];
                        if (tsk != null) {
                            rvs.setViewVisibility(elements.frame, View.VISIBLE);
                            tsk.updateWidgetDisplay(context, widgetId, 0, rvs, elements, vip);

                        } else {
                            rvs.setViewVisibility(elements.frame, View.INVISIBLE);
                        }
                    }
                } else {
                    rvs.setViewVisibility(R.id.wdg_std_lay_list, View.INVISIBLE);
                    rvs.setViewVisibility(R.id.wdg_std_tv_empty, View.VISIBLE);
                    // A failed decode or an empty error shows the default empty text at 14dp; an
                    // error message carried in the data is shown at 16dp instead.
                    if (wd == null || wd.err == null || wd.err.isEmpty()) {
                        rvs.setTextViewText(R.id.wdg_std_tv_empty, context.getString(R.string.widget_empty));
                        rvs.setTextViewTextSize(R.id.wdg_std_tv_empty, TypedValue.COMPLEX_UNIT_DIP, 14);
                    } else {
                        rvs.setTextViewText(R.id.wdg_std_tv_empty, wd.err);
                        rvs.setTextViewTextSize(R.id.wdg_std_tv_empty, TypedValue.COMPLEX_UNIT_DIP, 16);
                    }
                }
            }

            @Override
            public void loadJson(final Context context, int type, int command, final SWidgets.LoadJsonCallback callback) {
                // The time and the day are taken once, so the query and the encoded JSON refer to
                // the same day and update time.
                final long timestamp = STimestamp.getCurEpoch();
                final int depoch = STimestamp.getDepoch(timestamp);
                SDataController.major().enable(context);
                DataController.major(context).queryWidgetTasks(depoch, tsks -> {
                    String json = "";
                    // A null list is encoded with the update notice text in place of tasks, while
                    // an empty list is still encoded as a task list.
                    if (tsks != null) {
                        log("widgettrace loadJson: " + tsks.size());
                        json = QTask.getWidgetJson(depoch, timestamp, tsks);
                    } else {
                        json = QTask.getWidgetJson(depoch, timestamp, context.getString(R.string.slib_widget_upd_notice));
                    }
                    if (callback != null) {
                        callback.onDone(json);
                    }
                });
            }

            @Override
            public int getBodyResId() {
                return R.id.wdg_std_lay_body;
            }

            @Override
            public List<SWidgets.MappingLayout> getMappingLayouts() {
                return null;
            }

            @Override
            public void onLoadFinished(final Context context) {
                DataController.checkForNotification(context);
            }

            @Override
            public void onClick(final Context context, final long rowId) {
                log("onClick: " + rowId);
                SDataController.major().enable(context);
                // Row ids of 0 or below are ignored, and the long id is narrowed to int for the
                // task query.
                if (rowId > 0) {
                    DataController.major(context).queryTask((int) rowId, tsk -> {
                        log("tsk: " + (tsk != null ? tsk.doneAt : null));
                        // Only an unfinished task changes: doneAt becomes now, and after the save
                        // completes a short tone plays and all widgets refresh, so tapping a
                        // finished task has no effect.
                        if (tsk != null && !tsk.isFinished()) {
                            tsk.doneAt = STimestamp.getCurEpoch();
                            DataController.major(context).saveTask(tsk, () -> {
                                SNotifySounds.getInstance().play(ToneGenerator.TONE_DTMF_4, 0.1f);
                                DataController.updateWidgets(context);
                            });
                        }
                    });
                }
            }
        };
    }

    /**
     * The six view ids of one widget row, passed to QTask.updateWidgetDisplay so that the same
     * drawing code serves each of the three rows.
     */
    static final class TaskBarElements {
        int frame, bg, icbg, icon, title, done;

        TaskBarElements(int frame, int bg, int icbg, int icon, int title, int done) {
            this.frame = frame;
            this.bg = bg;
            this.icbg = icbg;
            this.icon = icon;
            this.title = title;
            this.done = done;
        }
    }

    private static void log(final String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
