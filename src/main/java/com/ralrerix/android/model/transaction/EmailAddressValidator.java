/*
 * Checks an email address in three steps, each with its own localized message: an '@' must be
 * present, a '.' must follow the first '@', then the whole text must match the address regex.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class EmailAddressValidator extends RegExValidator {
	
	private static final String EMAIL_ADDRESS_REGEX = "^([a-zA-Z0-9\\_\\.\\-])+@(([a-zA-Z0-9\\-])+[\\.])+([a-zA-Z0-9]{2,4})+$";
	
	public EmailAddressValidator() {
		super(EMAIL_ADDRESS_REGEX, MstrApplication.getInstance().getApplicationContext());
	}
	
	@Override
	public boolean validate(String inputText) {		
		boolean isValid = false;;
		
		int atSignIndx = inputText.indexOf("@");
		if (atSignIndx == -1) {
			errorMessage = mContext.getString(R.string.EMAIL_MISSING_AT_SIGN);
			return isValid;
		}
		
		String afterAtSubString = inputText.substring(atSignIndx);
		int dotIndx = afterAtSubString.indexOf(".");
		if (dotIndx == -1) {
			errorMessage = mContext.getString(R.string.EMAIL_MISSING_PERIOD);
			return isValid;
		}
		
		isValid = super.validate(inputText);
		if (isValid == false) {
			errorMessage = mContext.getString(R.string.EMAIL_INVALID);
		}
		return isValid;
	}	
}
