/*
 * Shows a note in a 300×200 dp popup next to a point on an anchor view, mirrored for right-to-left
 * layouts. Callers pass the note, the point and the item width to the five-argument show. That
 * method stores the note and shifts x for RTL, then the three-argument show adds the dp gaps
 * before handing off to the base class. goingToShow writes the stored note into the bubble's text
 * view.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class NotesBubble extends SBubbleBase {
    private static final String TAG = "NotesBubble";
    private static final boolean DEBUG = false;

    private static final int GAP_X_IN_DP = 3;
    private static final int GAP_Y_IN_DP = 24;

    /**
     * Read once when the view is built, not on each show.
     */
    private boolean mIsRTL;

    private String mNote = "";

    public NotesBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public NotesBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public NotesBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotesBubble(Context context) {
        this(context, null);
    }

    private void init() {
        log("init");
        mIsRTL = SScreen.isRTL();
    }

    @Override
    protected int getType() {
        log("TYPE_DROP_DOWN");
        return 0;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_notes_bubble;
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams bp = new BodyParams();
        bp.width = SScreen.dp2Px(300);
        bp.height = SScreen.dp2Px(200);

        return bp;
    }

    @Override
    protected void goingToShow() {
        setOnClickListener(v -> {});
        if (mNote != null) {
            TextView tv = findViewById(R.id.stv_ntb_note);
            tv.setText(mNote);
        }
    }

    @Override
    protected void goingToHide() {

    }

    @Override
    public void show(View anchorView, float x, float y) {
        float xx = x;
        float yy = y;
        if (mIsRTL) {
            // At density 3 the X gap is 9 px. In RTL with anchor width 1000 and x = 200, xx = 1000
            // − (200 − 9) = 809; in LTR, xx = 209. y always gains 24 dp, which is 72 px at density
            // 3.
            xx = anchorView.getWidth() - (xx - SScreen.dpToPx(GAP_X_IN_DP));
        } else {
            xx += SScreen.dpToPx(GAP_X_IN_DP);
        }
        yy += SScreen.dpToPx(GAP_Y_IN_DP);
        super.show(anchorView, xx, yy);
    }

    public void show(String note, View anchorView, float x, float y, float width) {

        mNote = note;
        float xx = x;
        if (mIsRTL) {
            // In RTL, x first moves by the item's width. For example, x = 100 and width = 50 give
            // 150, and the mirror step above then gives 1000 − (150 − 9) = 859.
            xx += width;
        }
        show(anchorView, xx, y);
    }

    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
