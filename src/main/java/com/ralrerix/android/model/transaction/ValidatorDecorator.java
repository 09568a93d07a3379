/*
 * Chains validators: a decorator runs its own validateSelf check first and, only when that passes,
 * hands the same input to the wrapped validator, whose result and error message become its own.
 */
package com.ralrerix.android.model.transaction;

import android.content.Context;

public abstract class ValidatorDecorator extends EditTextValidator {
  protected EditTextValidator validator;

  public ValidatorDecorator(EditTextValidator validator, final Context context) {
    super(context);
    this.validator = validator;
  }

  public ValidatorDecorator(final Context context) {
    super(context);
  }

  public abstract boolean validateSelf(String input);

  public boolean validate(String input) {
    boolean retVal = validateSelf(input);
    // If the own check fails, failureType stays LENGTH_FAILED; once delegation runs it becomes
    // OTHER_FAILED whatever the wrapped result.
    failureType = LENGTH_FAILED;
    if (retVal && validator != null) {
      retVal = validator.validate(input);
      this.errorMessage = validator.errorMessage;
      failureType = OTHER_FAILED;
    }
    return retVal;
  }

}
