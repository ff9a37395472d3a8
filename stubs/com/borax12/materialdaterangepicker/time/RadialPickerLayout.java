/* Stand-in for material-date-range-picker's RadialPickerLayout: see TimePickerDialog. */
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
