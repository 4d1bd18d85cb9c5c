/*
 * A layout that wraps a week/month calendar with a year-month title, a return button and a mode
 * toggle, and reports each day the user selects to one EventHandler. The calendar's callbacks
 * write two fields: mCurDepoch on selection and mPageBeginDepoch on page change. The title is
 * built from mPageBeginDepoch, and the return button shows only while the selected day lies off
 * the visible page. The first calendar update is deferred until the calendar has a nonzero size.
 * Inside a ViewPager2, touches are kept from being intercepted by ancestors.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;

public class PathCalendarBar extends RelativeLayout {
    private static final String TAG = PathCalendarBar.class.getSimpleName();
    /**
     * The && false keeps this class's logging off whatever Dbg.DEBUG is.
     */
    private static final boolean DEBUG = Dbg.DEBUG && false;


    /**
     * Receives the depoch of the day just selected in the calendar.
     */
    public interface EventHandler {
        void onSelected(int depoch);
    }

    private EventHandler mEventHandler;

    private CalendarView mCalendarView;
    /**
     * The last selected day; init sets it to today, and returnCurDepoch scrolls back to it.
     */
    private int mCurDepoch = STimestamp.depNull();
    /**
     * First day of the visible page, set only in onPageChanged; until the first page change it
     * stays depNull while updateTitle formats it.
     */
    private int mPageBeginDepoch = STimestamp.depNull();

    /**
     * True while setupViews is waiting for the calendar to get a positive width and height.
     */
    private boolean mLayoutPending;

    public PathCalendarBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PathCalendarBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PathCalendarBar(Context context) {
        this(context, null);
    }

    public PathCalendarBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs the ancestor walk on each intercept call; when a ViewPager2 is above this view,
     * requestDisallowInterceptTouchEvent(true) travels up the parent chain so no ancestor
     * intercepts the rest of the gesture. Returning false means this layout itself never
     * intercepts, so the calendar keeps receiving events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        log("onInterceptTouchEvent");
        ViewPager2 viewPager2 = getParentViewPager();
        if (viewPager2 != null) {
            requestDisallowInterceptTouchEvent(true);
        }

        return false;
    }

    /**
     * Climbs getParent() until a ViewPager2 turns up; returns null at the top of the tree or at a
     * parent that is not a View, such as the view root.
     */
    private ViewPager2 getParentViewPager(){
        log("getParentViewPager IN");
        View v = this;
        while(v.getParent() != null){
            log("================> PARENT check");
            if(v.getParent() instanceof ViewPager2){
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            }
            if(v.getParent() != null && v.getParent() instanceof View){
                v = (View) v.getParent();
            }else{
                log("getParentViewPager FAIL1");
                return null;
            }
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    private void init() {
        int today = STimestamp.getDepoch();
        mCurDepoch = today;

        inflate(getContext(), R.layout.lay_path_calendar_bar, this);
        mCalendarView = findViewById(R.id.cal_pcb_calendar);
        // Today is selected before week mode is set and before the handler exists, so this first
        // selection is not forwarded to mEventHandler.
        mCalendarView.select(today);
        mCalendarView.setWeekMode(true);
        mCalendarView.setEventHandler(new SCalendarView.EventHandler() {
            @Override
            public boolean onSelected(int depoch, int viewX, int viewY) {
                log("onSelected " + depoch);
                mCurDepoch = depoch;
                if (mEventHandler != null) {
                    mEventHandler.onSelected(mCurDepoch);
                }
                updateTitle();
                return true;
            }

            @Override
            public void onScrollStatusChanged(boolean isScrolling) {
                log("onScrollStatusChanged " + isScrolling);
            }

            @Override
            public void onBlankClicked() {
                log("onBlankClicked ");
            }

            @Override
            public void onPageChanged(int pageBeginDepoch) {
                log("onPageChanged " + pageBeginDepoch);
                mPageBeginDepoch = pageBeginDepoch;
                updateTitle();

                // Each new page start is handed to the shared status controller, which
                // PathListView later reads day statuses from.
                SStatusController.major().check(mPageBeginDepoch, null);
            }
        });

        findViewById(R.id.tv_pcb_title).setOnClickListener(v -> returnCurDepoch());
        findViewById(R.id.iv_pcb_return).setOnClickListener(v -> returnCurDepoch());

        ImageView iv = findViewById(R.id.sib_pcb_btn);
        updateBtn();
        iv.setOnClickListener(v -> {
            if (mCalendarView == null)
                return;

            // Flips between week mode and the other mode; updateBtn then picks the icon that
            // matches the new mode.
            boolean newWeekMode = !mCalendarView.isWeekMode();
            mCalendarView.setWeekMode(newWeekMode);
            updateBtn();
            invalidate();
        });

        // If the calendar already has a size, setup runs now; otherwise the listener below runs
        // it.
        if (mCalendarView.getWidth() <= 0 || mCalendarView.getHeight() <= 0) {
            mLayoutPending = true;
        } else {
            mLayoutPending = false;
            setupViews();
        }

        // The listener stays registered, but the flag makes it call setupViews at most once, on
        // the first layout with positive width and height.
        mCalendarView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!mLayoutPending)
                return;

            if (mCalendarView.getWidth() <= 0 || mCalendarView.getHeight() <= 0) {
                return;
            }
            mLayoutPending = false;
            setupViews();
        });
    }

    private void setupViews() {
        mCalendarView.update();

        updateTitle();
    }

    private void updateTitle() {
        TextView tv = findViewById(R.id.tv_pcb_title);
        String title = STimestamp.getDepYearMonthString(mPageBeginDepoch, false);
        tv.setText(title);

        View returnBtn = findViewById(R.id.iv_pcb_return);
        // The return button is hidden when the calendar is null or the selected day is on the
        // current page, and shown otherwise.
        if (mCalendarView == null || mCalendarView.isSelDepochInCurPage()) {
            returnBtn.setVisibility(GONE);
        } else {
            returnBtn.setVisibility(VISIBLE);
        }
    }

    private void returnCurDepoch() {
        // Scrolls only when the selected day is off the visible page, since otherwise it is
        // already in view.
        if (mCalendarView != null && !mCalendarView.isSelDepochInCurPage()) {
            mCalendarView.scrollTo(mCurDepoch);
        }
    }

    private void updateBtn() {
        // Pulldown icon in week mode or before the calendar exists, pullup icon otherwise.
        int resId = R.drawable.img_cal_pulldown_g;
        if (mCalendarView != null && !mCalendarView.isWeekMode()) {
            resId = R.drawable.img_cal_pullup_g;
        }
        ImageView iv = findViewById(R.id.sib_pcb_btn);
        iv.setImageResource(resId);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * mCurDepoch changes here only if the calendar reports a selection through onSelected.
     */
    public void returnToday() {
        mCalendarView.returnToday();
        updateTitle();
    }

    public void update() {
        if (mCalendarView != null) {
            mCalendarView.update();
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Dbg.log(TAG, msg);
        }
    }
}
