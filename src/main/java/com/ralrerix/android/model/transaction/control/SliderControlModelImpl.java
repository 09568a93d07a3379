/*
 * Slider control model that reads its settings from the wrapped ControlPropertySlider. Most
 * getters pass values through unchanged; the inline flag and the calculated flag are derived ones.
 */
package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

public class SliderControlModelImpl extends ControlModelImpl implements ISliderControlModel {

	public SliderControlModelImpl(ControlProperty property) {
		super(property);
	}

	/**
	 * Inline display comes from the property's show-by-default flag.
	 */
	@Override
	public boolean isInline() {
		return ((ControlPropertySlider)getProperty()).isShowByDefault();
	}

	/**
	 * Only input type 0 counts as calculated; any other input type returns false.
	 */
	@Override
	public boolean isCalculated() {
		return ((ControlPropertySlider)getProperty()).getInputType() == 0;
	}

	@Override
	public double getLabelDisplayWidthPercentage() {
		return ((ControlPropertySlider)getProperty()).getLabelDisplayWidthPercentage();
	}

	@Override
	public double getMaxValue() {
		return ((ControlPropertySlider)getProperty()).getMaxValue();
	}

	@Override
	public double getMinValue() {
		return ((ControlPropertySlider)getProperty()).getMinValue();
	}

	@Override
	public double getInterval() {
		return ((ControlPropertySlider)getProperty()).getInterval();
	}

	@Override
	public ArrayList<String> getValueList() {
		return ((ControlPropertySlider)getProperty()).getValueList();
	}
	
	

}
