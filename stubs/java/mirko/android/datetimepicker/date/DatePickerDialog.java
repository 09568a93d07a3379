// Stand-in for mirko.android.datetimepicker.date.DatePickerDialog (date/time picker library), written from this
// project's callers: a DialogFragment holding a plain Android DatePicker (months 0-11) and an OK button that reports
// the date set through OnDateSetListener, then dismisses. A change of year reaches onYearSelected, any change of the
// date onDayOfMonthSelected; subclasses override both.
package mirko.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year, month, day;
    private int minYear = 1900, maxYear = 2100;
    private DatePicker picker;

    public DatePickerDialog() {
    }

    public void initialize(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        this.callback = callback;
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }

    public void setYearRange(int startYear, int endYear) {
        minYear = startYear;
        maxYear = endYear;
        if (picker != null) applyYearRange();
    }

    private void applyYearRange() {
        Calendar c = Calendar.getInstance();
        c.set(maxYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(c.getTimeInMillis());
        c.set(minYear, Calendar.JANUARY, 1);
        picker.setMinDate(c.getTimeInMillis());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new DatePicker(getActivity());
        applyYearRange();
        picker.init(year, month, day, (view, y, m, d) -> {
            boolean yearChanged = y != year;
            year = y;
            month = m;
            day = d;
            if (yearChanged) onYearSelected(y);
            onDayOfMonthSelected(y, m, d);
        });
        return new AlertDialog.Builder(getActivity()).setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback != null) callback.onDateSet(this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }).create();
    }

    public void onYearSelected(int year) {
    }

    public void onDayOfMonthSelected(int year, int month, int day) {
    }
}
