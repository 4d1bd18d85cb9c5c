/*
 * Draws one calendar day cell: initPaints sets the text size and two fill paints, update picks the
 * day-number colour and the status-dot colour, and drawBg paints the selection background and the
 * dot. The dot paint starts transparent and only update recolours it, so drawBg shows no dot until
 * update has run.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarCellView;

public class CalendarCellView extends SCalendarCellView {
    private static final String TAG = "CalendarCellView";
    private static final boolean DEBUG = false;

    /**
     * Reused by every drawBg call so drawing allocates no rectangle.
     */
    private final RectF mRectF = new RectF();
    private Paint mPaintSel, mPaintDot;

    public CalendarCellView(Context context) {
        super(context);
    }

    private static void log(String s) {
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        textPaint.setTextSize(SScreen.dpToPx(15));

        //selected
        mPaintSel = new Paint();
        mPaintSel.setAntiAlias(true);
        mPaintSel.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorSelectedBg);
        mPaintSel.setColor(color);
        //dot
        mPaintDot = new Paint();
        mPaintDot.setAntiAlias(true);
        mPaintDot.setStyle(Paint.Style.FILL);
        mPaintDot.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void drawBg(Canvas canvas, float width, float height) {
        log("selected: " + selected);
        // The selection box is 28dp wide and centred: in a 48dp-wide cell cx is 10dp and cr 38dp,
        // and the dot's x becomes 38 - 3 - 2 = 33dp.
        float r = SScreen.dpToPx(28);
        float cx = (width - r) / 2, cy;
        float cr = cx + r;
        float dot_v_margin, dotRadius = SScreen.dpToPx(2);

        if (selected) {
            // Week mode: a plain rect down to height - 12dp squares the top corners, then the
            // round rect over the full, 2dp shorter, height rounds only the bottom ones; the dot
            // centre sits 10dp from the top.
            if (isWeekMode()) {
                height -= SScreen.dpToPx(2);
                dot_v_margin = SScreen.dpToPx(8) + dotRadius;
                r = SScreen.dpToPx(12);
                mRectF.set(cx, 0, cr, height - r);
                canvas.drawRect(mRectF, mPaintSel);
                mRectF.set(cx, 0, cr, height);
            } else {
                // Month mode: a 28dp square centred vertically, rounded by 10.5dp; r is changed
                // only after the rect is set, so the rect keeps its 28dp size.
                cy = (height - r) / 2;
                dot_v_margin = cy + SScreen.dpToPx(4) + dotRadius;
                mRectF.set(cx, cy, cr, cy + r);
                r = SScreen.dpToPx(10.5f);
            }
            canvas.drawRoundRect(mRectF, r, r, mPaintSel);
        } else {
            // Unselected cells draw no background, but the dot keeps the month-mode position, 6dp
            // below the top of the centred square.
            cy = (height - r) / 2;
            dot_v_margin = cy + SScreen.dpToPx(4) + dotRadius;
        }
        canvas.drawCircle(cr - SScreen.dpToPx(3) - dotRadius, dot_v_margin, dotRadius, mPaintDot);
    }

    @Override
    protected void update(int depoch, int today, int selected) {
        super.update(depoch, today, selected);

        // Colours change only in week mode or when the today and selected arguments match;
        // otherwise both paints keep their previous colours. This selected parameter hides the
        // field of the same name.
        if (isWeekMode() || (today == selected)) {
            int color;
            if (isToday(depoch)) color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
            else if (inFuture(depoch)) color = ContextCompat.getColor(getContext(), R.color.colorMinorText);
            else color = ContextCompat.getColor(getContext(), R.color.colorSubText);
            textPaint.setColor(color);

            // Codes 1, 2 and 3 pick the none, partial and all-done dot colours; any other code
            // yields 0, which hides the dot.
            int status = StatusController.getInstance().getDayStatus(getContext(), depoch);
            int resId = 0;
            switch (status) {
                case QTask.DAY_STATUS_NONE:
                    resId = R.color.colorNoneDot;
                    break;
                case QTask.DAY_STATUS_PARTIAL:
                    resId = R.color.colorPartialDot;
                    break;
                case QTask.DAY_STATUS_ALL_DONE:
                    resId = R.color.colorAllDoneDot;
                    break;
            }
            if (resId != 0) color = ContextCompat.getColor(getContext(), resId);
            else color = Color.TRANSPARENT;
            mPaintDot.setColor(color);
        }
    }
}
