/*
 * Requires at least ten digits anywhere in the text, then a whole-text match of only digits,
 * spaces, hyphens, parentheses, dots and plus signs, with no leading hyphen.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class PhoneNumberValidator extends RegExValidator {

	private static final String PHONE_NUMBER_REGEX = "^(?!-)[ \\d\\-\\(\\)\\.\\+]+$";
	
	public PhoneNumberValidator() {
		super(PHONE_NUMBER_REGEX, MstrApplication.getInstance().getApplicationContext());
	}

	@Override
	public boolean validate(String inputText) {
		boolean isValid = false;
		
		String text = new String(inputText);
		String numbers = text.replaceAll("[^\\d]+", "");
		// For example, '(555) 123-4567' has ten digits and passes, while '555-1234' has seven and
		// gets the digit-count message.
		if (numbers.length() < 10) {
			errorMessage = mContext.getString(R.string.PHONE_NUMBER_DIGITS);
			return isValid;
		}
		
		isValid = super.validate(inputText);
		if (isValid == false) {
			errorMessage = mContext.getString(R.string.PHONE_NUMBER_INVALID_CHARACTERS);
		}
		
		return isValid;
	}
	
}
