package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * A label with a red dot after the end of its text, shown while the view is activated (the
 * activity's red-dot manager calls setActivated).
 */
public class SRedDotTextView extends TextView {
    private static final float DOT_RADIUS_DP = 3f;
    private static final float DOT_GAP_DP = 3f;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SRedDotTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SRedDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setColor(ContextCompat.getColor(getContext(), R.color.slib_widget_red_dot));
        // Room for the dot after the text.
        int room = SScreen.dp2Px(DOT_RADIUS_DP * 2 + DOT_GAP_DP);
        // Adds the diameter plus the gap, 3 * 2 + 3 = 9 dp, to whatever end padding the layout
        // already set.
        setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd() + room, getPaddingBottom());
    }

    /**
     * sizeSp: text size in sp; colorResId: a colour resource id.
     */
    public void setText(String text, int sizeSp, int colorResId) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        setTextColor(ContextCompat.getColor(getContext(), colorResId));
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        // No dot is drawn while the view is inactive or before the text has been laid out.
        if (!isActivated() || layout == null || layout.getLineCount() == 0) {
            return;
        }
        float r = SScreen.dpToPx(DOT_RADIUS_DP);
        float gap = SScreen.dpToPx(DOT_GAP_DP);
        float cx;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // In right-to-left layouts the text ends on the left, so the centre sits one gap plus
            // one radius left of the line's left edge.
            cx = getCompoundPaddingLeft() + layout.getLineLeft(0) - gap - r;
        } else {
            cx = getCompoundPaddingLeft() + layout.getLineRight(0) + gap + r;
        }
        // The top of the dot touches the top of the first line, so its centre is one radius below
        // it.
        float cy = getExtendedPaddingTop() + layout.getLineTop(0) + r;
        canvas.drawCircle(cx, cy, r, mDotPaint);
    }
}
