/*
 * Inflates its own layout and wires its two buttons to a single answer path that hides the bar and
 * then reports the choice once to the listener given to show().
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velsadex.slib.R;

/**
 * A bar telling that an ad is about to show: "details" answers confirmed = true, "continue"
 * answers false. Hidden until show().
 */
public class SAdNotifyBar extends LinearLayout {
    public interface OnResultListener {
        void onResult(boolean confirmed);
    }

    private OnResultListener mListener;

    public SAdNotifyBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAdNotifyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        // attachToRoot is true, so the layout's views become children of this bar.
        LayoutInflater.from(context).inflate(R.layout.slib_me_ad_notify_bar, this, true);
        findViewById(R.id.slib_me_tv_anb_confirm).setOnClickListener(v -> answer(true));
        findViewById(R.id.slib_me_tv_anb_continue).setOnClickListener(v -> answer(false));
        // Starts hidden; a listener is only present between show() and dismiss().
        setVisibility(GONE);
    }

    public void show(OnResultListener listener) {
        mListener = listener;
        setVisibility(VISIBLE);
        bringToFront();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        mListener = null;
        setVisibility(GONE);
    }

    public void release() {
        dismiss();
    }

    private void answer(boolean confirmed) {
        // The listener is copied first because dismiss() clears it; it runs after the bar is
        // hidden, so it may call show() again.
        OnResultListener listener = mListener;
        dismiss();
        if (listener != null) {
            listener.onResult(confirmed);
        }
    }
}
