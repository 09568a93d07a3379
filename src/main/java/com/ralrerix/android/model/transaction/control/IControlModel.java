package com.ralrerix.android.model.transaction.control;

/**
 * Base of every typed control model here. Each typed model adds settings read from its control
 * property.
 */
public interface IControlModel {

	/**
	 * @param controlTypeByDesignMode
	 * @return the control type according to its data type unless showStyle is
	 *         not default.
	 */
	int getControlShowStyle(int controlTypeByDesignMode);

	/**
	 * 
	 * @return control type from control property
	 */
	int getControlType();

	/**
	 * 
	 * @return dataType for EditText
	 */
	int getDataType();

}
