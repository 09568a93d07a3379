/*
 * Checks five-digit codes with an optional four-digit extension by regex, replacing the error
 * message with a string resource when the match fails.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class ZipCodeValidator extends RegExValidator {

  /**
   * Accepts 12345, 12345-6789, 12345 6789 and 123456789; rejects 1234 and 12345-67.
   */
  private static final String ZIP_CODE_REGEX = "^\\d{5}([- ]?\\d{4})?$";

  public ZipCodeValidator() {
    super(ZIP_CODE_REGEX, MstrApplication.getInstance().getApplicationContext());
  }

  public boolean validate(String input) {
    boolean isValid = true;
    if (!super.validate(input)) {
      isValid = false;
      errorMessage = mContext.getString(R.string.ZIP_CODE_DIGITS);
    }

    return isValid;
  }

}
