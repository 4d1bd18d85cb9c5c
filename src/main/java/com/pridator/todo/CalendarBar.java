/*
 * Title bar with a drop-down month calendar that slides down from above to pick a day. A tap on
 * the title toggles show and hide. Each of these cancels any running slide, animates the calendar,
 * pull-up button and shadow together to the target Y kept in mTargetY, and snaps all three to it
 * when the slide ends or is cancelled. mIsShowing decides what the title shows (the month while
 * open, the selected date while closed) and which arrow and today buttons are visible. Picking a
 * day or tapping today stores it in mCurDepoch and reports it through EventHandler; picking a day
 * also collapses the calendar.
 */
package com.pridator.todo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SShadowView;

import java.util.ArrayList;
import java.util.Collection;

public class CalendarBar extends RelativeLayout {
    private static final String TAG = "CalendarBar";
    private static final boolean DEBUG = false;
    private static void log(String msg) { if (DEBUG) Log.d(TAG, msg); }

    /**
     * Design height of the calendar panel; when collapsed, the panel sits this far above its
     * laid-out position.
     */
    private static final int HEIGHT_IN_DP = 272;
    private CalendarView mCalendarView;
    private SShadowView mShadowView;
    private View mSibPullUp;
    /**
     * First day of the calendar page in view, set by onPageChanged and used for the month title;
     * both day fields start as the library's null day.
     */
    private int mPageBeginDepoch = STimestamp.depNull();
    /**
     * Selected day; it drives the closed title, the today background colour and the today button.
     */
    private int mCurDepoch = STimestamp.depNull();
    /**
     * The running slide, if any; it is replaced on every show or hide and cancelled by release.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Where the current slide ends; the end and cancel listeners read it so that a slide cut short
     * still snaps to its goal.
     */
    private float mTargetY;
    private boolean mIsShowing;
    private EventHandler mEventHandler;

    public interface EventHandler {
        void onSelected(int depoch);
    }

    public CalendarBar(Context context) {
        this(context, null);
    }

    public CalendarBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CalendarBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.lay_calendar_bar, this);
        mIsShowing = false;
        setupCalendar();
        setupTitle();
        // When no day is selected yet, the calendar is moved back to today.
        if ((STimestamp.ISNULL(mCurDepoch))) {
            mCalendarView.returnToday();
        }
    }

    private void setupCalendar() {
        int today = STimestamp.getDepoch();
        mShadowView = findViewById(R.id.shd_cbv_shadow);
        mCalendarView = findViewById(R.id.cal_cbv_calendar);
        mSibPullUp = findViewById(R.id.sib_cbv_pullup);
        int height = SScreen.dp2Px(HEIGHT_IN_DP);
        // Start collapsed above the bar
        mCalendarView.setTranslationY(-height);
        mSibPullUp.setTranslationY(-height);
        mShadowView.setTranslationY(-height);
        // Marks today as selected in the calendar widget.
        mCalendarView.select(today);
        mCalendarView.setEventHandler(new SCalendarView.EventHandler() {
            @Override
            public void onPageChanged(int depoch) {
                log("onPageChanged " + depoch);
                // Each page change re-titles the bar with the new month and asks the status
                // controller to check that page's first day.
                mPageBeginDepoch = depoch;
                updateTitle();
                SStatusController.major().check(mPageBeginDepoch, null);
            }

            @Override
            public void onScrollStatusChanged(boolean scrolling) {
                log("onScrollStatusChanged " + scrolling);
            }

            @Override
            public boolean onSelected(int depoch, int viewX, int viewY) {
                log("onSelected " + depoch);
                // Stores and reports the day before collapsing; hide's listeners then redraw the
                // title with it.
                mCurDepoch = depoch;
                if (mEventHandler != null) {
                    mEventHandler.onSelected(mCurDepoch);
                }
                hide();
                return true;
            }

            @Override
            public void onBlankClicked() {
                log("onBlankClicked ");
            }
        });
        // The pull-up button only collapses the calendar; it does nothing when the calendar is
        // already closed.
        mSibPullUp.setOnClickListener(view -> {
            if (mIsShowing) {
                hide();
            }
        });
    }

    private void setupTitle() {
        findViewById(R.id.tv_cbv_title).setOnClickListener(view -> {
            if (mIsShowing) {
                hide();
            } else {
                show();
            }
        });
        findViewById(R.id.iv_cbv_prev).setOnClickListener(view -> {
            if (mCalendarView == null) return;
            mCalendarView.prevMonth();
        });
        findViewById(R.id.iv_cbv_next).setOnClickListener(view -> {
            if (mCalendarView == null) return;
            mCalendarView.nextMonth();
        });
        // Jumps to and selects today, reports it like a picked day, and re-titles the bar without
        // opening or closing the calendar.
        findViewById(R.id.iv_cbv_today).setOnClickListener(view -> {
            if (mCalendarView == null) return;
            mCalendarView.returnToday();
            mCurDepoch = STimestamp.getDepoch();
            if (mEventHandler != null) {
                mEventHandler.onSelected(mCurDepoch);
            }
            updateTitle();
        });
    }

    private void updateTitle() {
        int today = STimestamp.getDepoch();
        // The background switches to the today colour only when the selected day equals today.
        findViewById(R.id.lay_cbv_bar).setBackgroundColor(
                (today == mCurDepoch)
                        ? ContextCompat.getColor(getContext(), R.color.colorTitleTodayBg)
                        : ContextCompat.getColor(getContext(), R.color.colorFg));
        TextView vTitle = findViewById(R.id.tv_cbv_title);
        View vPrev = findViewById(R.id.iv_cbv_prev);
        View vNext = findViewById(R.id.iv_cbv_next);
        View vToday = findViewById(R.id.iv_cbv_today);
        String title;
        int imgDownId;
        // Open: month title with both arrows, and no today button or drop-down icon. Closed: date
        // title with the drop-down icon, arrows hidden, and the today button shown only when a day
        // other than today is selected.
        if (mIsShowing) {
            title = STimestamp.getDepYearMonthString(mPageBeginDepoch, false);
            imgDownId = 0;
            vPrev.setVisibility(VISIBLE);
            vNext.setVisibility(VISIBLE);
            vToday.setVisibility(GONE);
        } else {
            title = STimestamp.getDepochDateString(mCurDepoch, true);
            imgDownId = R.drawable.img_cal_pulldown_g;
            vPrev.setVisibility(INVISIBLE);
            vNext.setVisibility(GONE);
            if (!(STimestamp.isDepNull(mCurDepoch)) && (today != mCurDepoch)) {
                vToday.setVisibility(VISIBLE);
            } else {
                vToday.setVisibility(INVISIBLE);
            }
        }
        vTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgDownId, 0);
        vTitle.setText(title);
    }

    public void release() {
        if (mAnimatorSet != null) {
            // Cancelling fires the current slide's cancel listener, which snaps the views to its
            // target.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void returnToday() {
        // Moves the calendar to today without changing mCurDepoch or notifying the handler, unlike
        // the today button.
        mCalendarView.returnToday();
        updateTitle();
    }

    public void updateCalendar() {
        if (mCalendarView != null) {
            mCalendarView.update();
        }
    }

    public void show() {
        if ((mCalendarView == null) || (mIsShowing)) return;
        // A collapse still sliding is cancelled first: its listeners clear the flag set below.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        // The flag is set before updateTitle so that the month title and arrows are drawn.
        mIsShowing = true;
        mCalendarView.scrollTo(mCurDepoch);
        updateTitle();
        mCalendarView.update();
        setVisibility(VISIBLE);
        float h = getHeight();
        // Fall back to the design height when not laid out yet
        resetTranslation(-((h <= 0) ? SScreen.dpToPx(HEIGHT_IN_DP) : h));
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        // All three views slide from the calendar's offset, which resetTranslation has just made
        // equal for each, down to 0 over 500 ms with a decelerating curve.
        mTargetY = 0;
        ObjectAnimator trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mCalendarView);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mSibPullUp);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mShadowView);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Snapping to mTargetY on both end and cancel leaves the views exactly at 0, even
                // when a hide cuts the slide short, because hide cancels before it changes
                // mTargetY.
                resetTranslation(mTargetY);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationEnd(animation);
                resetTranslation(mTargetY);
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    public void hide() {
        if ((mCalendarView == null) || !(mIsShowing)) return;
        // The flag is cleared at once, so a title tap during the slide calls show again.
        mIsShowing = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        // The target is one full design height above, reached in 350 ms with an accelerating
        // curve; for example, if dpToPx scales by a density of 2, 272 dp gives −544 px.
        mTargetY = -SScreen.dpToPx(HEIGHT_IN_DP);
        ObjectAnimator trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mCalendarView);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mSibPullUp);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        trAnimator = new ObjectAnimator();
        trAnimator.setTarget(mShadowView);
        trAnimator.setPropertyName("translationY");
        trAnimator.setFloatValues(mCalendarView.getTranslationY(), mTargetY);
        animatorList.add(trAnimator);
        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(350);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The title is redrawn only once the slide ends or is cut short, so the closed
                // date title appears after the panel has gone.
                resetTranslation(mTargetY);
                mIsShowing = false;
                updateTitle();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                resetTranslation(mTargetY);
                mIsShowing = false;
                updateTitle();
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Snaps the calendar, the pull-up button and the shadow to y.
     */
    private void resetTranslation(float y) {
        mCalendarView.setTranslationY(y);
        mSibPullUp.setTranslationY(y);
        mShadowView.setTranslationY(y);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setEventHandler(EventHandler handler) {
        // A null handler turns off reporting of picked days.
        mEventHandler = handler;
    }
}
