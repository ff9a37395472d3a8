/*
 * Stand-in for RadialPickerLayout of MaterialDateRangePicker (com.borax12), which no registry
 * serves: one time of the range, picked as an hour (0-23) and a minute.
 */
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    /**
     * Unlike the library's clock-face view, which is laid out from XML, this takes its time in the
     * constructor and shows two plain number pickers.
     */
    public RadialPickerLayout(Context context, int hour, int minute) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = picker(context, 23, hour);
        minutePicker = picker(context, 59, minute);
    }

    private NumberPicker picker(Context context, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(Math.max(0, Math.min(max, value)));
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                return String.format("%02d", v);
            }
        });
        addView(picker);
        return picker;
    }

    public int getHours() {
        return hourPicker.getValue();
    }

    public int getMinutes() {
        return minutePicker.getValue();
    }
}
