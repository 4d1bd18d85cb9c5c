/*
 * Draws a filled circle sized to the smaller side of the view, with an optional ring and shadow.
 * The ring is a larger filled disc drawn under the main disc, so it shows as a band of the stroke
 * width. The shadow is placed on the ring when a stroke is set and on the fill otherwise. Setters
 * take dp, convert to pixels and invalidate.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class RoundView extends View {
    private static final String TAG = "RoundView";
    private static final boolean DEBUG = false;

    private Paint mPaint;
    /**
     * Filled, not stroked: the ring is this disc's rim left visible around the smaller fill.
     */
    private Paint mPaintStroke;
    private float mStrokeSize;
    private float mShadowRadius;
    private int mShadowColor;

    public RoundView(Context context) {
        this(context, null);
    }
    
    public RoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public RoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RoundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaintStroke = new Paint();
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setStyle(Paint.Style.FILL);
        mPaintStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintStroke.setStrokeCap(Paint.Cap.ROUND);

        // Software rendering is used because Paint shadow layers on shapes are not drawn under
        // hardware acceleration on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(); 
        float h = getHeight();
        // Radii step inward from r: the ring disc is r minus shadow and the fill is r minus shadow
        // minus stroke. A 40x60 view with shadow 4 and stroke 3 gives r 20, ring 16, fill 13.
        float r = Math.min(w, h) / 2;

        if (mStrokeSize > 0) {
            // Only one paint carries the shadow at a time; the other is cleared so no second
            // shadow is drawn.
            mPaint.setShadowLayer(0, 0, 0, 0);
            mPaintStroke.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
            canvas.drawCircle(w / 2, h / 2, r - mShadowRadius, mPaintStroke);
        } else {
            mPaint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
            mPaintStroke.setShadowLayer(0, 0, 0, 0);
        }

        canvas.drawCircle(w / 2, h / 2, r - mShadowRadius - mStrokeSize, mPaint);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Width is in dp; zero or negative removes the ring, though the color is still stored.
     */
    public void setStroke(int color, float strokeWidth) {
        if (strokeWidth > 0) {
            mStrokeSize = SScreen.dpToPx(strokeWidth);
        } else {
            mStrokeSize = 0;
        }
        mPaintStroke.setColor(color);
        invalidate();
    }

    public void setShadow(float radius, int color) {
        mShadowRadius = SScreen.dpToPx(radius);
        mShadowColor = color;
        // A color of 0 turns the shadow off by zeroing the radius, so no space is reserved for it.
        if (color == 0) mShadowRadius = 0;
        invalidate();
    }
    
    private static void log(final String msg) {
    }

}
