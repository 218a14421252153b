// Stand-in for CustomTimePickerDialog, a fork's class that the served materialdatetimepicker (4.2.3) lacks:
// its TimePickerDialog placed in a container, which tells its listener each time a value is picked
// (an embedded picker has no OK button to wait for).
package com.wdullaer.materialdatetimepicker.time;

public class CustomTimePickerDialog extends TimePickerDialog {
    public static CustomTimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        CustomTimePickerDialog dialog = new CustomTimePickerDialog();
        dialog.initialize(callback, hourOfDay, minute, 0, is24HourMode);
        return dialog;
    }

    @Override
    public void onValueSelected(Timepoint newValue) {
        super.onValueSelected(newValue);
        if (getOnTimeSetListener() != null) notifyOnDateListener();
    }
}
