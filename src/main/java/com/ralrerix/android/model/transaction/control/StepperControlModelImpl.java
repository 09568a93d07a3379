/*
 * Stepper control model whose max, min and interval getters cast the wrapped property to
 * ControlPropertyStepper and return its values unchanged.
 */
package com.ralrerix.android.model.transaction.control;

public class StepperControlModelImpl extends ControlModelImpl implements IStepperControlModel{

	public StepperControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public double getMaxValue() {
		return ((ControlPropertyStepper)getProperty()).getMaxValue();
	}

	@Override
	public double getMinValue() {
		return ((ControlPropertyStepper)getProperty()).getMinValue();
	}

	@Override
	public double getInterval() {
		return ((ControlPropertyStepper)getProperty()).getInterval();
	}
}
