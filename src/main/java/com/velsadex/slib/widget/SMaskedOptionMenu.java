package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velsadex.slib.utils.SScreen;

/**
 * A row of options opened over the list, next to a mask view the host shows meanwhile. The
 * options are the child views the layout puts inside this view: tapping child i reports
 * onClick(i) (GONE children keep their index). Opening slides the menu in from its end side,
 * clipped by the parent (the menu normally sits at the parent's end edge); the host places it
 * with setY.
 */
public class SMaskedOptionMenu extends LinearLayout {
    private static final long ANIM_DURATION = 180;
    private static final float ELEVATION_DP = 4f;

    public interface EventHandler {
        void onClick(int index);
        void onClosed();
    }

    private EventHandler mEventHandler;
    private boolean mOpened;

    public SMaskedOptionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMaskedOptionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Above the host's mask, which sits at the same level.
        setElevation(SScreen.dpToPx(ELEVATION_DP));
        setClickable(true);
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(v -> {
                if (mOpened && mEventHandler != null) {
                    mEventHandler.onClick(index);
                }
            });
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void open() {
        mOpened = true;
        setVisibility(VISIBLE);
        float from = getWidth() > 0 ? getWidth() : SScreen.dpToPx(320);
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            from = -from;
        }
        animate().cancel();
        setTranslationX(from);
        animate().translationX(0f).setDuration(ANIM_DURATION).start();
    }

    public void close() {
        if (!mOpened) {
            return;
        }
        mOpened = false;
        stopAnimations();
        setVisibility(INVISIBLE);
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
    }

    public boolean opened() {
        return mOpened;
    }

    public void release() {
        mOpened = false;
        stopAnimations();
        setVisibility(INVISIBLE);
        mEventHandler = null;
    }

    private void stopAnimations() {
        animate().cancel();
        setTranslationX(0f);
    }
}
