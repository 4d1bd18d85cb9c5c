/*
 * Renders statistics cards, one per ItemData, each showing a week, month or year period with a
 * chart and completion totals. itemViewOnUpdate reads the card's ItemData, wires the period and
 * prev/next buttons, then calls update. Each button changes statType or beginDepoch on that same
 * ItemData and calls update again. update turns the period into a range, skips a repeat of the
 * last range, and asks DataController.queryStatLists for stats. Its callback calls doUpdate, which
 * fills the texts, the percent view and the LineChartView. Each range begins before the period
 * itself, and doUpdate leaves the first stats entry out of the totals.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.chart.SPercentView;

import java.util.ArrayList;
import java.util.List;

public class StatListView extends SListView {
    private static final String TAG = "StatListView";
    private static final boolean DEBUG = false;

    private static final int STAT_TYPE_WEEK = 0;
    private static final int STAT_TYPE_MONTH = 1;
    private static final int STAT_TYPE_YEAR = 2;

    /**
     * Per-card state that lives in the list data rather than the view. statType and beginDepoch
     * hold the period shown, and lastStatType and lastBeginDepoch hold the last period sent to
     * update, so repeated queries can be skipped.
     */
    public static class ItemData {
        Category cat;
        int statType;
        int beginDepoch = STimestamp.depNull();

        int lastBeginDepoch = STimestamp.depNull();
        /**
         * -1 matches no STAT_TYPE_ value, so the first update for this data always queries.
         */
        int lastStatType = -1;

        ItemData(Category c) {
            cat = c;
            statType = STAT_TYPE_WEEK;
            // Starts on the week view, with the same begin the week button resets to.
            beginDepoch = STimestamp.getWeekBeginDepoch(STimestamp.depNull());
        }
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_stat_card);
        setTailMarginItemType(R.layout.item_stat_tail_margin);
    }

    @Override
    protected void itemViewOnUpdate(View item_v, Item item, String type) {
        log("itemViewOnUpdate");

        // Listeners below are set again on every bind and capture this bind's item_v and data, so
        // a recycled view's buttons act on the card it now shows.
        final ItemData data = getData(item);
        if ((item_v == null) || (data == null))
            return;

        // Empty click listener on the card background
        final View item_v_sel = item_v.findViewById(R.id.item_lay_sel);
        item_v_sel.setOnClickListener(v -> {

        });

        // With no category, the period buttons, labels and stats are left untouched, so the card
        // keeps what it showed before.
        if (data.cat == null)
            return;

        {
            TextView tv_lab = item_v.findViewById(R.id.item_tv_lab);
            String text = data.cat.getName();
            // An empty name marks the all-categories card built by StatActivity.
            tv_lab.setText(text.isEmpty() ? tv_lab.getContext().getString(R.string.category_all) : text);
        }

        View tv_week = item_v.findViewById(R.id.item_tv_week);
        View tv_month = item_v.findViewById(R.id.item_tv_month);
        View tv_year = item_v.findViewById(R.id.item_tv_year);
        // A period button acts only when the type changes, so tapping the active one does nothing.
        // Switching resets beginDepoch to the begin computed from STimestamp.depNull() rather than
        // keeping the old position.
        if ((tv_week != null) && (tv_month != null) && (tv_year != null)) {
            tv_week.setOnClickListener(v -> {
                if ((data != null) && (data.statType != STAT_TYPE_WEEK)) {
                    data.statType = STAT_TYPE_WEEK;
                    data.beginDepoch = STimestamp.getWeekBeginDepoch(STimestamp.depNull());
                    update(item_v, data);
                }
            });

            tv_month.setOnClickListener(v -> {
                if ((data != null) && (data.statType != STAT_TYPE_MONTH)) {
                    data.statType = STAT_TYPE_MONTH;
                    data.beginDepoch = STimestamp.getMonthBeginDepoch(STimestamp.depNull());
                    update(item_v, data);
                }
            });

            tv_year.setOnClickListener(v -> {
                if ((data != null) && (data.statType != STAT_TYPE_YEAR)) {
                    data.statType = STAT_TYPE_YEAR;
                    data.beginDepoch = STimestamp.getYearBeginDepoch(STimestamp.depNull());
                    update(item_v, data);
                }
            });
        }

        View prev_v = item_v.findViewById(R.id.item_sib_prev);
        View next_v = item_v.findViewById(R.id.item_sib_next);
        if ((prev_v != null) && (next_v != null)) {
            prev_v.setOnClickListener(v -> {
                if (data == null)
                    return;

                // Going one day back from the begin lands inside the previous period. Snapping to
                // that period's begin then moves back exactly one week, month or year, whatever
                // its length.
                int dep = data.beginDepoch;
                dep--;

                switch (data.statType) {
                    case STAT_TYPE_YEAR:
                        data.beginDepoch = STimestamp.getYearBeginDepoch(dep);
                        break;

                    case STAT_TYPE_MONTH:
                        data.beginDepoch = STimestamp.getMonthBeginDepoch(dep);
                        break;

                    default:
                        data.beginDepoch = STimestamp.getWeekBeginDepoch(dep);
                        break;
                }

                update(item_v, data);
            });

            next_v.setOnClickListener(v -> {
                if (data == null)
                    return;
                // Adding 7, 31 or 366 lands inside the next period, since no month passes 31 days
                // and no year 366. Snapping to its begin then gives the next week, month or year.
                // Example: a February begin plus 31 falls in early March, which snaps to March's
                // begin.
                switch (data.statType) {
                    case STAT_TYPE_YEAR:
                        data.beginDepoch = STimestamp.getYearBeginDepoch(data.beginDepoch + 366);
                        break;

                    case STAT_TYPE_MONTH:
                        data.beginDepoch = STimestamp.getMonthBeginDepoch(data.beginDepoch + 31);
                        break;

                    default:
                        data.beginDepoch = STimestamp.getWeekBeginDepoch(data.beginDepoch + 7);
                        break;
                }

                update(item_v, data);
            });
        }

        // The view may have shown another card, so a bind always queries again.
        data.lastStatType = -1;
        update(item_v, data);
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View item_v, Item item) {
        log("tailMarginItemViewOnUpdate");
    }

    /**
     * The last* fields are stored before the query, so a second call for the same period returns
     * at once. The callback gets the same begin and end that were queried, so doUpdate can rebuild
     * labels for exactly that range.
     */
    private void update(final View item_v, final ItemData data) {
        // Within one binding, the same type and begin issues no new query and no redraw.
        if ((item_v == null) || (data == null) || (data.cat == null)
                || ((data.lastStatType == data.statType) && (data.lastBeginDepoch == data.beginDepoch)))
            return;

        data.lastStatType = data.statType;
        data.lastBeginDepoch = data.beginDepoch;

        int beginDepoch = 0;
        int endDepoch = 0;
        // Week: the day before plus the 7 week days, 8 in all. Month: the day before through the
        // month's last day. Year: from 31 days before its begin, which falls in the preceding
        // month, to 366 days after.
        switch (data.statType) {
            case STAT_TYPE_YEAR:
                beginDepoch = data.beginDepoch - 31;
                endDepoch = data.beginDepoch + 366;
                break;

            case STAT_TYPE_MONTH:
                beginDepoch = data.beginDepoch - 1;
                endDepoch = STimestamp.getMonthEndDepoch(data.beginDepoch);
                break;

            default:
                beginDepoch = data.beginDepoch - 1;
                endDepoch = data.beginDepoch + 6;
                break;
        }
        final int begin = beginDepoch;
        final int end = endDepoch;

        DataController.major(item_v.getContext()).queryStatLists(data.cat.id, begin, end,
                stats -> doUpdate(item_v, data, stats, begin, end));
    }

    /**
     * Builds chart labels for the period, turns stats into capped per-entry percentages, sums the
     * totals and writes them into the card. All six header views must exist or nothing is drawn.
     */
    private void doUpdate(View item_v, ItemData data, SparseArray<QStat> stats, int beginDepoch, int endDepoch) {
        if ((item_v == null) || (data == null) || (data.cat == null) || (stats == null))
            return;

        List<String> labels = new ArrayList<>();

        View tv_week = item_v.findViewById(R.id.item_tv_week);
        View tv_month = item_v.findViewById(R.id.item_tv_month);
        View tv_year = item_v.findViewById(R.id.item_tv_year);
        TextView tv_begin = item_v.findViewById(R.id.item_tv_begin);
        TextView tv_end = item_v.findViewById(R.id.item_tv_end);
        View v_to = item_v.findViewById(R.id.item_v_to);
        if ((tv_week == null) || (tv_month == null) || (tv_year == null) || (tv_begin == null)
                || (tv_end == null) || (v_to == null))
            return;

        String time_string;
        switch (data.statType) {
            case STAT_TYPE_YEAR:
                // Folds the daily stats into 13 monthly QStat entries keyed 0..12. Each month runs
                // from beginDepoch to its getMonthEndDepoch, and the next starts the day after.
                // Example: starting 31 days before the year begin, entry 0 sums the preceding
                // month and entries 1..12 the year's months. The totals below then skip entry 0.
                SparseArray<QStat> newStats = new SparseArray<>();
                for (int i = 0; i <= 12; i++) {
                    int monthEnd = STimestamp.getMonthEndDepoch(beginDepoch);
                    QStat monthStat = new QStat();
                    monthStat.catId = data.cat.id;
                    monthStat.depoch = beginDepoch;
                    int completed = 0;
                    int planned = 0;
                    for (int dep = beginDepoch; dep <= monthEnd; dep++) {
                        QStat stat = stats.get(dep);
                        if (stat != null) {
                            completed += stat.completed;
                            planned += stat.planned;
                        }
                    }
                    monthStat.completed = completed;
                    monthStat.planned = planned;

                    newStats.put(i, monthStat);
                    labels.add(STimestamp.getDepMonthString(beginDepoch));
                    beginDepoch = monthEnd + 1;
                }
                stats = newStats;

                tv_week.setBackgroundResource(R.drawable.xml_item_bg_d);
                tv_month.setBackgroundResource(R.drawable.xml_item_bg_d);
                tv_year.setBackgroundResource(R.drawable.xml_item_bg_h);
                tv_end.setVisibility(View.GONE);
                v_to.setVisibility(View.GONE);
                // Uses data.beginDepoch because the local beginDepoch was moved forward month by
                // month above.
                time_string = STimestamp.getDepYearString(data.beginDepoch);
                break;

            case STAT_TYPE_MONTH:
                int daysCount = 0;
                // Labels the first entry, every fifth count (4, 9, 14, ...) and the last day, and
                // each new label blanks the entry before it. Example: a 30-day month gives counts
                // 0..30. Count 29 is labelled, then count 30, the last day, takes a label and
                // blanks 29, so two labels never sit side by side.
                for (int dep = beginDepoch; dep <= endDepoch; dep++) {
                    String label;
                    if ((dep != endDepoch) && (((daysCount % 5) != 4) && (daysCount != 0)))
                        label = "";
                    else {
                        if (daysCount > 0)
                            labels.set(daysCount - 1, "");
                        label = STimestamp.getDepMonthDayString(dep, true, false);
                    }
                    labels.add(label);
                    daysCount++;
                }

                tv_week.setBackgroundResource(R.drawable.xml_item_bg_d);
                tv_month.setBackgroundResource(R.drawable.xml_item_bg_h);
                tv_year.setBackgroundResource(R.drawable.xml_item_bg_d);
                tv_end.setVisibility(View.GONE);
                v_to.setVisibility(View.GONE);
                time_string = STimestamp.getDepYearMonthString(data.beginDepoch, false);
                break;

            default:
                // One label per day, 8 in all, counting the leading day before the week.
                for (int dep = beginDepoch; dep <= endDepoch; dep++) {
                    labels.add(STimestamp.getDepMonthDayString(dep, true, false));
                }

                tv_week.setBackgroundResource(R.drawable.xml_item_bg_h);
                tv_month.setBackgroundResource(R.drawable.xml_item_bg_d);
                tv_year.setBackgroundResource(R.drawable.xml_item_bg_d);
                // Only the week view shows a begin-to-end span; month and year hide tv_end and the
                // separator.
                tv_end.setText(STimestamp.getDepochShortString(endDepoch, false));
                tv_end.setVisibility(View.VISIBLE);
                v_to.setVisibility(View.VISIBLE);
                time_string = STimestamp.getDepochShortString(data.beginDepoch, false);
                break;
        }
        tv_begin.setText(time_string);

        // Values follow stats in key order, one per non-null entry. Each is completed * 100 /
        // planned in integer division, capped at 100, or 0 when nothing was planned. Example: 7
        // completed of 5 planned gives 140, shown as 100.
        List<Integer> values = new ArrayList<>();
        int totalCompleted = 0;
        int totalPlanned = 0;
        for (int i = 0; i < stats.size(); i++) {
            QStat stat = stats.valueAt(i);
            if (stat != null) {
                int value = (stat.planned > 0) ? (stat.completed * 100 / stat.planned) : 0;
                if (value > 100)
                    value = 100;
                values.add(value);

                // the first entry is left out of the totals
                if (i > 0) {
                    totalPlanned += stat.planned;
                    totalCompleted += stat.completed;
                }
            }
        }

        // Completed is capped at planned, and the percent is rounded to nearest by adding 0.5
        // before truncating. Example: 3 of 8 gives 37.5 + 0.5, truncated to 38. If either total is
        // 0, completed is shown as 0 and the percent stays 0.
        int percent = 0;
        if ((totalCompleted > 0) && (totalPlanned > 0)) {
            if (totalCompleted > totalPlanned)
                totalCompleted = totalPlanned;
            percent = (int) ((float) totalCompleted / (float) totalPlanned * 100f + 0.5f);
        } else {
            totalCompleted = 0;
        }
        SPercentView spv = item_v.findViewById(R.id.item_spv_percent);
        if (spv != null) {
            spv.setLabel(item_v.getContext().getString(R.string.completion));
            spv.setPercent(percent);
        }

        TextView tv_display = item_v.findViewById(R.id.item_tv_complete);
        if (tv_display != null) {
            tv_display.setText("" + totalCompleted);
        }
        tv_display = item_v.findViewById(R.id.item_tv_complete_lab);
        if (tv_display != null) {
            // Check-in categories use check-in wording for both counts; other patterns use
            // finished and unfinished.
            int label_res = (data.cat.pattern == Category.PATTERN_CHECK_INS) ? R.string.checked_in : R.string.finished;
            tv_display.setText(item_v.getContext().getString(label_res));
        }
        tv_display = item_v.findViewById(R.id.item_tv_delayed);
        if (tv_display != null) {
            // Planned minus completed, taken after the cap above.
            tv_display.setText("" + (totalPlanned - totalCompleted));
        }
        tv_display = item_v.findViewById(R.id.item_tv_delayed_lab);
        if (tv_display != null) {
            int label_res = (data.cat.pattern == Category.PATTERN_CHECK_INS) ? R.string.not_checked_in : R.string.unfinished;
            tv_display.setText(item_v.getContext().getString(label_res));
        }
        tv_display = item_v.findViewById(R.id.item_tv_goals);
        if (tv_display != null) {
            tv_display.setText("" + totalPlanned);
        }

        LineChartView lcv = item_v.findViewById(R.id.item_lcv_chart);
        if (lcv != null) {
            lcv.setup(labels, values);
        }
    }

    static ItemData getData(Item item) {
        return (item == null) ? null : item.getData(ItemData.class);
    }

    public StatListView(Context context) {
        this(context, null);
    }

    public StatListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static void log(String msg) {
    }
}
