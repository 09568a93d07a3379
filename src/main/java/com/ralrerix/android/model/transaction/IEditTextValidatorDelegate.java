/*
 * Lets a host show or clear validator errors instead of TextView.setError.
 */
package com.ralrerix.android.model.transaction;

public interface IEditTextValidatorDelegate {
	public void displayErrorMessage(String errorMsg);
	public void clearErrorMessage();
}
