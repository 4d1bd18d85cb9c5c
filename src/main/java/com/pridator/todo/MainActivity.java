/*
 * Hosts a four-tab screen in which the tab index picks one PageFragment to show in a shared
 * container. A tab click sets mCur and calls switchFragment. That method creates the page the
 * first time it is needed, pauses and hides the previous page, shows the new one, and refreshes
 * the title and tab bar once the transaction commits. Lifecycle, back-key, time-tick and
 * date-change callbacks from the base activity are passed on to whichever page mCurPageFragment
 * holds. onCreate must create mAlarmService before onStart and onDestroy use it.
 */
package com.pridator.todo;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SFaq;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;

    /**
     * The seven tab arrays are parallel and indexed by tab position, so they must keep the same
     * order and length; TAB_LAY_ID.length drives the click-wiring loop, the tab refresh loop and
     * the range check in updateTitle.
     */
    private static final int[] TAB_LAY_ID = {
            R.id.lay_main_tab1,
            R.id.lay_main_tab2,
            R.id.lay_main_tab3,
            R.id.lay_main_tab4
    };

    private static final int[] TAB_IV_ID = {
            R.id.iv_main_tab1,
            R.id.iv_main_tab2,
            R.id.iv_main_tab3,
            R.id.iv_main_tab4
    };

    private static final int[] TAB_TV_ID = {
            R.id.tv_main_tab1,
            R.id.tv_main_tab2,
            R.id.tv_main_tab3,
            R.id.tv_main_tab4
    };

    /**
     * The _D icons are drawn for unselected tabs and the _H icons for the selected tab, as chosen
     * in updateTabs.
     */
    private static final int[] TAB_ICON_RES_ID_D = {
            R.drawable.img_tab_today_d,
            R.drawable.img_tab_plan_d,
            R.drawable.img_tab_trail_d,
            R.drawable.img_tab_me_d
    };

    private static final int[] TAB_ICON_RES_ID_H = {
            R.drawable.img_tab_today_h,
            R.drawable.img_tab_plan_h,
            R.drawable.img_tab_trail_h,
            R.drawable.img_tab_me_h
    };

    private static final int[] TITLE_RES_ID = {
            R.string.tab_today_title,
            R.string.tab_plan_title,
            R.string.tab_trail_title,
            R.string.tab_me_title
    };

    /**
     * A 0 entry means that tab shows no top-button image and has its click listener cleared; index
     * 3 has none.
     */
    private static final int[] TOP_BTN_RES_ID = {
            R.drawable.img_plan_add,
            R.drawable.img_plan_add,
            R.drawable.img_path_share,
            0
    };

    /**
     * The day number last seen by the activity; it is set in onCreate and actDateChanged and is
     * handed to the page through onSystemDateChanged.
     */
    private int mCurDepoch = STimestamp.depNull();

    private HomeFragment mHomeFragment;
    private PlanFragment mPlanFragment;
    private PathFragment mPathFragment;
    private MeFragment mMeFragment;
    /**
     * The page that is currently shown. It stays null until the first posted switch runs, which is
     * why every forwarding method checks it first.
     */
    private PageFragment mCurPageFragment;
    /**
     * The selected tab index; switchFragment treats any value other than 1, 2 or 3 as the home
     * tab.
     */
    private int mCur = 0;

    final PlanDialogManager pdm = new PlanDialogManager(this);
    private final SHandler mHandler = new SHandler();
    /**
     * Set when the latest switch had to create its page, so the commit callback skips calling
     * onResume on a page that was just added.
     */
    private boolean mJustAdded = false;

    private SAlarmService mAlarmService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableBasicReceiver = true;
        super.onCreate(savedInstanceState);
        sLightTheme = true;
        sMainCb = SMain.getInstance();
        autoQueryStatInterval = 60;
        isMainActivity = true;
        needNotificationPermission = true;
        containInterstitialAds = true;
        supportNotifySounds = true;

        // This must run before onStart, which calls mAlarmService.start without a null check.
        initServices();

        passwordProtectLayResId = R.id.lay_main_password_protect;
        adNotifyBarResId = R.id.anb_main_bar;
        setContentView(R.layout.activity_main, 0);

        // The red dot items registered by MeFragment
        rdm.registerMenu(1, SFaq.RED_DOT_BIT | SAuthorsWorksActivity.RED_DOT_BIT,
                visibility -> {
                    // The dot is looked up on each call, and the call is ignored if the view is
                    // not there; INVISIBLE hides the dot but keeps its space in the layout.
                    View v = findViewById(R.id.v_main_red_dot);
                    if (v == null) {
                        return;
                    }
                    if (visibility) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.INVISIBLE);
                    }
                });

        // Each tab layout gets a listener that captures its own index; a click on the tab that is
        // already selected does nothing, so a switch happens only on a real change.
        for (int i = 0; i < TAB_LAY_ID.length; i ++) {
            View v = findViewById(TAB_LAY_ID[i]);
            if (v != null) {
                final int fi = i;
                v.setOnClickListener(view -> {
                    if (mCur != fi) {
                        mCur = fi;
                        switchFragment();
                    }
                });
            }
        }

        // initFragments resets mCur to 0, so the first switch always shows the home tab.
        initFragments();
        switchFragment();

        int depoch = STimestamp.getDepoch();
        if (depoch != mCurDepoch) {
            mCurDepoch = depoch;
        }
        // The completion callback ignores status and data and simply refreshes the current page
        // and the widgets.
        prepareData();
    }

    private void initFragments() {
        mCur = 0;
        mHomeFragment = null;
        mPlanFragment = null;
        mPathFragment = null;
        mMeFragment = null;
        mJustAdded = false;
    }

    @Override
    protected void onStart() {
        log("onStart");
        // The alarm service is started on every onStart and again on each unforced time tick; it
        // is stopped only in onDestroy.
        mAlarmService.start(this);
        DataController.updateWidgets(this);
        super.onStart();
    }

    private void prepareData() {
        DataController.major(this).prepareData(this, (status, data) -> updateCurrentPage());
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);
        // The page resumes after the activity, and in onPause it pauses before the activity, so
        // the page's calls nest inside the activity's.
        if (mCurPageFragment != null) {
            mCurPageFragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        log("onPause");
        if (mCurPageFragment != null) {
            mCurPageFragment.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The page is released and the field cleared, so any late forwarded call finds null and is
        // skipped.
        if (mCurPageFragment != null) {
            mCurPageFragment.onRelease();
            mCurPageFragment = null;
        }
        mAlarmService.stop();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the current page first; the default key handling runs only when the
            // page returns false.
            if (mCurPageFragment != null && mCurPageFragment.onBackPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void actTimeTick(boolean force) {
        // Notifications are checked on every tick. A forced tick then refreshes the page and
        // widgets, while an unforced tick only restarts the alarm service.
        DataController.checkForNotification(this);
        if (force) {
            updateCurrentPage();
        } else {
            mAlarmService.start(this);
        }
    }

    @Override
    protected void actMinuteChanged() {
        updatePerMinute();
    }

    @Override
    protected void actDateChanged(int depoch) {
        // The steps run in this order: store the new day, share it with PathListView through its
        // static field, refresh the page, tell the page the date changed, then reload the data.
        mCurDepoch = depoch;
        PathListView.sToday = depoch;
        updateCurrentPage();
        returnToday();
        prepareData();
    }

    private void switchFragment() {
        // The switch is posted rather than run at once, so mCur is read when the task runs. For
        // example, clicking tab 2 sets mCur to 2; the task then creates PathFragment if it is
        // null, adds it to the container, and shows it.
        mHandler.post(() -> {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            mJustAdded = false;
            PageFragment next;
            switch (mCur) {
                case 1:
                    if (mPlanFragment == null) {
                        mJustAdded = true;
                        mPlanFragment = new PlanFragment();
                        ft = ft.add(R.id.fragment_container, mPlanFragment);
                    }
                    next = mPlanFragment;
                    break;
                case 2:
                    if (mPathFragment == null) {
                        mJustAdded = true;
                        mPathFragment = new PathFragment();
                        ft = ft.add(R.id.fragment_container, mPathFragment);
                    }
                    next = mPathFragment;
                    break;
                case 3:
                    if (mMeFragment == null) {
                        mJustAdded = true;
                        mMeFragment = new MeFragment();
                        ft = ft.add(R.id.fragment_container, mMeFragment);
                    }
                    next = mMeFragment;
                    break;
                default:
                    if (mHomeFragment == null) {
                        log("new Todo Fragment!!");
                        mJustAdded = true;
                        mHomeFragment = new HomeFragment();
                        ft = ft.add(R.id.fragment_container, mHomeFragment);
                    }
                    next = mHomeFragment;
                    break;
            }
            // The previous page is paused and hidden, not removed, so it keeps its state and is
            // reused when its tab is chosen again.
            if (mCurPageFragment != null) {
                mCurPageFragment.onPause();
                ft = ft.hide(mCurPageFragment);
            }
            mCurPageFragment = next;
            // Kept for the commit callback: a later switch may run before this commit does.
            boolean justAdded = mJustAdded;
            // runOnCommit delays the title and tab refresh until the transaction has been applied.
            // commitAllowingStateLoss lets the switch commit even after the activity state has
            // been saved.
            ft.show(next)
                    .runOnCommit(() -> {
                        updateTitle();
                        updateTabs();
                        if (!justAdded) {
                            next.onResume();
                        }
                    })
                    .commitAllowingStateLoss();
        });
    }

    /**
     * For example, mCur = 2 gives the title TITLE_RES_ID[2] and the share icon, while mCur = 3
     * gives icon 0, which clears the listener. An index out of range gives an empty title and no
     * button.
     */
    private void updateTitle() {
        int topBtnResId;
        String title = "";
        if (mCur < 0 || mCur >= TAB_LAY_ID.length) {
            topBtnResId = 0;
        } else {
            topBtnResId = TOP_BTN_RES_ID[mCur];
            title = getString(TITLE_RES_ID[mCur]);
        }

        TextView tv = findViewById(R.id.tv_main_title);
        tv.setText(title);

        ImageView iv = findViewById(R.id.sib_main_top_btn);
        iv.setImageResource(topBtnResId);
        if (topBtnResId == 0) {
            iv.setOnClickListener(null);
        } else {
            // The listener reads mCurPageFragment at click time, so it reaches whichever page is
            // shown then.
            iv.setOnClickListener(v -> {
                if (mCurPageFragment != null) {
                    mCurPageFragment.onTopBtnClick();
                }
            });
        }
    }

    private void updateTabs() {
        // The selected tab gets its _H icon and the major text color; every other tab gets its _D
        // icon and the sub text color.
        for (int i = 0; i < TAB_LAY_ID.length; i ++) {
            int col;
            int ico;
            if (mCur == i) {
                col = ContextCompat.getColor(this, R.color.colorMajorText);
                ico = TAB_ICON_RES_ID_H[i];
            } else {
                col = ContextCompat.getColor(this, R.color.colorSubText);
                ico = TAB_ICON_RES_ID_D[i];
            }
            ImageView iv = findViewById(TAB_IV_ID[i]);
            iv.setImageResource(ico);
            TextView tv = findViewById(TAB_TV_ID[i]);
            tv.setTextColor(col);
        }
    }

    private void updateCurrentPage() {
        if (mCurPageFragment != null) {
            mCurPageFragment.safeUpdate();
        }
        // The widgets are refreshed even when no page is shown yet.
        DataController.updateWidgets(this);
    }

    private void updatePerMinute() {
        if (mCurPageFragment != null) {
            mCurPageFragment.updatePerMinute();
        }
    }

    private void returnToday() {
        if (mCurPageFragment != null) {
            mCurPageFragment.onSystemDateChanged(mCurDepoch);
        }
    }

    /**
     * These two methods expose the base class's rdm to pages in this package; MeFragment registers
     * its red-dot views through rdmRegister.
     */
    void rdmRegister(int bit, int viewId) {
        rdm.register(bit, viewId);
    }

    void rdmUpdate() {
        rdm.update();
    }

    private void initServices() {
        mAlarmService = new SAlarmService();
    }

    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
