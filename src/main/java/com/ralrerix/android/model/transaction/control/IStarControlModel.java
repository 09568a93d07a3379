package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

/**
 * Star rating model. The style is DOT when the property is a checkbox, otherwise STAR.
 */
public interface IStarControlModel extends IControlModel {

	/**
	 * 
	 * @return all choices of star control
	 */
	ArrayList<Pair<String, String>> getStarValueList();
	
	/**
	 * 
	 * @return star style of the star control
	 */
	StarView.StarStyle getStarStyle();
	
}
