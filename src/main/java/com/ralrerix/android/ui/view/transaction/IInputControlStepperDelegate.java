/*
 * Adds font size, interval and minimum and maximum values to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

public interface IInputControlStepperDelegate extends IInputControlBaseDelegate {
	float getFontSize();
	double getInterval();
	double getMaxValue();
	double getMinValue();
}
