/*
 * Paints a filled colour strip with rounded corners. setupViews draws a rounded rect twice the
 * view's width in mColor into an offscreen bitmap. onDraw draws a rounded mask spanning -w..w into
 * a layer, then composites the bitmap with SRC_IN. The bitmap's rounding shapes the left corners
 * and the mask's rounding shapes the right corners. Nothing is drawn until the view first has a
 * positive size.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class CardColorIndexView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardColorIndexView";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    public static final float DEFAULT_CORNER_RADIUS_DP = 5;

    private final Canvas mCanvas = new Canvas();
    private final RectF mRect = new RectF();
    private Bitmap mBitmap;
    private Paint mPaint, mPaintOpt;
    private PorterDuffXfermode mXfermode;

    private int mColor;
    private float mCornerRadius;
    /**
     * Stays true until the view first has a positive width and height. Until then setColor only
     * stores the colour.
     */
    private boolean mLayoutPending;

    public CardColorIndexView(Context context) {
        this(context, null);
    }

    public CardColorIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardColorIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CardColorIndexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mCornerRadius = SScreen.dpToPx(DEFAULT_CORNER_RADIUS_DP);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaintOpt = new Paint();
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        // A view usually has no size yet while it is being constructed, so setup normally waits
        // for the layout listener.
        if (getWidth() <= 0 || getHeight() <= 0) {
            mLayoutPending = true;
        } else {
            mLayoutPending = false;
            setupViews();
        }

        // Runs setupViews once, on the first layout with a positive size. Later layouts return
        // early because the flag stays false.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!mLayoutPending) return;
            if (getWidth() <= 0 || getHeight() <= 0) return;
            mLayoutPending = false;
            setupViews();
        });
    }

    private void setupViews() {
        float w = getWidth();
        float h = getHeight();
        // The bitmap is created only once, at the size seen on the first setup. Later calls reuse
        // and redraw it.
        if (mBitmap == null) {
            // The bitmap is twice the view's width, so a 40×10 px view gets an 80×10 bitmap.
            mBitmap = Bitmap.createBitmap((int)(w * 2), (int)h, Bitmap.Config.ARGB_8888);
        }
        // Cleared before redrawing so a colour change leaves no old pixels behind.
        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas.setBitmap(mBitmap);

        mPaint.setColor(mColor);
        mRect.set(0, 0, w * 2, h);
        mCanvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        mCanvas.save();
        mCanvas.restore();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap == null) return;

        float w = getWidth();
        float h = getHeight();
        // The separate layer makes SRC_IN combine only with the mask drawn next, not with what
        // lies under the view.
        int saveCount = SCanvas.saveLayer(canvas, 0, 0, w, h, null);
        mRect.set(-w, 0, w, h);
        // Green only supplies coverage for the mask. SRC_IN keeps the bitmap's colour, and
        // setupViews resets mPaint to mColor before using it.
        mPaint.setColor(Color.GREEN);
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        mPaintOpt.setXfermode(mXfermode);
        canvas.drawBitmap(mBitmap, 0, 0, mPaintOpt);
        mPaintOpt.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    public void setColor(int color) {
        mColor = color;
        if (!mLayoutPending) setupViews();
    }

    public void setCornerRadius(float cornerDp) {
        // A non-positive value falls back to 5dp. Only the mask picks up the new radius at once.
        // The bitmap keeps its old corners until setColor runs setupViews again.
        if (cornerDp <= 0) cornerDp = DEFAULT_CORNER_RADIUS_DP;
        mCornerRadius = SScreen.dpToPx(cornerDp);
        invalidate();
    }
}
