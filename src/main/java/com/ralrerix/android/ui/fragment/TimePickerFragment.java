package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.view.CalendarTimePickerView;

/**
 * The time page of the phone date-time picker: a clock set to the given time. Each change is kept
 * here, so a rebuilt view shows the last time picked, and passed on to the listener.
 */
public class TimePickerFragment extends Fragment {
    private int hourOfDay;
    private int minute;
    private CalendarTimePickerView.OnTimeChangedListener onTimeChangedListener;

    public void setTime(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public void setOnTimeChangedListener(CalendarTimePickerView.OnTimeChangedListener listener) {
        onTimeChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CalendarTimePickerView timePickerView = new CalendarTimePickerView(getActivity(), null);
        timePickerView.setTime(hourOfDay, minute);
        timePickerView.setOnTimeChangeListener(new CalendarTimePickerView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CalendarTimePickerView view, int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
                if (onTimeChangedListener != null) {
                    onTimeChangedListener.onTimeChanged(view, hourOfDay, minute);
                }
            }
        });
        return timePickerView;
    }
}
