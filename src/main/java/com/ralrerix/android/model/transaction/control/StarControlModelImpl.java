/*
 * Star-rating control model that reads its choices from the wrapped ControlPropertyStar and
 * derives its drawing style from that property.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

public class StarControlModelImpl  extends ControlModelImpl implements IStarControlModel{

	public StarControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public ArrayList<Pair<String, String>> getStarValueList() {
		return ((ControlPropertyStar)getProperty()).getValueList();
	}

	/**
	 * A property flagged as a checkbox is drawn as dots; any other property is drawn as stars.
	 */
	@Override
	public StarView.StarStyle getStarStyle() {
		ControlPropertyStar starProperty = (ControlPropertyStar) getProperty();
		return starProperty.isCheckBox() ? StarView.StarStyle.DOT : StarView.StarStyle.STAR;
	}
	
	
}
