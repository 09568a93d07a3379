/*
 * Adds font size, interval, value bounds, label width percentage, inline and calculated flags, and
 * a value list.
 */
package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

public interface IInputControlSliderDelegate extends IInputControlBaseDelegate {
	float getFontSize();
	double getInterval();
	double getMaxValue();
	double getMinValue();
	double getLabelDisplayWidthPercentage();
	boolean isInline();
	boolean isCalculated();
	ArrayList<String> getValueList();
}
