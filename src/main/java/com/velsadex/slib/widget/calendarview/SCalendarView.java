/*
 * A calendar widget that inflates a layout with a month header, a row of seven weekday labels and
 * a paging view of day cells. It passes selection, paging and scroll events from that pager on to
 * a handler the caller supplies. The selected day and the first day of the current page are kept
 * here as depochs, and each change is pushed to the pager and the weekday labels. Sizing waits
 * until the view has a nonzero width and height, which mLayoutPending tracks. Calling
 * init(EventHandler) connects the pager to this view and sizes it.
 */
package com.velsadex.slib.widget.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SCalendarView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarView";

    /**
     * Callbacks to the host. When onSelected returns true the view refreshes its current page.
     * viewX and viewY are -1 when the selection comes from code rather than a tap.
     */
    public interface EventHandler {
        boolean onSelected(int depoch, int viewX, int viewY);
        void onPageChanged(int pageBeginDepoch);
        void onBlankClicked(int pageBeginDepoch, int viewX, int viewY);
        void onScrollStatusChanged(boolean isScrolling);
    }

    private EventHandler mEventHandler;
    private boolean mLayoutPending;
    private SCalendarViewPager mCalendarViewPager;
    private boolean mWeekMode = false;
    private boolean mIsRtl;
    /**
     * -1 means no day is selected; unSelect resets it to this value.
     */
    private int mDepochSel = -1;
    /**
     * First depoch of the page now shown, updated from the pager's page-change callback.
     */
    private int mPageBeginDepoch = 0;
    private Dims mDims;

    /**
     * Sizes in dp. Where they are read, a non-positive cell height and a negative padding are
     * replaced by the defaults.
     */
    public static class Dims {
        public static final float DEFAULT_WEEK_HEIGHT_DP = 34f;
        public static final float DEFAULT_CELL_HEIGHT_DP = 55f;
        public static final float DEFAULT_W_PADDING_DP = 5f;

        public float weekHeightDp = DEFAULT_WEEK_HEIGHT_DP;
        public float cellHeightDp = DEFAULT_CELL_HEIGHT_DP;
        public float wPaddingDp = DEFAULT_W_PADDING_DP;
    }

    public SCalendarView(Context context) {
        this(context, null);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns null here, so init falls back to new Dims(). An override runs during the
     * constructor, before any subclass fields are initialized, so it must not depend on them.
     */
    public Dims dims() {
        return null;
    }

    private static void log(String msg) {
    }

    private void init() {
        mIsRtl = SScreen.isRTL();
        inflate(getContext(), R.layout.slib_lay_calendar_view, this);
        // During construction the size is usually still zero, so setupViews is deferred until a
        // layout pass gives real dimensions.
        if (getWidth() <= 0 || getHeight() <= 0) {
            mLayoutPending = true;
        } else {
            mLayoutPending = false;
            setupViews();
        }

        // Runs setupViews only once, on the first layout that has a nonzero size, because it
        // clears mLayoutPending.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0 && getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });

        mDims = dims();
        if (mDims == null) {
            mDims = new Dims();
        }
        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);
        // The pager receives the same Dims object, so both views read the same sizes.
        mCalendarViewPager.setDims(mDims);
        initHeader();
        initWeeks();
    }

    /**
     * In week mode the label row is hidden. Otherwise seven labels are rebuilt, with horizontal
     * padding equal to the pager's side margins so each label lines up over its column.
     */
    private void initWeeks() {
        ViewGroup weekContainer = findViewById(R.id.slib_cv_lay_weeks);
        if (mWeekMode) {
            weekContainer.setVisibility(GONE);
        } else {
            weekContainer.setVisibility(VISIBLE);
            float wPaddingDp = mDims.wPaddingDp;
            if (wPaddingDp < 0) {
                wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
            }
            int wPaddingPx = SScreen.dp2Px(wPaddingDp);
            weekContainer.setPadding(wPaddingPx, 0, wPaddingPx, 0);
            // Clears old labels so that repeated calls from setWeekMode do not add more than
            // seven.
            weekContainer.removeAllViews();
            for (int i = 0; i < 7; i++) {
                SCalendarWeekView weekView = newWeekView(getContext());
                weekView.setWeekMode(mWeekMode);
                weekView.setDepochSel(mDepochSel);
                weekView.setEventHandler((viewX, viewY) -> { });
                weekContainer.addView(weekView);
            }
        }
    }

    /**
     * Order matters: the header and label sizes use mPageBeginDepoch, and the page is refreshed
     * before scrolling to the selection. While nothing is selected this passes -1 to the pager.
     */
    private void setupViews() {
        updateHeader(mPageBeginDepoch);
        updateWeeks();
        update();
        scrollTo(mDepochSel);
    }

    /**
     * In week mode the pager is one cell row plus one week-label height tall; otherwise it is six
     * rows. With the defaults that is 55+34 = 89dp in week mode and 55*6 = 330dp in month mode.
     */
    private void updateViewPagerSize() {
        ViewGroup.MarginLayoutParams pagerLp =
                (ViewGroup.MarginLayoutParams) mCalendarViewPager.getLayoutParams();
        float cellHeightDp = mDims.cellHeightDp;
        if (cellHeightDp <= 0) {
            cellHeightDp = Dims.DEFAULT_CELL_HEIGHT_DP;
        }
        int cellHeightPx = SScreen.dp2Px(cellHeightDp);
        if (mWeekMode) {
            float weekHeightDp = mDims.weekHeightDp;
            if (weekHeightDp <= 0) {
                weekHeightDp = Dims.DEFAULT_WEEK_HEIGHT_DP;
            }
            int weekHeightPx = SScreen.dp2Px(weekHeightDp);
            pagerLp.height = cellHeightPx + weekHeightPx;
        } else {
            pagerLp.height = cellHeightPx * 6;
        }
        float wPaddingDp = mDims.wPaddingDp;
        if (wPaddingDp < 0) {
            wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
        }
        int wPaddingPx = SScreen.dp2Px(wPaddingDp);
        // Side margins equal the label padding, so the day columns stay aligned with the weekday
        // labels.
        pagerLp.leftMargin = pagerLp.rightMargin = wPaddingPx;
        mCalendarViewPager.setLayoutParams(pagerLp);
    }

    private void updateWeeks() {
        ViewGroup weekContainer = findViewById(R.id.slib_cv_lay_weeks);
        // Does nothing until initWeeks has built all seven labels.
        if (weekContainer.getChildCount() < 7) return;
        float wPaddingDp = mDims.wPaddingDp;
        if (wPaddingDp < 0) {
            wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
        }
        int wPaddingPx = SScreen.dp2Px(wPaddingDp);
        // Each label takes one seventh of the width inside the padding. For example, a width of
        // 1080px with 15px padding gives (1080-30)/7 = 150px; integer division drops any
        // remainder.
        int cellWidth = (getWidth() - wPaddingPx * 2) / 7;
        float weekHeightDp = mDims.weekHeightDp;
        if (weekHeightDp < 0) {
            weekHeightDp = Dims.DEFAULT_WEEK_HEIGHT_DP;
        }
        int weekHeightPx = SScreen.dp2Px(weekHeightDp);
        for (int i = 0; i < 7; i++) {
            SCalendarWeekView weekView = (SCalendarWeekView) weekContainer.getChildAt(i);
            if (weekView == null) continue;
            ViewGroup.LayoutParams lp = weekView.getLayoutParams();
            lp.width = cellWidth;
            lp.height = weekHeightPx;
            weekView.setLayoutParams(lp);
            weekView.update(mPageBeginDepoch, i);
        }
    }

    /**
     * Factory hooks that subclasses can override. The pager obtains its cells and labels through
     * these, by way of the handler passed in init.
     */
    public SCalendarCellView newCellView(Context context) {
        return new SCalendarCellView(context);
    }

    public SCalendarWeekView newWeekView(Context context) {
        return new SCalendarWeekView(context);
    }

    /**
     * Walks up through the ancestors and returns the nearest ViewPager2, or null when the chain
     * ends or reaches a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");
        View view = this;
        while (view.getParent() != null) {
            log("================> PARENT check");
            if (view.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) view.getParent();
            }
            if (view.getParent() == null || !(view.getParent() instanceof View)) {
                log("getParentViewPager FAIL1");
                return null;
            }
            view = (View) view.getParent();
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * When the calendar sits inside a ViewPager2, this asks the ancestors not to intercept the
     * gesture, so a swipe pages the calendar rather than the outer pager. It returns false so that
     * child views still receive the events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouchEvent");
        if (getParentViewPager() != null) {
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * The mode is stored even when there is no pager, but the labels and the pager size are
     * rebuilt only when the pager exists.
     */
    public void setWeekMode(boolean on) {
        mWeekMode = on;
        if (mCalendarViewPager == null) return;
        initWeeks();
        updateViewPagerSize();
        mCalendarViewPager.setWeekMode(on);
    }

    public void setRange(int minDepoch, int maxDepoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(minDepoch, maxDepoch);
        }
    }

    /**
     * Must be called before the calendar reacts to input. It sizes the pager and then maps the
     * pager's callbacks onto this view and the host handler.
     */
    public void init(final EventHandler handler) {
        updateViewPagerSize();
        mEventHandler = handler;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.init(new SCalendarViewPager.EventHandler() {
                @Override
                public void onSelected(int depoch, int viewX, int viewY) {
                    select(depoch, viewX, viewY);
                }

                @Override
                public void onPageChanged(int pageBeginDepoch) {
                    // Stored first, because updateWeeks and update read mPageBeginDepoch.
                    mPageBeginDepoch = pageBeginDepoch;
                    updateHeader(pageBeginDepoch);
                    updateWeeks();
                    if (mEventHandler != null) {
                        mEventHandler.onPageChanged(pageBeginDepoch);
                    }
                    SCalendarView.this.update();
                }

                @Override
                public void onScrollStatusChanged(boolean on) {
                    if (mEventHandler != null) {
                        mEventHandler.onScrollStatusChanged(on);
                    }
                }

                @Override
                public void onBlankClicked(int viewX, int viewY, int depoch) {
                    if (mEventHandler != null) {
                        mEventHandler.onBlankClicked(depoch, viewX, viewY);
                    }
                }

                @Override
                public SCalendarCellView newCellView(Context context) {
                    return SCalendarView.this.newCellView(context);
                }

                @Override
                public SCalendarWeekView newWeekView(Context context) {
                    return SCalendarView.this.newWeekView(context);
                }
            });
        }
    }

    /**
     * The selection is stored and given to the pager before the host is told. The page is redrawn
     * only if the handler returns true, so with no handler there is no redraw.
     */
    private void select(int depoch, int viewX, int viewY) {
        mDepochSel = depoch;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(depoch);
        }
        if (mEventHandler != null) {
             if (mEventHandler.onSelected(depoch, viewX, viewY)) {
                 update();
             }
        }
    }

    public void scrollTo(int depoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.scrollToDepoch(depoch);
        }
    }

    /**
     * Converts the depoch to an epoch value, finds the start of its month, and converts the result
     * back to a depoch.
     */
    private static int getMonthBegin(int depoch) {
        int monthBegin = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + monthBegin);
        return SDateTime.getDepoch(monthBegin);
    }

    /**
     * Returns 0 when there is no pager.
     */
    public int getCurMonthBegin() {
        if (mCalendarViewPager == null) {
            return 0;
        }
        return mCalendarViewPager.getCurMonthBegin();
    }

    public void returnToday() {
        returnToday(true);
    }

    /**
     * Today is taken as SDateTime.getDepoch(0), the same value isTodayInCurPage uses. When
     * notifying, the page refreshes only if the handler returns true; otherwise it always
     * refreshes.
     */
    public void returnToday(boolean notify) {
        mDepochSel = SDateTime.getDepoch(0);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(mDepochSel);
            mCalendarViewPager.scrollToDepoch(mDepochSel);
        }
        if (notify && mEventHandler != null) {
            if (mEventHandler.onSelected(mDepochSel, -1, -1)) {
                update();
            }
            return;
        }
        update();
    }

    public void nextMonth() {
        if (mCalendarViewPager != null) {
            // Scroll direction is mirrored in RTL layouts
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(FOCUS_LEFT);
            } else {
                mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
            }
        }
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            // Scroll direction is mirrored in RTL layouts
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
            } else {
                mCalendarViewPager.arrowScroll(FOCUS_LEFT);
            }
        }
    }

    /**
     * Shows the year and month of the page's first day, using a pattern from string resources.
     */
    public void updateHeader(int pageBeginDepoch) {
        TextView tv = findViewById(R.id.slib_cv_tv_month);
        if (tv != null) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getInstance();
            formatter.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // A depoch counts local days from 1970-01-01, so its day begins at midnight UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The long factor avoids int overflow. For example, depoch 31 becomes 2,678,400,000
            // ms, which is 1970-02-01 in UTC.
            tv.setText(formatter.format(pageBeginDepoch * 86400000L));
        }
    }

    public void onPrevBtnClicked() {
        prevMonth();
    }

    public void onNextBtnClicked() {
        nextMonth();
    }

    public int getSelectedDepoch() {
        return mDepochSel;
    }

    public void initHeader() {
        View view = findViewById(R.id.slib_cv_sib_prev);
        if (view != null) {
            view.setOnClickListener(v -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }
        view = findViewById(R.id.slib_cv_sib_next);
        if (view != null) {
            view.setOnClickListener(v -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }
        view = findViewById(R.id.slib_cv_sib_back_today);
        if (view != null) {
            view.setOnClickListener(v -> returnToday());
        }
    }

    public void update() {
        // Skipped until the first real layout; setupViews calls it once sizing is done.
        if (mLayoutPending) return;
        log("update");
        updateHeader(mPageBeginDepoch);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.updateCurPage();
        }
    }

    /**
     * In week mode a page covers seven days from its start, so page 100 holds depochs 100 to 106.
     * In month mode the two values are compared by the start of their month.
     */
    public boolean isSelDateInCurPage() {
        if (mWeekMode) {
            return mDepochSel >= mPageBeginDepoch && mDepochSel < (mPageBeginDepoch + 7);
        } else {
            return SCalendarViewPager.getMonthBegin(mPageBeginDepoch)
                    == SCalendarViewPager.getMonthBegin(mDepochSel);
        }
    }

    public boolean isTodayInCurPage() {
        int todayDepoch = SDateTime.getDepoch(0);
        if (mWeekMode) {
            return todayDepoch >= mPageBeginDepoch && todayDepoch < (mPageBeginDepoch + 7);
        } else {
            return SCalendarViewPager.getMonthBegin(mPageBeginDepoch)
                    == SCalendarViewPager.getMonthBegin(todayDepoch);
        }
    }

    public void select(int depoch) {
        select(depoch, -1, -1);
    }

    /**
     * Clears the selection in this view and in the pager. The page is redrawn only when update is
     * true.
     */
    public void unSelect(boolean update) {
        mDepochSel = -1;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(mDepochSel);
        }
        if (update) {
            update();
        }
    }

    /**
     * The pager gives a point relative to itself; adding its left and top edges moves it into this
     * view's coordinates. Returns null when there is no pager.
     */
    public PointF getCenterPoint(int depoch, int index) {
        if (mCalendarViewPager != null) {
            PointF pf = mCalendarViewPager.getCenterPoint(depoch, index);
            pf.x += mCalendarViewPager.getLeft();
            pf.y += mCalendarViewPager.getTop();
            return pf;
        }
        return null;
    }
}
