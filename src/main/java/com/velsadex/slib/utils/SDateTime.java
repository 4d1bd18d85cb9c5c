/*
 * Thin int-typed wrappers over STimestamp that convert epoch seconds to day numbers and back, plus
 * helpers for clock text, weekday names and month or year bounds. Epoch values are narrowed to
 * int, and an epoch of 0 passed through getDepoch stands for the current moment.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Int-epoch (seconds) date helpers in local time; depoch as in STimestamp.
 */
public class SDateTime {
    private static final int[] WEEKDAY_NAMES = {
            R.string.slib_weekday_0,
            R.string.slib_weekday_1,
            R.string.slib_weekday_2,
            R.string.slib_weekday_3,
            R.string.slib_weekday_4,
            R.string.slib_weekday_5,
            R.string.slib_weekday_6
    };

    public static int getEpochTime() {
        return (int) STimestamp.getCurEpoch();
    }

    /**
     * Day number of an epoch; 0 means now.
     */
    public static int getDepoch(long epoch) {
        return epoch == 0 ? STimestamp.getDepoch() : STimestamp.getDepoch(epoch);
    }

    public static int getDayBeginEpoch(int depoch) {
        return (int) STimestamp.getDayBeginEpoch(depoch);
    }

    public static int getClock(long epoch) {
        return STimestamp.getClock(epoch);
    }

    public static String getClockString(Context context, int clock) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        // The clock is minutes since midnight, so 615 gives hour 10 and minute 15.
        c.set(Calendar.HOUR_OF_DAY, clock / 60);
        c.set(Calendar.MINUTE, clock % 60);
        // Both the calendar and the formatter use UTC, so the local zone offset never shifts the
        // hour; the formatter follows the device's 12 or 24 hour setting.
        java.text.DateFormat f = DateFormat.getTimeFormat(context);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    public static int getDepochWeekday(int depoch) {
        return STimestamp.getDepochWeekday(depoch);
    }

    public static int getWeekdayNameResId(int weekday) {
        // Weekday must be 0 to 6, or the array lookup throws.
        return WEEKDAY_NAMES[weekday];
    }

    public static int getDayOfMonth(int depoch) {
        // The month's first day yields 1, not 0.
        return depoch - STimestamp.getMonthBeginDepoch(depoch) + 1;
    }

    public static int getDayOfYear(int depoch) {
        return depoch - STimestamp.getYearBeginDepoch(depoch) + 1;
    }

    public static int getMonthBegin(int epoch) {
        // An epoch of 0 means the current month, through getDepoch.
        return getDayBeginEpoch(STimestamp.getMonthBeginDepoch(getDepoch(epoch)));
    }

    /**
     * The last second of the month.
     */
    public static int getMonthEnd(int epoch) {
        // Takes the start of the day after the month's last day and steps back one second.
        return getDayBeginEpoch(STimestamp.getMonthEndDepoch(getDepoch(epoch)) + 1) - 1;
    }

    public static int getYearBegin(int epoch) {
        return getDayBeginEpoch(STimestamp.getYearBeginDepoch(getDepoch(epoch)));
    }
}
