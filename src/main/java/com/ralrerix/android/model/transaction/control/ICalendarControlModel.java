package com.ralrerix.android.model.transaction.control;

/**
 * Date/time control model. Its bounds are returned as strings, not parsed values.
 */
public interface ICalendarControlModel extends IControlModel {

	/**
	 * @return whether this date/time control should include time
	 */
	boolean isShouldIncludeTime();

	/**
	 * 
	 * @return the min value of this date/time control.
	 */
	String getMinValue();

	/**
	 * 
	 * @return the max value of this date/time control.
	 */
	String getMaxValue();

}
