/*
 * Converts between instants, local day numbers (depochs) and minutes of the day, and formats them
 * for display. A depoch is made by shifting an instant by the zone offset and dividing by the day
 * length. After that, every depoch is handled as a UTC midnight, so date fields and formatting run
 * in UTC and give back the local date unchanged. The week, month and year helpers take a
 * non-positive depoch as today. Weekday flags keep one bit per weekday. Text comes from locale
 * skeletons through getBestDateTimePattern, and some formats also read SAppInfo's context.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.text.format.DateFormat;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helper: depoch = day number since 1970-01-01 in local time, epoch = seconds, clock =
 * minutes of the day. Weekdays are numbered 0 (Sunday) to 6 (Saturday).
 */
public class STimestamp {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000); because it is a long, depoch × DAY_MS is
     * computed as a long and does not overflow int.
     */
    private static final long DAY_MS = 86400000L;
    /**
     * Mask of the low seven bits, where bit n stands for weekday n, so Sunday is bit 0 and
     * Saturday bit 6.
     */
    private static final int ALL_WEEKDAYS = 0x7F;

    public static long NULL() {
        return 0;
    }

    /**
     * Any epoch at or below NULL(), negative ones included, counts as unset.
     */
    public static boolean ISNULL(long epoch) {
        return epoch <= NULL();
    }

    public static int depNull() {
        return 0;
    }

    /**
     * Depoch 0 is 1970-01-01 itself, yet it and every earlier day count as unset, and the period
     * helpers below replace them with today.
     */
    public static boolean isDepNull(int depoch) {
        return depoch <= depNull();
    }

    //---------------------------------------------------------------------------------------------
    public static long getCurEpoch() {
        // Whole seconds, truncated.
        return System.currentTimeMillis() / 1000L;
    }

    public static int getDepoch() {
        return depochOfMillis(System.currentTimeMillis());
    }

    public static int getDepoch(long epoch) {
        return depochOfMillis(epoch * 1000L);
    }

    /**
     * month is 1..12.
     */
    public static int getDepoch(int year, int month, int day) {
        Calendar c = utcCalendar();
        // clear() drops the current time of day the new calendar starts with, so the millis land
        // on UTC midnight; for example, (1970, 1, 2) gives 86400000 ms, which is depoch 1.
        c.clear();
        c.set(year, month - 1, day);
        // floorDiv keeps dates before 1970 on the right day, so 1969-12-31 gives -1.
        return (int) Math.floorDiv(c.getTimeInMillis(), DAY_MS);
    }

    public static long getDayBeginEpoch(int depoch) {
        // Reads the depoch back as a year, month and day, then rebuilds that date at local
        // midnight; in a zone nine hours ahead of UTC, depoch 1 gives 86400 − 32400 = 54000
        // seconds.
        Calendar u = utcOf(depoch);
        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.clear();
        c.set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH));
        return Math.floorDiv(c.getTimeInMillis(), 1000L);
    }

    public static int getClock(long epoch) {
        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(epoch * 1000L);
        // For example, 13:45 local time gives 13 × 60 + 45 = 825.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Depoch 3, 1970-01-04, gives (3 + 4) mod 7 = 0, Sunday; floorMod keeps negative depochs in
     * 0..6, so -1 gives 3.
     */
    public static int getDepochWeekday(int depoch) {
        // 1970-01-01 was a Thursday (4)
        return Math.floorMod(depoch + 4, 7);
    }

    public static int getWeekBeginDepoch(int depoch) {
        int d = orToday(depoch);
        // Steps back to the Sunday on or before the day; depoch 7 (a Thursday, weekday 4) gives 3.
        return d - getDepochWeekday(d);
    }

    public static int getMonthBeginDepoch(int depoch) {
        int d = orToday(depoch);
        // Depoch 40 is 1970-02-10, so 40 − 10 + 1 = 31, which is Feb 1.
        return d - utcOf(d).get(Calendar.DAY_OF_MONTH) + 1;
    }

    public static int getMonthEndDepoch(int depoch) {
        Calendar u = utcOf(orToday(depoch));
        // Month begin plus the month's length minus one: for February 1970, 31 + 28 − 1 = 58,
        // which is Feb 28.
        return getMonthBeginDepoch(orToday(depoch)) + u.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
    }

    public static int getYearBeginDepoch(int depoch) {
        int d = orToday(depoch);
        // Depoch 40 is day 41 of its year, so 40 − 41 + 1 = 0.
        return d - utcOf(d).get(Calendar.DAY_OF_YEAR) + 1;
    }

    /**
     * Months from begin to depoch when depoch falls on the same day of month as begin, else -1.
     * With endAlign, a day the month lacks (e.g. the 31st) falls on the month's last day.
     */
    public static int checkSameDayOfMonth(int begin, int depoch, boolean endAlign) {
        // Equal days pass this test and give 0, so the begin day itself counts as a match.
        if (depoch < begin) {
            return -1;
        }
        Calendar b = utcOf(begin);
        Calendar d = utcOf(depoch);
        int bDay = b.get(Calendar.DAY_OF_MONTH);
        int dDay = d.get(Calendar.DAY_OF_MONTH);
        int dLast = d.getActualMaximum(Calendar.DAY_OF_MONTH);
        // With begin Jan 31 1970 and depoch Feb 28 1970, bDay 31 is above dLast 28, so endAlign
        // makes them match and the result is 1; without endAlign the result is -1.
        boolean same = bDay == dDay || (endAlign && bDay > dLast && dDay == dLast);
        if (!same) {
            return -1;
        }
        return (d.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12
                + d.get(Calendar.MONTH) - b.get(Calendar.MONTH);
    }

    /**
     * Years from begin to depoch when both have the same month and day, else -1; a Feb 29 begin
     * falls on Feb 28 in other years.
     */
    public static int checkSameDateOfYear(int begin, int depoch) {
        if (depoch < begin) {
            return -1;
        }
        Calendar b = utcOf(begin);
        Calendar d = utcOf(depoch);
        // Because the months must match, bDay can exceed dLast only in February of a non-leap
        // year.
        if (b.get(Calendar.MONTH) != d.get(Calendar.MONTH)) {
            return -1;
        }
        int bDay = b.get(Calendar.DAY_OF_MONTH);
        int dDay = d.get(Calendar.DAY_OF_MONTH);
        int dLast = d.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (bDay != dDay && !(bDay > dLast && dDay == dLast)) {
            return -1;
        }
        return d.get(Calendar.YEAR) - b.get(Calendar.YEAR);
    }

    //---------------------------------------------------------------------------------------------
    public static boolean chkWeekdayFlag(int flags, int weekday) {
        // Tests the bit for the weekday; Monday and Friday together are 1<<1 | 1<<5 = 34.
        return (flags & (1 << weekday)) != 0;
    }

    public static int toggleWeekdayFlag(int flags, int weekday) {
        // XOR flips only that bit, so two calls restore the flags.
        return flags ^ (1 << weekday);
    }

    public static boolean isAllWeekdayFlag(int flags) {
        // Bits above the seventh are ignored.
        return (flags & ALL_WEEKDAYS) == ALL_WEEKDAYS;
    }

    public static String getWeekdayName(int weekday, boolean full) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        // Both arrays are indexed by Calendar's weekday constants, which leaves slot 0 unused.
        String[] names = full ? symbols.getWeekdays() : symbols.getShortWeekdays();
        // Calendar.SUNDAY is 1
        return names[weekday + Calendar.SUNDAY];
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Machine date "yyyy-MM-dd" (local time) handed to the date picker.
     */
    public static String getConfigDateString(long epoch) {
        // Locale.US keeps ASCII digits in any device locale; the formatter uses the device's
        // default zone, which gives the local date.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return f.format(new Date(epoch * 1000L));
    }

    public static String getDepochDateString(int depoch, boolean withWeekday) {
        return formatDepoch(depoch, withWeekday ? "yMMMdEEE" : "yMMMd");
    }

    public static String getDepochShortString(int depoch, boolean withWeekday) {
        return getDepochShortString(depoch, withWeekday, true);
    }

    /**
     * Numeric date; without withYear the year shows only when it is not the current year.
     */
    public static String getDepochShortString(int depoch, boolean withWeekday, boolean withYear) {
        // Within the current year and without withYear, the "Md" skeleton drops the year.
        boolean year = withYear || !isCurYear(depoch);
        // Skeletons go through getBestDateTimePattern, which orders and punctuates the fields for
        // the default locale.
        String skeleton = (year ? "yMd" : "Md") + (withWeekday ? "E" : "");
        return formatDepoch(depoch, skeleton);
    }

    public static String getDepMonthDayString(int depoch, boolean numeric, boolean withWeekday) {
        return formatDepoch(depoch, (numeric ? "Md" : "MMMd") + (withWeekday ? "E" : ""));
    }

    public static String getDepMonthString(int depoch) {
        return formatDepoch(depoch, "MMM");
    }

    public static String getDepYearString(int depoch) {
        return formatDepoch(depoch, "y");
    }

    /**
     * Year and month by the slib_yyyymm_format pattern; omitCurYear shows only the month within
     * the current year.
     */
    public static String getDepYearMonthString(int depoch, boolean omitCurYear) {
        if (omitCurYear && isCurYear(depoch)) {
            // MMMM is the full month name.
            return formatDepoch(depoch, "MMMM");
        }
        Context context = SAppInfo.getContext();
        SimpleDateFormat f = new SimpleDateFormat(context.getString(R.string.slib_yyyymm_format),
                Locale.getDefault());
        // UTC, as in formatDepoch, because depoch × DAY_MS is the date's UTC midnight.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(depoch * DAY_MS));
    }

    /**
     * Today / yesterday / tomorrow when relative is set and depoch is one of them, else the date.
     */
    public static String getDepPrettyDateString(Context context, int depoch, boolean relative,
                                                boolean withWeekday, boolean withYear) {
        if (relative) {
            // Both sides are local depochs, so diff counts calendar days, not 24-hour spans.
            int diff = depoch - getDepoch();
            if (diff == 0) {
                return context.getString(R.string.slib_today);
            } else if (diff == -1) {
                return context.getString(R.string.slib_yesterday);
            } else if (diff == 1) {
                return context.getString(R.string.slib_tomorrow);
            }
        }
        boolean year = withYear || !isCurYear(depoch);
        return formatDepoch(depoch, (year ? "yMMMd" : "MMMd") + (withWeekday ? "EEE" : ""));
    }

    public static String getClockString(int clock) {
        return getClockString(clock, true);
    }

    /**
     * Clock in the system's 12/24-hour style; withAmPm adds the AM/PM marker in 12-hour style.
     */
    public static String getClockString(int clock, boolean withAmPm) {
        Calendar c = utcCalendar();
        c.clear();
        // The hour and minute are set on the UTC epoch day and formatted in UTC, so no zone shift
        // moves them; clock 825 reads 13:45, or 1:45 PM in 12-hour style.
        c.set(Calendar.HOUR_OF_DAY, clock / 60);
        c.set(Calendar.MINUTE, clock % 60);
        return format(c.getTime(), clockPattern(withAmPm), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Time of an epoch, with the month and day in front when withDate.
     */
    public static String getShortTimeString(long epoch, boolean withDate) {
        String pattern = clockPattern(true);
        if (withDate) {
            pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "Md") + " " + pattern;
        }
        // An epoch is a real instant, so it is shown in the device zone, unlike the depoch
        // helpers.
        return format(new Date(epoch * 1000L), pattern, TimeZone.getDefault());
    }

    //---------------------------------------------------------------------------------------------
    private static String clockPattern(boolean withAmPm) {
        Context context = SAppInfo.getContext();
        // Without a context the 24-hour style is used.
        boolean h24 = context == null || DateFormat.is24HourFormat(context);
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), h24 ? "Hm" : "hma");
        if (!h24 && !withAmPm) {
            // Removes the marker and the spaces around it, so "h:mm a" becomes "h:mm".
            pattern = pattern.replaceAll("\\s*a\\s*", "");
        }
        return pattern;
    }

    private static String formatDepoch(int depoch, String skeleton) {
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        // depoch × DAY_MS is the UTC midnight of the local date the depoch stands for, and
        // formatting it in UTC shows that date in any zone.
        return format(new Date(depoch * DAY_MS), pattern, TimeZone.getTimeZone("UTC"));
    }

    private static String format(Date date, String pattern, TimeZone tz) {
        // A new formatter is made on each call, using the default locale for names and digits.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
        f.setTimeZone(tz);
        return f.format(date);
    }

    private static boolean isCurYear(int depoch) {
        // Compares the depoch's year with the year of today's local date.
        return utcOf(depoch).get(Calendar.YEAR) == utcOf(getDepoch()).get(Calendar.YEAR);
    }

    private static int orToday(int depoch) {
        // Non-positive depochs stand for today.
        return isDepNull(depoch) ? getDepoch() : depoch;
    }

    private static int depochOfMillis(long millis) {
        // Uses the offset at that instant, daylight saving included, so the day boundary falls at
        // local midnight; at UTC+9, 20:00 UTC on 1970-01-01 gives 72000000 + 32400000 = 104400000
        // ms, which is depoch 1.
        int offset = TimeZone.getDefault().getOffset(millis);
        return (int) Math.floorDiv(millis + offset, DAY_MS);
    }

    private static Calendar utcCalendar() {
        // UTC, so the fields read back each depoch's date with no zone shift.
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    }

    /**
     * The calendar date of a depoch, read in UTC fields.
     */
    private static Calendar utcOf(int depoch) {
        Calendar c = utcCalendar();
        c.setTimeInMillis(depoch * DAY_MS);
        return c;
    }
}
