/*
 * Opens the platform date picker preset to a parsed date or to today, applies optional parsed
 * bounds, and hands the chosen date to the listener unchanged. Every date string goes through
 * parse, which turns null or unparseable input into null, so each case falls back to its default.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The platform date picker in a dialog. Dates come as config date strings ("yyyy-MM-dd", see
 * STimestamp.getConfigDateString); a null date means today, a null bound means no bound.
 */
public class SDatePicker {
    private static final String TAG = "SDatePicker";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * month is 0-based, as in java.util.Calendar.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    public static void showDialog(SActivityBase activity, String date, String minDate, String maxDate,
                                  OnDateSetListener listener) {
        // Starts at the current time, so a null or bad date leaves today selected.
        Calendar cal = Calendar.getInstance();
        Date d = parse(date);
        if (d != null) {
            cal.setTime(d);
        }
        DatePickerDialog dlg = new DatePickerDialog(activity, (view, year, month, day) -> {
            if (listener != null) {
                listener.onDateSet(year, month, day);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Min and max are applied independently, and a bad bound is ignored just like a null one.
        Date min = parse(minDate);
        if (min != null) {
            dlg.getDatePicker().setMinDate(min.getTime());
        }
        Date max = parse(maxDate);
        if (max != null) {
            dlg.getDatePicker().setMaxDate(max.getTime());
        }
        dlg.show();
    }

    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe;
            // Locale.US fixes how the pattern parses regardless of device language.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            Log.w(TAG, "bad date: " + date);
            return null;
        }
    }
}
