/*
 * Shows a modal confirm card as a full-size child of the parent view and removes it when the user
 * closes it. open() inflates a fresh window on every call, replacing any window still shown. It
 * wires both buttons and the mask to closeWith(). On button taps, mask taps and close(),
 * closeWith() clears mWindow, removes the view and only then calls the listener with the closing
 * code. Button texts and styles from setupButtons() are read when open() runs, so they must be set
 * before opening. isShowing() only tests whether a window from this object is attached.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A confirm window laid over an activity's content, or over a given parent view (best a
 * FrameLayout or RelativeLayout, which it fills). It reports how it was closed: 1 = first button,
 * 2 = second button, 0 = closed otherwise (mask tap or close()).
 */
public class SPromptWindow {
    /**
     * Codes passed to OnWindowClosed.onClosed. setupButton() binds 1 and 2 to the two buttons, and
     * a mask tap or close() passes 0.
     */
    public static final int CLOSED_NONE = 0;
    public static final int CLOSED_BUTTON1 = 1;
    public static final int CLOSED_BUTTON2 = 2;

    /**
     * Corner radius of the card and elevation of the window, converted to pixels with
     * SScreen.dpToPx in open().
     */
    private static final float CORNER_DP = 12f;
    private static final float ELEVATION_DP = 16f;

    public interface OnWindowClosed {
        void onClosed(int button);
    }

    /**
     * Fixed at construction; every window is added to and removed from this view.
     */
    private final ViewGroup mParent;
    /**
     * Non-null exactly while a window from this object is attached. open() and closeWith() both
     * reset it.
     */
    private View mWindow;
    private OnWindowClosed mOnWindowClosed;
    private String mBtn1Text;
    private String mBtn2Text;
    /**
     * Only a style of 0 is tested, so by default both buttons are visible.
     */
    private int mBtn1Style = 1;
    private int mBtn2Style = 1;

    public SPromptWindow(Activity activity) {
        // Uses the activity's content frame as the parent, so the window covers the whole content
        // area.
        this((ViewGroup) activity.findViewById(android.R.id.content));
    }

    public SPromptWindow(ViewGroup parent) {
        mParent = parent;
    }

    /**
     * Button texts and styles; a style of 0 hides that button. Button 1 is the confirming one.
     */
    public void setupButtons(String btn1Text, int btn1Style, String btn2Text, int btn2Style) {
        mBtn1Text = btn1Text;
        mBtn1Style = btn1Style;
        mBtn2Text = btn2Text;
        mBtn2Style = btn2Style;
    }

    public void setOnWindowClosed(OnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }

    /**
     * titleId: a string resource, 0 for no title; note: a smaller line under the message, or null.
     */
    public void open(int titleId, String message, String note) {
        // A second open() replaces the shown window without calling the listener, because this
        // path bypasses closeWith().
        if (mWindow != null) {
            mParent.removeView(mWindow);
            mWindow = null;
        }
        // Inflated with the parent only for its layout params and not attached. addView below
        // attaches it with MATCH_PARENT on both axes.
        View window = LayoutInflater.from(mParent.getContext()).inflate(R.layout.slib_widget_prompt_window, mParent, false);

        // The rounded background is built in code. setClipToOutline makes the card's children clip
        // to that rounded outline.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(mParent.getContext(), R.color.slib_widget_dlg_bg));
        bg.setCornerRadius(SScreen.dpToPx(CORNER_DP));
        View card = window.findViewById(R.id.slib_pw_lay_card);
        card.setBackground(bg);
        card.setClipToOutline(true);

        TextView tvTitle = window.findViewById(R.id.slib_pw_tv_title);
        // Each absent text part is set to GONE, so the card shrinks rather than leaving an empty
        // gap.
        if (titleId != 0) {
            tvTitle.setText(titleId);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        TextView tvMessage = window.findViewById(R.id.slib_pw_tv_message);
        if (message != null) {
            tvMessage.setText(message);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
        TextView tvNote = window.findViewById(R.id.slib_pw_tv_note);
        if (note != null) {
            tvNote.setText(note);
        } else {
            tvNote.setVisibility(View.GONE);
        }

        TextView btn1 = window.findViewById(R.id.slib_pw_tv_btn1);
        TextView btn2 = window.findViewById(R.id.slib_pw_tv_btn2);
        setupButton(btn1, mBtn1Text, mBtn1Style, CLOSED_BUTTON1);
        setupButton(btn2, mBtn2Text, mBtn2Style, CLOSED_BUTTON2);
        // The divider shows only when both buttons stay visible. For example, styles (1, 0) hide
        // button 2 and the line with it.
        boolean both = btn1.getVisibility() == View.VISIBLE && btn2.getVisibility() == View.VISIBLE;
        window.findViewById(R.id.slib_pw_v_btn_line).setVisibility(both ? View.VISIBLE : View.GONE);

        // Taps that reach the full-size window itself, the mask around the card, close it with
        // code 0.
        window.setOnClickListener(v -> closeWith(CLOSED_NONE));
        // The elevation draws the window above its siblings in the parent.
        window.setElevation(SScreen.dpToPx(ELEVATION_DP));
        mWindow = window;
        mParent.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts transparent and fades in over 150 ms. closeWith() cancels this animation if it is
        // still running.
        window.setAlpha(0f);
        window.animate().alpha(1f).setDuration(150).start();
    }

    public void close() {
        closeWith(CLOSED_NONE);
    }

    public boolean isShowing() {
        return mWindow != null;
    }

    private void setupButton(TextView btn, String text, int style, int button) {
        // Style 0 hides the button and attaches no click listener; any other style just sets the
        // text.
        if (style == 0) {
            btn.setVisibility(View.GONE);
            return;
        }
        btn.setText(text);
        btn.setOnClickListener(v -> closeWith(button));
    }

    private void closeWith(int button) {
        if (mWindow == null) {
            return;
        }
        // mWindow is cleared before removal and before the callback. A listener that calls
        // isShowing() or open() therefore sees the window as gone, and a repeated close returns
        // early.
        View window = mWindow;
        mWindow = null;
        window.animate().cancel();
        mParent.removeView(window);
        if (mOnWindowClosed != null) {
            mOnWindowClosed.onClosed(button);
        }
    }
}
