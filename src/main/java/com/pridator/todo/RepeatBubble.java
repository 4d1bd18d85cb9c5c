/*
 * Provides a popup bubble for choosing how a plan repeats: one of five repeat types plus a value.
 * show(plan, ...) loads the plan's current repeat settings. goingToShow then wires the click
 * listeners and repaints the selection. Every change to type or value is reported at once through
 * EventHandler.onItemClick(type, value). For weekly repeats the value holds weekday flags toggled
 * per day; for day, month and year it is a count from 1 to QPlan.REPEAT_VAL_NUM_MAX.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class RepeatBubble extends SBubbleBase {
    private static final String TAG = "RepeatBubble";
    private static final boolean DEBUG = false;

    /**
     * Offsets in dp that show() converts to pixels and adds to the caller's dx/dy.
     */
    private static final int GAP_X_IN_DP = -75;
    private static final int GAP_Y_IN_DP = 32;
    
    /**
     * The position in this array is the repeat type written to mRepeat when tapped; TYPE_TVS holds
     * the matching labels in the same order.
     */
    private static final int[] TYPE_LAYS = {
            R.id.lay_rpb_0,
            R.id.lay_rpb_1,
            R.id.lay_rpb_2,
            R.id.lay_rpb_3,
            R.id.lay_rpb_4,
    };
    
    private static final int[] TYPE_TVS = {
            R.id.tv_rpb_0,
            R.id.tv_rpb_1,
            R.id.tv_rpb_2,
            R.id.tv_rpb_3,
            R.id.tv_rpb_4,
    };

    /**
     * Seven weekday cells, each at the weekday index passed to toggleWeekdayFlag and
     * chkWeekdayFlag; VAL2_TVS holds the matching labels.
     */
    private static final int[] VAL2_LAYS = {
            R.id.lay_rpb_w0,
            R.id.lay_rpb_w1,
            R.id.lay_rpb_w2,
            R.id.lay_rpb_w3,
            R.id.lay_rpb_w4,
            R.id.lay_rpb_w5,
            R.id.lay_rpb_w6
    };

    private static final int[] VAL2_TVS = {
            R.id.tv_rpb_w0,
            R.id.tv_rpb_w1,
            R.id.tv_rpb_w2,
            R.id.tv_rpb_w3,
            R.id.tv_rpb_w4,
            R.id.tv_rpb_w5,
            R.id.tv_rpb_w6
    };

    /**
     * Current selection: mRepeat indexes TYPE_LAYS, and mRepeatVal's meaning depends on the type
     * (count or weekday flags).
     */
    private int mRepeat;
    private int mRepeatVal;

    /**
     * Called after every change with the full current type and value, not just the field that
     * changed.
     */
    public interface EventHandler {
        void onItemClick(int type, int value);
    }
    private EventHandler mEventHandler;

    public RepeatBubble(Context context) {
        this(context, null);
    }

    public RepeatBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RepeatBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RepeatBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        // Bubble body size is fixed at 300 x 100 dp, converted to pixels.
        params.width = SScreen.dp2Px(300);
        params.height = SScreen.dp2Px(100);
        return params;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_repeat_bubble;
    }

    @Override
    protected void goingToShow() {
        //swallow touch events
        setOnClickListener(v -> {});
        // Listeners are registered on each show, then types and flags are repainted from the state
        // loaded by show(plan, ...).
        setupTypes();
        setupVals();
        updateTypes();
        updateFlags();
    }

    private void setupTypes() {
        for (int i = 0; i < TYPE_LAYS.length; i++) {
            int index = i;
            findViewById(TYPE_LAYS[i]).setOnClickListener(v -> {
                // Tapping the already selected type does nothing and sends no event; a new type
                // resets the value to QPlan's default for it.
                if (mRepeat != index) {
                    mRepeat = index;
                    mRepeatVal = QPlan.getDefRepeatVal(mRepeat);
                    updateTypes();
                    updateFlags();
                    if (mEventHandler != null) mEventHandler.onItemClick(mRepeat, mRepeatVal);
                }
            });
        }
    }

    private void setupVals() {
        for (int i = 0; i < VAL2_LAYS.length; i++) {
            int index = i;
            findViewById(VAL2_LAYS[i]).setOnClickListener(v -> {
                // Flips one weekday bit, so a second tap on the same day clears it again.
                mRepeatVal = STimestamp.toggleWeekdayFlag(mRepeatVal, index);
                onRepeatValChanged();
            });
        }
        findViewById(R.id.lay_rpb_v1).setOnClickListener(v -> {
            mRepeatVal = 1;
            onRepeatValChanged();
        });
        findViewById(R.id.lay_rpb_v2).setOnClickListener(v -> {
            mRepeatVal = 2;
            onRepeatValChanged();
        });
        findViewById(R.id.lay_rpb_v10).setOnClickListener(v -> {
            mRepeatVal = 10;
            onRepeatValChanged();
        });
        findViewById(R.id.lay_rpb_add).setOnClickListener(v -> {
            // The count is capped at REPEAT_VAL_NUM_MAX and floored at 1; taps beyond a bound
            // change nothing and send no event.
            if (mRepeatVal < QPlan.REPEAT_VAL_NUM_MAX) {
                mRepeatVal++;
                onRepeatValChanged();
            }
        });
        findViewById(R.id.lay_rpb_sub).setOnClickListener(v -> {
            if (mRepeatVal > 1) {
                mRepeatVal--;
                onRepeatValChanged();
            }
        });
    }
    
    /**
     * Only flags are repainted because the type is unchanged by value edits.
     */
    private void onRepeatValChanged() {
        updateFlags();
        if (mEventHandler != null) mEventHandler.onItemClick(mRepeat, mRepeatVal);
    }

    private void updateTypes() {
        for (int i = 0; i < TYPE_LAYS.length; i++) {
            TextView tv = findViewById(TYPE_TVS[i]);
            int txtColor;
            int bgRes;
            // The selected type gets the major color and a background; the others get the minor
            // color and background resource 0.
            if (mRepeat == i) {
                txtColor = ContextCompat.getColor(getContext(), R.color.colorDlgMajorText);
                bgRes = R.drawable.xml_item_bg_d;
            } else {
                txtColor = ContextCompat.getColor(getContext(), R.color.colorDlgMinorText);
                bgRes = 0;
            }
            tv.setTextColor(txtColor);
            tv.setBackgroundResource(bgRes);
        }        
    }
    
    /**
     * Shows the count panel for day/month/year, the weekday panel for week, and neither for other
     * types. The count panel stays INVISIBLE so it keeps its layout space, while the weekday panel
     * goes GONE.
     */
    private void updateFlags() {
        View valLay1 = findViewById(R.id.lay_rpb_vals134);
        View valLay2 = findViewById(R.id.lay_rpb_vals2);
        switch (mRepeat) {
            case QPlan.REPEAT_TYPE_BY_DAY:
            case QPlan.REPEAT_TYPE_BY_MONTH:
            case QPlan.REPEAT_TYPE_BY_YEAR:
                valLay1.setVisibility(VISIBLE);
                valLay2.setVisibility(GONE);
                ((TextView) findViewById(R.id.tv_rpb_val)).setText(QPlan.getRepeatString(getContext(), mRepeat, mRepeatVal));
                
                View btnAdd = findViewById(R.id.lay_rpb_add);
                View btnSub = findViewById(R.id.lay_rpb_sub);
                View tvV1 = findViewById(R.id.tv_rpb_v1);
                View tvV2 = findViewById(R.id.tv_rpb_v2);
                View tvV10 = findViewById(R.id.tv_rpb_v10);
                // At value 1 the minus button is hidden and the "1" preset is highlighted; at the
                // maximum the plus button is hidden. Presets 2 and 10 highlight only on an exact
                // match.
                if (mRepeatVal == 1) {
                    btnSub.setVisibility(INVISIBLE);
                    tvV1.setBackgroundResource(R.drawable.xml_item_bg_s);
                } else {
                    btnSub.setVisibility(VISIBLE);
                    tvV1.setBackgroundResource(R.drawable.xml_item_bg_d);
                }
                if (mRepeatVal >= QPlan.REPEAT_VAL_NUM_MAX) btnAdd.setVisibility(INVISIBLE);
                else btnAdd.setVisibility(VISIBLE);
                tvV2.setBackgroundResource(mRepeatVal == 2 ? R.drawable.xml_item_bg_s : R.drawable.xml_item_bg_d);
                tvV10.setBackgroundResource(mRepeatVal == 10 ? R.drawable.xml_item_bg_s : R.drawable.xml_item_bg_d);
                break;
            case QPlan.REPEAT_TYPE_BY_WEEK:
                valLay2.setVisibility(VISIBLE);
                valLay1.setVisibility(GONE);
                for (int i = 0; i < VAL2_TVS.length; i++) {
                    TextView tv = findViewById(VAL2_TVS[i]);
                    // Each weekday cell is highlighted when its bit is set in mRepeatVal.
                    tv.setBackgroundResource(STimestamp.chkWeekdayFlag(mRepeatVal, i) ? R.drawable.xml_item_bg_s : R.drawable.xml_item_bg_d);
                }
                break;
            default:
                valLay1.setVisibility(INVISIBLE);
                valLay2.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void show(View anchor, float dx, float dy) {
        // Shifts the bubble by the fixed gaps: dx 0 becomes -75 dp, and dy 0 becomes 32 dp, in
        // pixels.
        super.show(anchor, dx + SScreen.dpToPx(GAP_X_IN_DP), dy + SScreen.dpToPx(GAP_Y_IN_DP));
    }

    public void show(QPlan plan, View anchor, float dx, float dy) {
        // A null plan keeps the type and value from the previous show.
        if (plan != null) {
            mRepeat = plan.repeat;
            mRepeatVal = plan.repeatVal;
        }
        show(anchor, dx, dy);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }
    
    @Override
    protected void goingToHide() {

    }

    private static void log(final String msg) {
    }
    
}
