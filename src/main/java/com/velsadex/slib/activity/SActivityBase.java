/*
 * Shared base for screens. setContentView(layout, mainViewId) makes the window draw behind
 * transparent system bars, pads the main view by the bar insets, and runs the ads, sounds,
 * permission and callback setup that the flags select. Static counters shared by all screens track
 * whether the app is in the foreground, so the password lock comes back only on a cold start or
 * after a return from outside, and not after the app's own ad or picker. While the screen lives,
 * time broadcasts or a timer call actMinuteChanged and actDateChanged once for each new minute or
 * day. Activity results can go to one-shot callbacks, and a red-dot manager lights views and menus
 * from stored seen bits.
 */
package com.velsadex.slib.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.SPwdProtSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. Subclasses set the flags in onCreate, before setContentView(layout,
 * mainViewId), which is where the flag-driven setup runs.
 */
public class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Callback request codes start here and wrap after 0xffff, because FragmentActivity accepts
     * only request codes that fit in 16 bits; the permission code sits just below this range.
     */
    private static final int REQUEST_CODE_BASE = 0x5100;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 0x50ff;

    /** Dark status/navigation bar icons on a light page. */
    public static boolean sLightTheme = false;
    /**
     * Optional app hook, called from setContentView and from every onResume of every screen.
     */
    public static SMain sMainCb;

    /**
     * Read in onCreate, so unlike the other flags it works only if it is already true when
     * SActivityBase.onCreate runs, for example when set in a field initializer.
     */
    protected boolean enableBasicReceiver = false;
    /**
     * The main screen posts the message-dialog check after setup, and with supportNotifySounds it
     * stops the sounds when it is destroyed.
     */
    protected boolean isMainActivity = false;
    /** Seconds between checks for a minute or date change while resumed; 0 = no timer. */
    protected int autoQueryStatInterval = 0;
    /**
     * Requests POST_NOTIFICATIONS in setContentView on Android 13 and later when it is not yet
     * granted.
     */
    protected boolean needNotificationPermission = false;
    protected boolean supportNotifySounds = false;
    /**
     * This flag, or a nonzero adNotifyBarResId, makes this screen a host of the shared ads
     * controller.
     */
    protected boolean containInterstitialAds = false;
    protected boolean fullscreen = false;
    protected boolean disableBackKey = false;
    /**
     * Passed to SPwdProtSwitcher.protect when a resume check is due; 0 skips the check on this
     * screen.
     */
    protected int passwordProtectLayResId = 0;
    protected int adNotifyBarResId = 0;

    /**
     * The manager only stores the host; views are looked up when update() runs, so it can be built
     * before any layout exists.
     */
    protected final RedDotManager rdm = new RedDotManager(this);
    public SHttpApi httpApi;

    /** Started screens of the app; 0 means the app is in the background. */
    private static int sStartedCount = 0;
    /** The next time the app goes to the background is caused by the app itself (ads, pickers). */
    private static boolean sInternalPopOut = false;
    /** A resume check (password lock) is due: cold start, or the app came back from outside. */
    private static boolean sResumeCheckDue = true;

    private final SHandler mHandler = new SHandler();
    private BroadcastReceiver mBasicReceiver;
    /**
     * Baselines for checkTime(), computed in onCreate with the same formulas, so the first check
     * reports a change only if one really happened.
     */
    private long mLastMinute = -1;
    private int mLastDepoch = STimestamp.depNull();
    /**
     * True once this screen set up the ads controller; it gates the controller's resume, pause and
     * back handling here.
     */
    private boolean mAdSetup = false;
    private boolean mResumed = false;
    private int mCloseEnterAnim = 0;
    private int mCloseExitAnim = 0;
    private boolean mCloseAnimSet = false;

    /**
     * A counter for each screen instance; codes are never reused until the counter wraps.
     */
    private int mNextRequestCode = REQUEST_CODE_BASE;
    /**
     * Callbacks keyed by request code, each removed when its result arrives; they live in this
     * instance, so a recreated screen has none.
     */
    private final SparseArray<ActivityResultCallback> mResultCallbacks = new SparseArray<>();

    public interface ActivityResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpApi = new SHttpApi(this);
        // Baselines for checkTime(), taken with the same formulas it uses.
        mLastMinute = STimestamp.getCurEpoch() / 60;
        mLastDepoch = STimestamp.getDepoch();
        // Registered here only if the flag was already true when this runs.
        if (enableBasicReceiver) {
            registerBasicReceiver();
        }
    }

    /**
     * Sets the layout and runs the setup the flags ask for. mainViewId names the view that takes
     * the system-bar insets as padding; 0 when the layout has its own bar spacers (setupSystemBars).
     */
    public void setContentView(int layoutResId, int mainViewId) {
        Window window = getWindow();
        // Content is laid out behind both system bars; the bars become transparent, and the insets
        // are applied as padding below.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        super.setContentView(layoutResId);
        // The icon colors of both bars follow the shared sLightTheme.
        applyBarsTheme(this);
        if (fullscreen) {
            WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(window, window.getDecorView());
            // The bars are hidden; a swipe shows them briefly over the content.
            ctrl.hide(WindowInsetsCompat.Type.systemBars());
            ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        if (mainViewId != 0) {
            View mainView = findViewById(mainViewId);
            if (mainView != null) {
                // The layout's own padding is captured once, so each inset pass adds the bars to
                // the original values. For example, top padding 8 with a 24 px status bar gives 32
                // on every pass, not 56 on the second.
                final int l = mainView.getPaddingLeft(), t = mainView.getPaddingTop();
                final int r = mainView.getPaddingRight(), b = mainView.getPaddingBottom();
                ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom);
                    // Returned unconsumed, so child views still see the insets.
                    return insets;
                });
                // Requests an inset pass now, because the listener may be set after the first
                // dispatch.
                ViewCompat.requestApplyInsets(mainView);
            }
        }

        if (containInterstitialAds || adNotifyBarResId != 0) {
            // The controller is a singleton shared by all screens; this screen becomes its host.
            SAdController.getInstance().setup(this, adNotifyBarResId);
            mAdSetup = true;
        }
        if (supportNotifySounds) {
            SNotifySounds.getInstance();
        }
        if (needNotificationPermission) {
            requestNotificationPermission();
        }
        if (sMainCb != null) {
            sMainCb.onCreate(this);
        }
        if (isMainActivity) {
            // Posted, so the check runs after the current setup returns, and is skipped if the
            // screen is finishing by then.
            mHandler.post(() -> {
                if (!isFinishing()) {
                    SMsgDlgManager.getInstance(this).check();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted in onStart and uncounted in onStop across all screens. A new screen starts
        // before the old one stops, so switching screens never brings the count to 0.
        sStartedCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // One of our screens is in front again: any pop-out has ended.
        sInternalPopOut = false;
        if (mAdSetup) {
            // The screen in front is the ads host (the controller is shared by all screens).
            SAdController.getInstance().setup(this, adNotifyBarResId);
            SAdController.getInstance().onResume();
        }
        if (sMainCb != null) {
            sMainCb.onResume(this);
        }
        // Only the first eligible screen resumed after the flag was set shows the lock. Screens
        // marked SIgnoreResumeCheck neither show it nor clear the flag, so the next ordinary
        // screen does.
        if (sResumeCheckDue && passwordProtectLayResId != 0 && !(this instanceof SIgnoreResumeCheck)) {
            sResumeCheckDue = false;
            SPwdProtSwitcher.protect(this, passwordProtectLayResId);
        }
        if (enableBasicReceiver || autoQueryStatInterval > 0) {
            // Brings the minute and day up to date at once on each resume.
            checkTime();
        }
        if (autoQueryStatInterval > 0) {
            // Removed first, so repeated resumes never queue two timer chains.
            mHandler.removeCallbacks(mAutoQueryRunnable);
            mHandler.postDelayed(mAutoQueryRunnable, autoQueryStatInterval * 1000L);
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        // Stops the timer chain; mResumed being false also stops a run that is already executing
        // from posting again.
        mHandler.removeCallbacks(mAutoQueryRunnable);
        if (mAdSetup) {
            SAdController.getInstance().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded, so the count never drops below 0.
        if (sStartedCount > 0) sStartedCount--;
        // A configuration change, such as a rotation, stops and restarts the screen;
        // isChangingConfigurations keeps that from counting as leaving the app.
        if (sStartedCount == 0 && !isChangingConfigurations()) {
            // The app left the foreground: unless it did so itself, check again on return.
            if (sInternalPopOut) {
                sInternalPopOut = false;
            } else {
                // For example, pressing Home brings the count to 0 with no pop-out marked, so the
                // next resumed screen with a lock view shows it.
                sResumeCheckDue = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the timer and any posted message check, so neither runs on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
        if (isMainActivity && supportNotifySounds) {
            SNotifySounds.getInstance().stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (disableBackKey) return;
        // When the ads controller reports that it handled the back press, the screen stays open.
        if (mAdSetup && SAdController.getInstance().onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // overridePendingTransition applies to a close only when it is called right after
        // finish().
        super.finish();
        if (mCloseAnimSet) {
            overridePendingTransition(mCloseEnterAnim, mCloseExitAnim);
        }
    }

    /** Animations for this screen's opening; call in onCreate. */
    public void overrideOpenTransition(int enterAnim, int exitAnim) {
        overridePendingTransition(enterAnim, exitAnim);
    }

    /** Animations for this screen's closing; applied when it finishes. */
    public void overrideCloseTransition(int enterAnim, int exitAnim) {
        mCloseEnterAnim = enterAnim;
        mCloseExitAnim = exitAnim;
        mCloseAnimSet = true;
        // If the screen is already finishing, finish() has already run, so the animation is
        // applied now.
        if (isFinishing()) {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /** Sizes the two spacer views to the status bar and navigation bar heights. */
    public static void setupSystemBars(Activity activity, int statusBarViewId, int navigationBarViewId) {
        if (activity == null) return;
        applyBarsTheme(activity);
        View decor = activity.getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        int statusH, navH;
        // Root insets are null until the decor view is attached; the platform's dimension
        // resources then give the heights.
        if (insets != null) {
            statusH = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            navH = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        } else {
            statusH = systemDimen(activity, "status_bar_height");
            navH = systemDimen(activity, "navigation_bar_height");
        }
        View statusBar = activity.findViewById(statusBarViewId);
        View navBar = activity.findViewById(navigationBarViewId);
        setHeight(statusBar, statusH);
        setHeight(navBar, navH);
        // Insets may arrive (or change) after this call.
        if (statusBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(statusBar, (v, in) -> {
                setHeight(v, in.getInsets(WindowInsetsCompat.Type.statusBars()).top);
                return in;
            });
        }
        if (navBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(navBar, (v, in) -> {
                setHeight(v, in.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                return in;
            });
        }
    }

    private static void setHeight(View v, int height) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The height is changed only when it differs, so repeated passes with the same value don't
        // request a new layout.
        if (lp != null && lp.height != height) {
            lp.height = height;
            v.setLayoutParams(lp);
        }
    }

    private static int systemDimen(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and the height is then 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static void applyBarsTheme(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(window, window.getDecorView());
        ctrl.setAppearanceLightStatusBars(sLightTheme);
        ctrl.setAppearanceLightNavigationBars(sLightTheme);
    }

    /** The app itself is about to cover its screens (an ad, a system picker): no resume check then. */
    public void treatNextPopOutAsInternal() {
        sInternalPopOut = true;
    }

    public void startActivityForResult(Intent intent, ActivityResultCallback callback) {
        // The first call uses 0x5100 and moves the counter to 0x5101; after 0xffff has been used,
        // the next code is 0x5100 again.
        int requestCode = mNextRequestCode++;
        if (mNextRequestCode > 0xffff) mNextRequestCode = REQUEST_CODE_BASE;
        if (callback != null) {
            mResultCallbacks.put(requestCode, callback);
        }
        // The started screen covers the app, so its stop must not trigger a password check.
        treatNextPopOutAsInternal();
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so fragment results are still routed; codes without a stored callback
        // are ignored here.
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = mResultCallbacks.get(requestCode);
        if (callback != null) {
            // One-shot: a result for the same code is not delivered twice.
            mResultCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        }
    }

    public void showInterstitialAd() {
        if (containInterstitialAds) {
            SAdController.getInstance().showAd(this);
        }
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from Android 13 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer is not handled in this class; it arrives in onRequestPermissionsResult
            // with code 0x50ff.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATION_PERMISSION);
        }
    }

    // ---- time ----

    /** Each clock minute (force false), or right after the time or time zone was set (force true). */
    protected void actTimeTick(boolean force) {
    }

    /**
     * Called by checkTime() once per new minute index, from a resume, the timer or a broadcast.
     */
    protected void actMinuteChanged() {
    }

    /**
     * depoch is the new value of STimestamp.getDepoch(); this is called once for each change that
     * checkTime() sees.
     */
    protected void actDateChanged(int depoch) {
    }

    private void registerBasicReceiver() {
        mBasicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                log("receive " + action);
                // TIME_TICK reaches only receivers registered in code, which is why this receiver
                // is registered at runtime.
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    actTimeTick(false);
                } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    actTimeTick(true);
                }
                // Every action, DATE_CHANGED included, ends with the minute and day comparison.
                checkTime();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // Only protected system broadcasts: no export flag needed.
        registerReceiver(mBasicReceiver, filter);
    }

    /** Reports a new minute and a new day since the last check. */
    private void checkTime() {
        long minute = STimestamp.getCurEpoch() / 60;
        int depoch = STimestamp.getDepoch();
        if (minute != mLastMinute) {
            mLastMinute = minute;
            actMinuteChanged();
        }
        // Compared separately, so one call can report both a new minute and a new day, the minute
        // first.
        if (depoch != mLastDepoch) {
            mLastDepoch = depoch;
            actDateChanged(depoch);
        }
    }

    private final Runnable mAutoQueryRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that slipped past onPause stops here and does not post again.
            if (!mResumed) return;
            checkTime();
            // Posts itself again, so the checks repeat every interval until onPause removes it.
            mHandler.postDelayed(this, autoQueryStatInterval * 1000L);
        }
    };

    // ---- red dots ----

    /**
     * Red dots mark library entries the user has not opened yet. Each entry owns one bit; a bit is
     * lit until markSeen(bit) stores it as seen. A registered view is activated while its bit is
     * lit (its widget draws the dot); a menu callback hears whether any of its bits is lit.
     */
    public static class RedDotManager {
        /**
         * All seen bits are stored in a single int, which limits the scheme to 32 entries.
         */
        private static final String PREFS = "slib_red_dot";
        private static final String KEY_SEEN = "seen";

        private final Activity mHost;
        /**
         * Keyed by bit, with the view id as value; registering the same bit again replaces its
         * view.
         */
        private final SparseIntArray mViews = new SparseIntArray();
        private final List<MenuEntry> mMenus = new ArrayList<>();

        RedDotManager(Activity host) {
            mHost = host;
        }

        public void registerMenu(int menuId, int bits, MenuCallback callback) {
            // Walks backwards so removals skip nothing; registering a menu id again replaces its
            // entry.
            for (int i = mMenus.size() - 1; i >= 0; i--) {
                if (mMenus.get(i).menuId == menuId) mMenus.remove(i);
            }
            mMenus.add(new MenuEntry(menuId, bits, callback));
            update();
        }

        public void register(int bit, int viewId) {
            mViews.put(bit, viewId);
            update();
        }

        public void update() {
            int lit = litBits(mHost);
            for (int i = 0; i < mViews.size(); i++) {
                View v = mHost.findViewById(mViews.valueAt(i));
                if (v != null) {
                    // A key with several bits activates the view when any of them is unseen.
                    v.setActivated((lit & mViews.keyAt(i)) != 0);
                }
            }
            for (MenuEntry m : mMenus) {
                if (m.callback != null) {
                    // Called on every update, whether or not the value changed.
                    m.callback.onVisibilityChanged((lit & m.bits) != 0);
                }
            }
        }

        public interface MenuCallback {
            void onVisibilityChanged(boolean visible);
        }
    }

    private static class MenuEntry {
        final int menuId;
        final int bits;
        final RedDotManager.MenuCallback callback;

        MenuEntry(int menuId, int bits, RedDotManager.MenuCallback callback) {
            this.menuId = menuId;
            this.bits = bits;
            this.callback = callback;
        }
    }

    /** Bits not yet seen. */
    private static int litBits(Context context) {
        SharedPreferences sp = context.getSharedPreferences(RedDotManager.PREFS, Context.MODE_PRIVATE);
        // The stored int holds the seen bits, and its complement gives the lit ones; with nothing
        // stored, ~0 lights every bit.
        return ~sp.getInt(RedDotManager.KEY_SEEN, 0);
    }

    /** Called by the library screen that owns the bit when the user opens it. */
    public static void markRedDotSeen(Context context, int bit) {
        SharedPreferences sp = context.getSharedPreferences(RedDotManager.PREFS, Context.MODE_PRIVATE);
        // OR adds the bit, so marking it twice changes nothing; views already shown change only at
        // their next update().
        sp.edit().putInt(RedDotManager.KEY_SEEN, sp.getInt(RedDotManager.KEY_SEEN, 0) | bit).apply();
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
