/*
 * Draws a weekday header label for the review calendar. update sets the short weekday name in 11dp
 * sans-serif with the sub-text color, and drawTxt centers it in the cell. Header cells can never
 * be selected.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.calendarview.SCalendarWeekView;

public class ReviewCalendarWeekView extends SCalendarWeekView {
    private static final String TAG = "ReviewCalendarWeekView";
    private static final boolean DEBUG = false;

    public ReviewCalendarWeekView(Context context) {
        super(context);
    }

    @Override
    protected void drawTxt(Canvas canvas, float width, float height) {
        final String txt = getText();
        if (txt == null || txt.isEmpty()) return;

        final float padding = SScreen.dpToPx(1);
        final float top = padding;
        final float bottom = height;
        final float left = 0;
        final float right = width;

        textPaint.getTextBounds(txt, 0, txt.length(), rect);
        float x = left + (right - left) / 2;
        // The baseline sits half the text's bounds height below the midpoint of the area from 1dp
        // down to the bottom, so the glyphs look vertically centered. For example, with height
        // 40px, 1dp as 3px and text 10px tall, y = 3 + 18.5 + 5 = 26.5.
        float y = top + (bottom - top) / 2 + rect.height() / 2.0f;
        canvas.drawText(txt, x, y, textPaint);
    }

    @Override
    protected void update(int weekday) {
        setText(getShortWeekString(weekday));

        textPaint.setTextSize(SScreen.dpToPx(11));
        textPaint.setTypeface(Typeface.SANS_SERIF);

        int color = ContextCompat.getColor(getContext(), R.color.colorSubText);
        textPaint.setColor(color);
    }

    @Override
    protected boolean selectable() {
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            LogFile.Logd(TAG, msg);
        }
    }
}
