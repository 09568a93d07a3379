package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Likert scale model: labels for both ends plus the list of choice pairs.
 */
public interface ILikertControlModel extends IControlModel {

	/**
	 * 
	 * @return Label for the lowest value
	 */
	String getLabelForLowest();

	/**
	 * 
	 * @return Label for the highest value
	 */
	String getLabelForHighest();

	/**
	 * 
	 * @return Value list of likert
	 */
	ArrayList<Pair<String, String>> getLikertValueList();

}
