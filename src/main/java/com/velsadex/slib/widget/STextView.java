package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;

/**
 * TextView with drawables beside the text, a cross-out line and a truncation test.
 */
public class STextView extends TextView {
    public STextView(Context context) {
        this(context, null);
    }

    public STextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void setUnderline(TextView tv, boolean underline) {
        int flags = tv.getPaintFlags();
        tv.setPaintFlags(underline ? (flags | Paint.UNDERLINE_TEXT_FLAG) : (flags & ~Paint.UNDERLINE_TEXT_FLAG));
    }

    /**
     * Gap between the text and its drawables, in dp.
     */
    public void setDrawablePadding(int paddingDp) {
        setCompoundDrawablePadding(SScreen.dp2Px(paddingDp));
    }

    /**
     * Drawable resources before (start) and after (end) the text; 0 means none.
     */
    public void setDrawables(int startResId, int endResId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(startResId, 0, endResId, 0);
    }

    public void setCrossOutLine(boolean crossOut) {
        int flags = getPaintFlags();
        setPaintFlags(crossOut ? (flags | Paint.STRIKE_THRU_TEXT_FLAG) : (flags & ~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    /**
     * True when the shown text is cut: ellipsized, more lines than allowed, or wider than the view.
     */
    public boolean isTextTruncated() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        if (lines <= 0) {
            return false;
        }
        int maxLines = getMaxLines();
        if (maxLines > 0 && lines > maxLines) {
            return true;
        }
        for (int i = 0; i < lines; i++) {
            if (layout.getEllipsisCount(i) > 0) {
                return true;
            }
        }
        int avail = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > avail) {
                return true;
            }
        }
        return false;
    }
}
