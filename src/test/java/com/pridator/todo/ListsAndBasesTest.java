/*
 * Runs the real screens under Robolectric to check the list views and screen behaviour: card
 * paging and the hint, one pick per grid in the icon picker, the plan note text input, pick-order
 * category sorting, the plan list's empty view and tail row, reloading today on a new day, and the
 * Me tab dot. setUp resets shared state through TestUtil, pins the wall clock, starts MainActivity
 * and waits until DataController has its categories loaded. DataController calls report back
 * through callbacks, so get() blocks until the callback has run, and frames() drains the posted UI
 * work. List helpers read through the RecyclerView held as each SListView's first child, and
 * selection is read from SListView's private mItems by reflection.
 */
package com.pridator.todo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's list views (items, types, selection, paging, empty view) and the screen bases' rules; jobs 2, 4, 11, 12, 15, 22, 23, 28. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pridator.todo", "com.velsadex.slib"})
public class ListsAndBasesTest {
    // Kept so the tests can pause and resume MainActivity to exercise its return-to-screen paths.
    private ActivityController<MainActivity> mCtl;
    private MainActivity mMain;
    private DataController mDc;
    // The day number at the pinned clock; the plans are dated relative to it.
    private int mToday;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        // A fixed wall clock makes mToday known in advance, and ShadowSystemClock.advanceBy later
        // moves it by whole days.
        SystemClock.setCurrentTimeMillis(1773144000000L); // 2026-03-10 12:00 UTC
        mCtl = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mCtl.get();
        mDc = DataController.major(mMain);
        // plan() reads category index 1, so the category list has to be loaded before any test
        // runs.
        TestUtil.waitFor(mDc::categoriesReady);
        frames();
        mToday = STimestamp.getDepoch();
    }

    @Test
    public void cardsPageInOnScrollAndHintComesWithTheEmptyPage() throws Exception {
        // Inserts 17 card rows straight into the app's database, bypassing DataController; depoch
        // rises with i, so P0 has the lowest day.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mMain.getDatabasePath("fmk.mtodo").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < 17; i++) {
            db.execSQL("INSERT INTO cards (img, phr, reason, achieve, depoch, created_at) VALUES ('', ?, 0, 1, ?, 0)",
                    new Object[]{"P" + i, 18000 + i});
        }
        db.close();
        CardsActivity act = Robolectric.buildActivity(CardsActivity.class).setup().get();
        frames();
        CardGridView lv = act.findViewById(R.id.slv_card_list);
        TextView hint = act.findViewById(R.id.tv_card_hint);
        int first = rows(lv);
        // The first load fills either one or two pages of 8 rows, and while more pages may come
        // the hint stays empty.
        assertTrue("rows " + first, first == 8 || first == 16);
        assertEquals("", hint.getText().toString());
        // Scrolling to the last row asks for the next page; at most three tries, stopping once 20
        // rows are present.
        for (int i = 0; i < 3 && rows(lv) < 20; i++) {
            lv.scrollToPosition(rows(lv) - 1);
            frames();
        }
        assertEquals(20, rows(lv));
        // Row 19 has to be scrolled into view before row() can find its view holder.
        lv.scrollToPosition(19);
        frames();
        assertEquals("P0", text(lv, 19, R.id.item_tv_phr));
        // The hint text arrives asynchronously, once the last page has come back, so it is polled
        // rather than read once.
        TestUtil.waitFor(() -> hint.getText().toString().endsWith("20 cards collected"));
    }

    @Test
    public void iconPickerKeepsOnePickPerGridAndBackCancelsIt() throws Exception {
        mMain.findViewById(R.id.sib_main_top_btn).performClick();
        frames();
        // The picks before any change, compared again after the picker is reopened.
        Dialog d = openIconPicker();
        List<Integer> icon = selected(d.findViewById(R.id.pli_dlg_slv_icons));
        List<Integer> color = selected(d.findViewById(R.id.pli_dlg_slv_colors));
        for (int id : new int[]{R.id.pli_dlg_slv_icons, R.id.pli_dlg_slv_colors}) {
            SListView grid = d.findViewById(id);
            // Tapping another cell moves the single pick to it, so each grid still has exactly one
            // selected position.
            assertEquals(List.of(pickOther(grid)), selected(grid));
        }
        // Back cancels the picker, so reopening it must show the original picks, not the tapped
        // ones.
        back(d);
        frames();
        assertNull(dialog(mMain, "PlanIconDialog"));
        d = openIconPicker();
        assertEquals(icon, selected(d.findViewById(R.id.pli_dlg_slv_icons)));
        assertEquals(color, selected(d.findViewById(R.id.pli_dlg_slv_colors)));
        back(d);
        frames();
        // Closing the plan dialog with back saves nothing, so the plan count stays 0.
        back(dialog(mMain, "EditPlanDialog").getDialog());
        frames();
        assertNull(dialog(mMain, "EditPlanDialog"));
        assertEquals(0, planCount());
    }

    @Test
    public void noteComesBackFromTextInputOnlyWhenDone() throws Exception {
        mMain.findViewById(R.id.sib_main_top_btn).performClick();
        frames();
        Dialog d = dialog(mMain, "EditPlanDialog").getDialog();
        TextView note = d.findViewById(R.id.epl_dlg_stb_note);
        // The first pass saves "bring slides" with done; the second types "other" and cancels,
        // which must leave the note unchanged.
        for (boolean done : new boolean[]{true, false}) {
            note.performClick();
            // The note tap starts STextInputActivity for a result; the test builds that activity
            // from the captured intent and hands its result back with receiveResult.
            Intent it = shadowOf(mMain).peekNextStartedActivityForResult().intent;
            STextInputActivity input = Robolectric.buildActivity(STextInputActivity.class, it).setup().get();
            ((EditText) input.findViewById(com.velsadex.slib.R.id.slib_ati_et_text)).setText(done ? "bring slides" : "other");
            input.findViewById(done ? com.velsadex.slib.R.id.slib_ati_tv_done : com.velsadex.slib.R.id.slib_ati_tv_cancel).performClick();
            assertTrue(input.isFinishing());
            shadowOf(mMain).receiveResult(it, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
            // Removes the handled start from the queue so the next pass peeks at its own request.
            shadowOf(mMain).getNextStartedActivityForResult();
            frames();
            assertEquals("bring slides", note.getText().toString());
        }
    }

    @Test
    public void categoryPicksTakeSnInPickOrderAndRowTapOnlyEdits() throws Exception {
        CategoryActivity act = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        frames();
        CategoryListView lv = act.findViewById(R.id.slv_cate_list);
        // The first tap of this button enters the pick mode; the second tap, further down, leaves
        // it and saves the order.
        act.findViewById(R.id.stb_cate_opt).performClick();
        frames();
        List<String> n = names(lv);
        assertEquals(List.of(), selected(lv));
        // Picking row 2 moves it to the top: the order becomes 2, 0, 1, 3, with the four
        // categories the test expects.
        sn(lv, 2);
        assertEquals(List.of(n.get(2), n.get(0), n.get(1), n.get(3)), names(lv));
        // A second pick goes right after the first, and its row shows pick number 2.
        sn(lv, 3);
        assertEquals(List.of(n.get(2), n.get(3), n.get(0), n.get(1)), names(lv));
        assertEquals(List.of(0, 1), selected(lv));
        assertEquals("2", text(lv, 1, R.id.item_tv_sn));
        // Un-picking the first picked row moves it to the end and leaves only the other pick
        // selected.
        sn(lv, 0);
        assertEquals(List.of(n.get(3), n.get(0), n.get(1), n.get(2)), names(lv));
        assertEquals(List.of(0), selected(lv));

        // A plain row tap opens EditCategoryDialog and leaves the picks unchanged.
        row(lv, 1).performClick();
        frames();
        assertEquals(List.of(0), selected(lv));
        back(dialog(act, "EditCategoryDialog").getDialog());
        frames();
        assertNull(dialog(act, "EditCategoryDialog"));

        act.findViewById(R.id.stb_cate_opt).performClick();
        frames();
        List<String> saved = new ArrayList<>();
        // After the mode is closed, DataController returns the categories in the new order.
        for (Category c : mDc.getCategories(false)) saved.add(c.getName());
        assertEquals(List.of(n.get(3), n.get(0), n.get(1), n.get(2)), saved);
    }

    @Test
    public void planListKeepsTailMarginShowsEmptyAfterLastDeleteAndFinishedOnlyRows() throws Exception {
        QPlan alpha = plan("Alpha", mToday);
        tab(1);
        PlanListView lv = mMain.findViewById(R.id.slv_plan_list);
        // The SListView's second child is its empty view.
        View empty = lv.getChildAt(1);
        // Besides the plan itself, the list has a tail row that is a bare View, not a ViewGroup.
        assertEquals(2, rows(lv));
        assertFalse(row(lv, 1) instanceof ViewGroup);
        assertEquals(View.GONE, empty.getVisibility());
        row(lv, 0).performClick();
        frames();
        ((ViewGroup) mMain.findViewById(R.id.mom_plan_menu)).getChildAt(2).performClick();
        frames();
        mMain.findViewById(R.id.slib_pw_tv_btn1).performClick();
        frames();
        // Once the last plan is gone, the tail row goes too, and the empty view shows the
        // not-found text.
        assertEquals(0, rows(lv));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mMain.getString(R.string.not_found_plan), ((TextView) empty).getText().toString());

        QPlan gamma = plan("Gamma", mToday);
        // Fetches today's task of the new plan and marks it done, so the plan has only finished
        // work.
        QTask t = get(cb -> mDc.queryPlanTask(gamma.id, mToday, cb::accept));
        t.doneAt = STimestamp.getCurEpoch();
        this.<Object>get(cb -> mDc.saveTask(t, () -> cb.accept(null)));
        // Switching away and back reloads the plan list.
        tab(0);
        tab(1);
        assertEquals(3, rows(lv));
        // Three rows now: the first carries item_tv_num and the second has no item_tv_title.
        assertNotNull(row(lv, 0).findViewById(R.id.item_tv_num));
        assertNull(row(lv, 1).findViewById(R.id.item_tv_title));
        assertEquals(View.GONE, empty.getVisibility());
        // The deleted plan no longer loads, so the delete reached storage.
        assertNull(get(cb -> mDc.queryPlan(alpha.id, cb::accept)));
    }

    @Test
    public void newDayOnReturnOrByTheMinuteTimerReloadsToday() throws Exception {
        // A plan starting tomorrow leaves today's list empty, so its empty view (child 1) is
        // visible.
        plan("Later", mToday + 1);
        mCtl.pause().resume();
        frames();
        CatTasksListView list = mMain.findViewById(R.id.slv_today_list);
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());
        mCtl.pause();
        // The day passes while MainActivity is paused; resuming must switch the title bar and list
        // to the new day.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        mCtl.resume();
        frames();
        assertEquals(STimestamp.getDepochDateString(mToday + 1, true), barTitle());
        assertTrue(shows(list, "Later"));
        assertNotEquals(View.VISIBLE, list.getChildAt(1).getVisibility());

        // The next day is crossed without any lifecycle call; idling 61 seconds covers at least
        // one full minute, long enough for the minute timer to fire and reload.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        frames();
        assertEquals(STimestamp.getDepochDateString(mToday + 2, true), barTitle());
    }

    @Test
    public void meTabDotStaysUntilFaqAndAuthorsWorksAreSeen() throws Exception {
        tab(3);
        View dot = mMain.findViewById(R.id.v_main_red_dot);
        // The dot stays visible until both the FAQ and the authors' works entries have been
        // opened.
        assertEquals(View.VISIBLE, dot.getVisibility());
        mMain.findViewById(R.id.lay_me_faq).performClick();
        mMain.findViewById(R.id.lay_me_authors_works).performClick();
        mCtl.pause().resume();
        frames();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // A new MainActivity also hides the dot, so the seen state outlives the activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.v_main_red_dot).getVisibility());
    }

    // ---- plumbing ----

    private QPlan plan(String title, int begin) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        // Uses a copy of the second loaded category; the plan is dated to a single day with
        // reminders off.
        p.category = new Category(mDc.getCategories(false).get(1));
        p.icon = 1;
        p.setColor(1);
        p.begin = begin;
        p.end = begin;
        p.remind = false;
        // Waits for the add callback; callers later use p.id for queries.
        this.<Object>get(cb -> mDc.addPlan(p, () -> cb.accept(null)));
        return p;
    }

    private Dialog openIconPicker() throws Exception {
        // Tapping the demo area closes EditPlanDialog and shows PlanIconDialog in its place.
        dialog(mMain, "EditPlanDialog").getDialog().findViewById(R.id.epl_dlg_lay_demo).performClick();
        frames();
        assertNull(dialog(mMain, "EditPlanDialog"));
        return dialog(mMain, "PlanIconDialog").getDialog();
    }

    private int planCount() throws Exception {
        List<QPlan> l = get(cb -> mDc.queryPlanList(false, null, 0, 0, cb::accept));
        // A null list counts as no plans.
        return l == null ? 0 : l.size();
    }

    private <T> T get(java.util.function.Consumer<java.util.function.Consumer<T>> action) throws Exception {
        // box[1] marks that the callback ran, separately from the value, so a null result such as
        // a deleted plan still ends the wait.
        Object[] box = {null, null};
        action.accept(v -> { box[0] = v; box[1] = true; });
        TestUtil.waitFor(() -> box[1] != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    private void tab(int i) throws Exception {
        ((ViewGroup) mMain.findViewById(R.id.lay_main_tabs)).getChildAt(i).performClick();
        frames();
    }

    private String barTitle() {
        return ((TextView) mMain.findViewById(R.id.ctb_today_bar).findViewById(R.id.tv_cbv_title)).getText().toString();
    }

    private static void frames() throws InterruptedException {
        // Three rounds of TestUtil.settle and a 50 ms main-looper idle, so work that posts further
        // work also gets to run.
        for (int i = 0; i < 3; i++) {
            TestUtil.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps a laid-out cell other than the selected one; returns its position. */
    private static int pickOther(SListView lv) throws Exception {
        // Only one selection may exist; the scan covers laid-out cells only and fails if none
        // other is on screen.
        assertEquals(1, selected(lv).size());
        RecyclerView rv = (RecyclerView) lv.getChildAt(0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            int pos = rv.getChildAdapterPosition(rv.getChildAt(i));
            if (pos != selected(lv).get(0)) {
                rv.getChildAt(i).performClick();
                frames();
                return pos;
            }
        }
        throw new AssertionError("no other cell");
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> selected(SListView lv) throws Exception {
        // SListView's private mItems is read by reflection; the returned positions are indexes
        // into that list.
        Field f = SListView.class.getDeclaredField("mItems");
        f.setAccessible(true);
        List<Integer> out = new ArrayList<>();
        List<SListView.Item> items = (List<SListView.Item>) f.get(lv);
        for (int i = 0; i < items.size(); i++) if (items.get(i).isSelected()) out.add(i);
        return out;
    }

    private static void sn(SListView lv, int pos) throws Exception {
        row(lv, pos).findViewById(R.id.item_lay_sn).performClick();
        frames();
    }

    private static List<String> names(SListView lv) {
        String[] out = new String[rows(lv)];
        for (int i = 0; i < out.length; i++) out[i] = text(lv, i, R.id.item_tv_name);
        return Arrays.asList(out);
    }

    private static View row(SListView lv, int pos) {
        // A short idle lets pending layout bind rows; findViewHolderForAdapterPosition finds
        // laid-out positions only, so callers must scroll a far row into view first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) lv.getChildAt(0)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int rows(SListView lv) {
        // Counts adapter items, which include non-data rows such as the plan list's tail row.
        return ((RecyclerView) lv.getChildAt(0)).getAdapter().getItemCount();
    }

    private static String text(SListView lv, int pos, int id) {
        return ((TextView) row(lv, pos).findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(FragmentActivity act, String tag) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // Both key events are sent because a Dialog acts on back at the key-up, after seeing the
    // key-down.
    private static void back(Dialog d) {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean shows(View v, String s) {
        // Hidden subtrees are skipped, so only visible text counts, and a TextView has to match
        // the whole string.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }
}
