package com.ralrerix.android.model.transaction.control;

/**
 * Stepper control model. Min, max and step interval are all doubles.
 */
public interface IStepperControlModel extends IControlModel {

	/**
	 * 
	 * @return max value of stepper control
	 */
	double getMaxValue();

	/**
	 * 
	 * @return min value of stepper control
	 */
	double getMinValue();

	/**
	 * 
	 * @return interval of stepper control
	 */
	double getInterval();
	
}
