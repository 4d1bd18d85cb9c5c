/*
 * Builds the "me" settings page. init runs once and does three things: it registers the page's
 * red-dot views with MainActivity, wires each row to open a screen or run an action, and sets up
 * the notification switch, the password-protection switch, the version text and the ICP row.
 * update runs on each refresh and re-reads the login state, the privacy row, the donate row, the
 * authors' works row and the notification switch. Turning notifications on or off schedules a
 * delayed upload of Params.current(), and repeated toggles are collapsed into one upload through
 * mHandler. Most actions fetch the host as MainActivity and stop early when it is null.
 */
package com.pridator.todo;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDonateDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPwdProtSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.STextView;

public class MeFragment extends PageFragment {
    private static final String TAG = "MeFragment";
    private static final boolean DEBUG = false;

    /**
     * mHandler is non-null only while an upload is waiting; the runnable clears it before
     * uploading.
     */
    private SHandler mHandler;
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.current().upload();
        }
    };

    public MeFragment() {
        super(R.layout.page_me);
    }

    @Override
    protected void init() {
        log("init");
        // If the host is null, init returns before anything is set up, so none of the rows get
        // listeners.
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        // These two bits make up the mask MainActivity registers for the tab's red dot.
        activity.rdmRegister(SFaq.RED_DOT_BIT, R.id.rdtv_me_faq);
        activity.rdmRegister(SAuthorsWorksActivity.RED_DOT_BIT, R.id.rdtv_me_auth_work);

        SRedDotTextView rdtv = findViewById(R.id.rdtv_me_faq);
        rdtv.setText(getString(R.string.slib_faq), 15, R.color.colorMajorText);

        rdtv = findViewById(R.id.rdtv_me_auth_work);
        rdtv.setText(getString(R.string.slib_authors_works), 15, R.color.colorMajorText);

        // The login callback passes the update flag and the activity on to
        // Params.current().onUpdated.
        SLogin.init(this, R.drawable.img_def_avatar, updated -> Params.current().onUpdated(activity, updated));

        findViewById(R.id.lay_me_stat)
                .setOnClickListener(view -> openStatActivity());
        findViewById(R.id.lay_me_cards)
                .setOnClickListener(view -> openCardsActivity());
        findViewById(R.id.lay_me_archived)
                .setOnClickListener(view -> openArchivedActivity());
        findViewById(R.id.lay_me_categories)
                .setOnClickListener(view -> openCategoriesActivity());

        findViewById(R.id.lay_me_widget)
                .setOnClickListener(view -> putDesktopWidget());
        findViewById(R.id.iv_me_widget_q)
                .setOnClickListener(view -> desktopWidgetQestion());

        findViewById(R.id.lay_me_share)
                .setOnClickListener(view -> share());
        findViewById(R.id.lay_me_score)
                .setOnClickListener(view -> score());
        findViewById(R.id.lay_me_authors_works)
                .setOnClickListener(view -> openAuthorsWorksActivity());
        findViewById(R.id.lay_me_terms_of_use)
                .setOnClickListener(view -> openTermsOfUseActivity());
        findViewById(R.id.lay_me_faq)
                .setOnClickListener(view -> openFaqActivity());

        SImageSwitcher is = findViewById(R.id.sis_me_notification);
        // Turning the switch writes the notification setting (on at side B), resyncs the switch
        // from the stored setting, then schedules a params upload.
        is.setOnSideChangedListener(isSideA -> {
            SNotification.setEnabled(activity, !isSideA);
            updateNotify();
            uploadParams();
        });

        SPwdProtSwitcher pps = findViewById(R.id.pps_me_password_protection);
        // The password switch is bound to the activity and then drawn from its current state at
        // once.
        pps.setHost(activity, null);
        pps.update();

        TextView tv = findViewById(R.id.tv_me_ver);
        tv.setText(SAppInfo.getVer(activity));

        setupIcp();
    }

    @Override
    public void update() {
        log("update");
        // Only rdmUpdate depends on the host check; the calls after it run whether or not activity
        // is null.
        MainActivity activity = (MainActivity) getHost();
        if (activity != null) {
            activity.rdmUpdate();
        }

        SLogin.onResume(this);
        SAdController.getInstance().privacySettingsUpdate(activity,
                R.id.lay_set_privacy_settings,
                R.id.v_set_privacy_settings_line);
        setupThankCoffee();
        updateAuthorsWorks();
        updateNotify();
    }

    private void setupIcp() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        // An empty ICP string hides both the row and its divider and sets no listener. Otherwise
        // the text is shown underlined, and a click on the row opens a fixed web address in the
        // browser.
        View lay = findViewById(R.id.lay_set_icp);
        View line = findViewById(R.id.lay_set_icp_line);
        String icp = SAppInfo.getAppIcp(activity);
        if (icp.isEmpty()) {
            lay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            return;
        }

        lay.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.tv_set_icp);
        tv.setText(icp);
        STextView.setUnderline(tv, true);

        lay.setOnClickListener(v -> SNet.openBrowser(activity, "https://beian.miit.gov.cn"));
    }

    /**
     * The old pending upload is cancelled and a new handler posts it after one second. For
     * example, toggles at 0 s and 0.5 s cancel the first upload, and only one upload runs, at
     * about 1.5 s.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1_000);
    }

    /**
     * Each of these launchers passes the host straight to the target activity's static
     * startActivity.
     */
    private void openStatActivity() {
        StatActivity.startActivity((MainActivity) getHost());
    }

    private void openCardsActivity() {
        CardsActivity.startActivity((MainActivity) getHost());
    }

    private void openArchivedActivity() {
        ArchivedPlanActivity.startActivity((MainActivity) getHost());
    }

    private void openCategoriesActivity() {
        CategoryActivity.startActivity((MainActivity) getHost());
    }

    private void putDesktopWidget() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }
        SWidgets.putOnDesktop(activity);
    }

    private void desktopWidgetQestion() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        SWidgets.showOnDesktopFaq(activity);
    }

    private void share() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        SShare.shareApp(activity, R.string.app_name);
    }

    private void updateAuthorsWorks() {
        View authWorks = findViewById(R.id.lay_me_authors_works);
        View line = findViewById(R.id.lay_me_authors_works_line);
        // When ad control is forbidden, the authors' works row and its divider are both hidden.
        if (SAdController.getInstance().adCtrlForbidden()) {
            authWorks.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            authWorks.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }
    }

    private void updateNotify() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        // Switch side B means notifications are enabled. Because this also runs after each toggle,
        // the switch always ends up showing the setting that was actually stored.
        SImageSwitcher is = findViewById(R.id.sis_me_notification);
        if (SNotification.isEnabled(activity)) {
            is.setToSideB();
        } else {
            is.setToSideA();
        }
    }

    private void setupThankCoffee() {
        View lay = findViewById(R.id.lay_me_thanks);
        View line = findViewById(R.id.lay_me_thanks_line);

        // The donate row is visible only when SDonateDlg.available() is true, but its click
        // listener is set in either case.
        if (SDonateDlg.available()) {
            lay.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        } else {
            lay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        lay.setOnClickListener(v -> thanksCoffee());
    }

    private void thanksCoffee() {
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) {
            return;
        }

        SDonateDlg.showDialog(activity, id -> {

        });
    }

    /**
     * The market page is opened and the scored flag is recorded right away, whether or not the
     * user goes on to rate the app.
     */
    private void score() {
        SNet.visitMarketDetail((MainActivity) getHost());
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity((MainActivity) getHost());
    }

    private void openTermsOfUseActivity() {
        MainActivity activity = (MainActivity) getHost();
        // Terms of use are opened with an explicit Intent started from the fragment, not through a
        // static launcher.
        Intent intent = new Intent(activity, STermsOfUseActivity.class);
        startActivity(intent);
    }

    private void openFaqActivity() {
        SFaq.startActivity((MainActivity) getHost());
    }

    /**
     * This tab's TOP_BTN_RES_ID entry is 0, so MainActivity shows no top button for it and nothing
     * needs to happen here.
     */
    @Override
    public void onTopBtnClick() {

    }

    private static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
