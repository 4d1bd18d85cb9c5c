/*
 * Draws a single dashed stroke with dp-sized dashes, gaps and width, its direction picked from the
 * view's proportions on every draw.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A dashed line along the longer side of the view, centred across the shorter one.
 */
public class SDashLine extends View {
    private static final float DASH_DP = 3f;
    private static final float GAP_DP = 2f;
    private static final float STROKE_DP = 1f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public SDashLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDashLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(SScreen.dpToPx(STROKE_DP));
        // The intervals are dash length then gap length, starting at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[] {SScreen.dpToPx(DASH_DP), SScreen.dpToPx(GAP_DP)}, 0));
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_dash_line));
    }

    /**
     * Replaces the colour taken from the resource at construction.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        // A square view gets a horizontal line; a 200 by 10 view draws from (0, 5) to (200, 5).
        if (w >= h) {
            mPath.moveTo(0, h / 2f);
            mPath.lineTo(w, h / 2f);
        } else {
            mPath.moveTo(w / 2f, 0);
            mPath.lineTo(w / 2f, h);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
