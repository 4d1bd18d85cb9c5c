/*
 * Drives the main screen under Robolectric through its Me tab rows, the dialog chain shown on
 * start, the guide and the ad path, and checks each against a local service center.
 * startServiceCenter compiles and launches that server once per JVM. serve writes the responses it
 * answers with into data.json and empties received.log, which received then filters by request
 * path. Each test starts from TestUtil.reset and a served "{}", opens the screen through openMe or
 * dialogOnDay, and keeps its controller in mCtrl so later steps can pause, resume, restart or
 * destroy it. Idling the main looper, and polling with TestUtil.waitFor, lets asynchronous answers
 * reach the views before the asserts run.
 */
package com.pridator.todo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.tab.SGuideActivityBase;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

/** The Me tab's rows (JOBS 26-28), the main screen's dialog chain (29), the guide (30) and ads (31). */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * The pid in the name gives each test JVM its own directory, so two runs sharing a temp dir do
     * not overwrite each other's data or log files.
     */
    private static final File SC_DIR = new File(System.getProperty("java.io.tmpdir"),
            "metab-sc-" + ProcessHandle.current().pid());
    /**
     * The response table the server reads: serve writes a JSON object keyed by request path, each
     * value holding a code and an optional body.
     */
    private static final File SC_DATA = new File(SC_DIR, "data.json");
    /**
     * One line per request the server got; received keeps the lines that contain "path":"<path>".
     */
    private static final File SC_LOG = new File(SC_DIR, "received.log");

    private Context mContext;
    /**
     * The controller of the last MainActivity started by openMe or dialogOnDay; dialogOnDay
     * destroys the previous one before it builds the next.
     */
    private ActivityController<MainActivity> mCtrl;

    @Before
    public void setUp() throws Exception {
        // Order matters here: startServiceCenter needs mContext to read the port, and serve("{}")
        // then clears responses and the log left by an earlier test, because the server outlives
        // each test.
        TestUtil.reset();
        mContext = RuntimeEnvironment.getApplication();
        startServiceCenter();
        serve("{}");
    }

    @Test
    public void signInEndsRefusedAndAStoredAccountSignsOut() throws Exception {
        // Covers a failed sign-in, then a stored account whose server-side params replace the
        // local settings, then sign-out from the same row.
        MainActivity act = openMe();
        assertEquals("Not signed in", text(act, com.velsadex.slib.R.id.slib_me_tv_name));
        act.findViewById(com.velsadex.slib.R.id.slib_me_lay_login).performClick();
        Intent signIn = shadowOf(act).getNextStartedActivityForResult().intent;
        // The sign-in target class is read from the started intent and built by name, so the test
        // follows whichever activity the screen launches.
        @SuppressWarnings("unchecked")
        Activity hub = Robolectric.buildActivity((Class<Activity>) Class.forName(
                signIn.getComponent().getClassName()), signIn).setup().get();
        // The hub is expected to finish during setup and idling, leaving a result code and intent
        // behind.
        idle();
        assertTrue(hub.isFinishing());
        // Hands the hub's result back to the main screen as its activity result; the failure
        // dialog's message is expected to carry the status code.
        shadowOf(act).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign-in failed", shadowOf(dlg).getTitle().toString());
        assertTrue(shadowOf(dlg).getMessage().toString().contains("12500"));
        assertEquals("Not signed in", text(act, com.velsadex.slib.R.id.slib_me_tv_name));

        // what the sign-in stores on success; the account's settings then replace the local ones
        storeAccount();
        // The body is itself a JSON string, hence the double escaping; it turns notification and
        // the guide off.
        serve("{\"account/params\":{\"code\":0,\"body\":\"{\\\"notification\\\":false,\\\"isGuideOn\\\":false}\"}}");
        // Forces a params refresh for the stored account; the answer is applied asynchronously, so
        // the test polls the notification setting instead of idling once.
        Params.current().onUpdated(act, true);
        TestUtil.waitFor(() -> !SNotification.isEnabled(act));
        assertFalse(Configs.isGuideOn());
        // The uid is the account type and siid joined by a colon: "gg" and "42" give gg:42.
        assertTrue(received("account/params").get(0).contains("\"uid\":\"gg:42\""));

        // A pause and resume makes the tab re-read the stored account, so the name row shows Ann.
        mCtrl.pause().resume();
        idle();
        assertEquals("Ann", text(act, com.velsadex.slib.R.id.slib_me_tv_name));
        act.findViewById(com.velsadex.slib.R.id.slib_me_lay_login).performClick();
        // While signed in, the login row asks before signing out; the positive button confirms it
        // and removes the saved account from the SUserAcc prefs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Not signed in", text(act, com.velsadex.slib.R.id.slib_me_tv_name));
        assertNull(act.getSharedPreferences(SUserAcc.PREFS, Context.MODE_PRIVATE).getString(SUserAcc.KEY_ACC, null));
    }

    @Test
    public void notificationSwitchUploadsOnceAfterASecondAndIsKeptAfterRestart() throws Exception {
        storeAccount();
        serve("{\"account/params/upload\":{\"code\":0}}");
        MainActivity act = openMe();
        View sw = act.findViewById(R.id.sis_me_notification);
        // Three taps flip the setting an odd number of times, so it ends opposite to its start,
        // which is off.
        sw.performClick();
        sw.performClick();
        sw.performClick();
        assertFalse(SNotification.isEnabled(act));
        // At 900 ms of looper time the delayed upload is not yet due; the short real sleep gives
        // any request already sent time to land in the log before the emptiness check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(200);
        assertTrue(received("account/params/upload").isEmpty());
        // Another 200 ms crosses the one-second mark, and the three taps collapse into a single
        // upload that carries the last value.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        TestUtil.waitFor(() -> received("account/params/upload").size() == 1);
        // The params travel as an escaped JSON string inside the request, so the key appears with
        // backslashes.
        assertTrue(received("account/params/upload").get(0).contains("\\\"notification\\\":false"));

        // A full destroy and a fresh activity, so the switch state must come from storage rather
        // than from the old views.
        mCtrl.pause().stop().destroy();
        act = openMe();
        // still off after the restart: the switch shows side A, so a tap turns it on
        act.findViewById(R.id.sis_me_notification).performClick();
        assertTrue(SNotification.isEnabled(act));
    }

    @Test
    public void passwordIsAskedOnReturnWrongOneRefusedRightOneAccepted() throws Exception {
        MainActivity act = openMe();
        View pps = act.findViewById(R.id.pps_me_password_protection);
        pps.performClick();
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Different entries keep the dialog open and show an error instead of dismissing it.
        enter(dlg, com.velsadex.slib.R.id.slib_me_et_pwd_new, "1234");
        enter(dlg, com.velsadex.slib.R.id.slib_me_et_pwd_repeat, "1235");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dlg.isShowing());
        assertEquals("The two passwords differ.", text(dlg, com.velsadex.slib.R.id.slib_me_tv_pwd_err));
        enter(dlg, com.velsadex.slib.R.id.slib_me_et_pwd_repeat, "1234");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dlg.isShowing());

        View lock = act.findViewById(R.id.lay_main_password_protect);
        assertEquals(View.GONE, lock.getVisibility());
        // a sign-in attempt covers the screen from inside the app; the next real leave still counts
        act.findViewById(com.velsadex.slib.R.id.slib_me_lay_login).performClick();
        // The pause comes while the sign-in screen is in front; resuming after its cancelled
        // result must not show the lock.
        mCtrl.pause();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        mCtrl.resume();
        idle();
        assertEquals(View.GONE, lock.getVisibility());
        // stop then restart models leaving the app and coming back, which is what shows the lock.
        mCtrl.pause().stop().restart().resume();
        idle();
        assertEquals(View.VISIBLE, lock.getVisibility());
        EditText et = lock.findViewById(com.velsadex.slib.R.id.slib_me_et_pwd_protect);
        View ok = lock.findViewById(com.velsadex.slib.R.id.slib_me_tv_pwd_protect_ok);
        // A wrong password leaves the overlay up and reveals its error text.
        et.setText("4321");
        ok.performClick();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(com.velsadex.slib.R.id.slib_me_tv_pwd_protect_err).getVisibility());
        et.setText("1234");
        ok.performClick();
        assertEquals(View.GONE, lock.getVisibility());

        // turning it off needs the password; afterwards a return asks nothing
        pps.performClick();
        idle();
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        // With protection on, the dialog only needs the current password to turn it off.
        enter(dlg, com.velsadex.slib.R.id.slib_me_et_pwd_cur, "1234");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        mCtrl.pause().stop().restart().resume();
        idle();
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void shareAppStartsTheChooserWithTheStoreLink() throws Exception {
        MainActivity act = openMe();
        act.findViewById(R.id.lay_me_share).performClick();
        // The send intent is wrapped in a chooser, and its text ends with the store link built
        // from the package name.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + act.getPackageName()));
    }

    @Test
    public void rateOpensTheStorePageAndMarksScored() throws Exception {
        MainActivity act = openMe();
        assertFalse(Configs.isAlreadyScored());
        // The row opens the market page for this package and records the scored flag in Configs.
        act.findViewById(R.id.lay_me_score).performClick();
        Intent market = shadowOf(act).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + act.getPackageName()), market.getData());
        assertTrue(Configs.isAlreadyScored());
    }

    @Test
    public void termsAndFaqOpenTheirPagesAndFaqClearsItsRedDot() throws Exception {
        MainActivity act = openMe();
        // Terms and FAQ start the same page activity and are told apart by the title it shows;
        // pageTitle builds it from the started intent.
        act.findViewById(R.id.lay_me_terms_of_use).performClick();
        assertEquals("Terms of use", pageTitle(shadowOf(act).getNextStartedActivity()));

        // The FAQ red dot starts activated and is cleared once the page is visited, while the main
        // tab's dot stays visible.
        assertTrue(act.findViewById(R.id.rdtv_me_faq).isActivated());
        act.findViewById(R.id.lay_me_faq).performClick();
        assertEquals("FAQ", pageTitle(shadowOf(act).getNextStartedActivity()));
        mCtrl.pause().resume();
        idle();
        assertFalse(act.findViewById(R.id.rdtv_me_faq).isActivated());
        assertEquals(View.VISIBLE, act.findViewById(R.id.v_main_red_dot).getVisibility());
    }

    @Test
    public void authorsWorksListsTheServiceCentersOtherAppsAndOpensTheStore() throws Exception {
        // The server lists two apps, one of them this package; the screen is expected to drop its
        // own entry and join name and desc with a newline.
        serve("{\"products/works\":{\"code\":0,\"body\":[{\"pkg\":\"com.example.other\",\"name\":\"Other\","
                + "\"desc\":\"A list app\"},{\"pkg\":\"" + mContext.getPackageName() + "\",\"name\":\"Self\"}]}}");
        MainActivity act = openMe();
        View row = act.findViewById(R.id.lay_me_authors_works);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(SAuthorsWorksActivity.class.getName(), intent.getComponent().getClassName());
        SAuthorsWorksActivity works = Robolectric.buildActivity(SAuthorsWorksActivity.class, intent).setup().get();
        ListView lv = works.findViewById(com.velsadex.slib.R.id.slib_me_lv_page_list);
        // The list is filled after the request answers, so the test waits for the adapter.
        TestUtil.waitFor(() -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Other\nA list app", lv.getAdapter().getItem(0));
        // The request carries this package's name under pkg.
        assertTrue(received("products/works").get(0).contains("\"pkg\":\"" + mContext.getPackageName() + "\""));
        // A row tap opens the market page of that row's package.
        lv.performItemClick(null, 0, 0);
        assertEquals(Uri.parse("market://details?id=com.example.other"),
                shadowOf(works).getNextStartedActivity().getData());

        // After the works page is visited, the row's red dot is cleared on the next resume.
        mCtrl.pause().resume();
        idle();
        assertFalse(act.findViewById(R.id.rdtv_me_auth_work).isActivated());
    }

    @Test
    public void donationEndsUnpaidWithTheStoresAnswerShown() throws Exception {
        serve("{\"logs/shop\":{\"code\":0}}");
        MainActivity act = openMe();
        View row = act.findViewById(R.id.lay_me_thanks);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Picking the first item starts a payment that does not complete under the test. The
        // result dialog then starts with the not-completed text and a parenthesised code, a shop
        // log is sent, and payments/add is never called.
        row.performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(0);
        // Waits by identity: the pick dialog stays the latest until the result dialog replaces it.
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pick);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.startsWith("The payment was not completed.\n(3)"));
        TestUtil.waitFor(() -> !received("logs/shop").isEmpty());
        assertTrue(received("payments/add").isEmpty());
    }

    @Test
    public void versionRowShowsTheVersionAndIcpRowOnlyWithAnIcp() throws Exception {
        MainActivity act = openMe();
        String ver = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        assertEquals(ver, text(act, R.id.tv_me_ver));
        // Without the SLIB_APP_ICP metadata the row stays hidden.
        assertEquals(View.GONE, act.findViewById(R.id.lay_set_icp).getVisibility());

        // The metadata is read when the screen is created, so the activity is destroyed and
        // rebuilt after it is set.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName())
                .applicationInfo.metaData.putString("SLIB_APP_ICP", "ICP 12345");
        mCtrl.pause().stop().destroy();
        act = openMe();
        assertEquals("ICP 12345", text(act, R.id.tv_set_icp));
        act.findViewById(R.id.lay_set_icp).performClick();
        assertEquals(Uri.parse("https://beian.miit.gov.cn"), shadowOf(act).getNextStartedActivity().getData());
    }

    @Test
    public void promotionQrAndRateUsComeOnTheirDays() throws Exception {
        serve("{\"products/pmt\":{\"code\":0,\"body\":{\"id\":7,\"pkg\":\"com.example.pmt\"}}}");
        // On day 0 the chain sends no promotion request and shows no dialog; from day 1 it asks
        // products/pmt first.
        assertNull(dialogOnDay(0));
        assertTrue(received("products/pmt").isEmpty());

        AlertDialog dlg = dialogOnDay(1);
        assertEquals("Recommended for you", shadowOf(dlg).getTitle().toString());
        assertTrue(received("products/pmt").get(0).contains("\"pkg\":\"" + mContext.getPackageName() + "\""));
        // Accepting opens the market page of the promoted package.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.example.pmt"),
                shadowOf(mCtrl.get()).getNextStartedActivity().getData());

        // the handled promotion is not shown again; day 2 brings the QR code, day 3 the rate-us
        assertEquals("Share with a friend", shadowOf(dialogOnDay(2)).getTitle().toString());
        dlg = dialogOnDay(3);
        assertEquals("Enjoying the app?", shadowOf(dlg).getTitle().toString());
        // The neutral button puts rate-us off: it stays away on day 9 and returns on day 10.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(dialogOnDay(9));
        assertEquals("Enjoying the app?", shadowOf(dialogOnDay(10)).getTitle().toString());
    }

    @Test
    public void closedPromotionOpensNoStoreButIsHandled() throws Exception {
        serve("{\"products/pmt\":{\"code\":0,\"body\":{\"id\":8,\"pkg\":\"com.example.pmt\"}}}");
        AlertDialog dlg = dialogOnDay(1);
        // The negative button closes the promotion: no started intent may use the market scheme,
        // yet id 8 is still stored as the last checked one.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Drains every started intent so that any market intent among them fails the test.
        for (Intent i; (i = shadowOf(mCtrl.get()).getNextStartedActivity()) != null; )
            assertNotEquals("market", i.getScheme());
        assertEquals(8, SConfigsBase.getLastCheckedPromotionId());
    }

    @Test
    public void noAdShowsAndThePrivacyRowTogglesRecommendedAds() throws Exception {
        // Day 10, scoring done and the QR code dated today leave the start-up chain nothing new to
        // show while the ad is tried.
        setInitiateDaysAgo(10);
        SConfigsBase.setAlreadyScored(true);
        SConfigsBase.setShowQrCodeDepoch(STimestamp.getDepoch());
        MainActivity act = openMe();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(act).clearNextStartedActivities();
        // With no ad loaded, showing one starts no activity and opens no new dialog, even after
        // ten seconds of looper time.
        act.showInterstitialAd();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(SAdController.getInstance().isAdAvailable());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        View privacy = act.findViewById(R.id.lay_set_privacy_settings);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        // Item 1 of the privacy dialog turns recommended ads off, stored as rec_ads_on in the
        // slib_me prefs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(act.getSharedPreferences("slib_me", Context.MODE_PRIVATE).getBoolean("rec_ads_on", true));
    }

    /** A guide as an app would write one: its pages answer the back key and set the title. */
    public static class Guide extends SGuideActivityBase {
        /**
         * Two pages, each a fresh Page.
         */
        @Override public int onFrameworkCreate(Bundle savedInstanceState) { return 2; }
        @Override public SPageFragmentBase createPage(int pageIndex) { return new Page(); }
    }

    /**
     * A minimal page on an existing layout with no-op init and update, enough for the framework to
     * rebuild it after recreation.
     */
    public static class Page extends SPageFragmentBase {
        public Page() { super(R.layout.item_plan_line); }
        @Override protected void init() { }
        @Override public void update() { }
    }

    @Test
    public void guideRecreatedReachesItsRestoredPages() throws Exception {
        // recreate rebuilds the activity. setTitle called through the restored Page must reach the
        // new activity's title view, not the destroyed one's.
        ActivityController<Guide> ctl = Robolectric.buildActivity(Guide.class).setup();
        idle();
        ctl.recreate();
        idle();
        Guide guide = ctl.get();
        Page page = (Page) guide.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Page).findFirst().get();
        guide.setTitle(page, "Welcome");
        assertEquals("Welcome", text(guide, com.velsadex.slib.R.id.slib_atg_tv_title));
    }

    // ---- plumbing ----

    private MainActivity openMe() throws Exception {
        // Settles twice: once after setup, and again after switching to the fourth tab and waiting
        // until the Me rows exist.
        mCtrl = Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.settle();
        MainActivity act = mCtrl.get();
        act.findViewById(R.id.lay_main_tab4).performClick();
        TestUtil.waitFor(() -> act.findViewById(R.id.lay_me_share) != null);
        TestUtil.settle();
        return act;
    }

    /** Starts the main screen as on that day after the install; returns the dialog its chain shows. */
    private AlertDialog dialogOnDay(int day) throws Exception {
        // Destroys the earlier screen so that each day starts a fresh chain.
        if (mCtrl != null) mCtrl.pause().stop().destroy();
        setInitiateDaysAgo(day);
        // The baseline dialog and request count, so only a new dialog and a new products/pmt post
        // count.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int posts = received("products/pmt").size();
        mCtrl = Robolectric.buildActivity(MainActivity.class).setup();
        // From day 1 the chain posts the promotion request first, so the scan waits for it.
        if (day >= 1) TestUtil.waitFor(() -> received("products/pmt").size() > posts);
        // Polls up to 200 times, idling and sleeping 10 ms each, roughly two seconds, then returns
        // null if nothing new showed.
        for (int i = 0; i < 200; i++) {
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            if (dlg != before && dlg.isShowing()) {
                Context host = dlg.getContext();
                while (!(host instanceof Activity)) host = ((ContextWrapper) host).getBaseContext();
                assertSame(mCtrl.get(), host);
                return dlg;
            }
            idle();
            Thread.sleep(10);
        }
        return null;
    }

    private void setInitiateDaysAgo(int days) {
        // The install time is stored in seconds: now minus days times 86400, less another 60 so
        // the day boundary is clearly crossed; 3 days gives now minus 259260.
        long now = STimestamp.getCurEpoch();
        mContext.getSharedPreferences("slib_configs", Context.MODE_PRIVATE).edit()
                .putInt("SLIB_INITIATE_TIME", (int) (now - days * 86400L - 60)).commit();
    }

    private static void storeAccount() {
        // Saves an account the way a successful sign-in does, so the screens treat the user as
        // signed in.
        SUserAcc acc = new SUserAcc();
        acc.type = "gg";
        acc.siid = "42";
        acc.siname = "Ann";
        acc.save();
    }

    private static String pageTitle(Intent intent) {
        // Builds the page activity from the started intent and reads its title view.
        STermsOfUseActivity page = Robolectric.buildActivity(STermsOfUseActivity.class, intent).setup().get();
        return text(page, com.velsadex.slib.R.id.slib_me_tv_page_title);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    private static void enter(AlertDialog dlg, int id, String s) {
        ((EditText) dlg.findViewById(id)).setText(s);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void setStatic(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The service-center replacement from stubs/, compiled and started once per JVM on the configured port. */
    private void startServiceCenter() throws Exception {
        // The system property marks the server as started; it lasts for the whole JVM, unlike the
        // test instance that JUnit creates per test.
        if (System.getProperty("metab.sc") != null) return;
        SC_DIR.mkdirs();
        // An empty response table exists before the server starts, so it has a file to read.
        Files.write(SC_DATA.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // Compiles from a path relative to the working directory; a nonzero result fails setUp.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", SC_DIR.getPath(),
                "stubs/servicecenter/ServiceCenter.java") != 0) throw new AssertionError("service center not compiled");
        // The port comes from the app's own service-center URL string, so the app's requests reach
        // this server.
        int port = URI.create(mContext.getString(com.velsadex.slib.R.string.slib_me_service_center)).getPort();
        // The compiled class is loaded through its own loader over SC_DIR, and main is called
        // reflectively with the port and both file paths.
        URLClassLoader cl = new URLClassLoader(new URL[]{SC_DIR.toURI().toURL()}, ClassLoader.getSystemClassLoader());
        cl.loadClass("servicecenter.ServiceCenter").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port), SC_DATA.getPath(), SC_LOG.getPath()});
        System.setProperty("metab.sc", "on");
    }

    private static void serve(String json) throws Exception {
        // Replacing the responses also empties the log, so received only sees requests made after
        // this call.
        Files.write(SC_DATA.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.write(SC_LOG.toPath(), new byte[0]);
    }

    /** Requests the service center got on path, oldest first. */
    private static List<String> received(String path) {
        try {
            // Rereads the whole log on each call; any read failure is rethrown as an
            // AssertionError so the test fails.
            return Files.readAllLines(SC_LOG.toPath()).stream()
                    .filter(l -> l.contains("\"path\":\"" + path + "\""))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
