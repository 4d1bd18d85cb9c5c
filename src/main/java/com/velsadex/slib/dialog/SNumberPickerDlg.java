/*
 * Builds one inflated picker column per Info into a horizontal row, puts the row in an AlertDialog
 * and shows it. Each column's change listener writes the new value back into its Info, refreshes
 * that column's message and notifies the Info's listener with the column index. The
 * SNumberPickerDlg instance is passed to those callbacks so they can call dismiss on the dialog it
 * holds.
 */
package com.velsadex.slib.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.util.List;

/**
 * A dialog of number pickers side by side, one per Info. Each picker shows the listener's display
 * values, a message under it for the current value, and reports every change at once
 * (onValueChanged with the picker's index in the list).
 */
public class SNumberPickerDlg {
    /**
     * Mutable per column: value is the starting value and, after each change, the current one.
     */
    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    public interface OnEventListener {
        String getDisplayValue(int value);
        void onValueChanged(SNumberPickerDlg dlg, int index, int value);
        String getMessage(int value);
    }

    /**
     * Assigned in showDialog after all columns are set up; dismiss does nothing while it is null.
     */
    private AlertDialog mDialog;

    private SNumberPickerDlg() {
    }

    public static void showDialog(SActivityBase activity, List<Info> infos) {
        SNumberPickerDlg dlg = new SNumberPickerDlg();
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < infos.size(); i++) {
            View column = inflater.inflate(R.layout.slib_widget_number_picker, container, false);
            dlg.setupColumn(column, i, infos.get(i));
            // Width 0 with weight 1 gives every column an equal share of the row.
            container.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        dlg.mDialog = new AlertDialog.Builder(activity)
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dlg.mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void setupColumn(View column, int index, Info info) {
        TextView tvTitle = column.findViewById(R.id.slib_npd_tv_title);
        if (info.title != null) {
            tvTitle.setText(info.title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        TextView tvMessage = column.findViewById(R.id.slib_npd_tv_message);
        NumberPicker picker = column.findViewById(R.id.slib_npd_np_picker);
        // Keeps the picker's inner text field from taking focus, so values are chosen by
        // scrolling.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        picker.setMinValue(info.minValue);
        picker.setMaxValue(info.maxValue);
        // Min and max are set before the displayed values, whose length must cover maxValue -
        // minValue + 1 entries; for min 1 and max 12 that is 12 entries, with value v at index v -
        // 1.
        String[] values = new String[info.maxValue - info.minValue + 1];
        for (int v = info.minValue; v <= info.maxValue; v++) {
            // A null listener or a null display value falls back to the number itself.
            String s = info.listener != null ? info.listener.getDisplayValue(v) : null;
            values[v - info.minValue] = s != null ? s : String.valueOf(v);
        }
        picker.setDisplayedValues(values);
        picker.setValue(info.value);
        updateMessage(tvMessage, info);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            // Stored before updateMessage so that getMessage sees the new value.
            info.value = newVal;
            updateMessage(tvMessage, info);
            if (info.listener != null) {
                info.listener.onValueChanged(this, index, newVal);
            }
        });
    }

    private static void updateMessage(TextView tv, Info info) {
        String msg = info.listener != null ? info.listener.getMessage(info.value) : null;
        if (msg != null && !msg.isEmpty()) {
            tv.setText(msg);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }
}
