/*
 * Supplies an input control with its data type, raw, original and formatted values, geometry,
 * alignment and change tracking; InputControlBase reads shouldMarkChange, isModified and
 * getScaleRatio to show its change flag.
 */
package com.ralrerix.android.ui.view.transaction;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;

public interface IInputControlBaseDelegate {
	int getDataType();
	boolean hasUnsetState();
	boolean shouldMarkChange();
	String getRawValue();
	String getOriginalValue();
	String getFormatString();
	
	String getValueFormatString();
	Rect rectOfControl();

	Rect alignedRectOfControl(int controlWidth, int controlHeight);

	boolean needsResize();
	boolean isControlScalable();

	void getTextStyle();
	void textFont();

	void showModificationFlag();
	boolean isModified();

	/**
	 * Receives both the previous and the new value strings.
	 */
	void onValueChanged(String originalString, String newString);

	float getScaleRatio();

    int getHorizontalAlignment();
    int getVerticalAlignment();


	Commander getCommander();
	IDataInputControlDelegate getDataInputControlDelegate();
}
