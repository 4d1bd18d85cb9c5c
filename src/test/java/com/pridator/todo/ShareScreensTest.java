/*
 * Opens each share screen the way a user reaches it, then checks its content and the picture
 * handed to the share sheet. setUp resets state, clears FileProvider's cached roots, pins the
 * clock to a base day and waits for prepareData. Plans are added on that base day; startMain then
 * moves the clock two days ahead before building MainActivity, so mToday is the day the screens
 * open. The open helper replays the next started intent and waits until the share button is
 * visible, and share clicks it and checks the chooser, the content URI and the PNG header.
 */
package com.pridator.todo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** Share screens (JOBS.md 19, 20, 22) opened from their entries, and the picture handed to the share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsadex.slib.calendar") // STimestamp reads Robolectric's clock
public class ShareScreensTest {
    /**
     * Info line expected on the path, plan and task share screens once the clock is two days past
     * the base day.
     */
    private static final String WITH_YOU = "With you for 3 days";
    private Context mCtx;
    private DataController mDc;
    private MainActivity mMain;
    private int mToday;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        // FileProvider keeps the first test's cache dir per authority; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Base day. prepareData must finish before any controller query.
        setDay(0);
        mCtx = RuntimeEnvironment.getApplication();
        mDc = DataController.major(mCtx);
        boolean[] done = {false};
        mDc.prepareData(null, (code, data) -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        // Two days past the base day, matching the day that startMain sets.
        mToday = STimestamp.getDepoch() + 2;
    }

    @Test
    public void pathShareShowsTheDayFromThePathTab() throws Exception {
        // The plan begins on the base day, which is mToday - 2.
        addPlan("Morning run", mToday - 2, 1);
        startMain();
        // The third tab, then its top button, starts the path share for the shown day, which is
        // passed as EXTRA_DEPOCH.
        mMain.findViewById(R.id.lay_main_tab3).performClick();
        TestUtil.settle();
        mMain.findViewById(R.id.sib_main_top_btn).performClick();
        Activity act = open(mMain, PathShareActivity.class);
        assertEquals(mToday, act.getIntent().getIntExtra("EXTRA_DEPOCH", 0));
        assertEquals(STimestamp.getDepochDateString(mToday, false), text(act, R.id.tv_psh_title));
        assertTrue(texts(act.findViewById(R.id.slv_psh_list)).toString(), texts(act.findViewById(R.id.slv_psh_list)).contains("Morning run"));
        assertEquals(WITH_YOU, text(act, R.id.slib_share_tv_info));
        share(act);
    }

    @Test
    public void planShareFromPlanDetailsAndGonePlan() throws Exception {
        // A plan beginning on mToday gives a total of 1 and hides the status.
        QPlan p = addPlan("Read", mToday, 1);
        startMain();
        ViewPlanDialog.showDialog(mMain, p, null);
        // Idling 400 ms lets the dialog show before its share view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        dialogView("ViewPlanDialog", R.id.vpl_dlg_sib_share).performClick();
        Activity act = open(mMain, ViewPlanShareActivity.class);
        assertEquals("Read", text(act, R.id.tv_vps_title));
        assertEquals("1", text(act, R.id.tv_vps_total));
        // begin day: no status yet, as in the plan details dialog
        assertEquals(View.INVISIBLE, act.findViewById(R.id.tv_vps_status).getVisibility());
        assertEquals(WITH_YOU, text(act, R.id.slib_share_tv_info));
        share(act);
        assertEquals(View.VISIBLE, act.findViewById(R.id.sib_vps_prev).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.sib_vps_next).getVisibility());

        // An id that no seeded plan has must still let the screen reach the state that open waits
        // for.
        start(ViewPlanShareActivity.class, "EXTRA_PLAN_ID", 9999);
    }

    @Test
    public void taskShareFromTaskDetailsAndGonePlan() throws Exception {
        // A one-off plan beginning two days after mToday reads "Begins in 2 days".
        QPlan p = addPlan("Dentist", mToday + 2, 0);
        startMain();
        ViewTaskDialog.showDialog(mMain, p, null);
        TestUtil.settle();
        dialogView("ViewTaskDialog", R.id.vtl_dlg_sib_share).performClick();
        Activity act = open(mMain, ViewTaskShareActivity.class);
        assertEquals(p.id, act.getIntent().getIntExtra("EXTRA_PLAN_ID", 0));
        assertEquals("Dentist", text(act, R.id.tv_vts_title));
        assertEquals("Begins in 2 days", text(act, R.id.tv_vts_stat));
        assertEquals(WITH_YOU, text(act, R.id.slib_share_tv_info));
        share(act);

        start(ViewTaskShareActivity.class, "EXTRA_PLAN_ID", 9999);
    }

    @Test
    public void cardShareFromCardViewAndGoneCard() throws Exception {
        // Array holder so the callback can store the first card.
        Card[] card = {null};
        mDc.queryCards(0, 1, cards -> card[0] = cards.get(0));
        TestUtil.waitFor(() -> card[0] != null);
        startMain();
        CardViewActivity.startActivity(mMain, card[0].id);
        Activity view = open(mMain, CardViewActivity.class);
        // The phrase loads asynchronously, so the test waits for it before sharing.
        TestUtil.waitFor(() -> card[0].phr.equals(text(view, R.id.tv_cdvw_phr)));
        view.findViewById(R.id.lay_cdvw_share).performClick();
        Activity act = open(view, CardShareActivity.class);
        assertEquals(card[0].phr, text(act, R.id.tv_csh_phr));
        assertEquals(card[0].getReasonString(act), text(act, R.id.slib_share_tv_info));
        assertTrue(text(act, R.id.slib_share_tv_info).length() > 0);
        share(act);

        // For a card id that no card has, the info line is empty.
        assertEquals("", text(start(CardShareActivity.class, "EXTRA_CARD_ID", 9999), R.id.slib_share_tv_info));
    }

    //---------------------------------------------------------------------------------------------
    private static void setDay(int offset) {
        // Pins the clock offset days after the fixed base day.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 10 + offset, 9, 0).getTimeInMillis());
    }

    /** Adds a plan on the first day; the screens are opened two days later. */
    private QPlan addPlan(String title, int begin, int repeat) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        p.category = mDc.getCategories(false).get(1);
        p.begin = begin;
        p.end = begin;
        p.repeat = repeat;
        p.repeatVal = repeat;
        p.remind = false;
        boolean[] done = {false};
        mDc.addPlan(p, () -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        return p;
    }

    private void startMain() throws Exception {
        setDay(2);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.settle();
    }

    private View dialogView(String tag, int id) {
        DialogFragment d = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(tag);
        return d.getDialog().findViewById(id);
    }

    /** Follows the screen started by from and waits for its loading to end (the share button shows). */
    private static Activity open(Activity from, Class<? extends Activity> cls) throws Exception {
        // Fails unless the next started activity is of class cls, then builds it from that intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        Activity act = Robolectric.buildActivity(cls, next).setup().get();
        // When a screen has no slib_share_tv_share view, the wait ends at once.
        TestUtil.waitFor(() -> act.findViewById(R.id.slib_share_tv_share) == null
                || act.findViewById(R.id.slib_share_tv_share).getVisibility() == View.VISIBLE);
        return act;
    }

    private Activity start(Class<? extends Activity> cls, String key, int id) throws Exception {
        // A bare Activity starts cls with the extra, as an outside caller would.
        return open(Robolectric.buildActivity(Activity.class).setup().get(), cls, key, id);
    }

    private static Activity open(Activity from, Class<? extends Activity> cls, String key, int id) throws Exception {
        from.startActivity(new Intent(from, cls).putExtra(key, id));
        return open(from, cls);
    }

    /** Share: a PNG behind a content URI goes to the share sheet and the screen closes. */
    private void share(Activity act) throws Exception {
        act.findViewById(R.id.slib_share_tv_share).performClick();
        // Expects a chooser that wraps ACTION_SEND, with EXTRA_STREAM as a content URI. The file
        // under the cache's slib_share folder must begin with the four PNG signature bytes, and
        // the screen must be finishing.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        File png = new File(mCtx.getCacheDir(), "slib_share/share.png");
        assertTrue(uri.getPath().endsWith("/share.png"));
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        assertTrue(act.isFinishing());
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v) {
        // Collects, depth first, the text of v and of every TextView under it.
        List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
