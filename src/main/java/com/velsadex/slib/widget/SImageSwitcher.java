/*
 * Keeps the logical side in mSideA and the drawn knob position in mPos, a fraction from 0 to 1
 * that setSide either sets at once or animates. onDraw reads only mPos, choosing the track colour
 * and knob centre from it, so drawing trails the logical side during an animation. Taps go through
 * an internal click listener that flips and reports the side.
 */
package com.velsadex.slib.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A two-sided switch, drawn as a track with a knob: side A (knob at the start, grey) and side B
 * (knob at the end, accent). A tap flips the side and reports it; setToSideA/B only move the
 * knob, without reporting.
 */
public class SImageSwitcher extends View {
    private static final long ANIM_DURATION = 150;
    private static final float KNOB_MARGIN_DP = 2f;

    /**
     * isSideA: true when the switch now shows side A.
     */
    public interface OnSideChangedListener {
        void onSideChanged(boolean isSideA);
    }

    private OnSideChangedListener mListener;
    private boolean mSideA = true;
    // 0 = knob at side A, 1 = knob at side B.
    private float mPos = 0f;
    private ValueAnimator mAnimator;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        // The flip handler is the view's click listener, so calling setOnClickListener on this
        // view replaces it.
        super.setOnClickListener(v -> {
            // The side is changed before the listener runs, so the listener sees the new side.
            setSide(!mSideA, true);
            if (mListener != null) {
                mListener.onSideChanged(mSideA);
            }
        });
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mListener = listener;
    }

    public void setToSideA() {
        setSide(true, false);
    }

    public void setToSideB() {
        setSide(false, false);
    }

    private void setSide(boolean sideA, boolean animate) {
        mSideA = sideA;
        float target = sideA ? 0f : 1f;
        // Cancelling first keeps two animators from writing mPos; a new animation starts from
        // wherever the knob currently is.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // A detached view cannot animate, so it jumps straight to the target.
        if (animate && isAttachedToWindow()) {
            mAnimator = ValueAnimator.ofFloat(mPos, target);
            mAnimator.setDuration(ANIM_DURATION);
            mAnimator.addUpdateListener(a -> {
                mPos = (float) a.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        } else {
            mPos = target;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants 44 by 24 dp plus padding; resolveSize lets an exact or smaller parent size win.
        int w = resolveSize(SScreen.dp2Px(44) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(SScreen.dp2Px(24) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            // A cancelled animation would leave the knob midway, so it is snapped to the current
            // side.
            mPos = mSideA ? 0f : 1f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - getPaddingRight() - left;
        float h = getHeight() - getPaddingBottom() - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Keep the track at most twice as wide as high, centred.
        float trackH = Math.min(h, w / 1.6f);
        float trackW = Math.min(w, trackH * 2f);
        left += (w - trackW) / 2;
        top += (h - trackH) / 2;
        float radius = trackH / 2;

        int colorA = ContextCompat.getColor(getContext(), R.color.slib_widget_switch_off);
        int colorB = ContextCompat.getColor(getContext(), R.color.slib_widget_switch_on);
        mPaint.setStyle(Paint.Style.FILL);
        // The colour flips once the knob passes halfway.
        mPaint.setColor(mPos < 0.5f ? colorA : colorB);
        mRect.set(left, top, left + trackW, top + trackH);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        float margin = SScreen.dpToPx(KNOB_MARGIN_DP);
        // The knob fits inside the track with a fixed margin on every side.
        float knobR = radius - margin;
        // In RTL the position is mirrored, so side A sits at the right end.
        float pos = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 1f - mPos : mPos;
        // The centre moves from left + radius at 0 to left + trackW - radius at 1.
        float cx = left + radius + (trackW - trackH) * pos;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_switch_knob));
        canvas.drawCircle(cx, top + radius, knobR, mPaint);
    }
}
