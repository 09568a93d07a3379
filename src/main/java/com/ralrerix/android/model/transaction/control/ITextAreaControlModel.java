package com.ralrerix.android.model.transaction.control;

import com.ralrerix.android.model.transaction.EditTextValidator;

/**
 * Multi-line text model. The implementation chains required, data-type and length checks. Length
 * is bounded from 0 up to the maximum length.
 */
public interface ITextAreaControlModel extends IControlModel {

	/**
	 * whether this textarea display its value inline, which is to say display
	 * its value on one row as the textarea's label, if false, the textarea will
	 * display its value independently beneath the labels.
	 * 
	 * @return whether this textarea display its value inline
	 */
	boolean isInline();

	/**
	 * 
	 * @return validator for this textarea
	 */
	EditTextValidator getValidator();

	/**
	 * 
	 * @return the max length of input in this control
	 */
	int getMaxLength();

}
