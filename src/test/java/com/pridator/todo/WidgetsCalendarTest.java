/*
 * Robolectric tests that drive MainActivity and its plan dialogs, then check what the calendar and
 * bubble views show. Each test sets the clock before startMain(), because STimestamp reads the
 * current time. It then adds plans through DataController and waits on their callbacks. Calendars
 * are drawn into Drawn, a Canvas that records each text and dot with the origin of the cell it
 * falls in. Assertions are made on those records, and taps are sent back at the recorded
 * positions. idle() advances the main looper by 600 ms so that clicks, fades and slides run to
 * their end.
 */
package com.pridator.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SDCBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/** Calendar, bubble, prompt and picker rules through the app's views (jobs 5, 9, 12, 18). */
@RunWith(RobolectricTestRunner.class)
// STimestamp reads System.currentTimeMillis(): instrumented, it follows SystemClock.setCurrentTimeMillis.
@Config(instrumentedPackages = "com.velsadex.slib.calendar.STimestamp")
public class WidgetsCalendarTest {
    @Before
    public void setUp() throws Exception {
        // Clears the singletons and statics left by the previous test, so each test starts from a
        // new application and database.
        TestUtil.reset();
    }

    private static void setToday(int month, int day) {
        // The month is zero-based, as callers pass Calendar constants, whereas
        // STimestamp.getDepoch and month() below take 1 for January.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, month, day, 12, 0).getTimeInMillis());
    }

    private MainActivity startMain() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Categories load in the background, so the activity is only usable once DataController
        // reports them ready; settle() then lets the results posted after that finish.
        TestUtil.waitFor(() -> DataController.major(act).categoriesReady());
        TestUtil.settle();
        return act;
    }

    /** What a calendar draws: each text and dot with the origin of the cell it lies in. */
    private static class Drawn extends Canvas {
        final List<Object[]> texts = new ArrayList<>();
        final List<Object[]> dots = new ArrayList<>();
        /**
         * Running sum of translate() calls, which is the cell origin for anything drawn now; only
         * translation is tracked, so any scaling the view applies is not reflected.
         */
        private float mX, mY;
        private final ArrayList<float[]> mStack = new ArrayList<>();

        Drawn() {
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        /**
         * save and restore push and pop the tracked origin together with the real canvas state, so
         * a cell's translate does not carry into the next cell.
         */
        @Override public int save() { mStack.add(new float[]{mX, mY}); return super.save(); }
        @Override public void restore() { float[] p = mStack.remove(mStack.size() - 1); mX = p[0]; mY = p[1]; super.restore(); }
        @Override public void translate(float dx, float dy) { mX += dx; mY += dy; super.translate(dx, dy); }
        @Override public void drawText(String text, float x, float y, Paint paint) {
            // Records {text, originX, originY, x, y} without calling super, so nothing is painted;
            // the bitmap only backs the save, restore and translate calls.
            texts.add(new Object[]{text, mX, mY, x, y});
        }
        @Override public void drawCircle(float cx, float cy, float r, Paint paint) {
            // Circles and round rects are both recorded as {originX, originY, colour}, so a status
            // dot and a cell background look the same to mark().
            dots.add(new Object[]{mX, mY, paint.getColor()});
        }
        @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            dots.add(new Object[]{mX, mY, paint.getColor()});
        }

        /** Day texts (after the 7 weekday names) in drawing order. */
        List<Object[]> days() {
            // Assumes the calendar draws its 7 weekday names before any day number.
            return texts.subList(7, texts.size());
        }

        Object[] day(String text) {
            // Returns the first match in drawing order, so a name such as "Sat" finds the header
            // label rather than a day.
            for (Object[] t : texts) if (t[0].equals(text)) return t;
            throw new AssertionError("no day " + text + " in " + days().size());
        }

        int col(String text) {
            Object[] t = day(text);
            // Finds the column by matching the cell's x origin against those of the weekday names.
            // For example, 1 Dec 2026 is a Tuesday, so with "Sun" first it matches index 2. It
            // returns -1 if no header shares the origin.
            for (int i = 0; i < 7; i++) if (texts.get(i)[1].equals(t[1])) return i;
            return -1;
        }

        int rows() {
            Set<Object> ys = new HashSet<>();
            // Counts the distinct y origins of the day cells. December 2026 starts in column 2 and
            // fills cells 2 to 32, which gives 5 rows.
            for (Object[] t : days()) ys.add(t[2]);
            return ys.size();
        }

        /** Colour of the last dot or cell background drawn in the day's cell. */
        int mark(String text) {
            Object[] t = day(text);
            int color = -1;
            // Keeps the last matching record and returns -1 when nothing was drawn in the cell.
            // The tests' expected 0 therefore means a shape was drawn there in a fully transparent
            // colour.
            for (Object[] m : dots) if (m[0].equals(t[1]) && m[1].equals(t[2])) color = (int) m[2];
            return color;
        }

        /** Taps the calendar where the day's number was drawn. */
        void tap(View cal, String text) {
            Object[] t = day(text);
            // Cell origin plus the text's drawing point gives the tap position in the calendar's
            // own coordinates.
            float x = (float) t[1] + (float) t[3];
            float y = (float) t[2] + (float) t[4];
            long now = SystemClock.uptimeMillis();
            cal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            cal.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Down and up at the same point 50 ms apart make a tap; idle() then runs the click
            // handling.
            idle();
        }
    }

    private static Drawn draw(View v) {
        Drawn c = new Drawn();
        v.draw(c);
        return c;
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE together with its whole
     * subtree, so hidden labels never reach the list.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }


    private static void idle() {
        // 600 ms covers the fades and slides of the widgets used here, whose durations are between
        // 120 and 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String month(int year, int month) {
        // Builds the title text the app itself shows for the month, so the assertions do not
        // hard-code a format.
        return STimestamp.getDepYearMonthString(STimestamp.getDepoch(year, month, 1), false);
    }

    private static void await(Consumer<Runnable> op) throws Exception {
        // op gets a completion Runnable; waitFor pumps the main looper until it runs, and fails
        // after about 5 seconds.
        boolean[] done = {false};
        op.accept(() -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
    }

    private static QPlan addPlan(MainActivity act, String title, int begin, int end, int repeat) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        p.begin = begin;
        p.end = end;
        p.repeat = repeat;
        // One-off plans (repeat 0) get repeatVal 0; repeating ones get an interval of 1. Reminders
        // are off so no alarms are scheduled.
        p.repeatVal = repeat == 0 ? 0 : 1;
        p.remind = false;
        await(cb -> DataController.major(act).addPlan(p, cb::run));
        return p;
    }

    /** Marks the plan's task of day d done, as a row's check button does. */
    private static void markDone(MainActivity act, QPlan p, int d) throws Exception {
        QTask[] task = {null};
        await(cb -> DataController.major(act).queryPlanTask(p.id, d, t -> { task[0] = t; cb.run(); }));
        // Marks the task done at the current clock time. If the query found no task for day d,
        // task[0] is null and this line throws.
        task[0].doneAt = STimestamp.getCurEpoch();
        await(cb -> DataController.major(act).saveTask(task[0], cb::run));
        TestUtil.settle();
    }

    private static int color(View v, int resId) {
        return ContextCompat.getColor(v.getContext(), resId);
    }

    @Test
    public void todayCalendarShowsMonthPagesWithStatusDots() throws Exception {
        setToday(Calendar.DECEMBER, 15);
        int today = STimestamp.getDepoch();
        MainActivity act = startMain();
        // A daily plan from 1 Sept 2026. Its task on the 14th is done, so the 14th gets the
        // all-done dot. On the 15th, Walk is open while Gym is done, which gives the partial dot.
        QPlan daily = addPlan(act, "Walk", STimestamp.getDepoch(2026, 9, 1), STimestamp.depNull(), 1);
        markDone(act, daily, today - 1);
        addPlan(act, "Dentist", today - 5, today - 5, 0);
        markDone(act, addPlan(act, "Gym", today, today, 0), today);
        CalendarBar bar = act.findViewById(R.id.ctb_today_bar);
        SCalendarView cal = bar.findViewById(R.id.cal_cbv_calendar);

        click(bar, R.id.tv_cbv_title);
        assertEquals(month(2026, 12), text(bar, R.id.tv_cbv_title));
        Drawn d = draw(cal);
        assertEquals("Sun", d.texts.get(0)[0]);
        assertEquals(31, d.days().size());
        assertEquals("1", d.days().get(0)[0]);
        assertEquals(2, d.col("1"));
        assertEquals(4, d.col("31"));
        assertEquals(5, d.rows());
        assertEquals(color(cal, R.color.colorAllDoneDot), d.mark("14"));
        assertEquals(color(cal, R.color.colorPartialDot), d.mark("15"));
        // Dentist on the 10th was never done, so that day shows the none dot. The 16th is in the
        // future and gets a transparent mark.
        assertEquals(color(cal, R.color.colorNoneDot), d.mark("10"));
        assertEquals(0, d.mark("16"));

        click(bar, R.id.iv_cbv_next);
        assertEquals(month(2027, 1), text(bar, R.id.tv_cbv_title));
        d = draw(cal);
        // 1 Jan 2027 is a Friday, column 5. With 31 days that fills cells 5 to 35, which is 6
        // rows.
        assertEquals(5, d.col("1"));
        assertEquals(6, d.rows());

        // A page whose statuses are not loaded yet is drawn again once they arrive.
        for (int i = 0; i < 3; i++) click(bar, R.id.iv_cbv_prev);
        TestUtil.settle();
        Field f = SDCBase.class.getDeclaredField("sExecutor");
        f.setAccessible(true);
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) f.get(null)).execute(() -> {
            try { gate.await(); } catch (InterruptedException e) { }
        });
        try {
            click(bar, R.id.iv_cbv_prev);
            assertEquals(month(2026, 9), text(bar, R.id.tv_cbv_title));
            assertEquals(0, draw(cal).mark("10"));
            // While the load is held back, nothing has yet asked the calendar to redraw.
            assertFalse(cal.isDirty());
        } finally {
            // The latch is released in finally so that a failed assertion does not leave the
            // executor blocked.
            gate.countDown();
        }
        TestUtil.settle();
        // Once the statuses arrive the view is invalidated and the 10th shows the none dot,
        // because the daily plan's task there is open.
        assertTrue(cal.isDirty());
        assertEquals(color(cal, R.color.colorNoneDot), draw(cal).mark("10"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogTopBackgroundFillsANewSize() {
        DlgTopBgView v = new DlgTopBgView(org.robolectric.RuntimeEnvironment.getApplication());
        v.setColor(Color.RED);
        // Laid out at height 50 and then 100. The pixel at y 90 exists only in the second size, so
        // it shows whether the fill follows the new bounds. Native graphics mode makes the bitmap
        // hold real pixels.
        v.layout(0, 0, 100, 50);
        v.layout(0, 0, 100, 100);
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        assertEquals(Color.RED, bmp.getPixel(50, 90));
    }

    @Test
    public void pathCalendarWeekPageSwipesReturnsAndTurnsToMonth() throws Exception {
        setToday(Calendar.DECEMBER, 30);
        MainActivity act = startMain();
        click(act.getWindow().getDecorView(), R.id.lay_main_tab3);
        TestUtil.settle();
        PathCalendarBar bar = act.findViewById(R.id.pcb_path_bar);
        SCalendarView cal = bar.findViewById(R.id.cal_pcb_calendar);
        View ret = bar.findViewById(R.id.iv_pcb_return);
        assertEquals(month(2026, 12), text(bar, R.id.tv_pcb_title));
        Drawn d = draw(cal);
        List<String> week = new ArrayList<>();
        for (Object[] t : d.days()) week.add((String) t[0]);
        // 30 Dec 2026 is a Wednesday, so its week page runs from Sunday the 27th into January.
        assertEquals(Arrays.asList("27", "28", "29", "30", "31", "1", "2"), week);
        assertEquals(5, d.col("1"));

        d.tap(cal, "1");
        assertEquals(STimestamp.getDepoch(2027, 1, 1), cal.getSelectedDepoch());
        // A leftward swipe turns to the next week, starting 3 Jan 2027. The title follows the new
        // month and the return button appears.
        swipe(cal, -200);
        assertEquals(month(2027, 1), text(bar, R.id.tv_pcb_title));
        assertEquals("3", draw(cal).days().get(0)[0]);
        assertEquals(View.VISIBLE, ret.getVisibility());
        click(bar, R.id.iv_pcb_return);
        assertEquals(month(2026, 12), text(bar, R.id.tv_pcb_title));
        assertEquals(View.GONE, ret.getVisibility());
        // Taps the "Sat" header label, which lies in the Saturday column; the expected selection
        // is Saturday 2 Jan of the current week.
        d.tap(cal, "Sat");
        assertEquals(STimestamp.getDepoch(2027, 1, 2), cal.getSelectedDepoch());

        click(bar, R.id.sib_pcb_btn);
        assertFalse(cal.isWeekMode());
        // Leaving week mode shows the month of the selected day, January 2027, as a full page of 6
        // rows.
        assertEquals(month(2027, 1), text(bar, R.id.tv_pcb_title));
        d = draw(cal);
        assertEquals(31, d.days().size());
        assertEquals(6, d.rows());
    }

    private static void swipe(View cal, float dx) {
        float y = cal.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, y, 0));
        for (int i = 1; i <= 4; i++) {
            cal.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 260 + dx * i / 4, y, 0));
        }
        cal.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 260 + dx, y, 0));
        idle();
    }

    private static Dialog dialog(MainActivity act, String tag) throws Exception {
        // The dialog fragment is added asynchronously; idle() then lets its dialog be created and
        // shown.
        TestUtil.waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
        idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void planDetailsReviewCalendarKeepsToPlanRangeAndBubbles() throws Exception {
        setToday(Calendar.DECEMBER, 15);
        int today = STimestamp.getDepoch();
        MainActivity act = startMain();
        // The daily plan runs from 3 to 20 Dec and its task on the 10th is done. The long title is
        // there to give the title bubble something to show.
        QPlan run = addPlan(act, "Run", today - 12, today + 5, 1);
        run.note = "Bring water";
        run.title = "Run along the river to the old bridge and back again before breakfast";
        markDone(act, run, today - 5);
        ViewPlanDialog.showDialog(act, run, false, null);
        Dialog dlg = dialog(act, "ViewPlanDialog");
        TestUtil.settle();
        idle();
        SCalendarView cal = dlg.findViewById(R.id.vpl_dlg_rcv_cal);
        Drawn d = draw(cal);
        assertEquals(2, d.col("1"));
        assertEquals(color(cal, R.color.colorAllDoneDot), d.mark("10"));
        // The 11th is past and its task is open, yet the review calendar is expected to draw no
        // coloured mark there.
        assertEquals(0, d.mark("11"));
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_sib_prev);
        assertEquals(month(2026, 12), text(dlg.getWindow().getDecorView(), R.id.vpl_dlg_tv_ym));
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_sib_next);
        // The plan lies wholly inside December, so both prev and next leave the page on December.
        assertEquals(month(2026, 12), text(dlg.getWindow().getDecorView(), R.id.vpl_dlg_tv_ym));

        NotesBubble notes = dlg.findViewById(R.id.vpl_dlg_ntb_bub);
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_iv_notes);
        assertTrue(notes.isShowing());
        assertEquals("Bring water", text(notes, R.id.stv_ntb_note));
        d.tap(cal, "2");
        d.tap(cal, "16");
        // The 2nd is before the plan begins and the 16th is after today. Tapping them leaves no
        // day selected and closes the open notes bubble.
        assertTrue(STimestamp.isDepNull(cal.getSelectedDepoch()));
        assertFalse(notes.isShowing());
        d.tap(cal, "10");
        assertEquals(today - 5, cal.getSelectedDepoch());
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_iv_notes);
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_iv_notes);
        // Two taps on the notes icon open the bubble and close it again.
        assertFalse(notes.isShowing());

        TitleBubble title = dlg.findViewById(R.id.vpl_dlg_ttb_bub);
        click(dlg.getWindow().getDecorView(), R.id.vpl_dlg_stv_title);
        assertTrue(title.isShowing());
        assertEquals(run.title, text(title, R.id.tv_ttb_title));
        // Tapping the title bubble itself closes it.
        title.performClick();
        assertFalse(title.isShowing());
    }

    @Test
    public void planEditorBubblesTogglePickerBoundsAndPromptMask() throws Exception {
        setToday(Calendar.DECEMBER, 15);
        int today = STimestamp.getDepoch();
        MainActivity act = startMain();
        QPlan plan = addPlan(act, "Read", today, today + 3, 0);
        plan.remind = true;
        plan.remindTone = 3;
        boolean[] cancelled = {false};
        EditPlanDialog.showDialog(act, plan, new EditPlanDialog.EventHandler() {
            @Override public void onCancel() { cancelled[0] = true; }
            @Override public void onDone(QPlan p) { }
            @Override public void onSetIcon(QPlan p) { }
            @Override public void onDeleted() { }
        });
        Dialog dlg = dialog(act, "EditPlanDialog");
        View root = dlg.getWindow().getDecorView();

        CategoryBubble catBub = dlg.findViewById(R.id.epl_dlg_cat_bub);
        RepeatBubble repBub = dlg.findViewById(R.id.epl_dlg_repeat_bub);
        click(root, R.id.epl_dlg_lay_repeat);
        assertTrue(repBub.isShowing());
        click(root, R.id.epl_dlg_tv_category);
        // Opening the category bubble closes the repeat bubble, so at most one of them shows.
        assertFalse(repBub.isShowing());
        assertTrue(catBub.isShowing());
        assertTrue(texts(catBub).contains(DataController.major(act).getCategories(true).get(0).getName()));
        click(root, R.id.epl_dlg_tv_category);
        assertFalse(catBub.isShowing());

        click(root, R.id.epl_dlg_lay_begin);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2026, dp.getDatePicker().getYear());
        assertEquals(15, dp.getDatePicker().getDayOfMonth());
        dp.dismiss();
        click(root, R.id.epl_dlg_lay_end);
        dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(18, dp.getDatePicker().getDayOfMonth());
        // The end picker cannot go before the day after the begin date. STimestamp gives seconds,
        // and DatePicker takes milliseconds.
        assertEquals(STimestamp.getDayBeginEpoch(today + 1) * 1000, dp.getDatePicker().getMinDate());
        dp.dismiss();

        click(root, R.id.epl_dlg_lay_ringtone);
        NumberPicker np = ShadowDialog.getLatestDialog().findViewById(com.velsadex.slib.R.id.slib_npd_np_picker);
        assertEquals(3, np.getValue());
        // The ringtone picker lists every tone id and starts at the plan's remindTone, which is 3.
        assertEquals(Configs.getToneIdArray().length - 1, np.getMaxValue());
        assertEquals(act.getString(Configs.getToneName(1)), np.getDisplayedValues()[1]);
        ShadowDialog.getLatestDialog().dismiss();

        ViewGroup body = dlg.findViewById(R.id.epl_dlg_lay_body);
        int children = body.getChildCount();
        click(root, R.id.epl_dlg_stb_del);
        // The delete button adds one child to the body, and tapping that child removes it while
        // the dialog stays open.
        assertEquals(children + 1, body.getChildCount());
        body.getChildAt(children).performClick();
        assertEquals(children, body.getChildCount());
        assertTrue(dlg.isShowing());
        click(root, R.id.epl_dlg_stb_del);
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With the delete prompt shown again, Back removes it and also cancels the dialog, which
        // calls onCancel.
        idle();
        assertEquals(children, body.getChildCount());
        assertTrue(cancelled[0]);
        assertFalse(dlg.isShowing());
    }
}
