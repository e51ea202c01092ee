/*
 * Stand-in for the range time picker library, which no registry here serves: a small working
 * replacement with only the members this app calls. This is the dialog's view: a start and an end
 * time picker, one above the other.
 */
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends LinearLayout {

    final TimePicker start;
    final TimePicker end;

    RadialPickerLayout(Context context, boolean is24HourMode) {
        super(context);
        setOrientation(VERTICAL);
        start = new TimePicker(context);
        end = new TimePicker(context);
        start.setIs24HourView(is24HourMode);
        end.setIs24HourView(is24HourMode);
        addView(start);
        addView(end);
    }
}
