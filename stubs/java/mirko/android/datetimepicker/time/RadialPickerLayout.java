// Stand-in for mirko.android.datetimepicker.time.RadialPickerLayout (date/time picker library), written from this
// project's callers: a plain Android TimePicker in a FrameLayout. Changes the user makes are reported to the
// OnValueSelectedListener as (HOUR_INDEX 0, hour of day 0-23), (MINUTE_INDEX 1, minute), (AMPM_INDEX 2, 0 am / 1 pm);
// setTime/setAmOrPm/initialize report nothing.
package mirko.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    public interface OnValueSelectedListener {
        void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance);
    }

    private final TimePicker picker;
    private OnValueSelectedListener listener;
    private int hour, minute;
    private boolean quiet;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new TimePicker(context);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        picker.setOnTimeChangedListener((view, h, m) -> {
            if (quiet) return;
            int oldHour = hour, oldMinute = minute;
            hour = h;
            minute = m;
            if (listener == null) return;
            if (h != oldHour) listener.onValueSelected(TimePickerDialog.HOUR_INDEX, h, false);
            if (h / 12 != oldHour / 12) listener.onValueSelected(TimePickerDialog.AMPM_INDEX, h / 12, false);
            if (m != oldMinute) listener.onValueSelected(TimePickerDialog.MINUTE_INDEX, m, false);
        });
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    public void initialize(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        picker.setIs24HourView(is24HourMode);
        setTime(hourOfDay, minute);
    }

    public void setTime(int hourOfDay, int minute) {
        quiet = true;
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        quiet = false;
        hour = hourOfDay;
        this.minute = minute;
    }

    public void setAmOrPm(int amOrPm) {
        setTime(hour % 12 + 12 * amOrPm, minute);
    }

    public int getIsCurrentlyAmOrPm() {
        return hour < 12 ? 0 : 1;
    }

    public void setCurrentItemShowing(int index, boolean animateCircle) {
        // the Android TimePicker shows hours and minutes together
    }

    int getHours() {
        return hour;
    }

    int getMinutes() {
        return minute;
    }
}
