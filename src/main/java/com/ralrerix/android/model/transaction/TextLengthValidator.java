/*
 * Fails text whose raw length, counting spaces and UTF-16 units, is above max or below min; either
 * bound may be null to leave that side open. Each failure builds its message from a localized
 * template plus the localized word for characters.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class TextLengthValidator extends ValidatorDecorator {
	private Integer min;
	private Integer max;
	
	private static final String ERROR_MESSAGE_BIGGER_THAN_MAXIMUM = "This field should be less than # characters.";
	private static final String ERROR_MESSAGE_LESS_THAN_MINIMUM = "This field should be greater than # characters.";
	
	public TextLengthValidator(Integer min, Integer max) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;
	}

	public TextLengthValidator(EditTextValidator nextValidator, Integer min, Integer max) {
		super(nextValidator, MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validateSelf(String inputText) {
		boolean isValid = true;
		
		Integer length = inputText.length();
		if (max != null && length.compareTo(max) > 0) {
			isValid = false;
			
			// Each '@' in the template becomes 's', so a '%@' placeholder turns into the '%s' that
			// String.format fills with max.
			String FIELD_SHOULD_BE_LESS = mContext.getString(R.string.FIELD_SHOULD_BE_LESS).replace("@", "s");
			errorMessage = String.format(FIELD_SHOULD_BE_LESS, String.valueOf(max)) + " " + mContext.getString(R.string.CHARACTERS);
		}
		
		// This runs after the max check, so if min exceeds max the minimum message is the one
		// kept.
		if (min != null && length.compareTo(min) < 0) {
			isValid = false;
			
			String FIELD_SHOULD_BE_GREATER = mContext.getString(R.string.FIELD_SHOULD_BE_GREATER).replace("@", "s");
			errorMessage = String.format(FIELD_SHOULD_BE_GREATER, String.valueOf(min)) + " " + mContext.getString(R.string.CHARACTERS);
		}
		return isValid;
	}
}
