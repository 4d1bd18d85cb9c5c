/*
 * Exercises the home-screen widget and reminders mostly without an activity. setUp pins the clock,
 * gets the DataController for the application, waits for prepareData and shadows the
 * AppWidgetManager. Widget tests create SWidgets instances through the shadow and read their
 * rendered views. Reminder tests fire the single scheduled alarm, or call
 * NotifyJobService.onStartJob directly, and inspect the posted notifications. setClock moves time
 * between steps, and task() always queries the day that is current at the time.
 */
package com.pridator.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/** Home-screen widget (JOBS.md 24) and reminders through the alarm and the job service (JOBS.md 25). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.velsadex.slib.calendar", "com.velsadex.slib.android"}) // Robolectric's clock
public class WidgetRemindersTest {
    private Context mCtx;
    private DataController mDc;
    private ShadowAppWidgetManager mAwm;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        // Set before anything reads the time, so plans added later begin on day 0.
        setClock(0, 9, 0);
        mCtx = RuntimeEnvironment.getApplication();
        mDc = DataController.major(mCtx);
        boolean[] done = {false};
        // Waits for prepareData's callback before addPlan picks a category from
        // getCategories(false).
        mDc.prepareData(null, (code, data) -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        mAwm = shadowOf(AppWidgetManager.getInstance(mCtx));
    }

    @Test
    public void widgetShowsTodayRefreshesAndOpensTheApp() throws Exception {
        int id = mAwm.createWidget(SWidgets.class, R.layout.widget_layout_standard);
        // The widget fills asynchronously; waiting for a non-empty date avoids reading a blank
        // layout.
        TestUtil.waitFor(() -> !text(id, R.id.wdg_std_tv_date).isEmpty());
        assertEquals(STimestamp.getDepochDateString(STimestamp.getDepoch(), false), text(id, R.id.wdg_std_tv_date));
        assertEquals("Updated at " + STimestamp.getShortTimeString(STimestamp.getCurEpoch(), false), text(id, R.id.wdg_std_tv_upd));
        assertEquals(View.VISIBLE, view(id, R.id.wdg_std_tv_empty).getVisibility());
        assertEquals("Nothing to do today", text(id, R.id.wdg_std_tv_empty));

        // Remind clocks are given out of order, and plan 3 (650) is then marked done. After
        // refresh, the first three rows hold the earliest open tasks: 600 (w1), 700 (w0), 800
        // (w2); 900 (w4) falls outside the rows checked.
        int[] clocks = {700, 600, 800, 650, 900};
        QPlan[] plans = new QPlan[clocks.length];
        for (int i = 0; i < clocks.length; i++) plans[i] = addPlan("w" + i, clocks[i], false);
        QTask done = task(plans[3]);
        done.doneAt = STimestamp.getCurEpoch();
        boolean[] saved = {false};
        mDc.saveTask(done, () -> saved[0] = true);
        TestUtil.waitFor(() -> saved[0]);

        // Shifting the clock five minutes makes the update text differ, so the wait proves the
        // refresh actually ran.
        setClock(0, 9, 5);
        view(id, R.id.wdg_std_iv_refresh).performClick();
        TestUtil.waitFor(() -> text(id, R.id.wdg_std_tv_upd).endsWith(STimestamp.getShortTimeString(STimestamp.getCurEpoch(), false)));
        assertEquals(View.VISIBLE, view(id, R.id.wdg_std_lay_list).getVisibility());
        assertEquals(View.INVISIBLE, view(id, R.id.wdg_std_tv_empty).getVisibility());
        assertEquals("w1|w0|w2", text(id, R.id.wdg_std_tv_title1)
                + "|" + text(id, R.id.wdg_std_tv_title2) + "|" + text(id, R.id.wdg_std_tv_title3));

        // Without the VIP account, the row-1 done button opens MainActivity and leaves w1's task
        // unfinished.
        view(id, R.id.wdg_std_iv_done1).performClick();
        TestUtil.settle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(task(plans[1]).isFinished());
    }

    @Test
    public void vipRowTapMarksTheTappedTaskDone() throws Exception {
        // stored the way SUserAcc.save() stores the signed-in account
        mCtx.getSharedPreferences("slib_user_acc", Context.MODE_PRIVATE).edit().putString("acc", "{\"vip\":true}").commit();
        QPlan late = addPlan("late", 800, false);
        int[] ids = mAwm.createWidgets(SWidgets.class, R.layout.widget_layout_standard, 2);
        TestUtil.waitFor(() -> text(ids[0], R.id.wdg_std_tv_title1).endsWith("late") && text(ids[1], R.id.wdg_std_tv_title1).endsWith("late"));

        // an earlier task appears; only the second widget is redrawn (its own update period)
        QPlan early = addPlan("early", 700, false);
        // An update broadcast carrying only ids[1] redraws just that widget, leaving ids[0] still
        // showing late in row 1.
        mCtx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(mCtx, SWidgets.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[1]}));
        TestUtil.waitFor(() -> text(ids[1], R.id.wdg_std_tv_title1).endsWith("early"));

        // the first widget still shows "late" in row 1: that is the task tapped
        view(ids[0], R.id.wdg_std_iv_done1).performClick();
        // The tap finishes the task the tapped widget displayed, not whichever task is now first.
        TestUtil.waitFor(() -> task(late).isFinished());
        assertFalse(task(early).isFinished());
        for (int id : ids) {
            // Afterwards both widgets show early in row 1 with row 2 hidden, since late is done
            // and only early remains.
            TestUtil.waitFor(() -> text(id, R.id.wdg_std_tv_title1).endsWith("early") && view(id, R.id.wdg_std_lay_frame2).getVisibility() == View.INVISIBLE);
        }
        // With VIP, the tap acts in place and starts no activity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    @Test
    public void reminderPostedByTheAlarmAndTheJobNotWhenSwitchedOff() throws Exception {
        // Two plans at 9:30, only one with reminders on; every notification posted below must be
        // stretch.
        addPlan("stretch", 9 * 60 + 30, true);
        addPlan("quiet", 9 * 60 + 30, false);
        NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity is built once before any alarm is fired; fireAlarm then requires exactly
        // one scheduled alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.settle();

        // At 9:20 the alarm fires but posts nothing; at 9:30 it posts exactly stretch.
        setClock(0, 9, 20);
        fireAlarm();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        setClock(0, 9, 30);
        fireAlarm();
        assertPosted(nm, "stretch");

        // A pending job with id 30004 must exist and target NotifyJobService; runJob passes the
        // same id.
        JobInfo job = shadowOf((JobScheduler) mCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(30004);
        assertEquals(NotifyJobService.class.getName(), job.getService().getClassName());
        // On the next day at 9:30 the job alone posts the reminder. assertPosted cancels
        // everything, so each check starts from an empty list.
        setClock(1, 9, 30);
        runJob();
        assertPosted(nm, "stretch");

        // With notifications switched off through SNotification, neither the alarm nor the job
        // posts anything on day 2.
        SNotification.setEnabled(mCtx, false);
        setClock(2, 9, 30);
        fireAlarm();
        runJob();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    //---------------------------------------------------------------------------------------------
    private static void setClock(int dayOffset, int hour, int min) {
        // dayOffset counts from a fixed base day in local time; GregorianCalendar rolls a
        // too-large day over into the next month.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 10 + dayOffset, hour, min).getTimeInMillis());
    }

    private QPlan addPlan(String title, int remindClock, boolean remind) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        p.category = mDc.getCategories(false).get(1);
        p.begin = STimestamp.getDepoch();
        p.end = p.begin;
        p.repeat = 1;
        p.repeatVal = 1;
        p.remind = remind;
        // remindClock is minutes after midnight, as 9 * 60 + 30 for 9:30 shows, so 700 means
        // 11:40.
        p.remindClock = remindClock;
        boolean[] done = {false};
        mDc.addPlan(p, () -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        return p;
    }

    private QTask task(QPlan p) {
        // box and done let the callback hand back a task that may be null. InterruptedException is
        // rethrown as AssertionError so task() can be called inside waitFor lambdas, which cannot
        // throw checked exceptions.
        QTask[] box = {null};
        boolean[] done = {false};
        mDc.queryPlanTask(p.id, STimestamp.getDepoch(), t -> {
            box[0] = t;
            done[0] = true;
        });
        try {
            TestUtil.waitFor(() -> done[0]);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return box[0];
    }

    private View view(int widgetId, int id) {
        return mAwm.getViewFor(widgetId).findViewById(id);
    }

    private String text(int widgetId, int id) {
        return ((TextView) view(widgetId, id)).getText().toString();
    }

    // Requires exactly one scheduled alarm, fires it, then idles the looper so work the receiver
    // posted runs before the caller asserts.
    private void fireAlarm() {
        ShadowAlarmManager am = shadowOf((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
        assertEquals(1, alarms.size());
        am.fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runJob() throws Exception {
        // JobParameters is built reflectively through its longest constructor, whatever parameter
        // list the API level provides. Every int gets 30004, every boolean false and every other
        // type null, so whichever int is the job id carries 30004.
        Constructor<?> c = Collections.max(Arrays.asList(JobParameters.class.getConstructors()), Comparator.comparingInt(Constructor::getParameterCount));
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? (Object) 30004 : types[i] == boolean.class ? (Object) false : null;
        }
        // The service is created and onStartJob is called directly, bypassing the scheduler.
        Robolectric.buildService(NotifyJobService.class).create().get().onStartJob((JobParameters) c.newInstance(args));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Requires exactly one notification with the given title; cancelAll clears it so the next step
    // counts from zero.
    private static void assertPosted(NotificationManager nm, String title) {
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(title, shadowOf(posted.get(0)).getContentTitle().toString());
        nm.cancelAll();
    }
}
