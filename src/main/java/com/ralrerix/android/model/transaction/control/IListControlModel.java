package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.List;

/**
 * List control model. In the implementation, getUnsetValue returns the property's unset label and
 * getNumColumns returns its items-per-row count. The names here therefore differ from the
 * property's names.
 */
public interface IListControlModel extends IControlModel {

	/**
	 * 
	 * @return List subtype
	 */
	int getSubtype();

	/**
	 * 
	 * @return input type of the list control. If it is calculated inline, the input type is calculated.
	 */
	int getInputType();

	/**
	 * 
	 * @return max value of the list.
	 */
	double getMaxValue();

	/**
	 * 
	 * @return min value of the list.
	 */
	double getMinValue();

	/**
	 * 
	 * @return interval of the list.
	 */
	double getInterval();

	/**
	 * 
	 * @return value list of the list
	 */
	List<Pair<String, String>> getValueList();

	/**
	 * 
	 * @return the unset value of the list
	 */
	String getUnsetValue();

	/**
	 * 
	 * @return number of columns of the list
	 */
	int getNumColumns();
	
	/**
	 * 
	 * @return the key of this list control
	 */
	String getKey();
	
}
