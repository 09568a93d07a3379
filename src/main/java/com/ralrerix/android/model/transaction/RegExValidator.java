/*
 * Accepts text only when the whole string matches the given regular expression, since
 * String.matches anchors both ends; otherwise sets a generic invalid-content message. Subclasses
 * run their own checks before it.
 */
package com.ralrerix.android.model.transaction;

import android.content.Context;

import com.ralrerix.android.websdk.R;

public class RegExValidator extends EditTextValidator {
	private String regExp;
	
	public RegExValidator(String regExp, Context context) {
		super(context);
		this.regExp = regExp;
	}
	
	@Override
	public boolean validate(String inputText) {
		boolean isValid = true;
		
		isValid = inputText.matches(regExp);
		if (!isValid) {
			errorMessage = mContext.getString(R.string.INVALID_MSG_CONTENT);
		}
		
		return isValid;
	}
	
}
