/*
 * Stand-in for the range time picker library's dialog (see RadialPickerLayout): asks for a start
 * and an end time and hands both to the listener on OK.
 */
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hourOfDay, minute, hourOfDayEnd, minuteEnd;
    private boolean is24HourMode;

    /**
     * The range starts and ends at the given time.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        return newInstance(listener, hourOfDay, minute, is24HourMode, hourOfDay, minute);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode,
                                               int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        dialog.hourOfDayEnd = hourOfDayEnd;
        dialog.minuteEnd = minuteEnd;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity(), is24HourMode);
        picker.start.setCurrentHour(hourOfDay);
        picker.start.setCurrentMinute(minute);
        picker.end.setCurrentHour(hourOfDayEnd);
        picker.end.setCurrentMinute(minuteEnd);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onTimeSet(picker,
                        picker.start.getCurrentHour(), picker.start.getCurrentMinute(), picker.end.getCurrentHour(), picker.end.getCurrentMinute()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
