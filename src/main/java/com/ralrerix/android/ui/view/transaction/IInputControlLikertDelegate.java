/*
 * Adds font size, a paired value list and lowest and highest labels to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface IInputControlLikertDelegate extends IInputControlBaseDelegate {
	float getFontSize();
	ArrayList<Pair<String, String>> getLikertValueList();
	String getLabelForLowest();
	String getLabelForHighest();
}
