/*
 * Checks QPlan's rules for which days carry an arrangement under each repeat type, the strings
 * QPlan and STimestamp build for repeats, dates and clock times, and how STimestamp maps epoch
 * seconds to day numbers and minute-of-day clocks around midnight and DST changes. Every test runs
 * with the default zone set to New York and the locale set to US, and tearDown puts the old
 * defaults back, so each expected date, hour and string assumes that pair. Day values are the ints
 * from d(), which wraps STimestamp.getDepoch(year, month, day). The last test checks the
 * remembered upgrade-from version and the tone table in Configs.
 */
package com.pridator.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.ToneGenerator;
import android.provider.Settings;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** QPlan's repeat rules and strings, and the STimestamp / SConfigsBase rules the jobs rest on (issue 2). */
@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {
    /**
     * Used both as the JVM default zone and for java.time's "today", so the two sides agree on the
     * current day and year.
     */
    private static final String NY = "America/New_York";

    /**
     * The JVM-wide defaults that were in force before the test, so tearDown can restore them and
     * later tests don't inherit New York and US.
     */
    private TimeZone mTz;
    private Locale mLocale;
    private Context mCtx;

    @Before
    public void setUp() {
        mTz = TimeZone.getDefault();
        mLocale = Locale.getDefault();
        // The DST assertions below need this zone: 2024-03-10 lasts 23 hours there and 2024-11-03
        // lasts 25.
        TimeZone.setDefault(TimeZone.getTimeZone(NY));
        Locale.setDefault(Locale.US);
        // The Robolectric application context, used to resolve the string resources that the
        // repeat and date texts are built from.
        mCtx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTz);
        Locale.setDefault(mLocale);
    }

    @Test
    public void oneTimeAndEveryNDays() {
        // 2024-03-10 is a Sunday; the week test relies on this, and periodBeginsEndsAndNulls
        // checks it.
        int b = d(2024, 3, 10);
        QPlan once = plan(QPlan.REPEAT_TYPE_ONE_TIME, 0, b, b);
        assertTrue(once.hasArrangements(b));
        // A one-time plan matches its begin day only, and neither neighbour.
        assertFalse(once.hasArrangements(b - 1) || once.hasArrangements(b + 1));

        // With end equal to begin, a repeating plan is open-ended: b + 300 still matches on the
        // 3-day step.
        QPlan p = plan(QPlan.REPEAT_TYPE_BY_DAY, 3, b, b);
        assertTrue(p.hasArrangements(b) && p.hasArrangements(b + 3) && p.hasArrangements(b + 300));
        // b + 4 is off the step (4 mod 3 = 1), and b - 3 is before begin.
        assertFalse(p.hasArrangements(b + 4) || p.hasArrangements(b - 3));
        p.end = b + 5;
        // Once end is later than begin, it cuts repeats off: b + 6 is on the step (6 mod 3 = 0)
        // but past end b + 5.
        assertFalse(p.hasArrangements(b + 6));
        // The default BY_DAY value behaves as a one-day step, so every day from b + 1 through end
        // b + 5 matches.
        p.repeatVal = QPlan.getDefRepeatVal(QPlan.REPEAT_TYPE_BY_DAY);
        assertTrue(p.hasArrangements(b + 1) && p.hasArrangements(b + 5));
        assertFalse(p.hasArrangements(b - 1));
    }

    @Test
    public void chosenWeekdays() {
        int sun = d(2024, 3, 10);
        // The default weekly value selects Monday to Friday, so sun + 1 to sun + 5 match and both
        // Sundays and Saturdays do not.
        QPlan p = plan(QPlan.REPEAT_TYPE_BY_WEEK, QPlan.getDefRepeatVal(QPlan.REPEAT_TYPE_BY_WEEK), sun, sun);
        assertFalse(p.hasArrangements(sun));
        for (int i = 1; i <= 5; i++) assertTrue(p.hasArrangements(sun + i));
        assertFalse(p.hasArrangements(sun + 6));
        // sun - 6 is a Monday, but it falls before begin, so it is rejected.
        assertFalse(p.hasArrangements(sun - 6));
        // Flags 0 and 6 are Sunday and Saturday: 2024-03-16 is a Saturday, 2025-01-05 a Sunday,
        // and 2025-01-06 a Monday.
        p.repeatVal = STimestamp.toggleWeekdayFlag(STimestamp.toggleWeekdayFlag(0, 0), 6);
        assertTrue(p.hasArrangements(d(2024, 3, 16)) && p.hasArrangements(d(2025, 1, 5)));
        assertFalse(p.hasArrangements(d(2025, 1, 6)));
        // Toggling flag 6 a second time flips Saturday back off and leaves Sunday alone.
        p.repeatVal = STimestamp.toggleWeekdayFlag(p.repeatVal, 6);
        assertFalse(p.hasArrangements(d(2024, 3, 16)));
    }

    @Test
    public void everyNMonthsOnTheSameDay() {
        // Begin on January 31 with a monthly repeat: months that lack the 31st fall on their last
        // day instead.
        int b = d(2024, 1, 31);
        QPlan p = plan(QPlan.REPEAT_TYPE_BY_MONTH, 1, b, b);
        assertTrue(p.hasArrangements(b));
        assertTrue(p.hasArrangements(d(2024, 2, 29)));
        // 2024 is a leap year, so February's match is the 29th and not the 28th.
        assertFalse(p.hasArrangements(d(2024, 2, 28)));
        assertTrue(p.hasArrangements(d(2024, 4, 30)) && p.hasArrangements(d(2025, 2, 28)));
        // May has a 31st, so May 30 is not the monthly day; 2023-12-31 comes before begin.
        assertFalse(p.hasArrangements(d(2024, 5, 30)) || p.hasArrangements(d(2023, 12, 31)));
        // With a two-month step, counted from January 2024, February 2024 is month 1 and February
        // 2025 is month 13, both off-step; March 2024 (2) and January 2025 (12) are on it.
        p.repeatVal = 2;
        assertFalse(p.hasArrangements(d(2024, 2, 29)) || p.hasArrangements(d(2025, 2, 28)));
        assertTrue(p.hasArrangements(d(2024, 3, 31)) && p.hasArrangements(d(2025, 1, 31)));
        p.begin = d(2024, 1, 15);
        // End is inclusive: July 15 is six months on and matches, while September 15 is on the
        // step but past end.
        p.end = d(2024, 7, 15);
        assertTrue(p.hasArrangements(d(2024, 7, 15)));
        assertFalse(p.hasArrangements(d(2024, 9, 15)));
    }

    @Test
    public void everyNYearsOnTheSameDate() {
        // A leap-day anniversary falls on February 28 in common years and on February 29 in leap
        // years, never on March 1.
        int b = d(2024, 2, 29);
        QPlan p = plan(QPlan.REPEAT_TYPE_BY_YEAR, 1, b, b);
        assertTrue(p.hasArrangements(d(2025, 2, 28)) && p.hasArrangements(d(2028, 2, 29)));
        assertFalse(p.hasArrangements(d(2025, 3, 1)) || p.hasArrangements(d(2028, 2, 28)));
        assertFalse(p.hasArrangements(d(2024, 3, 29)) || p.hasArrangements(d(2023, 2, 28)));
        // With a four-year step, 2025 is off and 2028 is on.
        p.repeatVal = 4;
        assertFalse(p.hasArrangements(d(2025, 2, 28)));
        assertTrue(p.hasArrangements(d(2028, 2, 29)));
        // Yearly matching goes by month and day: 2024's extra February day does not shift the
        // March 10 anniversary to March 9.
        p.begin = p.end = d(2023, 3, 10);
        p.repeatVal = 1;
        assertTrue(p.hasArrangements(d(2024, 3, 10)));
        assertFalse(p.hasArrangements(d(2024, 3, 9)));

        // the older plan model: a date after a leap day, in the years that have none
        Plan old = new Plan();
        old.repeat = Plan.REPEAT_TYPE_BY_YEAR;
        old.repeatVal = 1;
        old.begin = old.end = d(2024, 3, 10);
        assertTrue(old.hasArrangements(d(2025, 3, 10)) && old.hasArrangements(d(2028, 3, 10)));
        assertFalse(old.hasArrangements(d(2025, 4, 10)));
    }

    @Test
    public void repeatAndDateStrings() {
        // The static form takes a type and a value; a value of 1 gives the singular wording and
        // larger values give the count with a plural unit, all from US resources.
        assertEquals("Once", QPlan.getRepeatString(mCtx, QPlan.REPEAT_TYPE_ONE_TIME, 0));
        assertEquals("Every day", QPlan.getRepeatString(mCtx, QPlan.REPEAT_TYPE_BY_DAY, 1));
        assertEquals("Every 3 days", QPlan.getRepeatString(mCtx, QPlan.REPEAT_TYPE_BY_DAY, 3));
        assertEquals("Every 2 months", QPlan.getRepeatString(mCtx, QPlan.REPEAT_TYPE_BY_MONTH, 2));
        assertEquals("Every year", QPlan.getRepeatString(mCtx, QPlan.REPEAT_TYPE_BY_YEAR, 1));

        int b = d(2024, 3, 10);
        QPlan p = plan(QPlan.REPEAT_TYPE_BY_WEEK, QPlan.getDefRepeatVal(QPlan.REPEAT_TYPE_BY_WEEK), b, b);
        // The long form lists every chosen weekday; the short form collapses a consecutive run to
        // "first...last".
        assertEquals("Weekly: Mon,Tue,Wed,Thu,Fri", p.getRepeatString(mCtx));
        assertEquals("Weekly: Mon...Fri", p.getRepeatShortString(mCtx));
        p.repeatVal = STimestamp.toggleWeekdayFlag(STimestamp.toggleWeekdayFlag(0, 0), 6);
        // Sunday and Saturday are not consecutive in this order, so the short form lists them
        // both.
        assertEquals("Weekly: Sun,Sat", p.getRepeatShortString(mCtx));
        // 0x7F sets the seven lowest bits, and the short form then reports every day.
        p.repeatVal = 0x7F;
        assertEquals("Weekly: Every day", p.getRepeatShortString(mCtx));

        // A one-time plan with begin equal to end shows a single M/d/yyyy date; a later end adds
        // "to" and the end date.
        p.repeat = QPlan.REPEAT_TYPE_ONE_TIME;
        assertEquals("3/10/2024", p.getDatesString(mCtx));
        p.end = d(2024, 3, 20);
        assertEquals("3/10/2024 to 3/20/2024", p.getDatesString(mCtx));
        // The year is taken from java.time in New York so that it matches STimestamp's current
        // year, and dates in that year drop the year in the string.
        int year = LocalDate.now(ZoneId.of(NY)).getYear();
        p.begin = d(year, 1, 10);
        p.end = d(year, 1, 20);
        assertEquals("1/10 to 1/20", p.getDatesString(mCtx));

        // Day before today gets a relative word, while a fixed past date is written out with its
        // weekday and year.
        int today = STimestamp.getDepoch();
        assertEquals("Yesterday", STimestamp.getDepPrettyDateString(mCtx, today - 1, true, false, false));
        assertEquals("Sun, Mar 10, 2024", STimestamp.getDepPrettyDateString(mCtx, b, true, true, false));
        assertEquals("March 2024", STimestamp.getDepYearMonthString(b, false));
        // The clock helpers take minutes since midnight: 13 * 60 + 5 = 785 is 1:05 PM, and 0 is
        // 12:00 AM.
        assertEquals("1:05 PM", STimestamp.getClockString(13 * 60 + 5));
        assertEquals("12:00 AM", STimestamp.getClockString(0));
        assertEquals("1:05", STimestamp.getClockString(13 * 60 + 5, false));
        // 07:00Z on 2024-03-10 would be 02:00 EST, an hour that does not exist that night, so the
        // clock shows 03:00 EDT.
        assertEquals("3/10 3:00 AM", STimestamp.getShortTimeString(epoch("2024-03-10T07:00:00Z"), true));
        // The two-argument clock form follows the system 12/24-hour setting: after switching to
        // 24, minute 785 prints as 13:05.
        Settings.System.putString(mCtx.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("13:05", STimestamp.getClockString(13 * 60 + 5, false));
    }

    @Test
    public void dayAndClockAroundMidnightAndDst() {
        // 04:59:59Z is 23:59:59 EST on March 9, so the clock is minute 1439; the next second is
        // local midnight of March 10, which is also that day's begin epoch.
        long e = epoch("2024-03-10T04:59:59Z");
        assertEquals(d(2024, 3, 9), STimestamp.getDepoch(e));
        assertEquals(23 * 60 + 59, STimestamp.getClock(e));
        assertEquals(d(2024, 3, 10), STimestamp.getDepoch(e + 1));
        assertEquals(0, STimestamp.getClock(e + 1));
        assertEquals(e + 1, STimestamp.getDayBeginEpoch(d(2024, 3, 10)));
        assertEquals("2024-03-10", STimestamp.getConfigDateString(e + 1));

        assertEquals(3 * 60, STimestamp.getClock(epoch("2024-03-10T07:00:00Z")));
        // Spring forward leaves March 10 with 23 hours between its midnight and the next one.
        assertEquals(23 * 3600, STimestamp.getDayBeginEpoch(d(2024, 3, 11)) - STimestamp.getDayBeginEpoch(d(2024, 3, 10)));
        // November 4 begins at 05:00Z (EST), and November 3 began at 04:00Z (EDT), so November 3
        // lasts 25 hours; its last second still reads minute 1439.
        long nov4 = epoch("2024-11-04T05:00:00Z");
        assertEquals(nov4, STimestamp.getDayBeginEpoch(d(2024, 11, 4)));
        assertEquals(25 * 3600, nov4 - STimestamp.getDayBeginEpoch(d(2024, 11, 3)));
        assertEquals(d(2024, 11, 3), STimestamp.getDepoch(nov4 - 1));
        assertEquals(23 * 60 + 59, STimestamp.getClock(nov4 - 1));

        // In São Paulo, 2018-11-04 had no local midnight because clocks jumped to 01:00, so the
        // day begins at 03:00Z, the clock there reads minute 60, and the begin epoch still maps
        // back to the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        int day = d(2018, 11, 4);
        long begin = STimestamp.getDayBeginEpoch(day);
        assertEquals(epoch("2018-11-04T03:00:00Z"), begin);
        assertEquals(day, STimestamp.getDepoch(begin));
        assertEquals(60, STimestamp.getClock(begin));
        assertEquals("2018-11-04", STimestamp.getConfigDateString(begin));
    }

    @Test
    public void periodBeginsEndsAndNulls() {
        // Weekday 0 is Sunday, and weeks begin on Sunday: Saturday the 16th goes back to the 10th,
        // and Sunday the 17th is its own week begin.
        assertEquals(0, STimestamp.getDepochWeekday(d(2024, 3, 10)));
        assertEquals(d(2024, 3, 10), STimestamp.getWeekBeginDepoch(d(2024, 3, 16)));
        assertEquals(d(2024, 3, 17), STimestamp.getWeekBeginDepoch(d(2024, 3, 17)));
        assertEquals(d(2024, 2, 1), STimestamp.getMonthBeginDepoch(d(2024, 2, 29)));
        // The month end follows leap years (Feb 29 in 2024, Feb 28 in 2023), and December 31 is
        // its own month end.
        assertEquals(d(2024, 2, 29), STimestamp.getMonthEndDepoch(d(2024, 2, 1)));
        assertEquals(d(2023, 2, 28), STimestamp.getMonthEndDepoch(d(2023, 2, 10)));
        assertEquals(d(2024, 12, 31), STimestamp.getMonthEndDepoch(d(2024, 12, 31)));
        assertEquals(d(2024, 1, 1), STimestamp.getYearBeginDepoch(d(2024, 12, 31)));

        int today = STimestamp.getDepoch();
        // Today's value equals java.time's epoch day in the default zone.
        assertEquals(LocalDate.now(ZoneId.of(NY)).toEpochDay(), today);
        // The period helpers treat the null day as today.
        assertEquals(STimestamp.getWeekBeginDepoch(today), STimestamp.getWeekBeginDepoch(STimestamp.depNull()));
        assertEquals(STimestamp.getMonthBeginDepoch(today), STimestamp.getMonthBeginDepoch(STimestamp.depNull()));
        assertEquals(STimestamp.getYearBeginDepoch(today), STimestamp.getYearBeginDepoch(STimestamp.depNull()));

        // depNull() is 0; NULL()/ISNULL() are the matching pair for epoch-second values.
        assertEquals(0, STimestamp.depNull());
        assertTrue(STimestamp.isDepNull(STimestamp.depNull()));
        assertFalse(STimestamp.isDepNull(today));
        assertTrue(STimestamp.ISNULL(STimestamp.NULL()));
        assertFalse(STimestamp.ISNULL(STimestamp.getCurEpoch()));
    }

    @Test
    public void upgradeFromVersionAndTones() {
        // A fresh install has no version to upgrade from, so the value starts at 0.
        assertEquals(0, Configs.getUpgradeFromVerion());
        PackageInfo info = shadowOf(mCtx.getPackageManager()).getInternalMutablePackageInfo(mCtx.getPackageName());
        assertEquals(46, info.versionCode);
        // Raising the installed version code before init makes init record the previous code, 46;
        // a second init at the same code keeps 46.
        info.setLongVersionCode(47);
        SConfigsBase.init(mCtx);
        assertEquals(46, Configs.getUpgradeFromVerion());
        SConfigsBase.init(mCtx);
        assertEquals(46, Configs.getUpgradeFromVerion());

        // Each tone index must have its own name and its own ToneGenerator id, and each id must
        // lie above TONE_DTMF_D and no higher than TONE_CDMA_SIGNAL_OFF.
        int n = Configs.getToneIdArray().length;
        Set<String> names = new HashSet<>();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < n; i++) {
            names.add(mCtx.getString(Configs.getToneName(i)));
            int id = Configs.getToneId(i);
            assertTrue(id > ToneGenerator.TONE_DTMF_D && id <= ToneGenerator.TONE_CDMA_SIGNAL_OFF);
            ids.add(id);
        }
        assertEquals(n, names.size());
        assertEquals(n, ids.size());
        // Indexes outside the table (n, -1) return entry 0's id and name.
        assertEquals(Configs.getToneId(0), Configs.getToneId(n));
        assertEquals(Configs.getToneName(0), Configs.getToneName(-1));
    }

    /**
     * Turns a calendar date into STimestamp's day number, so the assertions can be written as
     * dates.
     */
    private static int d(int year, int month, int day) {
        return STimestamp.getDepoch(year, month, day);
    }

    /**
     * Parses an ISO-8601 UTC instant into epoch seconds.
     */
    private static long epoch(String utc) {
        return Instant.parse(utc).getEpochSecond();
    }

    /**
     * Builds an unsaved QPlan and sets only the four fields these tests exercise.
     */
    private static QPlan plan(int repeat, int repeatVal, int begin, int end) {
        QPlan p = new QPlan();
        p.repeat = repeat;
        p.repeatVal = repeatVal;
        p.begin = begin;
        p.end = end;
        return p;
    }
}
