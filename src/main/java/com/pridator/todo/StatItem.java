/*
 * Renders one statistics card per category in a list: a period selector for week, month and year,
 * previous and next buttons, totals of planned and completed tasks, a completion percentage and a
 * line chart of completion per bucket. setupView wires the buttons on each bound view, and each
 * handler changes mStatType or mBeginDepoch and then calls update. update skips all work when
 * neither value has changed since the last draw; otherwise it queries DataController for per-day
 * QStat records and fills every widget. The no-argument constructor builds the empty-state row,
 * which setupView leaves untouched.
 */
package com.pridator.todo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.chart.SPercentView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class StatItem extends SListViewItem {
    private static final String TAG = "StatItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_EMPTY = 2;

    private static final int STAT_TYPE_WEEK = 0;
    private static final int STAT_TYPE_MONTH = 1;
    private static final int STAT_TYPE_YEAR = 2;

    /**
     * Shared by all items; setupView fills it from SDateTime.getDepoch(0) whenever it is not
     * positive.
     */
    static public int sToday;

    private final Category mCategory;
    private int mStatType;
    /**
     * First day of the shown period: the start of a week, the first of a month or the first of a
     * year, depending on mStatType.
     */
    private int mBeginDepoch;

    /**
     * The period and start last rendered. -1 never matches a real selection, so the first update
     * always loads data.
     */
    private int mLastStatType = -1;
    private int mLastBeginDepoch = -1;


    StatItem() {
        super();
        ViewType = ITEM_TYPE_EMPTY;
        mCategory = null;
    }

    StatItem(Category category) {
        super();
        ViewType = ITEM_TYPE_NORMAL;
        mCategory = category;
        mStatType = STAT_TYPE_WEEK;
        // A new card opens on the current week.
        mBeginDepoch = getWeekBegin(0);
    }

    static SparseIntArray getLayoutResMap() {
        final SparseIntArray map = new SparseIntArray();

        map.put(ITEM_TYPE_NORMAL, R.layout.item_stat_card);
        map.put(ITEM_TYPE_EMPTY, R.layout.item_stat_empty);

        return map;
    }

    @Override
    protected void setupView(View view) {
        if (sToday <= 0) {
            sToday = SDateTime.getDepoch(0);
        }
        // The empty-state row has no category, so it gets no handlers and no data.
        if (view == null || mCategory == null) {
            return;
        }

        TextView tvLab = view.findViewById(R.id.item_tv_lab);
        final String cn = mCategory.getName();
        tvLab.setText(cn.isEmpty() ? tvLab.getContext().getString(R.string.category_all) : cn);

        View vWeek = view.findViewById(R.id.item_tv_week);
        View vMonth = view.findViewById(R.id.item_tv_month);
        View vYear = view.findViewById(R.id.item_tv_year);
        if (vWeek != null && vMonth != null && vYear != null) {
            vWeek.setOnClickListener(v -> {
                // Tapping the period that is already selected does nothing, so the current start
                // is kept even after browsing back.
                if (mStatType != STAT_TYPE_WEEK) {
                    mStatType = STAT_TYPE_WEEK;
                    mBeginDepoch = getWeekBegin(0);
                    update(view);
                }
            });
            vMonth.setOnClickListener(v -> {
                if (mStatType != STAT_TYPE_MONTH) {
                    mStatType = STAT_TYPE_MONTH;
                    mBeginDepoch = getMonthBegin(0);
                    update(view);
                }
            });
            vYear.setOnClickListener(v -> {
                if (mStatType != STAT_TYPE_YEAR) {
                    mStatType = STAT_TYPE_YEAR;
                    mBeginDepoch = getYearBegin(0);
                    update(view);
                }
            });
        }

        View btnPrev = view.findViewById(R.id.item_sib_prev);
        View btnNext = view.findViewById(R.id.item_sib_next);
        if (btnPrev != null && btnNext != null) {
            btnPrev.setOnClickListener(v -> {
                // The day before the current start lies in the previous period, so taking that
                // day's period start steps back exactly one week, month or year.
                int lastBegin = mBeginDepoch - 1;
                switch (mStatType) {
                    case STAT_TYPE_WEEK: default:
                        mBeginDepoch = getWeekBegin(lastBegin);
                        break;
                    case STAT_TYPE_MONTH:
                        mBeginDepoch = getMonthBegin(lastBegin);
                        break;
                    case STAT_TYPE_YEAR:
                        mBeginDepoch = getYearBegin(lastBegin);
                        break;
                }
                update(view);
            });
            btnNext.setOnClickListener(v -> {
                switch (mStatType) {
                    case STAT_TYPE_WEEK: default:
                        // Adding 7, 31 or 366 days to a period start always lands inside the next
                        // period, because no month is longer than 31 days and no year longer than
                        // 366. For example, January 1 of a non-leap year plus 366 is January 2 of
                        // the next year, whose year start is January 1.
                        mBeginDepoch = getWeekBegin(mBeginDepoch + 7);
                        break;
                    case STAT_TYPE_MONTH:
                        mBeginDepoch = getMonthBegin(mBeginDepoch + 31);
                        break;
                    case STAT_TYPE_YEAR:
                        mBeginDepoch = getYearBegin(mBeginDepoch + 366);
                        break;
                }
                update(view);
            });
        }

        update(view);
    }

    private void update(View view) {
        if (view == null || mCategory == null) {
            return;
        }

        // Rebinding a view, or a tap that leaves both the period and the start unchanged, returns
        // here without querying or redrawing.
        if (mLastStatType == mStatType && mLastBeginDepoch == mBeginDepoch) {
            return;
        }
        mLastStatType = mStatType;
        mLastBeginDepoch = mBeginDepoch;

        DataController dataController = DataController.getInstance(view.getContext());

        List<String> xTips = new ArrayList<>();
        SparseArray<QStat> statList = null;

        View vWeek = view.findViewById(R.id.item_tv_week);
        View vMonth = view.findViewById(R.id.item_tv_month);
        View vYear = view.findViewById(R.id.item_tv_year);

        TextView tvBegin = view.findViewById(R.id.item_tv_begin);
        TextView tvEnd = view.findViewById(R.id.item_tv_end);
        View vTo = view.findViewById(R.id.item_v_to);

        // Nothing is updated unless all of these views exist.
        if (vWeek != null && vMonth != null && vYear != null && tvBegin != null && tvEnd != null && vTo != null) {
            String beginTxt;
            switch (mStatType) {
                case STAT_TYPE_WEEK: default:
                    // Week charts cover eight days, from the day before the week start through six
                    // days after it, with one label per day.
                    final int lastDepoch = mBeginDepoch + 6;
                    statList = dataController.getStatLists(mCategory.id, mBeginDepoch - 1, lastDepoch);
                    for (int depoch = mBeginDepoch - 1; depoch <= lastDepoch; depoch++) {
                        xTips.add(QTask.getShortDepochString(depoch));
                    }
                    vWeek.setBackgroundResource(R.drawable.xml_item_bg_h);
                    vMonth.setBackgroundResource(R.drawable.xml_item_bg_d);
                    vYear.setBackgroundResource(R.drawable.xml_item_bg_d);
                    tvEnd.setText(QTask.getDepochString(lastDepoch));
                    tvEnd.setVisibility(View.VISIBLE);
                    vTo.setVisibility(View.VISIBLE);
                    beginTxt = QTask.getDepochString(mBeginDepoch);
                    break;
                case STAT_TYPE_MONTH:
                    // Converts the start to its day-begin epoch, takes that month's end and
                    // converts it back to a depoch.
                    final int monthLastDepoch = SDateTime.getDepoch(SDateTime.getMonthEnd(SDateTime.getDayBeginEpoch(mBeginDepoch)));
                    statList = dataController.getStatLists(mCategory.id, mBeginDepoch - 1, monthLastDepoch);
                    int i = 0;
                    // Month charts also begin the day before the month. Labels go on the first
                    // point, on every fifth point (index 4, 9, ...) and on the last day. Labeling
                    // a point clears the label just before it, so in a 30-day month the last day
                    // at index 30 takes a label and index 29 loses its own.
                    for (int depoch = mBeginDepoch - 1; depoch <= monthLastDepoch; depoch++) {
                        String txt;
                        if (depoch == monthLastDepoch || i % 5 == 4 || i == 0) {
                            if (i > 0) {
                                xTips.set(i - 1, "");
                            }
                            txt = QTask.getShortDepochString(depoch);
                        } else {
                            txt = "";
                        }
                        xTips.add(txt);
                        i++;
                    }
                    vWeek.setBackgroundResource(R.drawable.xml_item_bg_d);
                    vMonth.setBackgroundResource(R.drawable.xml_item_bg_h);
                    vYear.setBackgroundResource(R.drawable.xml_item_bg_d);
                    tvEnd.setVisibility(View.GONE);
                    vTo.setVisibility(View.GONE);
                    beginTxt = QTask.getMonthString(view.getContext(), mBeginDepoch);
                    break;
                case STAT_TYPE_YEAR:
                    // January 1 minus 31 days is December 1 of the previous year, so the year
                    // chart has 13 monthly buckets starting with that December.
                    int yearBegin = mBeginDepoch - 31;
                    statList = new SparseArray<>();
                    SparseArray<QStat> monthStatList = dataController.getStatLists(mCategory.id, yearBegin, mBeginDepoch + 366);
                    for (int m = 0; m <= 12; m++) {
                        // From a month's first day, adding 31 days always falls in the next month,
                        // so its month start is the next month's first day and the inner loop sums
                        // the days from yearBegin up to, but not including, monthEnd.
                        final int monthEnd = getMonthBegin(yearBegin + 31);
                        final QStat stat = new QStat();
                        stat.catId = mCategory.id;
                        stat.depoch = yearBegin;
                        int planned = 0, completed = 0;
                        for (int d = yearBegin; d < monthEnd; d++) {
                            QStat dayStat = monthStatList.get(d);
                            if (dayStat != null) {
                                completed += dayStat.completed;
                                planned += dayStat.planned;
                            }
                        }
                        stat.completed = completed;
                        stat.planned = planned;
                        // Keyed by month index 0 to 12 rather than by depoch, so valueAt below
                        // visits the months in order.
                        statList.put(m, stat);

                        xTips.add(QTask.getMonthString(view.getContext(), yearBegin, true));
                        yearBegin = monthEnd;
                    }
                    vWeek.setBackgroundResource(R.drawable.xml_item_bg_d);
                    vMonth.setBackgroundResource(R.drawable.xml_item_bg_d);
                    vYear.setBackgroundResource(R.drawable.xml_item_bg_h);
                    tvEnd.setVisibility(View.GONE);
                    vTo.setVisibility(View.GONE);
                    beginTxt = QTask.getTimeString(SDateTime.getDayBeginEpoch(mBeginDepoch), "yyyy");
                    // Chinese locales get the year character appended after the four-digit year.
                    if (SAppInfo.getLang().startsWith("zh")) {
                        beginTxt += "年";
                    }
                    break;
            }
            tvBegin.setText(beginTxt);

            List<Integer> yData = new ArrayList<>();
            int nPlanned = 0;
            int nCompleted = 0;
            // Each non-null entry, taken in key order, adds one chart point and adds its counts to
            // the totals.
            for (int i = 0; i < statList.size(); i++) {
                final QStat stat = statList.valueAt(i);
                if (stat == null) {
                    continue;
                }

                // Progress per bucket uses integer division and is capped at 100: 3 of 4 gives 75,
                // 5 of 4 gives 100, and zero planned gives 0.
                int progress = stat.planned > 0 ? 100 * stat.completed / stat.planned : 0;
                if (progress > 100) {
                    progress = 100;
                }
                yData.add(progress);
                nPlanned += stat.planned;
                nCompleted += stat.completed;
            }

            int completionRate= 0;
            // With no completions or no plans, the card shows 0 completed and a 0% rate.
            if (nCompleted <= 0 || nPlanned <= 0) {
                nCompleted = 0;
                completionRate = 0;
            } else {
                // Clamping keeps the unfinished count, planned minus completed, from going
                // negative. The rate rounds half up: 7 of 9 gives 77.8 + 0.5, which truncates to
                // 78.
                if (nCompleted > nPlanned) nCompleted = nPlanned;
                completionRate = (int)((float)nCompleted / nPlanned * 100f + 0.5f);
            }

            SPercentView spvCompletion = view.findViewById(R.id.item_spv_percent);
            if (spvCompletion != null) {
                spvCompletion.setLabel(view.getContext().getString(R.string.completion));
                spvCompletion.setPercent(completionRate);
            }
            TextView tvCompleteVal = view.findViewById(R.id.item_tv_complete);
            if (tvCompleteVal != null) {
                tvCompleteVal.setText(nCompleted + "");
            }
            // Pattern 1 categories are check-in based
            TextView tvCompleteLab = view.findViewById(R.id.item_tv_complete_lab);
            if (tvCompleteLab != null) {
                int resId = mCategory.pattern == Category.PATTERN_CHECK_INS ? R.string.checked_in : R.string.finished;
                tvCompleteLab.setText(view.getContext().getString(resId));
            }
            TextView tvDelayedVal = view.findViewById(R.id.item_tv_delayed);
            if (tvDelayedVal != null) {
                tvDelayedVal.setText((nPlanned - nCompleted) + "");
            }
            TextView tvDelayedLab = view.findViewById(R.id.item_tv_delayed_lab);
            if (tvDelayedLab != null) {
                int resId = mCategory.pattern == Category.PATTERN_CHECK_INS ? R.string.not_checked_in : R.string.unfinished;
                tvDelayedLab.setText(view.getContext().getString(resId));
            }
            TextView tvGoalsVal = view.findViewById(R.id.item_tv_goals);
            if (tvGoalsVal != null) {
                tvGoalsVal.setText(nPlanned + "");
            }
            LineChartView lcvChart = view.findViewById(R.id.item_lcv_chart);
            if (lcvChart != null) {
                lcvChart.setup(xTips, yData);
            }
        }

    }

    /**
     * A non-positive base stands for the current day from SDateTime.getDepoch(0). The week start
     * is base minus its weekday index, so a day with index 3 steps back three days.
     */
    private static int getWeekBegin(int base) {
        if (base <= 0) {
            base = SDateTime.getDepoch(0);
        }
        return base - SDateTime.getDepochWeekday(base);
    }

    /**
     * Converts the depoch to its day-begin epoch, takes the month start and converts back; a
     * non-positive base uses the current day.
     */
    private static int getMonthBegin(int base) {
        if (base <= 0) {
            base = SDateTime.getDepoch(0);
        }
        return SDateTime.getDepoch(SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(base)));
    }

    /**
     * Works like getMonthBegin but returns the first day of the year.
     */
    private static int getYearBegin(int base) {
        if (base <= 0) {
            base = SDateTime.getDepoch(0);
        }
        return SDateTime.getDepoch(SDateTime.getYearBegin(SDateTime.getDayBeginEpoch(base)));
    }

    private static void log(String msg) {
        if (DEBUG) {
            LogFile.Logd(TAG, msg);
        }
    }

}
