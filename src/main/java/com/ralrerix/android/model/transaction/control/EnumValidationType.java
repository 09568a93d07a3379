/*
 * Codes for the kinds of format validation on a text field. VALIDATION_NONE adds no format
 * validator.
 */
package com.ralrerix.android.model.transaction.control;

public interface EnumValidationType {
	int VALIDATION_NONE = 0;
	int VALIDATION_PHONE_NUMBER = 1;
	int VALIDATION_EMAIL_ADDRESS = 2;
	int VALIDATION_ZIP_CODE = 3;
	int VALIDATION_SOCIAL_SECURITY_NO = 4;
	int VALIDATION_REG_EXP = 5;
}
