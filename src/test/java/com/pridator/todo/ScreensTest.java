/*
 * Drives the app's screens under Robolectric against a live DataController. Each test seeds plans
 * through the controller, opens a tab or a screen reached from the fourth main tab, then reads and
 * clicks RecyclerView rows, menus and dialogs. setUp resets shared state, pins the clock, builds
 * MainActivity and waits for the categories before any test reads mCats or mToday. Asynchronous
 * controller calls become blocking through get, which polls TestUtil.waitFor until its callback
 * fires. Row helpers reach the RecyclerView that is an SListView's first child, scroll to a
 * position and idle the main looper so the holder exists.
 */
package com.pridator.todo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Jobs 1, 15-18, 21-23 of JOBS.md through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsadex.slib.calendar") // STimestamp follows Robolectric's clock
public class ScreensTest {
    private MainActivity mMain;
    private DataController mDc;
    /**
     * Categories as loaded after setup; tests use them for row counts and labels, while plan()
     * reads the controller's list again at each call.
     */
    private List<Category> mCats;
    /**
     * Day number of the pinned clock; plans begin relative to it, so mToday - 2 is two days
     * earlier.
     */
    private int mToday;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so data from an earlier test cannot leak in. The clock is set before
        // the activity is built so that STimestamp, instrumented through @Config, sees the pinned
        // time.
        TestUtil.reset();
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 18, 12, 0).getTimeInMillis());
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mDc = DataController.major(mMain);
        // Categories load asynchronously, so reading them before this wait could give an
        // incomplete list.
        TestUtil.waitFor(mDc::categoriesReady);
        TestUtil.settle();
        mCats = mDc.getCategories(false);
        mToday = STimestamp.getDepoch();
    }

    @Test
    public void launcherHandsOverToMain() {
        // Builds the launcher the way the system would, then checks that it starts MainActivity
        // and finishes itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity act = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void planTabListsByCategoryWithRowMenu() throws Exception {
        // Alpha and Beta are open, and Beta repeats in category 2 from two days back. Gamma is
        // done today, so row 0 is a collapsed Finished header counting one.
        QPlan alpha = plan("Alpha", 1, 0, mToday);
        plan("Beta", 2, 1, mToday - 2);
        markDone(plan("Gamma", 1, 0, mToday), mToday);
        tab(1);
        PlanListView lv = mMain.findViewById(R.id.slv_plan_list);
        assertEquals("Finished (1)", text(lv, 0, R.id.item_tv_num));
        assertEquals("Alpha", text(lv, 2, R.id.item_tv_title));
        assertEquals("Beta", text(lv, 3, R.id.item_tv_title));
        // Clicking the header expands it, which puts Gamma at row 1.
        click(lv, 0);
        assertEquals("Gamma", text(lv, 1, R.id.item_tv_title));
        ((ViewGroup) mMain.findViewById(R.id.lay_ctbv_container)).getChildAt(2).performClick();
        TestUtil.settle();
        assertEquals(5, rows(lv));
        assertEquals("Alpha", text(lv, 3, R.id.item_tv_title));

        // Tapping a row shows the row menu and the mask closes it. By child index, 3 opens task
        // details, 1 opens plan editing and 2 asks before deleting, as the dialogs checked below
        // show.
        View menu = mMain.findViewById(R.id.mom_plan_menu);
        click(lv, 3);
        assertEquals(View.VISIBLE, menu.getVisibility());
        mMain.findViewById(R.id.v_plan_menu_mask).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        option(lv, 3, menu, 3);
        dismiss(mMain, "ViewTaskDialog");
        option(lv, 3, menu, 1);
        dismiss(mMain, "EditPlanDialog");
        option(lv, 3, menu, 2);
        // Cancelling the prompt keeps the plan; confirming it removes the plan and its row.
        prompt(mMain, false);
        assertNotNull(queryPlan(alpha.id));
        option(lv, 3, menu, 2);
        prompt(mMain, true);
        assertNull(queryPlan(alpha.id));
        assertEquals(4, rows(lv));
    }

    @Test
    public void archiveFromPlanTabShowsTip() throws Exception {
        QPlan alpha = plan("Alpha", 1, 0, mToday);
        plan("Beta", 2, 1, mToday);
        markDone(plan("Gamma", 1, 0, mToday), mToday);
        tab(1);
        PlanListView lv = mMain.findViewById(R.id.slv_plan_list);
        TextView tip = mMain.findViewById(R.id.ttv_plan_tip);
        // Option 0 on Alpha's row archives it. The tip then shows only the first line of its text,
        // and Beta moves up to row 2.
        option(lv, 2, mMain.findViewById(R.id.mom_plan_menu), 0);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(mMain.getString(R.string.lab_tip_archived).split("\n")[0], tip.getText().toString());
        assertEquals("Beta", text(lv, 2, R.id.item_tv_title));
        assertEquals(4, rows(lv));
        // Reads the archive straight from the controller to confirm that Alpha was stored there.
        List<QPlan> archived = this.<List<QPlan>>get(cb -> mDc.queryArchivedPlans(null, 0, 0, (l, c) -> cb.accept(l)));
        assertEquals(alpha.id, archived.get(0).id);
        click(lv, 0);
        assertEquals("Finished (1)", text(lv, 0, R.id.item_tv_num));
        assertEquals("Gamma", text(lv, 1, R.id.item_tv_title));
        // Advancing the looper 1500 ms lets the tip's timed hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.INVISIBLE, tip.getVisibility());
    }

    @Test
    public void archiveScreenResumesDeletesAndShowsDetails() throws Exception {
        // Beta repeats from three days back and finished yesterday. All three plans are archived,
        // and then the clock moves a day on so the archive screen counts the days since finishing.
        QPlan alpha = plan("Alpha", 1, 0, mToday);
        QPlan beta = plan("Beta", 2, 1, mToday - 3);
        QPlan delta = plan("Delta", 1, 0, mToday);
        markDone(beta, mToday - 1);
        for (QPlan p : new QPlan[]{alpha, beta, delta}) call(done -> mDc.setArchived(p, true, done::run));
        // getCurEpoch is in seconds, so times 1000 gives milliseconds, and the added 86,400,000 ms
        // is one day.
        SystemClock.setCurrentTimeMillis(STimestamp.getCurEpoch() * 1000L + 86_400_000L);
        ArchivedPlanActivity act = fromMe(R.id.lay_me_archived);
        ArchivedPlanListView lv = act.findViewById(R.id.slv_arch_list);
        View menu = act.findViewById(R.id.mom_arch_menu);
        assertEquals("Finished 1 days", text(lv, 1, R.id.item_tv_info));
        // Option 0 resumes Beta, which leaves the archive so that Delta moves up to row 1 and Beta
        // is no longer marked archived.
        option(lv, 1, menu, 0);
        assertEquals("Delta", text(lv, 1, R.id.item_tv_title));
        assertFalse(queryPlan(beta.id).archived);
        assertEquals(5, this.<Integer>get(cb -> mDc.queryPlanStatus(STimestamp.depNull(), beta.id, (t, c) -> cb.accept(t))).intValue());
        // Option 2 with confirmation deletes Delta, leaving one row; option 3 on that row opens
        // task details.
        option(lv, 1, menu, 2);
        prompt(act, true);
        assertNull(queryPlan(delta.id));
        assertEquals(1, rows(lv));
        option(lv, 0, menu, 3);
        dismiss(act, "ViewTaskDialog");
    }

    @Test
    public void pathTabShowsDayTasksWithStatus() throws Exception {
        // Beta repeats from three days back and is done today, so today's row shows a clock time
        // and hides the status icon.
        markDone(plan("Beta", 2, 1, mToday - 3), mToday);
        tab(2);
        PathListView lv = mMain.findViewById(R.id.slv_path_list);
        assertTrue(text(lv, 0, R.id.item_tv_msg).startsWith(mMain.getString(R.string.on_this_day)));
        assertEquals("Beta", text(lv, 1, R.id.item_tv_title));
        assertNotEquals("--:--", text(lv, 1, R.id.item_tv_clock));
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.item_iv_status).getVisibility());

        CalendarView cal = mMain.findViewById(R.id.cal_pcb_calendar);
        // The bar button takes the calendar out of week mode so that tapDay's month-page geometry
        // applies.
        mMain.findViewById(R.id.sib_pcb_btn).performClick();
        assertFalse(cal.isWeekMode());
        // Yesterday Beta was not done, so its row shows no clock and a visible status icon.
        tapDay(cal, mToday - 1);
        assertEquals("--:--", text(lv, 1, R.id.item_tv_clock));
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.item_iv_status).getVisibility());
    }

    @Test
    public void statScreenShowsPercentPerCategoryAndPeriod() throws Exception {
        // Category 1 has one plan done today, giving 100%, and category 2 has one open plan. The
        // All row at index mCats.size() therefore counts 2 goals at 50%, with one more row after
        // it.
        markDone(plan("Alpha", 1, 0, mToday), mToday);
        plan("Gamma", 2, 0, mToday);
        StatActivity act = fromMe(R.id.lay_me_stat);
        StatListView lv = act.findViewById(R.id.slv_stat_list);
        assertEquals(mCats.size() + 1 + 1, rows(lv));
        assertEquals(mCats.get(1).getName(), text(lv, 1, R.id.item_tv_lab));
        assertEquals(100, percent(lv, 1));
        View all = row(lv, mCats.size());
        assertEquals("All", text(lv, mCats.size(), R.id.item_tv_lab));
        assertEquals(50, percent(lv, mCats.size()));
        assertEquals("2", text(lv, mCats.size(), R.id.item_tv_goals));
        // Month and year periods also give 50%, since both plans fall inside them.
        for (int tabId : new int[]{R.id.item_tv_month, R.id.item_tv_year}) {
            all.findViewById(tabId).performClick();
            TestUtil.settle();
            assertEquals(50, percent(lv, mCats.size()));
        }
        // Stepping back moves the All row a year: its begin label matches mToday - 366, which
        // always lies in the prior year, and it counts no goals. Stepping forward restores 50%.
        all.findViewById(R.id.item_sib_prev).performClick();
        TestUtil.settle();
        assertEquals(STimestamp.getDepYearString(mToday - 366), text(lv, mCats.size(), R.id.item_tv_begin));
        assertEquals("0", text(lv, mCats.size(), R.id.item_tv_goals));
        all.findViewById(R.id.item_sib_next).performClick();
        TestUtil.settle();
        assertEquals(50, percent(lv, mCats.size()));
        // with no view cache, the last card is bound to the view of another card: it shows its own figures
        ((RecyclerView) lv.getChildAt(0)).setItemViewCacheSize(0);
        // Visiting every row forces holders to be rebound, since no cached view is left to reuse.
        for (int pos = 0; pos <= mCats.size(); pos++) row(lv, pos);
        TestUtil.settle();
        assertEquals(50, percent(lv, mCats.size()));
        assertEquals("2", text(lv, mCats.size(), R.id.item_tv_goals));
    }

    @Test
    public void cardsScreenOpensCardViewAndBackCloses() throws Exception {
        // Three cards exist at the start. The hint text fills in asynchronously, hence the wait.
        CardsActivity act = fromMe(R.id.lay_me_cards);
        CardGridView lv = act.findViewById(R.id.slv_card_list);
        assertEquals(3, rows(lv));
        TestUtil.waitFor(() -> ((TextView) act.findViewById(R.id.tv_card_hint)).getText().toString().endsWith("3 cards collected"));
        String phrase = text(lv, 0, R.id.item_tv_phr);
        click(lv, 0);
        // The started intent is replayed into CardViewActivity, which must show the same phrase as
        // the tapped card.
        Intent it = shadowOf(act).getNextStartedActivity();
        CardViewActivity view = Robolectric.buildActivity(CardViewActivity.class, it).setup().get();
        TestUtil.settle();
        assertEquals(phrase, ((TextView) view.findViewById(R.id.tv_cdvw_phr)).getText().toString());
        view.findViewById(R.id.sib_cdvw_back).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void categoriesScreenAddsEditsReordersDeletes() throws Exception {
        CategoryActivity act = fromMe(R.id.lay_me_categories);
        CategoryListView lv = act.findViewById(R.id.slv_cate_list);
        assertEquals(5, rows(lv));
        // Row 4 opens the edit dialog for a new category, and an empty name hides Done.
        click(lv, 4);
        View done = editName(act, "");
        assertEquals(View.INVISIBLE, done.getVisibility());
        editName(act, "Sport");
        // Clicking this view before saving is what later reads back as pattern 1 on the category.
        dialog(act, "EditCategoryDialog").getDialog().findViewById(R.id.ect_dlg_lay_ckin).performClick();
        done.performClick();
        TestUtil.settle();
        assertEquals(6, rows(lv));
        assertEquals("Sport", text(lv, 4, R.id.item_tv_name));
        // Saving the same name again from row 5 does not add a category; the count stays six.
        click(lv, 5);
        editName(act, "Sport").performClick();
        TestUtil.settle();
        assertEquals(6, rows(lv));

        // stb_cate_opt switches to a mode with five rows. There, clicking row 4's item_lay_sn
        // moves Sport to the front, numbered 1.
        act.findViewById(R.id.stb_cate_opt).performClick();
        TestUtil.settle();
        assertEquals(5, rows(lv));
        row(lv, 4).findViewById(R.id.item_lay_sn).performClick();
        TestUtil.settle();
        assertEquals("1", text(lv, 0, R.id.item_tv_sn));
        click(lv, 0);
        editName(act, "Sports").performClick();
        TestUtil.settle();
        assertEquals("Sports", text(lv, 0, R.id.item_tv_name));
        act.findViewById(R.id.stb_cate_opt).performClick();
        TestUtil.settle();
        // After leaving the mode, the controller's first category carries both the new name and
        // the pattern set earlier.
        Category sports = mDc.getCategories(false).get(0);
        assertEquals("Sports", sports.getName());
        assertEquals(1, sports.pattern);

        // A plan in category 0, now Sports, goes away with the category when the deletion is
        // confirmed.
        QPlan p = plan("Run", 0, 1, mToday);
        act.findViewById(R.id.stb_cate_opt).performClick();
        TestUtil.settle();
        row(lv, 0).findViewById(R.id.item_sib_remove).performClick();
        prompt(act, true);
        assertEquals(4, mDc.getCategories(false).size());
        assertEquals(4, rows(lv));
        assertNull(queryPlan(p.id));
    }

    // ---- helpers ----

    private QPlan plan(String title, int cat, int repeat, int begin) throws Exception {
        // Builds a plan in the category at index cat. Repeat 0 gives a single day with end =
        // begin; any other value leaves the end open through depNull. The helper blocks until the
        // add completes, and callers then read p.id.
        QPlan p = new QPlan();
        p.title = title;
        p.category = new Category(mDc.getCategories(false).get(cat));
        p.icon = 1;
        p.setColor(1);
        p.repeat = repeat;
        p.repeatVal = repeat;
        p.begin = begin;
        p.end = repeat == 0 ? begin : STimestamp.depNull();
        p.remind = false;
        call(done -> mDc.addPlan(p, done::run));
        return p;
    }

    private void markDone(QPlan p, int d) throws Exception {
        // Fetches the plan's task for day d, stamps it done 3600 seconds after the day begins, and
        // waits for the save.
        QTask t = this.<QTask>get(cb -> mDc.queryPlanTask(p.id, d, cb::accept));
        t.doneAt = STimestamp.getDayBeginEpoch(d) + 3600;
        call(done -> mDc.saveTask(t, done::run));
    }

    private QPlan queryPlan(int id) throws Exception {
        return this.<QPlan>get(cb -> mDc.queryPlan(id, cb::accept));
    }

    private void call(Consumer<Runnable> action) throws Exception {
        // Adapts a callback that takes no value to get, by reporting null once the Runnable runs.
        this.<Object>get(cb -> action.accept(() -> cb.accept(null)));
    }

    private <T> T get(Consumer<Consumer<T>> action) throws Exception {
        // Stores the value and raises a separate flag, so a null result still ends the polling
        // wait.
        AtomicReference<T> ref = new AtomicReference<>();
        // A one-element array lets the lambda write the flag.
        boolean[] done = {false};
        action.accept(v -> { ref.set(v); done[0] = true; });
        TestUtil.waitFor(() -> done[0]);
        return ref.get();
    }

    private void tab(int i) throws Exception {
        ViewGroup tabs = mMain.findViewById(R.id.lay_main_tabs);
        // Tab i is the i-th child of lay_main_tabs; settling lets its list load.
        tabs.getChildAt(i).performClick();
        TestUtil.settle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T fromMe(int rowId) throws Exception {
        // Opens the fourth tab and clicks a row, then builds an activity of whatever class the
        // started intent names. The unchecked cast holds only if the caller's type matches that
        // intent.
        tab(3);
        mMain.findViewById(rowId).performClick();
        Intent it = shadowOf(mMain).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
        T act = Robolectric.buildActivity(cls, it).setup().get();
        TestUtil.settle();
        return act;
    }

    private static View row(SListView lv, int pos) {
        RecyclerView rv = (RecyclerView) lv.getChildAt(0);
        // Scrolls, then idles the looper in 50 ms steps while the RecyclerView animates: at least
        // once and at most 20 times, one second in total. A position still not laid out gives a
        // null holder and a NullPointerException.
        rv.scrollToPosition(pos);
        for (int i = 0; i < 20 && (i == 0 || rv.isAnimating()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int rows(SListView lv) {
        // Counts adapter items, including rows that are not on screen.
        return ((RecyclerView) lv.getChildAt(0)).getAdapter().getItemCount();
    }

    private static String text(SListView lv, int pos, int id) {
        return ((TextView) row(lv, pos).findViewById(id)).getText().toString();
    }

    private static void click(SListView lv, int pos) throws Exception {
        row(lv, pos).performClick();
        TestUtil.settle();
    }

    private static void option(SListView lv, int pos, View menu, int index) throws Exception {
        // Clicking the row opens its menu, and the menu child at index is the chosen option.
        click(lv, pos);
        ((ViewGroup) menu).getChildAt(index).performClick();
        TestUtil.settle();
    }

    private static void prompt(Activity act, boolean ok) throws Exception {
        // btn1 confirms the prompt and btn2 cancels it.
        act.findViewById(ok ? R.id.slib_pw_tv_btn1 : R.id.slib_pw_tv_btn2).performClick();
        TestUtil.settle();
    }

    private static DialogFragment dialog(FragmentActivity act, String tag) {
        DialogFragment dlg = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog names itself.
        assertNotNull(tag, dlg);
        return dlg;
    }

    private static void dismiss(FragmentActivity act, String tag) throws Exception {
        dialog(act, tag).dismiss();
        TestUtil.settle();
    }

    /** Types a name into the open edit-category dialog; returns its Done button. */
    private static View editName(FragmentActivity act, String name) {
        android.app.Dialog d = dialog(act, "EditCategoryDialog").getDialog();
        ((TextView) d.findViewById(R.id.ect_dlg_ste_input)).setText(name);
        return d.findViewById(R.id.ect_dlg_stb_done);
    }

    private static int percent(SListView lv, int pos) throws Exception {
        // The percentage is drawn rather than shown as text, so the private mPercent field is read
        // by reflection.
        Field f = com.velsadex.slib.widget.chart.SPercentView.class.getDeclaredField("mPercent");
        f.setAccessible(true);
        return f.getInt(row(lv, pos).findViewById(R.id.item_spv_percent));
    }

    /** Taps day d on a month page of the calendar (geometry of CalendarView.dims()). */
    private static void tapDay(CalendarView cal, int d) throws Exception {
        // i counts days from the start of the week that holds the month's first day, giving column
        // i % 7 and row i / 7. For example, if the month begins third in its week and d is the
        // 10th, i = 2 + 9 = 11: column 4, row 1.
        int i = d - STimestamp.getWeekBeginDepoch(STimestamp.getMonthBeginDepoch(d));
        float pad = SScreen.dpToPx(5);
        // Column width is the inner width minus 5 dp on each side, split into seven. Rows are 36
        // dp high under a 30 dp heading, and the tap aims at the centre of the cell.
        float cw = (cal.getWidth() - cal.getPaddingLeft() - cal.getPaddingRight() - 2 * pad) / 7;
        float x = cal.getPaddingLeft() + pad + (i % 7 + 0.5f) * cw;
        float y = cal.getPaddingTop() + SScreen.dpToPx(30) + (i / 7 + 0.5f) * SScreen.dpToPx(36);
        // A down and an up at the same point, with no time between them, form a tap.
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestUtil.settle();
    }
}
