/*
 * Checks a Social Security number: fewer than nine digits anywhere in the text gets a digit-count
 * message, otherwise the chosen regex decides. The default form needs a space or hyphen between
 * the three parts; the numeric form needs nine bare digits.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class SocialSecurityNumberValidator extends RegExValidator {
	/**
	 * Area 000, 666 and 9xx, group 00 and serial 0000 fail, so 123-45-6789 passes and 900-12-3456
	 * does not.
	 */
	private static final String SSN_REGEX = "^(?!(000|666|9))\\d{3}(\\s|-)(?!00)\\d{2}(\\s|-)(?!0000)\\d{4}$";
	private static final String SSN_NUMBER_REGEX = "^(?!(000|666|9))\\d{3}(?!00)\\d{2}(?!0000)\\d{4}$";
	
	public SocialSecurityNumberValidator() {
		super(SSN_REGEX, MstrApplication.getInstance().getApplicationContext());
	}
	
	public SocialSecurityNumberValidator(boolean isNumeric) {
		super(isNumeric == true ? SSN_NUMBER_REGEX : SSN_REGEX, MstrApplication.getInstance().getApplicationContext());
	}

	@Override
	public boolean validate(String inputText) {
		boolean isValid = false;
		
		String text = new String(inputText);
		String numbers = text.replaceAll("[^\\d]+", "");
		if (numbers.length() < 9) {
			errorMessage = mContext.getString(R.string.SOCIAL_NUMBER_DIGITS);
			return isValid;
		}
		
		isValid = super.validate(inputText);
		if (isValid == false) {
			errorMessage = mContext.getString(R.string.SOCIAL_NUMBER_INVALID);
		}
		
		return isValid;
	}	
}
