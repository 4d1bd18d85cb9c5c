/*
 * Shows the platform time picker at the given hour and minute, and passes the chosen hour of day
 * and minute to an optional listener.
 */
package com.velsadex.slib.dialog;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;

import com.velsadex.slib.activity.SActivityBase;

/**
 * The platform time picker in a dialog, in the user's 12/24-hour setting.
 */
public class STimePickerDlg {
    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    public static void showDialog(SActivityBase activity, int hour, int minute, OnTimeSetListener listener) {
        TimePickerDialog dlg = new TimePickerDialog(activity, (view, h, m) -> {
            if (listener != null) {
                listener.onTimeSet(h, m);
            }
        }, hour, minute, DateFormat.is24HourFormat(activity));
        dlg.show();
    }
}
