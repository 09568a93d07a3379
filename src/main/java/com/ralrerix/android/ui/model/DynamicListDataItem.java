package com.ralrerix.android.ui.model;

import android.content.Context;

import com.ralrerix.android.ui.controller.DynamicListChildDataController;

/**
 * Interface to be implemented by a list of prompt related items, e.g. Prompts,
 * CombinedPrompts, PromptAnswers.
 */
public interface DynamicListDataItem {
	/**
	 * The implemented instance can create the specific DynamicListDataController
	 * and must be enum value of DisplayStyle.
	 */
	static enum DisplayStyle {
		/**
		 * Unsupported is declared first, so its ordinal is 0. Inserting or reordering constants
		 * shifts the ordinal() of every constant after the change, so any code that stores or
		 * compares ordinals would see different values; append new styles after MetricMenu.
		 */
		Unsupported,
		AddNew,
		AttributeElement,
		ElementsInline,
		Search,
		NumericPicker,
		Calendar,
		Map,
		Hierarchy,
		Switch,
		Stepper,
		TextBox,		
		Slider,
		MultiSlider,
		Barcode,
		Geolocation,
		MetricSlider,
		MetricMenu
	}
	
	/**
	 * Returns the title of the item.
	 * @return the title of the item.
	 */
	public String getTitle();
	
	/**
	 * Returns the error message if exists.
	 * @param context
	 * @return the error message if exists.
	 */
	public String getErrorMessage(Context context);
	
	/**
	 * Returns the SAX DOM of all prompt properties for this prompt.
	 * @return the SAX of all prompt properties for this prompt.
	 */
	public String getPromptProperties();
	
	
	/**
	 * Pick up a certain property value by giving an attributeID.
	 * @param attributeID the prompt property attribute id
	 * @return the property value
	 */
	public String getPromptPropertyValue(String attributeID);	
	
	
	/**
	 * Returns the DislayStyle of the prompt.
	 * @return the DislayStyle of the prompt.
	 */
	public DisplayStyle getStyle();

	/**
	 * Returns the ChildDataController of the prompt.
	 * @return the ChildDataController implements DynamicListChildDataController
	 *                                 from specific DynamicListModelInterface
	 */
	public DynamicListChildDataController<?> getChildDataController();
	
	/**
	 * Returns whether this prompt has checked answers.
	 * @return whether this prompt has checked answers.
	 */
	public boolean hasCheckedAnswer();
}
