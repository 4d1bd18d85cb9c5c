/*
 * Abstract View that draws a calendar as pages of days counted as depochs. A month page is a
 * header row plus six rows starting at the week that holds the month's first day; a week page is
 * the header plus one row. The shown page is kept as its first day. Dragging, prevMonth and
 * nextMonth move a horizontal offset: onDraw paints the current page at that offset with its
 * neighbour beside it, and when the slide ends the page advances and the offset returns to 0.
 * Every page change goes through notifyPageChanged, which tells the handler and has
 * SStatusController load that page's statuses before a redraw. Taps map to cells and either select
 * a day or report a blank click.
 */
package com.velsadex.slib.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.utils.SScreen;

/**
 * Drawn month/week calendar paged by swipe; subclasses paint cells through the hooks.
 * Day hooks get (depoch, week = 1-based grid row in the page's month or 0 outside it, today);
 * header hooks get (column depoch in week mode or depNull in month mode, weekday 0 = Sunday, today).
 */
public abstract class SCalendarView extends View {
    private static final String TAG = "SCalendarView";
    private static final boolean DEBUG = false;
    /**
     * Writes to logcat only while DEBUG is true.
     */
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    /**
     * Six rows fit any month whatever day it starts on: a 31-day month starting on the last day of
     * a week spans 1 + 28 + 2 days across six rows.
     */
    private static final int MONTH_ROWS = 6;
    /**
     * Duration both of a page slide and of the snap-back after a short drag.
     */
    private static final int PAGE_ANIM_MS = 250;

    public interface EventHandler {
        /** viewX/viewY: centre of the tapped cell in this view, or -1 when selected from code. */
        boolean onSelected(int depoch, int viewX, int viewY);
        /** pageBeginDepoch: first day of the month (month mode) or of the week (week mode). */
        void onPageChanged(int pageBeginDepoch);
        void onBlankClicked();
        void onScrollStatusChanged(boolean scrolling);
    }

    /**
     * Sizes in dp, converted to pixels through SScreen.dpToPx on every use.
     */
    public static class Dims {
        public float weekHeightDp = 30;
        public float cellHeightDp = 40;
        public float wPaddingDp = 5;
    }

    private EventHandler mEventHandler;
    private boolean mWeekMode;
    /**
     * Selected day; it stays depNull until select, a tap or returnToday sets it.
     */
    private int mSelDepoch = STimestamp.depNull();
    /**
     * A month's first day in month mode or a week's first day in week mode; it starts at the page
     * holding today.
     */
    private int mPageBeginDepoch;
    /**
     * Paging bounds; depNull leaves that side open.
     */
    private int mMinDepoch = STimestamp.depNull();
    private int mMaxDepoch = STimestamp.depNull();
    /**
     * Set by the first notifyPageChanged that reaches a handler, so attaching the view and setting
     * the handler, in either order, report the first page once.
     */
    private boolean mPageReported;
    /**
     * Last scrolling state sent to the handler; notifyScrolling reports only changes.
     */
    private boolean mScrolling;

    /**
     * Both paints are shared by every cell, and the subclass hooks restyle them before each cell,
     * so a setting left by one cell carries over to the next unless the hook changes it.
     */
    private final Paint mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX, mDownY;
    private boolean mDragging;
    /**
     * Horizontal shift in pixels: positive reveals the previous page on the left, negative the
     * next page on the right.
     */
    private float mOffsetX;
    /**
     * Running slide, or null; ending it jumps to its target, which runs the end listener and so
     * completes any page change.
     */
    private ValueAnimator mAnimator;

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWeekPaint.setTextAlign(Paint.Align.CENTER);
        mWeekPaint.setColor(Color.BLACK);
        mDayPaint.setTextAlign(Paint.Align.CENTER);
        mDayPaint.setColor(Color.BLACK);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Distances under the slop count as a tap rather than a drag.
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // pageOf reads mWeekMode, which is still false here, so the view starts on the month that
        // holds today.
        mPageBeginDepoch = pageOf(STimestamp.getDepoch());
    }

    protected abstract Dims dims();

    /**
     * Header text is centred in the part of the header below this margin.
     */
    protected float weekCellTxtMarginTop() {
        return 0;
    }

    protected abstract void updateWeekCellPaints(Paint paint, int depoch, int weekday, int todayDepoch);

    protected abstract void updateDayCellPaints(Paint paint, int depoch, int week, int todayDepoch);

    protected abstract void drawWeekCellBg(Canvas canvas, float w, float h, int depoch, int weekday, int todayDepoch);

    protected abstract void drawWeekCellFg(Canvas canvas, float w, float h, int depoch, int weekday, int todayDepoch);

    protected abstract void drawDayCellBg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch);

    protected abstract void drawDayCellFg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch);

    /**
     * Returning false makes a tapped day count as a blank click; select() from code skips this
     * check.
     */
    protected boolean cellSelectable(int depoch, int todayDepoch) {
        return true;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
        // The first page is reported once the view is attached and has a handler.
        if (!mPageReported && isAttachedToWindow()) notifyPageChanged();
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    public void setWeekMode(boolean on) {
        if (mWeekMode == on) return;
        // A running slide is completed first so its page change lands before the mode switch.
        finishAnimation();
        // The new page holds the selected day when it is on the current page, else the page's first day.
        int ref = isSelDepochInCurPage() ? mSelDepoch : mPageBeginDepoch;
        mWeekMode = on;
        mPageBeginDepoch = pageOf(ref);
        // Height depends on the mode through rows(), so a new layout is needed.
        requestLayout();
        invalidate();
        notifyPageChanged();
    }

    public int getSelectedDepoch() {
        return mSelDepoch;
    }

    /**
     * The bounds limit paging and dragging only; select and scrollTo still accept days outside
     * them.
     */
    public void setDepochRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
        invalidate();
    }

    /** A null bound leaves that side open. */
    public boolean inDepochRange(int depoch) {
        return (STimestamp.isDepNull(mMinDepoch) || depoch >= mMinDepoch)
                && (STimestamp.isDepNull(mMaxDepoch) || depoch <= mMaxDepoch);
    }

    public boolean isSelDepochInCurPage() {
        // The span is half-open: it runs from the page's first day up to, but not including, the
        // next page's first day.
        return mSelDepoch >= mPageBeginDepoch && mSelDepoch < nextPageBegin(mPageBeginDepoch);
    }

    public void select(int depoch) {
        // Coordinates of -1 mark a selection made from code; the page is not moved to the day.
        doSelect(depoch, -1, -1);
    }

    /** Shows the page holding depoch at once; the selection stays. */
    public void scrollTo(int depoch) {
        // Ending the slide first lets setPage compare against the page the slide settled on.
        finishAnimation();
        setPage(pageOf(depoch));
    }

    public void returnToday() {
        finishAnimation();
        int today = STimestamp.getDepoch();
        // The selection is set before the page change, so a handler reading getSelectedDepoch
        // during onPageChanged already sees today.
        mSelDepoch = today;
        setPage(pageOf(today));
        doSelect(today, -1, -1);
    }

    public void prevMonth() {
        // In week mode this moves by one week, since pages are weeks there.
        if (canGoPrev()) slidePage(1);
    }

    public void nextMonth() {
        if (canGoNext()) slidePage(-1);
    }

    public void update() {
        invalidate();
    }

    private void doSelect(int depoch, int viewX, int viewY) {
        mSelDepoch = depoch;
        // A handler returning false skips the redraw, but the selection is stored either way.
        if (mEventHandler == null || mEventHandler.onSelected(depoch, viewX, viewY)) {
            invalidate();
        }
    }

    private void notifyPageChanged() {
        if (mEventHandler == null) return;
        mPageReported = true;
        log("onPageChanged " + mPageBeginDepoch);
        mEventHandler.onPageChanged(mPageBeginDepoch);
        // The statuses the handler asked for arrive later: redraw once the page's are loaded.
        SStatusController.major().check(mPageBeginDepoch, this::invalidate);
    }

    private void notifyScrolling(boolean scrolling) {
        if (mScrolling == scrolling) return;
        mScrolling = scrolling;
        if (mEventHandler != null) mEventHandler.onScrollStatusChanged(scrolling);
    }

    private void setPage(int pageBeginDepoch) {
        // Asking for the same page causes no redraw and no second page report.
        if (pageBeginDepoch == mPageBeginDepoch) return;
        mPageBeginDepoch = pageBeginDepoch;
        invalidate();
        notifyPageChanged();
    }

    private int pageOf(int depoch) {
        return mWeekMode ? STimestamp.getWeekBeginDepoch(depoch) : STimestamp.getMonthBeginDepoch(depoch);
    }

    private int nextPageBegin(int pageBegin) {
        // A month has at most 31 days, so its begin + 31 always lies in the next month.
        return mWeekMode ? pageBegin + 7 : STimestamp.getMonthBeginDepoch(pageBegin + 31);
    }

    private int prevPageBegin(int pageBegin) {
        // The day before a month's first day lies in the previous month, so its month begin is the
        // previous page.
        return mWeekMode ? pageBegin - 7 : STimestamp.getMonthBeginDepoch(pageBegin - 1);
    }

    /** Paging stops at the page holding a range bound. */
    private boolean canGoPrev() {
        // Going back is allowed only while the page starts after the lower bound, which makes the
        // page holding mMinDepoch the last one.
        return STimestamp.isDepNull(mMinDepoch) || mPageBeginDepoch > mMinDepoch;
    }

    private boolean canGoNext() {
        // Going forward needs the next page's first day to be within the upper bound.
        return STimestamp.isDepNull(mMaxDepoch) || nextPageBegin(mPageBeginDepoch) <= mMaxDepoch;
    }

    /** dir 1 slides the previous page in, -1 the next one. */
    private void slidePage(int dir) {
        finishAnimation();
        // Before layout there is no width to slide across, so the page changes at once.
        if (getWidth() <= 0) {
            setPage(dir > 0 ? prevPageBegin(mPageBeginDepoch) : nextPageBegin(mPageBeginDepoch));
            return;
        }
        notifyScrolling(true);
        // A positive target moves the page right, revealing the previous page.
        animateOffset(dir * getWidth());
    }

    private void animateOffset(float target) {
        // The slide starts from the current offset, so it continues from wherever a drag left the
        // page.
        mAnimator = ValueAnimator.ofFloat(mOffsetX, target);
        mAnimator.setDuration(PAGE_ANIM_MS);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mOffsetX = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared first, so a finishAnimation reached from setPage's page report finds no
                // running slide.
                mAnimator = null;
                // The offset resets before setPage so the new page is drawn in place; a target of
                // 0, a snap-back, keeps the page.
                mOffsetX = 0;
                if (target > 0) {
                    setPage(prevPageBegin(mPageBeginDepoch));
                } else if (target < 0) {
                    setPage(nextPageBegin(mPageBeginDepoch));
                }
                invalidate();
                notifyScrolling(false);
            }
        });
        mAnimator.start();
    }

    private void finishAnimation() {
        if (mAnimator != null) mAnimator.end();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reports the first page here when the handler was set before the view was attached.
        if (!mPageReported) notifyPageChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the slide on detach applies its page change instead of leaving the view
        // mid-slide.
        finishAnimation();
        super.onDetachedFromWindow();
    }

    private float weekHeight() {
        return SScreen.dpToPx(dims().weekHeightDp);
    }

    private float cellHeight() {
        return SScreen.dpToPx(dims().cellHeightDp);
    }

    private float wPadding() {
        return SScreen.dpToPx(dims().wPaddingDp);
    }

    private float cellWidth() {
        // Seven equal columns fill the width left after padding and the inset on both sides. For
        // example, a width of 740 px with no padding and a 10 px inset gives 720 / 7 ≈ 102.9 px.
        return (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * wPadding()) / 7;
    }

    private int rows() {
        return mWeekMode ? 1 : MONTH_ROWS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the cells are made as wide as they are tall.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (getPaddingLeft() + getPaddingRight() + 2 * wPadding() + 7 * cellHeight());
        }
        // The header plus one or six rows, rounded up so the last row is not clipped; resolveSize
        // then fits it to the parent's spec.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + weekHeight() + rows() * cellHeight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /** First cell of the page: the week begin of the month's first day, or the week itself. */
    private int firstCellDepoch(int pageBegin) {
        return mWeekMode ? pageBegin : STimestamp.getWeekBeginDepoch(pageBegin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int today = STimestamp.getDepoch();
        // The neighbour page is drawn one full width beside the current one so both move together.
        drawPage(canvas, mPageBeginDepoch, mOffsetX, today);
        if (mOffsetX > 0) {
            // For example, with width 700 and offset 200 the current page starts at +200 and the
            // previous one at -500, its right edge meeting the current page's left edge.
            drawPage(canvas, prevPageBegin(mPageBeginDepoch), mOffsetX - getWidth(), today);
        } else if (mOffsetX < 0) {
            drawPage(canvas, nextPageBegin(mPageBeginDepoch), mOffsetX + getWidth(), today);
        }
    }

    private void drawPage(Canvas canvas, int pageBegin, float offsetX, int today) {
        float left = getPaddingLeft() + wPadding() + offsetX;
        float top = getPaddingTop();
        float cw = cellWidth();
        float wh = weekHeight();
        float ch = cellHeight();
        int first = firstCellDepoch(pageBegin);

        float marginTop = weekCellTxtMarginTop();
        for (int col = 0; col < 7; col++) {
            int depoch = mWeekMode ? first + col : STimestamp.depNull();
            // The weekday comes from the first row's day in both modes, so the columns follow the
            // grid's week start.
            int weekday = STimestamp.getDepochWeekday(first + col);
            canvas.save();
            canvas.translate(left + col * cw, top);
            updateWeekCellPaints(mWeekPaint, depoch, weekday, today);
            drawWeekCellBg(canvas, cw, wh, depoch, weekday, today);
            drawCenteredText(canvas, STimestamp.getWeekdayName(weekday, false), cw / 2,
                    marginTop + (wh - marginTop) / 2, mWeekPaint);
            drawWeekCellFg(canvas, cw, wh, depoch, weekday, today);
            canvas.restore();
        }

        int monthBegin = STimestamp.getMonthBeginDepoch(pageBegin);
        // The month is the one holding pageBegin. In week mode that is the month of the week's
        // first day, so days of the week that fall after its end get week 0.
        int monthNext = STimestamp.getMonthBeginDepoch(monthBegin + 31);
        int gridBegin = STimestamp.getWeekBeginDepoch(monthBegin);
        int rows = rows();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 7; col++) {
                int depoch = first + row * 7 + col;
                // For example, if the grid starts 3 days before the month's first day, the 10th is
                // 12 days into the grid, giving 12 / 7 + 1 = 2.
                int week = (depoch >= monthBegin && depoch < monthNext) ? (depoch - gridBegin) / 7 + 1 : 0;
                // Days of other months stay blank in month mode.
                if (!mWeekMode && week <= 0) continue;
                canvas.save();
                canvas.translate(left + col * cw, top + wh + row * ch);
                updateDayCellPaints(mDayPaint, depoch, week, today);
                drawDayCellBg(canvas, cw, ch, depoch, week, today);
                // The day number comes from the day's own month, so week-mode cells of the next
                // month still show their own dates.
                int day = depoch - STimestamp.getMonthBeginDepoch(depoch) + 1;
                drawCenteredText(canvas, Integer.toString(day), cw / 2, ch / 2, mDayPaint);
                drawDayCellFg(canvas, cw, ch, depoch, week, today);
                canvas.restore();
            }
        }
    }

    private static void drawCenteredText(Canvas canvas, String text, float cx, float cy, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline is lowered by half of ascent + descent so the text's middle sits on cy;
        // with ascent -20 and descent 6 that lowers it by 7.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One tracker spans a whole gesture; up and cancel recycle it.
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch ends a running slide on its target page with offset 0, so the new
                // gesture starts from a settled page.
                finishAnimation();
                mDownX = x;
                mDownY = y;
                mDragging = false;
                // Consuming down is needed to receive the move and up events that follow.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - mDownX;
                // A drag starts only once the horizontal move passes the slop and exceeds the
                // vertical move, so vertical gestures stay with the parent until then.
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mDownY)) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    // From this point the parent may no longer take over the gesture.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    notifyScrolling(true);
                }
                if (mDragging) {
                    // No page beyond a range bound: the drag does not move that way.
                    if ((dx > 0 && !canGoPrev()) || (dx < 0 && !canGoNext())) dx = 0;
                    // The page follows the finger one to one, measured from the down point.
                    mOffsetX = dx;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    int w = getWidth();
                    float target = 0;
                    // A page turns when dragged past a third of the width or flung faster than the
                    // system minimum in the drag's direction; at width 900 that means more than
                    // 300 px. Otherwise the target stays 0 and the page slides back.
                    if (mOffsetX > 0 && (mOffsetX > w / 3f || vx > mMinFlingVelocity)) {
                        target = w;
                    } else if (mOffsetX < 0 && (-mOffsetX > w / 3f || -vx > mMinFlingVelocity)) {
                        target = -w;
                    }
                    animateOffset(target);
                } else if (Math.abs(x - mDownX) <= mTouchSlop && Math.abs(y - mDownY) <= mTouchSlop) {
                    onTap(x, y);
                }
                recycleTracker();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag slides back to the current page.
                if (mDragging) animateOffset(0);
                recycleTracker();
                mDragging = false;
                return true;
        }
        return true;
    }

    private void recycleTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** A day tap selects it; taps on blank or unselectable cells and outside the grid are blank clicks. */
    private void onTap(float x, float y) {
        float left = getPaddingLeft() + wPadding();
        float cw = cellWidth();
        float wh = weekHeight();
        float ch = cellHeight();
        float top = getPaddingTop();
        int col = (int) Math.floor((x - left) / cw);
        // Rows are counted from the top of the day grid, so a tap in the header gives row -1.
        int row = (int) Math.floor((y - top - wh) / ch);
        // In week mode the header cell belongs to the day below it.
        if (mWeekMode && y >= top && row == -1) row = 0;
        if (col < 0 || col >= 7 || row < 0 || row >= rows()) {
            blankClicked();
            return;
        }
        int depoch = firstCellDepoch(mPageBeginDepoch) + row * 7 + col;
        int today = STimestamp.getDepoch();
        // In month mode, grid cells outside the page's month are blank, matching the cells
        // drawPage leaves undrawn.
        if ((!mWeekMode && pageOf(depoch) != mPageBeginDepoch) || !cellSelectable(depoch, today)) {
            blankClicked();
            return;
        }
        // The handler gets the centre of the cell, not the touch point.
        doSelect(depoch, (int) (left + col * cw + cw / 2), (int) (top + wh + row * ch + ch / 2));
    }

    private void blankClicked() {
        if (mEventHandler != null) mEventHandler.onBlankClicked();
    }
}
