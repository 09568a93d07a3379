package com.ralrerix.android.model.transaction.control;

/**
 * Time picker model. Unlike the other intervals here, this one is an int, not a double.
 */
public interface ITimePickerControlModel extends IControlModel {

	/**
	 * 
	 * @return time interval, in mins
	 */
	int getInterval();

}
