/*
 * Runs a paged first-use guide. A subclass supplies the page count and the pages, and the activity
 * hosts them in a ViewPager2 with an optional header, footer and skip/next buttons. onCreate asks
 * onFrameworkCreate for the count and the layout flags, sizes mPageFragments, and then init wires
 * the pager, whose adapter fills the array as pages are built. Page changes go through selectPage
 * into the pager. The pager's settled-scroll callback then sets mCurPageIndex, relabels the button
 * and refreshes the page. Finishing or skipping stores the page count as the guide step id in
 * SConfigsBase, and check and needToShow compare against that id.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;

    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145f;

    /**
     * Called only when nextStep leaves the last page, just before the step id is stored and the
     * activity finishes; skip does not call it.
     */
    public interface EventHandler {
        void onStepOver();
    }

    /**
     * These layout options are read once, by onCreate and init. A subclass sets them inside
     * onFrameworkCreate, which runs before they are read. A backgroundRes of 0 keeps the layout's
     * own background, and a footerHeightDp at or below 0 hides the footer.
     */
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    protected float footerHeightDp = 0;
    /**
     * Index of the page the pager last settled on. nextStep and previousStep move it ahead of the
     * scroll, and the settle callback then sets it again.
     */
    private int mCurPageIndex = 0;
    /**
     * Holds a page requested while mUpdateFinished is false, which is replayed at the end of init;
     * it is -1 once a selection has gone through.
     */
    private int mToSelectPageIndex = -1;
    /**
     * Stays false while init builds the pager, so early scroll callbacks are ignored and
     * selectPage only records its index.
     */
    private boolean mUpdateFinished = false;
    private EventHandler mEventHandler;
    private ViewPager2 mViewPager;
    /**
     * Has one slot per page, sized from onFrameworkCreate's count. getItemCount reads its length,
     * so the array must exist before the adapter is set. A slot stays null until createFragment
     * builds the page or onCreate finds a restored one.
     */
    private SPageFragmentBase[] mPageFragments;
    private boolean mDoNotScroll = false;

    /**
     * Launches the guide when the stored step id is below stepId. Completing or skipping a 3-page
     * guide stores 3, so a later check with stepId 3 does nothing while stepId 4 starts the guide
     * again.
     */
    public static void check(SActivityBase actBase, Class<?> guideActClass, int stepId) {
        if(SConfigsBase.getGuideStepId() < stepId) {
            if(actBase != null) {
                Intent intent = new Intent(actBase, guideActClass);
                actBase.startActivityForResult(intent, null);
            }
        }
    }

    private void init() {
        log("init");

        mUpdateFinished = false;
        // Carries the current page through init, so it is selected once the pager is ready.
        mToSelectPageIndex = mCurPageIndex;

        View header = findViewById(R.id.slib_atg_lay_header);
        if(showHeader) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        View footer = findViewById(R.id.slib_atg_lay_footer);
        if(footerHeightDp > 0) {
            footer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = footer.getLayoutParams();
            // The height is given in dp and converted to pixels for the layout params.
            params.height = SScreen.dp2Px(footerHeightDp);
            footer.setLayoutParams(params);
        } else {
            footer.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // onDestroy unregisters this callback.
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        // getItemCount reads mPageFragments, which onCreate allocates before it calls init.
        mViewPager.setAdapter(new SGuidePagerAdapter(this));

        STextButton skipTextButton = findViewById(R.id.slib_atg_stb_skip);
        STextButton nextStepTextButton = findViewById(R.id.slib_atg_stb_button);
        if(showDefButton) {
            skipTextButton.setVisibility(View.VISIBLE);
            nextStepTextButton.setVisibility(View.VISIBLE);
        } else {
            skipTextButton.setVisibility(View.GONE);
            nextStepTextButton.setVisibility(View.GONE);
        }
        skipTextButton.setOnClickListener(v -> skip());
        nextStepTextButton.setOnClickListener(v -> nextStep());

        // Scroll callbacks and selectPage take effect only from here on, and any index stored
        // during setup is selected now.
        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    /**
     * Uses the same test as check, but launches nothing.
     */
    public static boolean needToShow(int stepId) {
        return SConfigsBase.getGuideStepId() < stepId;
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }

        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);

            // An offset of 0 means the pager rests exactly on position, so frames with a
            // fractional offset in mid-scroll are skipped.
            if(mUpdateFinished) {
                if (positionOffset == 0) {
                    onScrolledAtPage(position);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }
    };

    /**
     * Applies a settled page. It records the page as current, labels the main button with the
     * start text on the last page and the next-step text elsewhere, and refreshes the page through
     * update. Indexes past the array are ignored, and a page that has not been cached is not
     * refreshed.
     */
    private void onScrolledAtPage(int pageIndex) {
        if(mPageFragments == null
           || pageIndex >= mPageFragments.length) {
            return;
        }

        log("onScrolledAtPage " + pageIndex);

        mDoNotScroll = false;

        mCurPageIndex = pageIndex;
        TextView button = findViewById(R.id.slib_atg_stb_button);
        if(mCurPageIndex == mPageFragments.length - 1) {
            button.setText(getString(R.string.slib_start_now));
        } else {
            button.setText(getString(R.string.slib_next_step));
        }

        SFragment fragment = mPageFragments[mCurPageIndex];
        if(fragment != null) {
            fragment.update();
        }
    }

    public class SGuidePagerAdapter extends FragmentStateAdapter {
        public SGuidePagerAdapter(SActivityBase actBase) {
            super(actBase);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SPageFragmentBase pageFragment = createPage(position);
            // Caches the built page so that nextStep, onKeyDown, setTitle and onScrolledAtPage can
            // reach it; an out-of-range position is returned without caching.
            if(position >= 0 && position < mPageFragments.length) {
                mPageFragments[position] = pageFragment;
            }
            return pageFragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            // The page count is fixed once onCreate sizes the array.
            return mPageFragments.length;
        }
    }

    /**
     * Starts the guide with a page index extra. parseIntentExtra reads it on each resume and jumps
     * to that page; selectPage ignores out-of-range values.
     */
    public static void showPage(SActivityBase actBase, Class<?> guideActClass, int pageNum) {
        if(actBase != null) {
            Intent intent = new Intent(actBase, guideActClass);
            intent.putExtra(EXTRA_PAGE_NUM, pageNum);
            actBase.startActivityForResult(intent, null);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Advances one page, or on the last page notifies the handler, stores the page count as the
     * step id and finishes. mCurPageIndex moves before the pager scrolls, so a quick second tap
     * counts from the new index. With 0 pages neither branch runs.
     */
    public void nextStep() {
        if(mCurPageIndex < mPageFragments.length - 1) {
            selectPage(++mCurPageIndex);
        } else if(mCurPageIndex == mPageFragments.length - 1) {
            if(mEventHandler != null) {
                mEventHandler.onStepOver();
            }
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    /**
     * Called from onCreate before any layout work. It returns the page count, and subclasses set
     * the layout option fields here.
     */
    public abstract int onFrameworkCreate(Bundle savedInstanceState);

    /**
     * Builds the page for pageIndex when the adapter asks for it; pages restored after a
     * recreation are reused instead.
     */
    public abstract SPageFragmentBase createPage(int pageIndex);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These inherited settings are assigned after super.onCreate and before setContentView.
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;

        log("onCreate");

        int pageNum = onFrameworkCreate(savedInstanceState);

        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_tab_guide, 0);
        View rootView = findViewById(R.id.slib_activity_tab_guide);
        if(backgroundRes != 0) {
            rootView.setBackgroundResource(backgroundRes);
        }

        mPageFragments = new SPageFragmentBase[pageNum];
        // Pages restored by the fragment manager after a recreation are not created again; the
        // adapter tags each page "f" + its position.
        for (int i = 0; i < pageNum; i++) {
            Fragment page = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (page instanceof SPageFragmentBase) {
                mPageFragments[i] = (SPageFragmentBase) page;
            }
        }
        // A recreated activity restarts at page 0, and onResume then reapplies any page extra.
        mCurPageIndex = 0;

        init();
    }

    @Override
    public void onDestroy() {
        // mViewPager is assigned in init, which onCreate always calls.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // When disableBackKey is set, back is consumed without reaching the page or the base
            // class.
            if(disableBackKey) {
                return true;
            }
            // The current page gets the first claim on back, and a true return consumes the key. A
            // page that has not been built falls through to the base handling.
            SFragment fragment = mPageFragments[mCurPageIndex];
            if(fragment != null) {
                if(fragment.onBackPressed()) {
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the activity moves back to the page in the launch
        // extra.
        parseIntentExtra();
    }

    public void parseIntentExtra() {
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            // Extras without this key select page 0.
            int pageIndex = extra.getInt(EXTRA_PAGE_NUM, 0);
            selectPage(pageIndex);
        }
    }

    public void previousStep() {
        if(mCurPageIndex > 0) {
            // Decremented before selecting, as in nextStep, and it stops at page 0.
            selectPage(--mCurPageIndex);
        }
    }

    /**
     * Moves the pager directly, without the init deferral that selectPage applies.
     */
    public void scrollToPage(int pageIndex) {
        if(mPageFragments == null
           || pageIndex >= mPageFragments.length) {
            return;
        }

        mDoNotScroll = false;
        mViewPager.setCurrentItem(pageIndex);
    }

    public void selectPage(int pageIndex) {
        if(mPageFragments == null
           || pageIndex < 0
           || pageIndex >= mPageFragments.length) {
            return;
        }

        log("selectPage out " + pageIndex);
        // Before init finishes, the request is only stored and replayed at the end of init; the
        // last one stored wins.
        if(!mUpdateFinished) {
            mToSelectPageIndex = pageIndex;
            return;
        }
        mToSelectPageIndex = -1;

        log("selectPage in " + pageIndex);

        mDoNotScroll = true;
        // The pager's settled-scroll callback, not this method, updates mCurPageIndex and the
        // button label.
        mViewPager.setCurrentItem(pageIndex);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void setSubTitle(SPageFragmentBase pageFragment, String title) {
        // Only the page currently shown may change the subtitle, so a call from an off-screen page
        // is ignored. Before the page array exists, every call applies.
        if(mPageFragments == null
           || pageFragment == mPageFragments[mCurPageIndex]) {
            TextView titleView = findViewById(R.id.slib_atg_tv_sub_title);
            if(titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Follows the same current-page rule as setSubTitle.
     */
    public void setTitle(SPageFragmentBase pageFragment, String title) {
        log("setTitle " + title);

        if(mPageFragments == null
           || pageFragment == mPageFragments[mCurPageIndex]) {
            log("setTitle IN " + title);

            TextView titleView = findViewById(R.id.slib_atg_tv_title);
            if(titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Marks the guide done as finishing the last page does, but without calling the event handler.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    public void updateCurrentPage() {
        // Reruns update on the current page if it has been built.
        SFragment fragment = mPageFragments[mCurPageIndex];
        if(fragment != null) {
            fragment.update();
        }
    }

    private static void log(String log) {
    }
}
