/*
 * Drives DataController under Robolectric through its asynchronous callbacks, then checks the
 * results directly in the plans, records, stats and categories tables. Each test starts from
 * TestUtil.reset() and a fake clock set by setClock(), and mToday is read from that clock. Moving
 * the clock forward and calling prepare() again simulates a new day. act() and await() turn the
 * callback APIs into blocking calls by waiting with TestUtil.waitFor until the callback has run.
 * sql() opens the app database read-only for each check. The last test goes through MainActivity's
 * dialogs instead of calling the controller directly.
 */
package com.pridator.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.calendar.SStatusController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SDCBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;

/** The data jobs (JOBS.md 3, 6, 10, 12, 14, 16, 17, 21-25) through DataController as the app calls it. */
@RunWith(RobolectricTestRunner.class)
// STimestamp is instrumented so that its System.currentTimeMillis follows the Robolectric clock
@Config(instrumentedPackages = "com.velsadex.slib.calendar")
public class DataControllerTest {
    private Context mCtx;
    private DataController mDc;
    /**
     * Day number of the first test day under the fake clock. Every date below is written as an
     * offset from it.
     */
    private int mToday;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        // The clock is fixed before mToday is read, so every offset refers to the same day.
        setClock(0, 9, 0);
        mCtx = RuntimeEnvironment.getApplication();
        mDc = DataController.major(mCtx);
        mToday = STimestamp.getDepoch();
    }

    @Test
    public void firstStartSeedsAndEachNewDayChecksInOnce() throws Exception {
        // The first prepare seeds four categories, with the check-in category first, plus the
        // cards checked below.
        prepare();
        List<Category> cats = mDc.getCategories(false);
        assertEquals(4, cats.size());
        assertEquals("$CHKIN$", cats.get(0).name);
        assertEquals(Category.PATTERN_CHECK_INS, cats.get(0).pattern);
        assertEquals(4, sql("SELECT COUNT(*) FROM categories"));
        // Pages of two: offset 0 returns two cards and offset 2 returns one, three cards in all.
        List<Card> cards = this.<List<Card>>await(cb -> mDc.queryCards(0, 2, cb::accept));
        assertEquals(2, cards.size());
        assertEquals(18915, cards.get(0).depoch);
        assertEquals(1, this.<List<Card>>await(cb -> mDc.queryCards(2, 2, cb::accept)).size());

        // A daily plan begun two days ago gets one record per day up to today, three in all, each
        // counted once as planned in stats.
        QPlan daily = addPlan("daily", cats.get(1), mToday - 2, mToday - 2, 1, 1);
        // A one-time plan spanning yesterday to five days ahead gets a single record, on its begin
        // day.
        QPlan once = addPlan("once", cats.get(2), mToday - 1, mToday + 5, 0, 0);
        assertEquals(3, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", daily.id));
        assertEquals(3, sql("SELECT SUM(planned) FROM stats WHERE plan_id=?", daily.id));
        assertEquals(mToday - 1, sql("SELECT depoch FROM records WHERE plan_id=?", once.id));

        // With the marker set to the null day, a prepare on the same day does not check in and
        // leaves the marker unchanged.
        Configs.setLastCheckInDepoch(STimestamp.depNull());
        prepare();
        assertEquals(STimestamp.depNull(), Configs.getLastCheckInDepoch());

        // On the next day, prepare checks in once: the marker moves to that day and the daily plan
        // gains exactly one record and one stats row.
        setClock(1, 9, 0);
        prepare();
        assertEquals(mToday + 1, Configs.getLastCheckInDepoch());
        assertEquals(1, sql("SELECT COUNT(*) FROM records WHERE plan_id=? AND depoch=?", daily.id, mToday + 1));
        assertEquals(1, sql("SELECT COUNT(*) FROM stats WHERE plan_id=? AND depoch=?", daily.id, mToday + 1));
        // the unfinished one-time task rolls forward to the new day
        assertEquals(mToday + 1, sql("SELECT depoch FROM records WHERE plan_id=?", once.id));
        assertEquals(1, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", once.id));

        // the widget checks in for a day the app has not seen
        setClock(2, 9, 0);
        // Asking the widget for a new day's tasks performs the check-in as well; the daily plan
        // ends with one record more than on the previous day.
        List<QTask> widget = this.<List<QTask>>await(cb -> mDc.queryWidgetTasks(mToday + 2, cb::accept));
        assertEquals(2, widget.size());
        assertEquals(mToday + 2, Configs.getLastCheckInDepoch());
        assertEquals(5, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", daily.id));
    }

    @Test
    public void addAndEditPlanRowsFollow() throws Exception {
        prepare();
        List<Category> cats = mDc.getCategories(false);
        // A one-time plan for today alone creates one record and one stats row, planned but not
        // completed.
        QPlan once = addPlan("once", cats.get(1), mToday, mToday, 0, 0);
        assertEquals(1, sql("SELECT COUNT(*) FROM records WHERE plan_id=? AND depoch=?", once.id, mToday));
        assertEquals(1, sql("SELECT COUNT(*) FROM stats WHERE plan_id=? AND cat_id=? AND planned=1 AND completed=0",
                once.id, cats.get(1).id));

        // A daily plan begun four days back yields five records and five stats rows, today
        // included.
        QPlan p = addPlan("daily", cats.get(1), mToday - 4, mToday - 4, 1, 1);
        assertEquals(5, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", p.id));
        assertEquals(5, sql("SELECT COUNT(*) FROM stats WHERE plan_id=?", p.id));

        // The edit moves begin to mToday - 2 with repeatVal 2, so only mToday - 2 and mToday keep
        // rows and the others are removed.
        QPlan e = new QPlan(p);
        e.begin = mToday - 2;
        e.end = mToday - 2;
        e.repeatVal = 2;
        // The second argument is the category id the plan had before this edit.
        act(cb -> mDc.editPlan(e, cats.get(1).id, cb));
        assertEquals(2, sql("SELECT COUNT(*) FROM records WHERE plan_id=? AND depoch IN (?,?)", p.id, mToday - 2, mToday));
        assertEquals(2, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", p.id));
        assertEquals(2, sql("SELECT COUNT(*) FROM stats WHERE plan_id=?", p.id));

        // a range that ends yesterday drops today's task; the category change moves stats and pattern
        QPlan e2 = new QPlan(e);
        e2.end = mToday - 1;
        e2.category = cats.get(0);
        act(cb -> mDc.editPlan(e2, cats.get(1).id, cb));
        assertEquals(1, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", p.id));
        assertEquals(1, sql("SELECT COUNT(*) FROM stats WHERE plan_id=? AND cat_id=?", p.id, cats.get(0).id));
        assertEquals(0, sql("SELECT COUNT(*) FROM stats WHERE plan_id=? AND cat_id<>?", p.id, cats.get(0).id));
        // The record's pattern follows the new category; cats.get(0) is the seeded check-in
        // category.
        assertEquals(1, sql("SELECT pattern FROM records WHERE plan_id=?", p.id));

        // a repeating plan made one-time keeps only its last task
        QPlan e3 = new QPlan(e2);
        e3.repeat = 0;
        e3.begin = mToday - 3;
        e3.end = mToday + 3;
        act(cb -> mDc.editPlan(e3, cats.get(0).id, cb));
        assertEquals(1, sql("SELECT COUNT(*) FROM records WHERE plan_id=?", p.id));
        // Only "once" is left in cats.get(1)'s list because this plan moved to cats.get(0), and
        // its end becomes mToday + 3.
        assertEquals("once", this.<List<QPlan>>await(cb -> mDc.queryPlanList(false, cats.get(1), 0, 0, cb::accept)).get(0).title);
        assertEquals(mToday + 3, this.<QPlan>await(cb -> mDc.queryPlan(p.id, cb::accept)).end);
    }

    @Test
    public void markDoneUndoneChangesRecordsStatsAndDayStatus() throws Exception {
        prepare();
        List<Category> cats = mDc.getCategories(false);
        // A daily plan begun yesterday, so the plan's status as of today reports two tasks with
        // one completed.
        QPlan p = addPlan("read", cats.get(1), mToday - 1, mToday - 1, 1, 1);
        QTask task = this.<QTask>await(cb -> mDc.queryPlanTask(p.id, mToday, cb::accept));
        assertNotNull(task);

        // Saving with doneAt set stamps fin_at and sets completed in stats. The day status updates
        // asynchronously, so the test waits for it.
        task.doneAt = STimestamp.getCurEpoch();
        act(cb -> mDc.saveTask(task, cb));
        assertTrue(sql("SELECT fin_at FROM records WHERE id=?", task.id) > 0);
        assertEquals(1, sql("SELECT completed FROM stats WHERE plan_id=? AND depoch=?", p.id, mToday));
        TestUtil.waitFor(() -> SStatusController.major().get(mToday) == QTask.DAY_STATUS_ALL_DONE);
        assertEquals(1, (int) this.<Integer>await(cb -> mDc.queryPlanCompletedCount(p, cb::accept)));
        int[] status = this.<int[]>await(cb -> mDc.queryPlanStatus(mToday, p.id, (t, c) -> cb.accept(new int[] {t, c})));
        assertEquals(2, status[0]);
        assertEquals(1, status[1]);

        // Clearing doneAt to STimestamp.NULL() undoes each effect: fin_at returns to 0, completed
        // to 0 and the day status to none.
        task.doneAt = STimestamp.NULL();
        act(cb -> mDc.saveTask(task, cb));
        assertEquals(0, sql("SELECT fin_at FROM records WHERE id=?", task.id));
        assertEquals(0, sql("SELECT completed FROM stats WHERE plan_id=? AND depoch=?", p.id, mToday));
        TestUtil.waitFor(() -> SStatusController.major().get(mToday) == QTask.DAY_STATUS_NONE);
    }

    @Test
    public void archiveResumeAndDeletePlan() throws Exception {
        prepare();
        Category cat = mDc.getCategories(false).get(1);
        QPlan p = addPlan("walk", cat, mToday - 1, mToday - 1, 1, 1);
        QTask task = this.<QTask>await(cb -> mDc.queryPlanTask(p.id, mToday - 1, cb::accept));
        task.doneAt = STimestamp.getCurEpoch();
        act(cb -> mDc.saveTask(task, cb));

        // An archived plan leaves the active list and appears in the archived query with its
        // completed count, here 1.
        act(cb -> mDc.setArchived(p, true, cb));
        assertTrue(this.<List<QPlan>>await(cb -> mDc.queryPlanList(false, null, 0, 0, cb::accept)).isEmpty());
        Object[] arch = this.<Object[]>await(cb -> mDc.queryArchivedPlans(cat, 0, 0, (l, c) -> cb.accept(new Object[] {l, c})));
        assertEquals(p.id, ((List<QPlan>) arch[0]).get(0).id);
        assertEquals(1, ((SparseIntArray) arch[1]).get(p.id));
        // A second archived plan; the one-item page from offset 1 returns only this plan, and it
        // is then deleted.
        QPlan later = addPlan("zumba", cat, mToday, mToday, 0, 0);
        act(cb -> mDc.setArchived(later, true, cb));
        List<QPlan> page = this.<List<QPlan>>await(cb -> mDc.queryArchivedPlans(cat, 1, 1, (l, c) -> cb.accept(l)));
        assertEquals(1, page.size());
        assertEquals(later.id, page.get(0).id);
        act(cb -> mDc.delPlan(later, cb));

        // while archived, new days bring no tasks; resuming fills them in
        setClock(2, 9, 0);
        prepare();
        assertEquals(0, sql("SELECT COUNT(*) FROM records WHERE plan_id=? AND depoch>?", p.id, mToday));
        act(cb -> mDc.setArchived(p, false, cb));
        // Two records after mToday, one for each day that passed while the plan was archived.
        assertEquals(2, sql("SELECT COUNT(*) FROM records WHERE plan_id=? AND depoch>?", p.id, mToday));
        assertEquals(1, this.<List<QPlan>>await(cb -> mDc.queryPlanList(false, cat, 0, 0, cb::accept)).size());

        // Deleting the last plan empties plans, records and stats. The path query then returns
        // null rather than an empty list.
        act(cb -> mDc.delPlan(p, cb));
        assertEquals(0, sql("SELECT COUNT(*) FROM plans"));
        assertEquals(0, sql("SELECT COUNT(*) FROM records"));
        assertEquals(0, sql("SELECT COUNT(*) FROM stats"));
        assertNull(this.<List<QTask>>await(cb -> mDc.queryPathTasks(mToday + 2, cb::accept)));
    }

    @Test
    public void categoriesAddEditReorderDelete() throws Exception {
        prepare();
        Category gym = new Category();
        gym.name = "Gym";
        gym.sn = 5;
        // addCategory writes the new id back into the object it is given.
        act(cb -> mDc.addCategory(gym, cb));
        assertTrue(gym.id > 0);
        Category dup = new Category();
        dup.name = "Gym";
        // A duplicate name is refused: the id stays 0 and only one "Gym" row exists.
        act(cb -> mDc.addCategory(dup, cb));
        assertEquals(0, dup.id);
        assertEquals(1, sql("SELECT COUNT(*) FROM categories WHERE name='Gym'"));

        QPlan p = addPlan("lift", gym, mToday, mToday, 1, 1);
        Category edit = new Category(gym);
        // A rename to "$WORK$" is refused, and the row keeps the name "Gym".
        edit.name = "$WORK$";
        act(cb -> mDc.editCategory(edit, cb));
        assertEquals(1, sql("SELECT COUNT(*) FROM categories WHERE name='Gym'"));
        edit.name = "Sport";
        // Switching the category to the check-in pattern also rewrites the pattern on its plan's
        // records, so the task reads as a check-in.
        edit.pattern = Category.PATTERN_CHECK_INS;
        act(cb -> mDc.editCategory(edit, cb));
        assertEquals(1, sql("SELECT COUNT(*) FROM categories WHERE name='Sport' AND pattern=1"));
        assertEquals(1, sql("SELECT pattern FROM records WHERE plan_id=?", p.id));
        assertTrue(this.<QTask>await(cb -> mDc.queryPlanTask(p.id, mToday, cb::accept)).isCheckIn());

        List<Category> list = mDc.getCategories(true);
        Category first = list.get(0);
        // The first entry, given sn 9, sorts last after saving, and the assertion shows it is the
        // check-in category.
        first.sn = 9;
        act(cb -> mDc.saveCategories(list, cb));
        List<Category> sorted = mDc.getCategories(false);
        assertEquals("$CHKIN$", sorted.get(sorted.size() - 1).name);

        // Deleting the category removes its plans together with their records and stats, leaving
        // the four seeded categories.
        act(cb -> mDc.delCategory(edit, cb));
        assertEquals(4, mDc.getCategories(false).size());
        assertEquals(0, sql("SELECT COUNT(*) FROM categories WHERE id=?", gym.id));
        assertEquals(0, sql("SELECT COUNT(*) FROM plans") + sql("SELECT COUNT(*) FROM records") + sql("SELECT COUNT(*) FROM stats"));
    }

    @Test
    public void queriesOfTheScreens() throws Exception {
        prepare();
        // Before any plan exists the path query returns null.
        assertNull(this.<List<QTask>>await(cb -> mDc.queryPathTasks(mToday, cb::accept)));
        List<Category> cats = mDc.getCategories(false);
        QPlan b = addPlan("b", cats.get(1), mToday - 2, mToday - 2, 1, 1);
        QPlan a = addPlan("a", cats.get(2), mToday + 1, mToday + 1, 0, 0);
        // c repeats every second day from mToday - 2, so it falls on mToday - 2 and mToday within
        // the queried range.
        QPlan c = addPlan("c", cats.get(0), mToday - 2, mToday - 2, 1, 2);
        QTask t = this.<QTask>await(cb -> mDc.queryPlanTask(b.id, mToday - 2, cb::accept));
        t.doneAt = STimestamp.getCurEpoch();
        act(cb -> mDc.saveTask(t, cb));

        List<QPlan> plans = this.<List<QPlan>>await(cb -> mDc.queryPlanList(false, null, 1, 0, cb::accept));
        assertEquals(2, plans.size());
        assertEquals("b", plans.get(0).title);
        assertEquals(2, this.<List<QTask>>await(cb -> mDc.queryPathTasks(mToday, cb::accept)).size());

        // a future day shows unsaved tasks of the plans arranged on it, grouped by category
        Object[] res = this.<Object[]>await(cb -> mDc.queryCatTasks(mToday + 1, (l, n) -> cb.accept(new Object[] {l, n})));
        List<CatTasks> groups = (List<CatTasks>) res[0];
        assertEquals(2, groups.size());
        int ids = 0;
        for (CatTasks g : groups) {
            assertEquals(1, g.tasks.size());
            assertEquals(g.category.id, g.tasks.get(0).plan.category.id);
            ids += g.tasks.get(0).id;
        }
        // Unsaved tasks have id 0, so the ids sum to zero.
        assertEquals(0, ids);
        // The count map gives b's completed tasks: 1, from the task saved as done above.
        assertEquals(1, ((SparseIntArray) res[1]).get(b.id));

        SparseArray<QStat> stats = this.<SparseArray<QStat>>await(cb -> mDc.queryStatLists(0, mToday - 2, mToday + 1, cb::accept));
        // One entry per day from mToday - 2 to mToday + 1. b is planned every day, c on alternate
        // days and a on mToday + 1, giving 2, 1, 2 and 2 planned.
        assertEquals(4, stats.size());
        assertEquals(2, stats.get(mToday - 2).planned);
        assertEquals(1, stats.get(mToday - 2).completed);
        assertEquals(1, stats.get(mToday - 1).planned);
        assertEquals(2, stats.get(mToday).planned);
        assertEquals(2, stats.get(mToday + 1).planned);
        // Filtering by cats.get(0) counts only c on mToday.
        assertEquals(1, this.<SparseArray<QStat>>await(cb -> mDc.queryStatLists(cats.get(0).id, mToday, mToday, cb::accept)).get(mToday).planned);

        setClock(3, 9, 0);
        // Three days after the first day the count is 4, which counts the first day too.
        assertEquals(4, (int) this.<Integer>await(cb -> mDc.getWithYouDays(cb::accept)));
    }

    @Test
    public void widgetListsUpToThreeOpenTasksByReminderTime() throws Exception {
        prepare();
        Category cat = mDc.getCategories(false).get(1);
        // Reminder clocks per plan. w3 at 650 is marked done below, so the widget returns the
        // other three in clock order 600, 700, 800.
        int[] clocks = {700, 600, 800, 650};
        List<QPlan> plans = new ArrayList<>();
        for (int i = 0; i < clocks.length; i++) {
            QPlan p = newPlan("w" + i, cat, mToday, mToday, 1, 1);
            p.remindClock = clocks[i];
            act(cb -> mDc.addPlan(p, cb));
            plans.add(p);
        }
        QTask done = this.<QTask>await(cb -> mDc.queryPlanTask(plans.get(3).id, mToday, cb::accept));
        done.doneAt = STimestamp.getCurEpoch();
        act(cb -> mDc.saveTask(done, cb));
        List<QTask> tasks = this.<List<QTask>>await(cb -> mDc.queryWidgetTasks(mToday, cb::accept));
        assertEquals(3, tasks.size());
        assertEquals("w1", tasks.get(0).plan.title);
        assertEquals("w0", tasks.get(1).plan.title);
        assertEquals("w2", tasks.get(2).plan.title);
    }

    @Test
    public void reminderPostedAtItsTimeAndRemovedWithThePlan() throws Exception {
        prepare();
        NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        Category cat = mDc.getCategories(false).get(1);
        QPlan p = newPlan("stretch", cat, mToday, mToday, 1, 1);
        p.remind = true;
        // The reminder time is given as minutes of the day: 10:00 is 600.
        p.remindClock = 10 * 60;
        act(cb -> mDc.addPlan(p, cb));
        QPlan off = newPlan("quiet", cat, mToday, mToday, 1, 1);
        off.remindClock = 10 * 60;
        act(cb -> mDc.addPlan(off, cb));

        // At 09:00 nothing is posted. At 10:02 the reminder posts once even though the check runs
        // twice, and the plan with remind off posts nothing.
        DataController.checkForNotification(mCtx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        setClock(0, 10, 2);
        DataController.checkForNotification(mCtx);
        DataController.checkForNotification(mCtx);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("stretch", shadowOf(posted.get(0)).getContentTitle().toString());

        // switched off: nothing the next day
        nm.cancelAll();
        // Editing with remind off stops the next day's reminder.
        QPlan e = new QPlan(p);
        e.remind = false;
        act(cb -> mDc.editPlan(e, cat.id, cb));
        setClock(1, 10, 0);
        DataController.checkForNotification(mCtx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // switched on again, then the plan deleted
        QPlan e2 = new QPlan(p);
        // e2 copies p, whose remind is still true, so this edit turns reminders back on before the
        // delete.
        act(cb -> mDc.editPlan(e2, cat.id, cb));
        act(cb -> mDc.delPlan(e2, cb));
        setClock(2, 10, 0);
        DataController.checkForNotification(mCtx);
        // After the delete, nothing is posted at the reminder time.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void categoryChangedBeforeIconPickerMovesStats() throws Exception {
        // Starts the real activity and waits for categories and pending work to settle before
        // using its dialogs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitFor(() -> mDc.categoriesReady());
        TestUtil.settle();
        List<Category> cats = mDc.getCategories(false);
        Category a = cats.get(1), b = cats.get(2);
        QPlan p = addPlan("move", a, mToday, mToday, 0, 0);

        boolean[] done = {false};
        main.pdm.editPlan(p, plan -> done[0] = true, null);
        idle();
        DialogFragment edit = dialog(main, "EditPlanDialog");
        CategoryBubble bubble = edit.getDialog().findViewById(R.id.epl_dlg_cat_bub);
        // Reads the bubble's private handler by reflection to simulate picking category b.
        Field f = CategoryBubble.class.getDeclaredField("mEventHandler");
        f.setAccessible(true);
        ((CategoryBubble.EventHandler) f.get(bubble)).onItemClick(b);
        // Opens the icon picker after the category change, closes it, then saves the edit dialog;
        // the stats row must follow the new category.
        edit.getDialog().findViewById(R.id.epl_dlg_lay_demo).performClick();
        idle();
        dialog(main, "PlanIconDialog").getDialog().findViewById(R.id.pli_dlg_stb_done).performClick();
        idle();
        dialog(main, "EditPlanDialog").getDialog().findViewById(R.id.epl_dlg_stb_done).performClick();
        TestUtil.waitFor(() -> done[0]);
        assertEquals(b.id, sql("SELECT cat_id FROM stats WHERE plan_id=?", p.id));
    }

    //---------------------------------------------------------------------------------------------
    private static void idle() {
        // Runs all pending main-looper tasks so that posted dialog transactions take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(MainActivity act, String tag) {
        DialogFragment d = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        return d;
    }

    /** Sets the clock to hour:min of the day dayOffset days after the first test day. */
    private static void setClock(int dayOffset, int hour, int min) {
        // Each call starts from the same base day, so offsets are absolute rather than added to
        // the current clock.
        Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 10, hour, min);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    private void prepare() throws InterruptedException {
        // await returns prepareData's result code; the data argument is ignored.
        await(cb -> mDc.prepareData(null, (code, data) -> cb.accept(code)));
    }

    private QPlan newPlan(String title, Category cat, int begin, int end, int repeat, int repeatVal) {
        QPlan p = new QPlan();
        p.title = title;
        p.category = cat;
        p.begin = begin;
        p.end = end;
        p.repeat = repeat;
        p.repeatVal = repeatVal;
        // Reminders are off by default; the reminder test turns them on explicitly.
        p.remind = false;
        return p;
    }

    private QPlan addPlan(String title, Category cat, int begin, int end, int repeat, int repeatVal) throws InterruptedException {
        QPlan p = newPlan(title, cat, begin, end, repeat, repeatVal);
        act(cb -> mDc.addPlan(p, cb));
        return p;
    }

    /**
     * Waits until the callback sets the flag. The action callback carries no result.
     */
    private static void act(Consumer<SDCBase.ActionCallback> call) throws InterruptedException {
        boolean[] done = {false};
        call.accept(() -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
    }

    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<Consumer<T>> call) throws InterruptedException {
        // box[1] records that the callback ran, so a null result, such as queryPathTasks can give,
        // still ends the wait.
        Object[] box = {null, null};
        call.accept(v -> {
            box[0] = v;
            box[1] = Boolean.TRUE;
        });
        TestUtil.waitFor(() -> box[1] != null);
        return (T) box[0];
    }

    private long sql(String query, Object... args) {
        String[] a = new String[args.length];
        // Every argument is bound as its string form.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        // Each check opens the database read-only and closes it through try-with-resources.
        // longForQuery returns the first column of the first row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mCtx.getDatabasePath("fmk.mtodo").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.longForQuery(db, query, a);
        }
    }
}
