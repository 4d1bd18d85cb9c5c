/*
 * Draws a percentage ring sized to the smaller padded side, with text sizes scaled from that size.
 * The setters only store a value and invalidate; all geometry and colours are worked out in
 * onDraw. The track is drawn as a full oval, and the arc is drawn over it only for values strictly
 * between 0 and 100. At 100 or more the oval itself takes the arc colour, and at 0 or below only
 * the track shows.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A ring showing a percentage: the track, the arc from the top clockwise, the value in the
 * middle and a label under it. Text sizes follow the view size.
 */
public class SPercentView extends View {
    private static final float STROKE_WIDTH_DP = 4f;

    private final RectF mRect = new RectF();
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Never null, because setLabel maps null to an empty string.
     */
    private String mLabel = "";
    private int mPercent;

    public SPercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setStrokeWidth(SScreen.dpToPx(STROKE_WIDTH_DP));

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_major_text));

        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_sub_text));
    }

    public void setLabel(String label) {
        mLabel = label == null ? "" : label;
        invalidate();
    }

    /**
     * The value is shown as given; the arc is limited to 0..100.
     */
    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring fits the smaller padded dimension. Nothing is drawn when either dimension is
        // zero or less.
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        // Insets by half the stroke so the stroke stays inside the square. For example, size 100
        // with a stroke of 4 gives a half-side of 48.
        float half = (size - mRingPaint.getStrokeWidth()) / 2;
        mRect.set(cx - half, cy - half, cx + half, cy + half);

        int track = ContextCompat.getColor(getContext(), R.color.slib_widget_ring_track);
        int full = ContextCompat.getColor(getContext(), R.color.slib_widget_ring_arc);
        mRingPaint.setColor(mPercent >= 100 ? full : track);
        canvas.drawOval(mRect, mRingPaint);
        if (mPercent > 0 && mPercent < 100) {
            mRingPaint.setColor(full);
            // Starts at -90 degrees, the top, and sweeps clockwise; 25 percent gives a 90-degree
            // sweep.
            canvas.drawArc(mRect, -90f, 360f * mPercent / 100f, false, mRingPaint);
        }

        mTextPaint.setTextSize(size * 0.24f);
        mLabelPaint.setTextSize(size * 0.1f);
        // The baselines sit 0.06 and 0.26 of size below the centre, so size 200 puts the value 12
        // px down and the label 52 px down.
        canvas.drawText(mPercent + "%", cx, cy + size * 0.06f, mTextPaint);
        canvas.drawText(mLabel, cx, cy + size * 0.26f, mLabelPaint);
    }
}
