package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Mirrors the getters of ControlPropertyToggle: name/value pairs and an unset label.
 */
public interface IToggleControlModel extends IControlModel {

	/**
	 * 
	 * @return value list for toggle control
	 */
	ArrayList<Pair<String, String>> getValueList();

	/**
	 * 
	 * @return unset label
	 */
	String getUnsetLabel();
	
}
