/*
 * Likert-scale control model. Each getter casts the wrapped property to ControlPropertyLikert and
 * returns its label or value list, so a property of another type makes the getters throw
 * ClassCastException.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

public class LikertControlModelImpl  extends ControlModelImpl implements ILikertControlModel {

	public LikertControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public String getLabelForLowest() {
		return ((ControlPropertyLikert)getProperty()).getLabelForLowest();
	}

	@Override
	public String getLabelForHighest() {
		return ((ControlPropertyLikert)getProperty()).getLabelForHighest();
	}

	@Override
	public ArrayList<Pair<String, String>> getLikertValueList() {
		return ((ControlPropertyLikert)getProperty()).getValueList();
	}

}
