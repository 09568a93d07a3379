package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

/**
 * Switch control model. Its values are plain strings, not name/value pairs.
 */
public interface ISwitchControlModel extends IControlModel {

	/**
	 * 
	 * @return whether this control is a checkbox
	 */
	boolean isCheckBox();

	/**
	 * 
	 * @return the values of this switch
	 */
	ArrayList<String> getValueList();
	
}
