/*
 * Draws one day cell of the review calendar. update picks the text color from whether the day is
 * in range or in the future, and picks the background color from the current plan's status for
 * that day in StatusController. drawBg then paints that background as a rounded rectangle. A cell
 * is selectable only when the plan is not archived and the day is in range and not in the future.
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

public class ReviewCalendarCellView extends SCalendarCellView {
    private static final String TAG = "ReviewCalendarCellView";
    private static final boolean DEBUG = false;

    private final RectF mRectF = new RectF();
    private Paint mPaintBg;

    public ReviewCalendarCellView(Context context) {
        super(context);
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        textPaint.setTextSize(SScreen.dpToPx(12));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        // Starts transparent, so no background shows until update picks the all-done color.
        mPaintBg.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void drawBg(Canvas canvas, float width, float height) {
        log("selected: " + selected);

        final float padding = SScreen.dpToPx(10);
        final float paddingV = SScreen.dpToPx(1.5f);
        // The 10dp inset on the left and right and 1.5dp on the top and bottom keeps backgrounds
        // in neighboring cells apart.
        mRectF.set(padding, paddingV, width - padding, height - paddingV);
        final float radius = SScreen.dpToPx(6);
        canvas.drawRoundRect(mRectF, radius, radius, mPaintBg);
    }

    @Override
    protected void update(int day, int monthBegin, int monthEnd) {
        super.update(day, monthBegin, monthEnd);

        // Colors are recomputed only when monthBegin equals monthEnd; otherwise both paints keep
        // whatever the last update set.
        if (monthBegin == monthEnd) {
            int color;
            // Future or out-of-range days get the minor text color, the same days that selectable
            // rejects.
            if (inFuture(day) || !inRange(day)) {
                color = ContextCompat.getColor(getContext(), R.color.colorMinorText);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
            }
            textPaint.setColor(color);

            final int status = StatusController.getInstance().getPlanDayStatus(getContext(), day);
            // Only days with status 3 (all done) get a highlighted background
            switch (status) {
                case QTask.DAY_STATUS_ALL_DONE:
                    color = ContextCompat.getColor(getContext(), R.color.colorAllDoneDot);
                    break;
                default:
                    color = Color.TRANSPARENT;
            }
            mPaintBg.setColor(color);
        }
    }

    @Override
    protected boolean selectable(int day) {
        return !StatusController.getInstance().planIsArchived() && inRange(day) && !inFuture(day);
    }

    private static void log(String msg) {
        if (DEBUG) {
            LogFile.Logd(TAG, msg);
        }
    }
}
