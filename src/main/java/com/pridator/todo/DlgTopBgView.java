/*
 * Paints a dialog's top background. A rounded rectangle in the set colour is drawn once into an
 * offscreen bitmap, and onDraw shows that bitmap only where a large oval anchored to the view's
 * bottom edge covers it. setupViews rebuilds the bitmap on the first non-zero layout, on size
 * changes, and when the colour or corner radius changes after layout. mLayoutPending holds back
 * those repaints until the view has a size. The oval factors need only a redraw, since onDraw
 * reads them each time.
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
import android.view.View;

import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class DlgTopBgView extends View {
    private static final String TAG = "DlgTopBgView";
    private static final boolean DEBUG = false;

    public static final float DEFAULT_OVAL_W_FACTOR = 1.4607143f;
    public static final float DEFAULT_OVAL_H_FACTOR = 2.9379845f;
    public static final float DEFAULT_CORNER_RADIUS_DP = 6.f;

    private final Canvas mCanvas = new Canvas();
    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mPaintOpt;
    private PorterDuffXfermode mXfermode;
    /**
     * True while no non-zero size has been seen; setColor and setCornerRadius then only store
     * their value for the first layout to use.
     */
    private boolean mLayoutPending;
    private int mColor;
    private float mOvalWFactor = DEFAULT_OVAL_W_FACTOR;
    private float mOvalHFactor = DEFAULT_OVAL_H_FACTOR;
    private float mCornerRadius;
    private final RectF mRect = new RectF();


    public DlgTopBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DlgTopBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public DlgTopBgView(Context context) {
        this(context, null);
    }

    public DlgTopBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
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

        // A view built in code usually has zero size here, so the first repaint normally comes
        // from the layout listener below.
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Also runs again when a later layout changes the size.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                if (getWidth() > 0 && getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        float width = getWidth();
        float height = getHeight();
        if (mBitmap == null || mBitmap.getWidth() != (int) (2 * width) || mBitmap.getHeight() != (int) height) {
            // Created at the first non-zero size and again for a new size, twice the view width;
            // later calls reuse it.
            mBitmap = Bitmap.createBitmap((int) (2 * width), (int) height, Bitmap.Config.ARGB_8888);
        }

        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas.setBitmap(mBitmap);

        // Set on every repaint because onDraw leaves mPaint green for the oval mask.
        mPaint.setColor(mColor);
        mRect.set(0, 0, width, height);
        mCanvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);

        mCanvas.save();
        mCanvas.restore();

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        float width = getWidth();
        float height = getHeight();
        // Example: a 280x129 view gives an oval about 409 wide and 379 tall, spanning x from -64.5
        // to 344.5 and y from -250 to 129. The oval therefore covers the whole top edge and
        // narrows to its lowest point at the bottom centre.
        float ovalW = width * mOvalWFactor;
        float ovalH = height * mOvalHFactor;
        float left = (width - ovalW) / 2;
        mRect.set(left, height - ovalH, width - left, height);

        // The layer isolates the mask. The oval sets the destination alpha, and drawing the bitmap
        // with SRC_IN keeps bitmap pixels only inside it, so the green itself never shows.
        int sc = SCanvas.saveLayer(canvas, 0, 0, width, height, null);
        mPaint.setColor(Color.GREEN);
        canvas.drawOval(mRect, mPaint);

        mPaintOpt.setXfermode(mXfermode);
        canvas.drawBitmap(mBitmap, 0, 0, mPaintOpt);
        mPaintOpt.setXfermode(null);

        canvas.restoreToCount(sc);
    }

    public void setColor(int color) {
        mColor = color;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void setCornerRadius(float dp) {
        // Zero or a negative value falls back to the 6 dp default.
        if (dp <= 0) {
            dp = DEFAULT_CORNER_RADIUS_DP;
        }
        mCornerRadius = SScreen.dpToPx(dp);
        // The radius is used when setupViews repaints the bitmap; before the first layout it waits
        // for it, as setColor does.
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void setFactors(float wFactor, float hFactor) {
        mOvalWFactor = wFactor;
        mOvalHFactor = hFactor;
        // No bitmap rebuild is needed because the oval is computed in onDraw.
        invalidate();
    }

    private static void log(String msg) {
    }
}
