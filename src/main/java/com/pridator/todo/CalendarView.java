/*
 * Draws the calendar by overriding the paint and drawing hooks of SCalendarView. Each day's text
 * colour comes from comparing its depoch with todayDepoch. Each day's dot colour comes from that
 * day's status in SStatusController.major(). The dot is drawn in drawDayCellBg with whatever
 * colour the most recent updateDayCellPaints call left in the shared mPaintDot. The selected day
 * gets a filled shape in colorSelectedBg: in week mode it is a tab split across the week cell and
 * the day cell, and otherwise it is a rounded square.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.utils.SScreen;

public class CalendarView extends SCalendarView {
    private static final boolean DEBUG = false;
    private static final String TAG = "CalendarView";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    /**
     * One static Dims object is shared by every instance, and dims() rewrites the same three
     * values on each call.
     */
    private static final Dims sDims = new Dims();
    @Override
    protected Dims dims() {
        Dims dims = sDims;
        dims.weekHeightDp = 30;
        dims.cellHeightDp = 36;
        dims.wPaddingDp = 5;
        return dims;
    }

    /**
     * Reused by both background hooks so drawing allocates no new rectangles.
     */
    private final RectF mRectF = new RectF();
    private Paint mPaintSel, mPaintDot;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintSel = new Paint();
        mPaintSel.setAntiAlias(true);
        mPaintSel.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorSelectedBg);
        mPaintSel.setColor(color);

        mPaintDot = new Paint();
        mPaintDot.setAntiAlias(true);
        mPaintDot.setStyle(Paint.Style.FILL);
        // The dot starts transparent, so nothing shows until a day status sets a colour.
        mPaintDot.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void updateWeekCellPaints(Paint paint, int depoch, int week, int todayDepoch) {
        paint.setTextSize(SScreen.dpToPx(12));
        int color;
        // An equal depoch means today. A larger one gets colorMinorText and a smaller one gets
        // colorSubText.
        if (depoch == todayDepoch) {
            color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
        } else if (depoch > todayDepoch) {
            color = ContextCompat.getColor(getContext(), R.color.colorMinorText);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.colorSubText);
        }
        paint.setColor(color);
    }

    @Override
    protected void updateDayCellPaints(Paint paint, int depoch, int week, int todayDepoch) {
        paint.setTextSize(SScreen.dpToPx(15));
        // Outside week mode, a cell with week <= 0 only gets its text size. The text colour and
        // mPaintDot keep what the previous call set.
        if (!isWeekMode() && week <= 0) return;
        int color;
        if (depoch == todayDepoch) {
            color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
        } else if (depoch > todayDepoch) {
            color = ContextCompat.getColor(getContext(), R.color.colorMinorText);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.colorSubText);
        }
        paint.setColor(color);

        // Dot color follows the day's completion status
        int stat = SStatusController.major().get(depoch);
        // Any status other than the three QTask constants leaves the dot transparent.
        color = Color.TRANSPARENT;
        switch (stat) {
            case QTask.DAY_STATUS_NONE:
                color = ContextCompat.getColor(getContext(), R.color.colorNoneDot);
                break;
            case QTask.DAY_STATUS_PARTIAL:
                color = ContextCompat.getColor(getContext(), R.color.colorPartialDot);
                break;
            case QTask.DAY_STATUS_ALL_DONE:
                color = ContextCompat.getColor(getContext(), R.color.colorAllDoneDot);
                break;
        }
        mPaintDot.setColor(color);
    }

    @Override
    protected void drawWeekCellBg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch) {
        // Only the selected day, and only in week mode, gets a background in the week row.
        if (!isWeekMode() || getSelectedDepoch() != depoch) return;
        float dpSide = 28;
        float dpEdge = 3;
        float dpCorner = 12;
        float side = SScreen.dpToPx(dpSide);
        float edge = SScreen.dpToPx(dpEdge);

        float cornerRadius = SScreen.dpToPx(dpCorner);
        float left = (w - side) / 2;
        float top = edge;
        float right = left + side;
        // A round rect is drawn first, then a plain rect starting cornerRadius lower that covers
        // its bottom corners. Only the top corners stay rounded, so with edge 3dp and corner 12dp
        // the square part begins 15dp down.
        mRectF.set(left, top, right, h);
        canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, mPaintSel);
        top += cornerRadius;
        mRectF.set(left, top, right, h);
        canvas.drawRect(mRectF, mPaintSel);
    }

    @Override
    protected void drawDayCellBg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch) {
        float dpDot = 2;
        float dpPadding = 4;
        float dpCorner = 10.5f;
        float dpSide = 28;
        float dpCornerWeek = 12;
        float dpWeekHeightPadding = 2;
        float dpWeekDotTop = 8;

        // The shape is a 28dp square centred horizontally. The dot sits inside its top-right
        // corner: dotCx = right - 3dp - 2dp, so its centre is 5dp in from the square's right edge.
        float side = SScreen.dpToPx(dpSide);
        float left = (w - side) / 2;
        float right = left + side;

        float dotOffsetX = SScreen.dpToPx(3);
        float radius = SScreen.dpToPx(dpDot);
        float dotCx = right - dotOffsetX - radius;
        float dotCy;

        if (getSelectedDepoch() == depoch) {
            float padding = SScreen.dpToPx(dpPadding);
            float cornerRadius;
            // In week mode a square-topped rect runs from 0 to 12dp above the lowered bottom. A
            // round rect from 0 to h - 2dp is then drawn over it, leaving square top corners and
            // rounded bottom ones that join the week-row tab.
            if (isWeekMode()) {
                float cornerRadiusBottom = SScreen.dpToPx(dpCornerWeek);
                float bottom = h - SScreen.dpToPx(dpWeekHeightPadding);
                float rectBottom = bottom - cornerRadiusBottom;
                mRectF.set(left, 0, right, rectBottom);
                canvas.drawRect(mRectF, mPaintSel);

                cornerRadius = SScreen.dpToPx(dpCornerWeek);
                mRectF.set(left, 0, right, bottom);

                // The dot centre is 8dp + 2dp = 10dp from the cell top.
                dotCy = SScreen.dpToPx(dpWeekDotTop) + radius;
            } else {
                // In month mode the 28dp square is centred vertically with 10.5dp corners, and the
                // dot centre is top + 4dp + 2dp.
                float top = (h - side) / 2;
                float bottom = top + side;
                mRectF.set(left, top, right, bottom);
                cornerRadius = SScreen.dpToPx(dpCorner);
                dotCy = top + padding + radius;
            }
            canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, mPaintSel);
        } else {
            float top = (h - side) / 2;
            float padding = SScreen.dpToPx(dpPadding);
            dotCy = top + padding + radius;
        }
        // The dot is drawn for every day, selected or not. It is invisible while mPaintDot is
        // transparent.
        canvas.drawCircle(dotCx, dotCy, radius, mPaintDot);
    }

    /**
     * Both foreground hooks draw nothing on top of the cells.
     */
    @Override
    protected void drawWeekCellFg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch) {
    }

    @Override
    protected void drawDayCellFg(Canvas canvas, float w, float h, int depoch, int week, int todayDepoch) {
    }
}
