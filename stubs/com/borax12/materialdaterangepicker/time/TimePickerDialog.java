/*
 * Stand-in for TimePickerDialog of MaterialDateRangePicker (com.borax12), which no registry
 * serves: a dialog that picks a start and an end time under their two titles and hands the range
 * to its listener when OK is pressed. Hours are picked from 0 to 23.
 */
package com.borax12.materialdaterangepicker.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd,
                int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int startHour, startMinute, endHour, endMinute;
    private String startTitle = "", endTitle = "";

    /**
     * is24HourMode is ignored, so hours always run from 0 to 23, whereas the library's dialog
     * shows AM/PM selection when it is false.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode, int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.startHour = hourOfDay;
        dialog.startMinute = minute;
        dialog.endHour = hourOfDayEnd;
        dialog.endMinute = minuteEnd;
        return dialog;
    }

    public void setTabIndicators(String startTitle, String endTitle) {
        this.startTitle = startTitle;
        this.endTitle = endTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The two titles are plain labels stacked above their pickers, and OK is the only button,
        // whereas the library puts start and end on tabs and also offers Cancel.
        final RadialPickerLayout start = addPicker(content, startTitle, startHour, startMinute);
        final RadialPickerLayout end = addPicker(content, endTitle, endHour, endMinute);
        Button ok = new Button(inflater.getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeSet(start, start.getHours(), start.getMinutes(), end.getHours(),
                            end.getMinutes());
                }
                dismiss();
            }
        });
        content.addView(ok);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(content);
        return scroll;
    }

    private RadialPickerLayout addPicker(LinearLayout content, String title, int hour, int minute) {
        TextView label = new TextView(content.getContext());
        label.setText(title);
        int pad = (int) (8 * content.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, 0);
        content.addView(label);
        RadialPickerLayout picker = new RadialPickerLayout(content.getContext(), hour, minute);
        content.addView(picker);
        return picker;
    }
}
