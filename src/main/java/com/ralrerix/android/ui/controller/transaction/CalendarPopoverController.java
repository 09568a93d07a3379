/*
 * Edits a date or timestamp through a date picker dialog, followed by a time picker when the
 * control includes time. showPopoverWindow parses the raw value and the control's min and max
 * bounds, then opens the date picker. Each picker callback stores its fields and then either opens
 * the next picker or passes the result on through updateDateTime, which first clamps the value
 * into the bounds. On rotation the open picker is dismissed, its selection is copied, and a new
 * picker is shown; the rotate flag keeps that dismissal from ending the transaction. Months are
 * held as 1 to 12 here, but the pickers use 0 to 11.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.app.DialogFragment;

import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.fragment.DatePickerDialogFragment;
import com.ralrerix.android.ui.fragment.TimePickerDialogFragment;
import com.ralrerix.android.ui.view.transaction.IInputControlCalendarDelegate;

import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

public class CalendarPopoverController extends DateTimePopoverController
										implements DatePickerDialog.OnDateSetListener,
												   TimePickerDialog.OnTimeSetListener {
	
	private DatePickerDialogFragment mDatePickerDialogFragment;
	
	private TimePickerDialogFragment mTimePickerDialogFragment;

	/**
	 * True while the date picker is the current dialog. handleRotation uses it to choose which
	 * picker to recreate, and onDismiss uses it to decide whether a dismissal ends the edit.
	 */
	private boolean mIsShowingCalendar;
	
	/**
	 * Upper bound filled by parseMaxDate. Hour, minute and second are set only when the max string
	 * includes a time.
	 */
	private int mMaxYear;
	
	private int mMaxMonth;
	
	private int mMaxDay;
	
	private int mMaxHour;
	
	private int mMaxMinute;
	
	private int mMaxSecond;
	
	private int mMinYear;
	
	private int mMinMonth;
	
	private int mMinDay;
	
	private int mMinHour;
	
	private int mMinMinute;
	
	private int mMinSecond;
	
	public CalendarPopoverController(AbstractEditableController editableController,
			IDataInputControlDelegate delegate) {
		super(editableController, delegate);
	}

	private void createAndShowTimePickerFragment() {
		// The time picker opens at mHour and mMinute. Clearing mIsShowingCalendar marks it as the
		// current dialog for rotation and dismissal.
		mTimePickerDialogFragment = TimePickerDialogFragment.newInstance(this, mHour, mMinute, this);
		mTimePickerDialogFragment.show(getEditableController().getCommander().getDocumentViewerActivity().getFragmentManager(), "");
		mIsShowingCalendar = false;
	}
	
	private void createAndShowCalendarFragment() {
		
		// The picker takes months 0 to 11, so a stored month of 3 is passed as 2.
		mDatePickerDialogFragment = DatePickerDialogFragment.newInstance(this, mYear, mMonth - 1, mDay, this);
		mDatePickerDialogFragment.show(getEditableController().getCommander().getDocumentViewerActivity().getFragmentManager(), "");
		mIsShowingCalendar = true;
		
		// Limits the years the picker offers to this fixed range.
		mDatePickerDialogFragment.setYearRange(1902, 2036);
	}

	private void parseMaxDate(String maxString) {
		
		if (maxString.equals("")) {
			mMaxDay = Integer.MAX_VALUE;
			mMaxMonth = Integer.MAX_VALUE;
			mMaxYear = Integer.MAX_VALUE;
		} else {
			// Expects month, day and year, optionally followed by hour, minute, second and an AM
			// or PM marker. Slash, space and colon all act as separators.
			String[] subStrings = maxString.split("[/ :]");
			
			// The year is the third part, the month the first and the day the second.
			mMaxYear = Integer.parseInt(subStrings[2]);
			mMaxMonth = Integer.parseInt(subStrings[0]);
            mMaxDay = Integer.parseInt(subStrings[1]);
            
            // Without a time part, the max hour, minute and second keep whatever values they
            // already held.
            if (subStrings.length > 3) {
                mMaxHour = Integer.parseInt(subStrings[3]);
                mMaxMinute = Integer.parseInt(subStrings[4]);
                mMaxSecond = Integer.parseInt(subStrings[5]);
                
                // PM adds 12 to every hour but 12, and AM turns 12 into 0. So 1 PM becomes 13, 12
                // PM stays 12, and 12 AM becomes 0.
                if (subStrings.length > 6) {
                    if (subStrings[6].equals("PM")) {
                        if (mMaxHour != 12) {
                            mMaxHour += 12;
                        }
                    } else if (mMaxHour == 12) {
                        mMaxHour = 0;
                    }
                }
                
            }
		}
	}
	
	private void parseMinDate(String minString) {
		if (minString.equals("")) {
			mMinDay = Integer.MIN_VALUE;
			mMinMonth = Integer.MIN_VALUE;
			mMinYear = Integer.MIN_VALUE;
		} else {
			// Same field order and 12-hour conversion as parseMaxDate.
			String[] subStrings = minString.split("[/ :]");
			
			mMinYear = Integer.parseInt(subStrings[2]);
			mMinMonth = Integer.parseInt(subStrings[0]);
            mMinDay = Integer.parseInt(subStrings[1]);
            
            if (subStrings.length > 3) {
                mMinHour = Integer.parseInt(subStrings[3]);
                mMinMinute = Integer.parseInt(subStrings[4]);
                mMinSecond = Integer.parseInt(subStrings[5]);
                
                if (subStrings.length > 6) {
                    if (subStrings[6].equals("PM")) {
                        if (mMinHour != 12) {
                            mMinHour += 12;
                        }
                    } else if (mMinHour == 12) {
                        mMinHour = 0;
                    }
                }
                
            }
		}
	}
	
	@Override
	public void showPopoverWindow() {
		
		String str = mDelegate.getRawValue();

		parseValueString(str);
		
		// Captured before any picker runs, so it keeps the value as it was before editing.
		originalValue = getValueString();
		
		// The editable controller must implement IInputControlCalendarDelegate to supply the
		// bounds; otherwise this cast throws.
		IInputControlCalendarDelegate delegate = (IInputControlCalendarDelegate)getEditableController();
		
		str = delegate.getCalendarMaxValue();
		parseMaxDate(str);
		
		str = delegate.getCalendarMinValue();
		parseMinDate(str);
		
		// Bounds are parsed before the picker opens, because any date picked there is clamped
		// against them.
		createAndShowCalendarFragment();
	}

	/**
	 * Zero-padded fields make string order match date order, so 2024-03-05 becomes "20240305". The
	 * current value is clamped to the max, then to the min. Time parts move only for timestamps.
	 */
	private void validateDate() {
		String theMaxValue, theMinValue, theCurValue;
		
		// a timestamp carries a time part as well
		if (mDelegate.getDataType() == EnumDataType.DssDataTypeTimeStamp) {
			theMaxValue = String.format("%04d%02d%02d%02d%02d%02d", mMaxYear, mMaxMonth, mMaxDay, mMaxHour, mMaxMinute, mMaxSecond);
			theMinValue = String.format("%04d%02d%02d%02d%02d%02d", mMinYear, mMinMonth, mMinDay, mMinHour, mMinMinute, mMinSecond);
			theCurValue = String.format("%04d%02d%02d%02d%02d%02d", mYear, mMonth, mDay, mHour, mMinute, mSecond);
		} else {
			theMaxValue = String.format("%04d%02d%02d", mMaxYear, mMaxMonth, mMaxDay, mMaxHour, mMaxMinute, mMaxSecond);
			theMinValue = String.format("%04d%02d%02d", mMinYear, mMinMonth, mMinDay, mMinHour, mMinMinute, mMinSecond);
			// The date-only strings are eight digits, so comparing them as strings compares year,
			// then month, then day.
			theCurValue = String.format("%04d%02d%02d", mYear, mMonth, mDay, mHour, mMinute, mSecond);
		}
		
		if (theCurValue.compareTo(theMaxValue) > 0) {
			mYear = mMaxYear;
			mMonth = mMaxMonth;
			mDay = mMaxDay;
			if (mDelegate.getDataType() == EnumDataType.DssDataTypeTimeStamp) {
				mHour = mMaxHour;
				mMinute = mMaxMinute;
				mSecond = mMaxSecond;
			}
		}
		if (theCurValue.compareTo(theMinValue) < 0) {
			mYear = mMinYear;
			mMonth = mMinMonth;
			mDay = mMinDay;
			if (mDelegate.getDataType() == EnumDataType.DssDataTypeTimeStamp) {
				mHour = mMinHour;
				mMinute = mMinMinute;
				mSecond = mMinSecond;
			}
		}
	}
	
	@Override
	protected void updateDateTime() {
		// Clamping first means the superclass only receives a value within the parsed bounds.
		validateDate();
		super.updateDateTime();
	}
	
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinute = minute;
		updateDateTime();
	}
	
	private boolean isShouldIncludeTime() {
		IInputControlCalendarDelegate delegate = ((IInputControlCalendarDelegate)getEditableController());
		
		return delegate.isShouldIncludeTime();
	}
	
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
			int dayOfMonth) {
		mYear = year;
		// The picker reports months from 0, and the stored month counts from 1.
		mMonth = monthOfYear + 1;
		mDay = dayOfMonth;
		
		// Date-time controls go on to the time picker and update only when it reports. Date-only
		// controls update at once.
		if (isShouldIncludeTime()) {
			createAndShowTimePickerFragment();
		} else {
			updateDateTime();
		}
	}

	@Override
	public void handleRotation() {
		// Set before dismissing, so the onDismiss that follows does not end the transaction.
		rotate = true;
		if (mIsShowingCalendar) {
			mDatePickerDialogFragment.dismiss();
			// The open picker's current selection is read back, so the new picker shows what the
			// user had chosen.
			mYear = mDatePickerDialogFragment.getYear();
			mMonth = mDatePickerDialogFragment.getMonth() + 1;
			mDay = mDatePickerDialogFragment.getDay();
			createAndShowCalendarFragment();
		} else {
			mTimePickerDialogFragment.dismiss();
			mHour = mTimePickerDialogFragment.getHour();
			mMinute = mTimePickerDialogFragment.getMinute();
			createAndShowTimePickerFragment();
		}
	}

	@Override
	public void onDismiss(DialogFragment fragment) {
		// In date-time mode a date picker dismissal after a date is set or on rotation is not the
		// end, since another picker follows it. A picker replaced on rotation is dismissed after
		// its replacement is shown; its dismissal only ends the rotation.
		if ((fragment == mDatePickerDialogFragment) || (fragment == mTimePickerDialogFragment)) {
			// For example, in date-time mode the time picker's dismissal ends the edit here. The
			// date picker's dismissal after onDateSet finds mIsShowingCalendar already cleared by
			// the time picker, so it takes the else branch.
			if ((fragment instanceof TimePickerDialogFragment) || !isShouldIncludeTime()
					|| (mIsShowingCalendar && !rotate)) { // Date or DateTime input control
				mRotationDelegate.setPopoverController(null);
				super.onDismiss(fragment);
			} else {
				rotate = false;
			}
		} else {
			// Any fragment that is neither current picker, such as one replaced on rotation, only
			// clears the rotate flag.
			rotate = false;
		}
	}
}
