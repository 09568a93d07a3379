package com.ralrerix.android.model.transaction.control;

import com.ralrerix.android.model.transaction.EditTextValidator;

/**
 * Single-line text model. Its validator can also cover format, numeric range and length rules.
 */
public interface ITextFieldControlModel extends IControlModel {

	/**
	 * 
	 * @return if password cover
	 */
	boolean isPassword();


	/**
	 * 
	 * @return validator for this textfield 
	 */
	EditTextValidator getValidator();
}
