package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

/**
 * Slider control model. In the implementation, isInline reads the property's show-by-default flag.
 * isCalculated is true only when the property's input type is 0, so any other input type counts as
 * user-defined values.
 */
public interface ISliderControlModel extends IControlModel {

	/**
	 * whether this slider display its value inline, which is to say
	 * display its value on one row as the slider's label, if false, the slider
	 * will display its value independently beneath the labels.
	 * @return whether this slider display its value inline
	 */
	boolean isInline();

	/**
	 * Sliders whose value is not user defined value
	 * @return whether the value of this slider is calculated value
	 */
	boolean isCalculated();

	/**
	 * percentage of control width to be assigned to Label in order to display as much characters
	 * in Label as possible.
	 * For instance, if a slider's label could display at most 10 Chinese characters in portrait view mode, then
	 * its % will be 10 * cjkWidth / controlWidth.
	 * @return percentage value
	 */
	double getLabelDisplayWidthPercentage();

	/**
	 *
	 * @return the max value of this slider.
	 */
	double getMaxValue();

	/**
	 *
	 * @return the min value of this slider.
	 */
	double getMinValue();

	/**
	 * interval of this slider.
	 * @return interval
	 */
	double getInterval();

	/**
	 *
	 * @return if there are user-defined values. return value list.
	 */
	ArrayList<String> getValueList();
	
}
