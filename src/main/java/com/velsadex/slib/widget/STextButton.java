/*
 * Makes the label clickable at construction and dims it to 60% opacity while pressed, restoring
 * full opacity on release.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label that acts as a button: clickable, dimmed while pressed.
 */
public class STextButton extends TextView {
    private static final float PRESSED_ALPHA = 0.6f;

    public STextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // When the press ends, any alpha set elsewhere is overwritten with 1.
        setAlpha(pressed ? PRESSED_ALPHA : 1f);
    }
}
