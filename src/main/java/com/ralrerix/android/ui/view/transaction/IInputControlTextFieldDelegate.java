/*
 * Adds text field settings (inline, maximum length, placeholder, numeric, password, validator) and
 * editing callbacks to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import com.ralrerix.android.model.transaction.EditTextValidator;

public interface IInputControlTextFieldDelegate extends IInputControlBaseDelegate {
	boolean isInline();
	int getMaxLength();
	String getPlaceholder();
	
	boolean isNumeric();
	boolean isPassword();
	EditTextValidator getValidator();
	
	void showAlert();
	/**
	 * Gets both the original and the new strings, as onValueChanged does.
	 */
	void onEndEditing(String originalString, String newString);
	void onTextChange(String newValue);
	boolean shouldEndEditing(String newString);

	@Override
	void textFont();
}
