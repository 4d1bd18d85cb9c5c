/*
 * Drives MainActivity's Today tab through real clicks, key events, broadcasts and touch events,
 * with SystemClock pinned to T0 so STimestamp and the app agree on the current day. Each test
 * resets singletons, builds the activity, waits for categories, then seeds plans through
 * DataController and calls reload before reading rows. frames() is the common wait: it lets
 * DataController's background work, its posted results and view animations finish before any
 * assertion. The static helpers find rows by the ending of their visible text and find dialogs by
 * fragment tag, reading the live view tree rather than adapters.
 */
package com.pridator.todo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Today tab through the real screens: JOBS.md jobs 2 and 4-9. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsadex.slib.calendar") // STimestamp follows Robolectric's clock
public class TodayScreenTest {
    /**
     * Kept so reload can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    /**
     * Read once, after the clock is pinned. Tests add to or subtract from this depoch to seed
     * plans on nearby days, and the date-change test expects today + 1 after a one-day clock
     * shift.
     */
    private int today;
    /**
     * Noon, so adding 86,400,000 ms lands at noon of the following day, well away from either
     * midnight.
     */
    static final long T0 = new GregorianCalendar(2026, Calendar.MARCH, 18, 12, 0).getTimeInMillis();

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the activity creates fresh singletons bound to
        // this test's application.
        TestUtil.reset();
        // Pinned before setup, so getDepoch here and inside the app both see T0's day.
        SystemClock.setCurrentTimeMillis(T0);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        today = STimestamp.getDepoch();
        // cat() and add() look categories up by pattern and get null until they are ready, so this
        // wait must come before any seeding.
        TestUtil.waitFor(() -> DataController.major(act).categoriesReady());
        frames();
    }

    @Test
    public void mainShellSwitchesTabsHandlesBackAndNewDay() throws Exception {
        String[] titles = {act.getString(R.string.tab_today_title), act.getString(R.string.tab_plan_title),
                act.getString(R.string.tab_trail_title), act.getString(R.string.tab_me_title)};
        int[] tabs = {R.id.lay_main_tab2, R.id.lay_main_tab3, R.id.lay_main_tab4, R.id.lay_main_tab1};
        assertEquals(titles[0], text(act, R.id.tv_main_title));
        // tabs starts at tab2 and wraps to tab1, so after click i the title is titles[(i + 1) %
        // 4]; for example, i = 3 clicks tab1 and expects titles[0] again.
        for (int i = 0; i < 4; i++) {
            act.findViewById(tabs[i]).performClick();
            frames();
            assertEquals(titles[(i + 1) % 4], text(act, R.id.tv_main_title));
            // The top button has a listener on every tab except the one clicked at i == 2 (tab4,
            // whose title is titles[3]).
            assertEquals(i != 2, act.findViewById(R.id.sib_main_top_btn).hasOnClickListeners());
        }
        CalendarBar bar = act.findViewById(R.id.ctb_today_bar);
        bar.findViewById(R.id.tv_cbv_title).performClick();
        // With the calendar open, BACK must be consumed by the activity and close the calendar
        // instead of leaving the screen.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(bar.isShowing());

        add("Run", 1, 1, today);
        reload();
        tapCheck("Run");
        frames();
        assertEquals(act.getString(R.string.check_in_info).replace("X", "1"), rowInfo("Run"));
        // A one-day clock shift plus ACTION_DATE_CHANGED rolls the screen over: the bar shows
        // today + 1, and the Run row's info drops from the check-in count back to the everyday
        // label.
        SystemClock.setCurrentTimeMillis(T0 + 86_400_000L);
        act.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        frames();
        assertEquals(STimestamp.getDepochDateString(today + 1, true), text(bar, R.id.tv_cbv_title));
        assertEquals(act.getString(R.string.everyday), rowInfo("Run"));
    }

    @Test
    public void todayListGroupsTasksAndCheckIns() throws Exception {
        // Joining every visible text checks that an empty day shows the not-found text and nothing
        // else.
        assertEquals(act.getString(R.string.not_found_record), String.join("|", texts(list())));
        add("Run", 1, 1, today);
        add("Report", 0, 0, today);
        add("Later", 0, 0, today + 1);
        reload();
        List<String> shown = texts(list());
        // Expected order: the pattern-1 category title, the Run row title and its info, then the
        // pattern-0 category and its Report task. Later begins at today + 1, so it is absent.
        assertEquals(List.of(cat(act, 1).getName(), "Run", act.getString(R.string.everyday), cat(act, 0).getName(), "Report"),
                shown.subList(0, 5));
        assertFalse(shown.contains("Later"));
        // A row's parent is the inner RecyclerView, and that view's parent tells which list hosts
        // the row: check-ins sit in a ChkInGridView, plain tasks in a TaskListView.
        assertTrue(rowOf("Run").getParent().getParent() instanceof ChkInGridView);
        assertTrue(rowOf("Report").getParent().getParent() instanceof TaskListView);
        View catTitle = findText(list(), cat(act, 0).getName());
        // Tapping a category title collapses its rows; texts skips non-VISIBLE views, so Report
        // disappears from the result.
        catTitle.performClick();
        assertFalse(texts(list()).contains("Report"));
    }

    @Test
    public void calendarBarPagesMonthsPicksDayAndReturnsToday() throws Exception {
        add("Report", 0, 0, today);
        reload();
        CalendarBar bar = act.findViewById(R.id.ctb_today_bar);
        // First day of the current month as a depoch.
        int month = STimestamp.getMonthBeginDepoch(today);
        bar.findViewById(R.id.tv_cbv_title).performClick();
        frames();
        assertTrue(bar.isShowing());
        assertEquals(STimestamp.getDepYearMonthString(month, false), text(bar, R.id.tv_cbv_title));
        bar.findViewById(R.id.iv_cbv_next).performClick();
        frames();
        // Adding 31 to a month's first day always lands inside the next month, since no month is
        // longer than 31 days, so getMonthBeginDepoch yields the start of the next month.
        assertEquals(STimestamp.getDepYearMonthString(STimestamp.getMonthBeginDepoch(month + 31), false), text(bar, R.id.tv_cbv_title));
        bar.findViewById(R.id.iv_cbv_prev).performClick();
        frames();
        assertEquals(STimestamp.getDepYearMonthString(month, false), text(bar, R.id.tv_cbv_title));

        // Picks a day other than today inside the same month: the 1st, or the 2nd when today is
        // the 1st, so the selection really changes.
        int day = today == month ? month + 1 : month;
        tapDay(bar.findViewById(R.id.cal_cbv_calendar), day);
        frames();
        assertFalse(bar.isShowing());
        assertEquals(STimestamp.getDepochDateString(day, true), text(bar, R.id.tv_cbv_title));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iv_cbv_today).getVisibility());
        // Report exists only on today, so picking another day hides it; the today button that
        // appears brings it back.
        assertFalse(texts(list()).contains("Report"));
        bar.findViewById(R.id.iv_cbv_today).performClick();
        frames();
        assertEquals(STimestamp.getDepochDateString(today, true), text(bar, R.id.tv_cbv_title));
        assertTrue(texts(list()).contains("Report"));
    }

    @Test
    public void calendarSlidesInInsteadOfJumping() throws Exception {
        CalendarBar bar = act.findViewById(R.id.ctb_today_bar);
        View cal = bar.findViewById(R.id.cal_cbv_calendar);
        bar.show();
        // Right after show() the calendar still sits above its final place, with negative
        // translation. 600 ms of looper time lets the slide reach zero.
        assertTrue("calendar jumped to " + cal.getTranslationY(), cal.getTranslationY() < 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0f, cal.getTranslationY(), 0f);

        // the title tapped again while the collapse still slides opens it for good
        bar.hide();
        bar.findViewById(R.id.tv_cbv_title).performClick();
        frames();
        assertTrue(bar.isShowing());
        assertEquals(STimestamp.getDepYearMonthString(STimestamp.getMonthBeginDepoch(today), false), text(bar, R.id.tv_cbv_title));
    }

    @Test
    public void checkMarksTaskDoneWithSoundAndUndoes() throws Exception {
        QPlan p = add("Report", 0, 0, today);
        reload();
        // Tones played so far are counted so the check can add exactly one; the undo later must
        // add none.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        tapCheck("Report");
        frames();
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        // A non-null doneAt in storage is the source of truth. The strike-through and the check-in
        // info text mirror it, and after undo the info returns to the plan's date text.
        assertFalse(STimestamp.ISNULL(task(act, p).doneAt));
        assertTrue(crossedOut("Report"));
        assertEquals(act.getString(R.string.check_in_info).replace("X", "1"), rowInfo("Report"));
        tapCheck("Report");
        frames();
        assertTrue(STimestamp.ISNULL(task(act, p).doneAt));
        assertFalse(crossedOut("Report"));
        assertEquals(p.getDatesString(act), rowInfo("Report"));
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void checkInOpensCheckInDialogWithTotalAndDetails() throws Exception {
        // A check-in plan that began yesterday. Tapping its check opens CheckInDialog rather than
        // only marking the row, and the message carries 1.
        add("Run", 1, 1, today - 1);
        reload();
        tapCheck("Run");
        frames();
        View d = dialogView("CheckInDialog");
        assertEquals("Run", text(d, R.id.cki_dlg_tv_title));
        assertEquals(act.getString(R.string.check_in_msg).replace("X", "1"), text(d, R.id.cki_dlg_tv_info));
        // Details dismisses CheckInDialog and opens ViewPlanDialog, whose finished count already
        // includes this check-in.
        d.findViewById(R.id.cki_dlg_stb_details).performClick();
        frames();
        assertNull(dialog("CheckInDialog"));
        assertEquals("1", text(dialogView("ViewPlanDialog"), R.id.vpl_dlg_tv_finished));
    }

    @Test
    public void taskDetailsShowStatusNotesCheckAndEdit() throws Exception {
        QPlan p = add("Report", 0, 0, today, "bring slides");
        reload();
        rowOf("Report").performClick();
        frames();
        View d = dialogView("ViewTaskDialog");
        assertEquals(act.getString(R.string.in_progress), text(d, R.id.vtl_dlg_tv_status));
        // The notes icon reveals a bubble holding the note passed to add.
        d.findViewById(R.id.vtl_dlg_iv_notes).performClick();
        assertTrue(texts(d.findViewById(R.id.vtl_dlg_ntb_bub)).contains("bring slides"));
        // Checking from inside the dialog updates both the status label and the stored task.
        d.findViewById(R.id.vtl_dlg_lay_check).performClick();
        frames();
        assertEquals(act.getString(R.string.finished), text(d, R.id.vtl_dlg_tv_status));
        assertFalse(STimestamp.ISNULL(task(act, p).doneAt));
        // The icon area leads to editing: ViewTaskDialog is dismissed, and EditPlanDialog opens
        // with the title in its input.
        d.findViewById(R.id.vtl_dlg_lay_icon).performClick();
        frames();
        assertNull(dialog("ViewTaskDialog"));
        assertEquals("Report", text(dialogView("EditPlanDialog"), R.id.epl_dlg_ste_input));
    }

    @Test
    public void planDetailsShowStatsAndCheckToday() throws Exception {
        // Pattern 0, repeat 1, beginning two days ago: the day before yesterday, yesterday and
        // today give a total of 3, with none done and a 0% rate.
        add("Gym", 0, 1, today - 2);
        reload();
        rowOf("Gym").performClick();
        frames();
        View d = dialogView("ViewPlanDialog");
        assertEquals(List.of("3", "0", "0%"), List.of(text(d, R.id.vpl_dlg_tv_total),
                text(d, R.id.vpl_dlg_tv_finished), text(d, R.id.vpl_dlg_tv_rate)));
        assertEquals(act.getString(R.string.in_progress), text(d, R.id.vpl_dlg_tv_status));
        d.findViewById(R.id.vpl_dlg_lay_check).performClick();
        frames();
        // One of three done is shown as 33%.
        assertEquals(List.of("3", "1", "33%"), List.of(text(d, R.id.vpl_dlg_tv_total),
                text(d, R.id.vpl_dlg_tv_finished), text(d, R.id.vpl_dlg_tv_rate)));
        assertEquals(act.getString(R.string.completed_today), text(d, R.id.vpl_dlg_tv_check));
    }

    /**
     * Pausing and resuming makes data written through DataController show up on screen; frames
     * lets the resulting work finish.
     */
    private void reload() throws InterruptedException {
        ctl.pause().resume();
        frames();
    }

    private QPlan add(String title, int pattern, int repeat, int begin, String... note) throws Exception {
        return add(act, title, pattern, repeat, begin, note);
    }

    private CatTasksListView list() {
        return act.findViewById(R.id.slv_today_list);
    }

    private View rowOf(String title) {
        return rowOf(act, title);
    }

    private void tapCheck(String title) {
        rowOf(title).findViewById(R.id.item_iv_done).performClick();
    }

    private String rowInfo(String title) {
        return text(rowOf(title), R.id.item_tv_info);
    }

    private boolean crossedOut(String title) {
        return (((TextView) rowOf(title).findViewById(R.id.item_stv_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private DialogFragment dialog(String tag) {
        return dialog(act, tag);
    }

    private View dialogView(String tag) {
        return dialogView(act, tag);
    }

    /**
     * Turns a depoch into a touch point on the month grid. idx counts days from the start of the
     * week holding the month's first day, giving column idx % 7 and row idx / 7. The grid is taken
     * to have 5 dp side padding, a 30 dp header and 36 dp rows; for example, idx 9 is column 2,
     * row 1, at y = 30 + 1.5 × 36 = 84 dp.
     */
    private void tapDay(View cal, int depoch) {
        int idx = depoch - STimestamp.getWeekBeginDepoch(STimestamp.getMonthBeginDepoch(depoch));
        float pad = SScreen.dpToPx(5);
        float x = pad + (idx % 7 + 0.5f) * (cal.getWidth() - 2 * pad) / 7;
        float y = SScreen.dpToPx(30) + (idx / 7 + 0.5f) * SScreen.dpToPx(36);
        // A down and an up at the same point, 10 ms apart, form a tap.
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Shared with PlanEditorTest.

    static void frames() throws InterruptedException {
        // Six rounds, each a settle (about 300 ms of real sleep with idles) followed by 50 ms of
        // looper time, so both background threads and timed animations advance.
        for (int i = 0; i < 6; i++) {
            TestUtil.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static Category cat(MainActivity act, int pattern) {
        // Returns the first category whose pattern matches, or null when none does.
        for (Category c : DataController.major(act).getCategories(true)) if (c.pattern == pattern) return c;
        return null;
    }

    /**
     * Builds a single-day plan (end equals begin) with a fixed icon and colour and no reminder;
     * repeat fills both repeat and repeatVal. addPlan completes through a callback, so the helper
     * waits for it before returning the plan.
     */
    static QPlan add(MainActivity act, String title, int pattern, int repeat, int begin, String... note) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        p.category = cat(act, pattern);
        p.icon = 3;
        p.setColor(2);
        p.begin = begin;
        p.end = begin;
        p.repeat = repeat;
        p.repeatVal = repeat;
        p.remind = false;
        if (note.length > 0) p.note = note[0];
        // A one-element array lets the lambda set a flag the waiting thread can read.
        boolean[] done = {false};
        DataController.major(act).addPlan(p, () -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        return p;
    }

    static QTask task(MainActivity act, QPlan p) throws Exception {
        // r[1] records that the callback ran, because a null task is a valid answer and r[0] alone
        // cannot tell the two apart.
        Object[] r = {null, null};
        DataController.major(act).queryPlanTask(p.id, STimestamp.getDepoch(), t -> { r[0] = t; r[1] = true; });
        TestUtil.waitFor(() -> r[1] != null);
        return (QTask) r[0];
    }

    /** The stored plans (archived or not) with that title. */
    static List<QPlan> plans(MainActivity act, boolean archived, String title) throws Exception {
        List<QPlan> out = new ArrayList<>();
        boolean[] done = {false};
        // The returned list is filtered by exact title inside the callback, and done is set only
        // after filtering.
        DataController.major(act).queryPlanList(archived, null, 0, 100, l -> {
            for (QPlan p : l) if (p.title.equals(title)) out.add(p);
            done[0] = true;
        });
        TestUtil.waitFor(() -> done[0]);
        return out;
    }

    /** The row (in a TaskListView or ChkInGridView) whose title ends with title. */
    static View rowOf(MainActivity act, String title) {
        View list = act.findViewById(R.id.slv_today_list);
        View v = findText(list, title);
        while (!(v.getParent() instanceof RecyclerView && v.getParent().getParent() != list)) v = (View) v.getParent();
        return v;
    }

    static DialogFragment dialog(MainActivity act, String tag) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View dialogView(MainActivity act, String tag) {
        // Needs the fragment to exist with a live dialog; it reads that dialog window's decor
        // view.
        return dialog(act, tag).getDialog().getWindow().getDecorView();
    }

    static String text(Object parent, int id) {
        // parent may be any View or the activity itself.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((MainActivity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Depth-first search for the first visible TextView whose text ends with s. Hidden subtrees
     * are skipped, and endsWith lets prefixed titles still match.
     */
    static View findText(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(s)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Collects visible non-empty texts in depth-first order, skipping hidden subtrees entirely.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
