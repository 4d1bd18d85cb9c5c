/*
 * Draws a progress ring with a centred percentage and a caption beneath it. Each constructor runs
 * init, which builds three paints once: a round-capped stroke for the ring and arc, and two
 * centred fill paints for the number and the caption. setPercent stores the value and invalidates,
 * and onDraw then reads it to choose the ring colours and the arc length.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

public class PercentView extends View {
    private static final String TAG = "PercentView";
    private static final boolean DEBUG = false;

    private static final float MAIN_TEXT_SIZE_DP = 18f;
    private static final float LAB_TEXT_SIZE_DP = 7.5f;
    private static final float STROKE_WIDTH_DP = 4f;

    /**
     * Reused on every draw so onDraw allocates no rectangle; it is reset from the current size
     * each time.
     */
    private final RectF mRect = new RectF();
    private float mMargin;
    private Paint mPaint;
    private Paint mPaintText;
    private Paint mPaintLab;

    private int mPercent;

    public PercentView(Context context) {
        this(context, null);
    }

    public PercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PercentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        float strokeWidth = SScreen.dpToPx(STROKE_WIDTH_DP);
        // The stroke is centred on the oval's edge, so half its width is inset on every side to
        // keep it inside the view bounds.
        mMargin = strokeWidth / 2;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(MAIN_TEXT_SIZE_DP));
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintText.setColor(ContextCompat.getColor(getContext(), R.color.colorMajorText));

        mPaintLab = new Paint();
        mPaintLab.setAntiAlias(true);
        mPaintLab.setStyle(Paint.Style.FILL);
        mPaintLab.setTextAlign(Paint.Align.CENTER);
        mPaintLab.setTextSize(SScreen.dpToPx(LAB_TEXT_SIZE_DP));
        mPaintLab.setColor(ContextCompat.getColor(getContext(), R.color.colorSubText));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w < 0 || h < 0) {
            return;
        }

        mRect.set(mMargin, mMargin, w - mMargin, h - mMargin);
        int color;
        // At 100 or above the whole ring takes the full colour and no arc is drawn; below 100 the
        // ring is the base track under the arc.
        if (mPercent < 100)
            color = ContextCompat.getColor(getContext(), R.color.colorMajorLine);
        else
            color = ContextCompat.getColor(getContext(), R.color.colorFullPrimary);
        mPaint.setColor(color);
        canvas.drawOval(mRect, mPaint);

        if (mPercent > 0 && mPercent < 100) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorFullPrimary));
            // The sweep runs clockwise from the top (-90 degrees); 25 percent gives 360 * 25 / 100
            // = 90 degrees, a quarter ring. Zero or negative values skip the arc.
            float sweep = 360.0f * mPercent / 100.0f;
            canvas.drawArc(mRect, -90.0f, sweep, false, mPaint);
        }

        // The number's baseline sits at 55 percent of the height and the caption's at 75 percent,
        // both centred by the CENTER alignment.
        canvas.drawText(mPercent + "%", w / 2, h * 0.55f, mPaintText);
        canvas.drawText(getContext().getString(R.string.completion), w / 2, h * 0.75f, mPaintLab);
    }

    /**
     * The value is not clamped and is shown as given; invalidate requests a redraw so the next
     * onDraw uses it.
     */
    public void setPercent(int percent) {
        mPercent = percent;
        invalidate();
    }

    private static void log(String msg) {
    }
}
