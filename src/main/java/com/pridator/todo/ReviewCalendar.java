/*
 * Draws a month calendar for one plan's history. Day text is bright for days in range up to today,
 * and a rounded fill marks days whose stored status for this plan is done. updateDayCellPaints
 * chooses the fill color into the shared mPaintBg, and drawDayCellBg paints with whatever color
 * that paint holds at that moment. Selection is limited to in-range days not after today, and is
 * blocked for archived plans.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.utils.SScreen;

public class ReviewCalendar extends SCalendarView {
    private static final String TAG = "ReviewCalendar";
    private static final boolean DEBUG = false;

    /**
     * Shared by every instance; dims() rewrites its fields on each call before returning it.
     */
    private static final Dims sDims = new Dims();

    /**
     * Reused for every cell's rounded rectangle.
     */
    private final RectF mRectF = new RectF();
    
    private Paint mPaintBg;
    
    private QPlan mPlan;
    
    public ReviewCalendar(Context context) {
        this(context, null);
    }

    public ReviewCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setColor(Color.TRANSPARENT);
    }

    @Override
    protected Dims dims() {
        sDims.weekHeightDp = 27;
        sDims.cellHeightDp = 29;
        sDims.wPaddingDp = 0;
        return sDims;
    }

    @Override
    protected float weekCellTxtMarginTop() {
        return SScreen.dpToPx(1);
    }

    @Override
    protected void updateWeekCellPaints(final Paint paint, final int wDay, final int dx, final int dy) {
        paint.setTextSize(SScreen.dpToPx(11));
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorSubText));
    }

    @Override
    protected void drawWeekCellBg(final Canvas canvas, final float start, final float width, final int wDay, final int dx, final int dy) {
    }

    @Override
    protected void drawWeekCellFg(final Canvas canvas, final float start, final float width, final int wDay, final int dx, final int dy) {

    }

    @Override
    protected void updateDayCellPaints(final Paint paint, final int depoch, final int dx, final int todayDepoch) {
        paint.setTextSize(SScreen.dpToPx(12));
        // Only cells with dx > 0 are restyled; for others the paints keep their earlier color.
        if (dx > 0) {
            paint.setColor(
                    (depoch <= todayDepoch && inDepochRange(depoch))
                            ? ContextCompat.getColor(getContext(), R.color.colorMajorText)
                            : ContextCompat.getColor(getContext(), R.color.colorMinorText)
                    );

            if (mPlan != null) {
                // The status int stored for this plan and day is decoded with QTask.val2Status;
                // only done gets a fill color, and any other status resets it to transparent.
                QTask.Status status = QTask.val2Status(SStatusController.major().get(mPlan.id, depoch));
                int color = Color.TRANSPARENT;
                switch (status) {
                    case done:
                        color = ContextCompat.getColor(getContext(), R.color.colorAllDoneDot);
                        break;
                    default:
                        break;
                }
                mPaintBg.setColor(color);
            }
        }
    }

    @Override
    protected void drawDayCellBg(final Canvas canvas, final float width, final float height, final int depoch, final int dx, final int dy) {
        // Insets the fill 10 dp left/right and 1.5 dp top/bottom with 6 dp corners: a 50 dp wide
        // cell gets a 30 dp wide pill.
        float eps = SScreen.dpToPx(10);
        float epsY = SScreen.dpToPx(1.5f);
        mRectF.set(eps, epsY, width - eps, height - epsY);
        eps = SScreen.dpToPx(6);
        canvas.drawRoundRect(mRectF, eps, eps, mPaintBg);
    }

    @Override
    protected void drawDayCellFg(final Canvas canvas, final float start, final float width, final int depoch, final int dx, final int dy) {

    }

    @Override
    protected boolean cellSelectable(final int depoch, int todayDepoch) {
        // An archived plan blocks every day; otherwise a day must be in the range and not after
        // today.
        if (mPlan != null) {
            if (mPlan.archived) return false;
        }
        return inDepochRange(depoch) && depoch <= todayDepoch;
    }

    void setPlan(QPlan plan) {
        // Stores the plan whose statuses are read; it does not trigger a redraw itself.
        mPlan = plan;
    }
    
    private static void log(final String msg) {
    }
}
