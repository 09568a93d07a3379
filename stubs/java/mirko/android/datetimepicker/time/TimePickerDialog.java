// Stand-in for mirko.android.datetimepicker.time.TimePickerDialog (date/time picker library), written from this
// project's callers: a DialogFragment holding a RadialPickerLayout (a plain Android TimePicker) and an OK button that
// reports the time set through OnTimeSetListener, then dismisses. Each change the user makes also reaches
// onValueSelected (indexes and values as RadialPickerLayout gives them), which subclasses may override.
package mirko.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment implements RadialPickerLayout.OnValueSelectedListener {
    public static final int HOUR_INDEX = 0;
    public static final int MINUTE_INDEX = 1;
    public static final int AMPM_INDEX = 2;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener callback;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.initialize(callback, hourOfDay, minute, is24HourMode);
        return dialog;
    }

    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        this.callback = callback;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourMode = is24HourMode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RadialPickerLayout picker = new RadialPickerLayout(getActivity(), null);
        picker.initialize(getActivity(), hourOfDay, minute, is24HourMode);
        picker.setOnValueSelectedListener(this);
        return new AlertDialog.Builder(getActivity()).setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (callback != null) callback.onTimeSet(picker, picker.getHours(), picker.getMinutes());
                }).create();
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
    }
}
