/*
 * Draws a percent line chart: left and bottom axes, 0/50/100 marks, labels under the points, and a
 * line through each percent, clamped to 0–100, with a dot at each point. setup stores the lists
 * and invalidates the view. onDraw then derives every position from the current view size and the
 * dp margins. The first percent is never drawn as a point; it only sets the starting height as its
 * midpoint with the second. Labels are matched to percents by index from 1.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class LineChartView extends View {
    private final static boolean DEBUG = false;
    private static void log(String msg) {if (DEBUG) Log.d(TAG, msg);}

    private final static String TAG = "LineChartView";

    public final static float LINE_STRIKE_SIZE_DP = 1;
    private final static float MAIN_TEXT_SIZE_DP = 10;
    public final static float MAIN_TEXT_PADDING_RIGHT_DP = 5;
    private final static float LAB_TEXT_SIZE_DP = 10;
    private final static float DOT_SIZE_DP = 5; //for point

    public final static float MARGIN_LEFT_DP = 31;
    public final static float MARGIN_RIGHT_DP = 24;
    public final static float INNER_MARGIN_TOP_DP = 8;
    /**
     * Equal to a full dot diameter, so the rightmost dot, with radius DOT_SIZE_DP/2, stays inside
     * the chart area.
     */
    public final static float INNER_MARGIN_RIGHT_DP = DOT_SIZE_DP;
    public final static float MARGIN_BOTTOM_DP = 27;

    private Paint mPaint, mPaintDot, mPaintText, mPaintLab;

    private List<String> mLabs;
    /**
     * Values are read as percents. Fewer than two leaves only the axes drawn.
     */
    private List<Integer> mPercents;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(SScreen.dpToPx(LINE_STRIKE_SIZE_DP));

        mPaintDot = new Paint();
        mPaintDot.setAntiAlias(true);
        mPaintDot.setStyle(Paint.Style.FILL);
        int colorFirst = ContextCompat.getColor(getContext(), R.color.colorFullPrimary);
        mPaintDot.setColor(colorFirst);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.RIGHT);
        mPaintText.setTextSize(SScreen.dpToPx(MAIN_TEXT_SIZE_DP));
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        int color = ContextCompat.getColor(getContext(), R.color.colorMajorText);
        mPaintText.setColor(color);

        mPaintLab = new Paint();
        mPaintLab.setAntiAlias(true);
        mPaintLab.setStyle(Paint.Style.FILL);
        mPaintLab.setTextAlign(Paint.Align.CENTER);
        mPaintLab.setTextSize(SScreen.dpToPx(LAB_TEXT_SIZE_DP));
        int colorLab = ContextCompat.getColor(getContext(), R.color.colorInfoText);
        mPaintLab.setColor(colorLab);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if ((width <= 0) || (height <= 0))
            return;

        int color = ContextCompat.getColor(getContext(), R.color.colorMajorLine);
        // mPaint is shared with the data line, so the axis colour is set again on every draw.
        mPaint.setColor(color);

        float start = SScreen.dpToPx(MARGIN_LEFT_DP);
        float bottom = height - SScreen.dpToPx(MARGIN_BOTTOM_DP);
        float span = width - SScreen.dpToPx(MARGIN_LEFT_DP) - SScreen.dpToPx(MARGIN_RIGHT_DP);
        // Height of the 0–100 range. 100 sits INNER_MARGIN_TOP_DP below the top, and the vertical
        // axis still reaches the top edge.
        float span_h = bottom - SScreen.dpToPx(INNER_MARGIN_TOP_DP);
        float padding = SScreen.dpToPx(MAIN_TEXT_PADDING_RIGHT_DP);
        canvas.drawLine(start, 0, start, bottom, mPaint);
        canvas.drawLine(start, bottom, start + span, bottom, mPaint);

        // Right-aligned text ends padding px left of the axis, with its baseline at the 0, 50 and
        // 100 heights.
        canvas.drawText("0", start - padding, bottom, mPaintText);
        canvas.drawText("50", start - padding, bottom - span_h * 0.5f, mPaintText);
        canvas.drawText("100", start - padding, bottom - span_h, mPaintText);

        if ((mPercents == null) || (mPercents.size() < 2))
            return;

        float inner_span = span - SScreen.dpToPx(INNER_MARGIN_RIGHT_DP);
        // Point i (from 1) sits at start - space/2 + i*space. With 7 percents, space is
        // inner_span/5.5: point 1 falls at start + space/2 and point 6 at start + inner_span, the
        // right edge. With 2 percents, space is 2*inner_span and the single point again lands at
        // the right edge.
        float space = inner_span / ((float)mPercents.size() - 1.5f);

        if ((mLabs != null) && !mLabs.isEmpty()) {
            // Labels use the same x positions as the points and sit 12dp below the bottom axis.
            // Label 0 is skipped, and labels stop when either list runs out.
            float xx = start - space / 2;
            float yy = bottom + SScreen.dpToPx(12);
            for (int i = 1; i < mPercents.size(); i++) {
                if (i >= mLabs.size())
                    break;

                xx += space;
                canvas.drawText(mLabs.get(i), xx, yy, mPaintLab);
            }
        }

        // Switches the shared paint to the data line colour after the axes are drawn.
        color = ContextCompat.getColor(getContext(), R.color.colorStroke);
        mPaint.setColor(color);

        float x0 = start - space / 2;
        // Percents 20 and 60 give a starting height of 40. The first segment then runs from the
        // axis at that height to point 1.
        float y0 = mPercents.get(0) + (mPercents.get(1) - mPercents.get(0)) / 2f;
        if (y0 < 0)
            y0 = 0;
        else if (y0 > 100)
            y0 = 100;
        float pointRadius = SScreen.dpToPx(DOT_SIZE_DP) / 2;
        float yy0 = bottom - span_h * y0 / 100;

        // -1 marks that no point has been drawn yet. A real point always has y ≥ the top margin,
        // so it never reads as -1.
        float xp = -1, yp = -1;
        for (int i = 1; i < mPercents.size(); i++, x0 += space) {
            float x1 = x0 + space;
            float y1 = mPercents.get(i);
            if (y1 < 0)
                y1 = 0;
            else if (y1 > 100)
                y1 = 100;
            float yy1 = bottom - span_h * y1 / 100;

            // start is reused as the previous x, so each segment begins where the last one ended.
            canvas.drawLine(start, yy0, x1, yy1, mPaint);

            // The dot of the previous point is drawn over the line just finished
            if ((xp >= 0) && (yp >= 0))
                canvas.drawCircle(xp, yp, pointRadius, mPaintDot);

            start = xp = x1;
            yy0 = yp = yy1;
        }

        // The last point has no following segment, so its dot is drawn here.
        if ((xp >= 0) && (yp >= 0))
            canvas.drawCircle(xp, yp, pointRadius, mPaintDot);
    }

    /**
     * Stores the given lists, not copies, so later changes to them show on the next redraw.
     */
    public void setup(List<String> labs, List<Integer> percents) {
        mLabs = labs;
        mPercents = percents;
        invalidate();
    }
}
