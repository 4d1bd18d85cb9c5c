/*
 * Draws one weekday header cell: initPaints sets a 12dp text size and the selection fill, update
 * recolours the label from the inherited depoch, and drawBg paints the selected-column background
 * only in week mode.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarWeekView;

public class CalendarWeekView extends SCalendarWeekView {
    private static final String TAG = "CalendarWeekView";
    private static final boolean DEBUG = false;

    private final RectF mRectF = new RectF();
    private Paint mPaintSel;

    public CalendarWeekView(Context context) {
        super(context);
    }

    private static void log(String s) {
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        textPaint.setTextSize(SScreen.dpToPx(12));

        //selected
        mPaintSel = new Paint();
        mPaintSel.setAntiAlias(true);
        mPaintSel.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorSelectedBg);
        mPaintSel.setColor(color);
    }

    @Override
    protected void drawBg(Canvas canvas, float width, float height) {
        // The 28dp-wide box starts 3dp from the top; a 12dp round rect, then a plain rect from top
        // + 12dp down, leaves the top corners round and the bottom square, the reverse of
        // CalendarCellView's week-mode shape.
        if (isWeekMode() && selected) {
            float r = SScreen.dpToPx(28);
            float top = SScreen.dpToPx(3);
            float cx = (width - r) / 2;
            float cr = cx + r;

            r = SScreen.dpToPx(12);
            mRectF.set(cx, top, cr, height);
            canvas.drawRoundRect(mRectF, r, r, mPaintSel);
            mRectF.set(cx, top + r, cr, height);
            canvas.drawRect(mRectF, mPaintSel);

        }
    }

    @Override
    protected void update(int weekday) {
        // Same three-tier choice as the day cell: isToday first, then inFuture, otherwise the
        // sub-text colour.
        int color;
        if (isToday(depoch)) color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
        else if (inFuture(depoch)) color = ContextCompat.getColor(getContext(), R.color.colorMinorText);
        else color = ContextCompat.getColor(getContext(), R.color.colorSubText);
        textPaint.setColor(color);
    }
}
