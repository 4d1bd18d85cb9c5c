/*
 * Shows a title in a 300 by 70 dp bubble anchored at a point on a view, and hides itself when
 * tapped. The show overloads shift the anchor by fixed dp gaps and, in right-to-left layouts,
 * mirror it across the spot's width before passing it to SBubbleBase.show. goingToShow then puts
 * the stored title into the bubble.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class TitleBubble extends SBubbleBase {
    private static final String TAG = "TitleBubble";
    private static final boolean DEBUG = false;

    private static final int GAP_X_IN_DP = -16;
    private static final int GAP_Y_IN_DP = 24;

    private String mTitle = "";
    /**
     * Read once at construction, so a later layout direction change does not affect positioning.
     */
    private boolean mIsRTL;

    public TitleBubble(Context context) {
        this(context, null);
    }

    public TitleBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TitleBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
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
    protected BodyParams getBodyParams() {
        final BodyParams bp = new BodyParams();
        bp.width = SScreen.dp2Px(300f);
        bp.height = SScreen.dp2Px(70f);
        return bp;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_title_bubble;
    }

    @Override
    protected void goingToShow() {
        setOnClickListener(v -> hide());
        // mTitle is null only after a null title was passed to show; the text view then keeps its
        // previous text.
        if (mTitle != null) {
            ((TextView)findViewById(R.id.tv_ttb_title)).setText(mTitle);
        }
    }

    @Override
    protected void goingToHide() {

    }

    /**
     * Moves the anchor 16 dp toward the start and 24 dp down. In RTL, x is first moved by the
     * opposite sign and then mirrored across the spot's width. Example with 1 dp = 2 px: LTR x 100
     * becomes 68, while RTL x 100 becomes 132, then 400 - 132 = 268 for a spot 400 px wide.
     */
    public void show(View spot, float spotX, float spotY) {
        if (mIsRTL) {
            spotX -= SScreen.dpToPx(GAP_X_IN_DP);
            spotX = spot.getWidth() - spotX;
        }
        else {
            spotX += SScreen.dpToPx(GAP_X_IN_DP);
        }

        super.show(spot, spotX, spotY + SScreen.dpToPx(GAP_Y_IN_DP));
    }

    public void show(String title, View spot, float spotX, float spotY, float halfDateViewWidth) {
        mTitle = title;

        // Added before mirroring, so in RTL the final x ends up halfDateViewWidth further toward
        // the left.
        if (mIsRTL)
            spotX += halfDateViewWidth;
        show(spot, spotX, spotY);
    }

    private static void log(String msg) {
    }
}
