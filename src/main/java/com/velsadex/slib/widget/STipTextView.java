package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A short-lived tip label. Its tips are the lines of the text the layout gives it; show(n, ms)
 * fades tip n (1-based) in and hides it after ms milliseconds.
 */
public class STipTextView extends TextView {
    private static final long FADE_DURATION = 200;

    private String[] mTips;
    private final Runnable mHideRunnable = this::fadeOut;

    public STipTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        CharSequence text = getText();
        mTips = (text == null ? "" : text.toString()).split("\n");
        setVisibility(INVISIBLE);
    }

    /**
     * textId: 1-based line of the layout text; duration: milliseconds the tip stays.
     */
    public void show(int textId, int duration) {
        if (textId >= 1 && textId <= mTips.length) {
            setText(mTips[textId - 1]);
        }
        removeCallbacks(mHideRunnable);
        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
        postDelayed(mHideRunnable, duration);
    }

    public void release() {
        removeCallbacks(mHideRunnable);
        animate().cancel();
        setVisibility(INVISIBLE);
    }

    private void fadeOut() {
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> setVisibility(INVISIBLE)).start();
    }
}
