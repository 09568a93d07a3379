/*
 * Date picker dialog that mirrors the chosen year, month and day in its own fields so callers can
 * read them. The fields are read through getYear, getMonth and getDay. newInstance seeds the
 * fields and attaches a calendar controller, which is told when the dialog is dismissed. Changing
 * the year moves February 29 back one day in non-leap years.
 */
package com.ralrerix.android.ui.fragment;

import android.content.DialogInterface;

import com.ralrerix.android.ui.controller.transaction.CalendarPopoverController;

import java.util.Calendar;
import mirko.android.datetimepicker.date.DatePickerDialog;

public class DatePickerDialogFragment extends DatePickerDialog {

    /**
     * Month uses Calendar numbering, as the comparison with Calendar.FEBRUARY shows.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private CalendarPopoverController mDelegate;

    public CalendarPopoverController getDelegate() {
        return mDelegate;
    }

    public void setDelegate(CalendarPopoverController mDelegate) {
        this.mDelegate = mDelegate;
    }

    @Override
    public void initialize(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super.initialize(callBack, year, monthOfYear, dayOfMonth);
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
    }

    static public DatePickerDialogFragment newInstance(OnDateSetListener callBack, int year, int monthOfYear,
            int dayOfMonth, CalendarPopoverController mDelegate) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        f.initialize(callBack, year, monthOfYear, dayOfMonth);
        f.setDelegate(mDelegate);
        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The delegate is absent when the system recreates the fragment.
        if (mDelegate != null)
            mDelegate.onDismiss(this);
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    private boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is a leap year, 1900 is not, and 2024 is.
        return ((year % 400 == 0) || ((year % 100 != 0) && (year % 4 == 0)));
    }

    @Override
    public void onYearSelected(int year) {
        super.onYearSelected(year);
        // Example: with February 29, 2024 chosen, selecting 2023 leaves the stored day as 28.
        mYear = year;
        // February 29 does not exist outside leap years
        if (!isLeapYear(year) && mMonth == Calendar.FEBRUARY && mDay == 29)
            mDay -= 1;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        super.onDayOfMonthSelected(year, month, day);
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
