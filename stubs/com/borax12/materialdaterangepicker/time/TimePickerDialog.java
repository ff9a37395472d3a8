/*
 * Stand-in for material-date-range-picker's TimePickerDialog (com.borax12), which no registry
 * serves: a dialog with a start and an end time picker under the two tab labels; OK hands both
 * times to the listener.
 */
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hour, minute, hourEnd, minuteEnd;
    private boolean is24HourMode;
    private String startTitle = "Start", endTitle = "End";

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode, int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        dialog.hourEnd = hourOfDayEnd;
        dialog.minuteEnd = minuteEnd;
        return dialog;
    }

    public void setTabIndicators(String startTitle, String endTitle) {
        this.startTitle = startTitle;
        this.endTitle = endTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TimePicker start = addPicker(layout, startTitle, hour, minute);
        final TimePicker end = addPicker(layout, endTitle, hourEnd, minuteEnd);
        return new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onTimeSet(null, start.getHour(), start.getMinute(), end.getHour(), end.getMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    private TimePicker addPicker(LinearLayout layout, String title, int hour, int minute) {
        TextView label = new TextView(getActivity());
        label.setText(title);
        layout.addView(label);
        TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hour);
        picker.setMinute(minute);
        layout.addView(picker);
        return picker;
    }
}
