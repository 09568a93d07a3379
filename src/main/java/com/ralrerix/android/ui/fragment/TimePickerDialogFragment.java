package com.ralrerix.android.ui.fragment;

import android.content.DialogInterface;

import com.ralrerix.android.ui.controller.transaction.DateTimePopoverController;

import mirko.android.datetimepicker.time.TimePickerDialog;

/**
 * Keeps its own copy of the hour (0-23) and minute as the user turns the picker, so a rotation
 * can reopen the picker at the unsaved choice. Its dismissal is reported to the popover controller.
 */
public class TimePickerDialogFragment extends TimePickerDialog {

    private int mHour;
    private int mMinute;
    private DateTimePopoverController mDelegate;

    public static TimePickerDialogFragment newInstance(OnTimeSetListener callBack, int hourOfDay, int minute,
            DateTimePopoverController delegate) {
        TimePickerDialogFragment f = new TimePickerDialogFragment();
        // The values are written back in the 12-hour AM/PM form, so the picker shows that form.
        f.initialize(callBack, hourOfDay, minute, false);
        f.mDelegate = delegate;
        return f;
    }

    @Override
    public void initialize(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourMode) {
        super.initialize(callBack, hourOfDay, minute, is24HourMode);
        mHour = hourOfDay;
        mMinute = minute;
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        super.onValueSelected(pickerIndex, newValue, autoAdvance);
        if (pickerIndex == HOUR_INDEX) {
            mHour = newValue;
        } else if (pickerIndex == MINUTE_INDEX) {
            mMinute = newValue;
        } else if (pickerIndex == AMPM_INDEX) {
            mHour = mHour % 12 + 12 * newValue;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The delegate is absent when the system recreates the fragment.
        if (mDelegate != null)
            mDelegate.onDismiss(this);
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }
}
