package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A bubble with a pointer, declared hidden in a layout (normally inside the layer it is shown
 * on). show(anchor, x, y) puts the pointer tip at (x, y) of the anchor view, x counted from the
 * anchor's start edge (its right edge in RTL). A drop-down bubble hangs below the tip, a pop-up
 * one stands above it; the body, getBodyParams() in size, is centred on the tip and kept inside
 * the anchor. The content is getItemLayout(), inflated into the bubble on the first show.
 */
public abstract class SBubbleBase extends FrameLayout {
    public static final int TYPE_POP_UP = 1;

    private static final float ARROW_W_DP = 16f;
    private static final float ARROW_H_DP = 8f;
    private static final float CORNER_DP = 8f;
    private static final float MARGIN_DP = 4f;
    private static final float BORDER_DP = 1f;
    private static final long FADE_DURATION = 120;

    public static class BodyParams {
        public int width;
        public int height;
    }

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private View mItemView;
    private float mArrowX;
    // Wanted position in the parent; kept when a layout pass moves the view.
    private float mPosX;
    private float mPosY;

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_bubble_bg));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(SScreen.dpToPx(BORDER_DP));
        mBorderPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_bubble_border));
        setElevation(SScreen.dpToPx(MARGIN_DP));
        setVisibility(GONE);
    }

    protected abstract int getType();

    protected abstract BodyParams getBodyParams();

    protected abstract int getItemLayout();

    protected abstract void goingToShow();

    protected abstract void goingToHide();

    public void show(View anchor, float x, float y) {
        if (mItemView == null) {
            mItemView = LayoutInflater.from(getContext()).inflate(getItemLayout(), this, false);
            addView(mItemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        BodyParams body = getBodyParams();
        float arrowH = SScreen.dpToPx(ARROW_H_DP);
        boolean dropDown = getType() != TYPE_POP_UP;
        int height = body.height + (int) arrowH;
        if (dropDown) {
            setPadding(0, (int) arrowH, 0, 0);
        } else {
            setPadding(0, 0, 0, (int) arrowH);
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = body.width;
            lp.height = height;
            setLayoutParams(lp);
        }

        // The tip in anchor coordinates, then in those of this view's parent.
        float tipX = SScreen.isRTL() ? anchor.getWidth() - x : x;
        float tipY = y;
        float margin = SScreen.dpToPx(MARGIN_DP);
        float left = tipX - body.width / 2f;
        left = Math.max(margin, Math.min(left, anchor.getWidth() - body.width - margin));
        float top = dropDown ? tipY : tipY - height;
        int[] offset = offsetInParent(anchor);

        float corner = SScreen.dpToPx(CORNER_DP);
        float arrowHalf = SScreen.dpToPx(ARROW_W_DP) / 2;
        mArrowX = Math.max(corner + arrowHalf, Math.min(tipX - left, body.width - corner - arrowHalf));

        mPosX = left + offset[0];
        mPosY = top + offset[1];
        setX(mPosX);
        setY(mPosY);
        goingToShow();
        setVisibility(VISIBLE);
        bringToFront();
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
        invalidate();
    }

    public void hide() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        goingToHide();
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getVisibility() == VISIBLE) {
            setX(mPosX);
            setY(mPosY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float arrowH = SScreen.dpToPx(ARROW_H_DP);
        float arrowHalf = SScreen.dpToPx(ARROW_W_DP) / 2;
        float corner = SScreen.dpToPx(CORNER_DP);
        float inset = mBorderPaint.getStrokeWidth() / 2;
        boolean dropDown = getType() != TYPE_POP_UP;

        // One outline: body with rounded corners and the pointer on its top (or bottom) edge.
        float l = inset;
        float r = w - inset;
        float t = dropDown ? arrowH : inset;
        float b = dropDown ? h - inset : h - arrowH;
        mPath.reset();
        mPath.moveTo(l + corner, t);
        if (dropDown) {
            mPath.lineTo(mArrowX - arrowHalf, t);
            mPath.lineTo(mArrowX, inset);
            mPath.lineTo(mArrowX + arrowHalf, t);
        }
        mPath.lineTo(r - corner, t);
        mRect.set(r - 2 * corner, t, r, t + 2 * corner);
        mPath.arcTo(mRect, -90, 90);
        mPath.lineTo(r, b - corner);
        mRect.set(r - 2 * corner, b - 2 * corner, r, b);
        mPath.arcTo(mRect, 0, 90);
        if (!dropDown) {
            mPath.lineTo(mArrowX + arrowHalf, b);
            mPath.lineTo(mArrowX, h - inset);
            mPath.lineTo(mArrowX - arrowHalf, b);
        }
        mPath.lineTo(l + corner, b);
        mRect.set(l, b - 2 * corner, l + 2 * corner, b);
        mPath.arcTo(mRect, 90, 90);
        mPath.lineTo(l, t + corner);
        mRect.set(l, t, l + 2 * corner, t + 2 * corner);
        mPath.arcTo(mRect, 180, 90);
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mBorderPaint);
    }

    /**
     * Where the anchor's top-left lies in this view's parent (0, 0 when the anchor is the parent).
     */
    private int[] offsetInParent(View anchor) {
        int[] result = new int[2];
        View parent = (View) getParent();
        if (parent == null || parent == anchor) {
            return result;
        }
        int[] a = new int[2];
        int[] p = new int[2];
        anchor.getLocationInWindow(a);
        parent.getLocationInWindow(p);
        result[0] = a[0] - p[0];
        result[1] = a[1] - p[1];
        return result;
    }
}
