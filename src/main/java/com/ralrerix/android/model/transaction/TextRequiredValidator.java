/*
 * Fails validation when the field is marked required and the inherited isEmpty flag is set, taking
 * the message from a string resource. As a decorator it can wrap another validator, which runs
 * only after this check passes.
 */
package com.ralrerix.android.model.transaction;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public class TextRequiredValidator extends ValidatorDecorator {
  private boolean required;

  private static final String ERROR_MESSAGE_FIELD_MISSING = "This field is required.";

  public TextRequiredValidator(boolean required, final Context context) {
    super(context);
    this.required = required;
  }

  public TextRequiredValidator(EditTextValidator editTextValidator, boolean required) {
    super(editTextValidator, MstrApplication.getInstance().getApplicationContext());
    this.required = required;
  }

  @Override
  public boolean validateSelf(String input) {
    boolean retVal = true;
    Log.d("TextRequiredValidator", "required" + required);
    // The input argument is never read here; emptiness comes only from the inherited isEmpty
    // field.
    if (required && isEmpty) {
      errorMessage = mContext.getString(R.string.THIS_FIELD_IS_REQUIRED);
      retVal = false;
    }
    return retVal;
  }

}
