/*
 * Base for validators attached to an editable text as a TextWatcher: on each change it resets
 * failureType, records whether the trimmed text is blank, runs validate, then shows or clears
 * errorMessage. Errors go to the delegate when one is set, otherwise to the TextView.
 */
package com.ralrerix.android.model.transaction;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class EditTextValidator implements TextWatcher {
	protected Context mContext;
	protected String errorMessage;
	protected boolean isEmpty;
	public static int LENGTH_FAILED = 0;
	public static int OTHER_FAILED = 1;
	
	/**
	 * -1 means no classified failure. afterTextChanged resets it before each validate, so only a
	 * failing validate that sets LENGTH_FAILED makes the error appear.
	 */
	protected int failureType = -1;
	
	protected IEditTextValidatorDelegate delegate;
	protected TextView textView;
	
	public EditTextValidator(Context context) {
		mContext = context;
	}
	
	public abstract boolean validate(String inputText);

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	public void afterTextChanged(Editable s) {
		failureType = -1;
		String text = s.toString();
		isEmpty = text == null || text.trim().length() == 0;
		
		if (validate(text) == false) {
			if (failureType == LENGTH_FAILED)
				displayErrorMessage();
			else
				clearErrorMessage(); 
		}
		else {
			clearErrorMessage();
		}
	}
	
	public void setDelegate(IEditTextValidatorDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public void displayErrorMessage() {
		 // A null errorMessage shows nothing, and the delegate takes priority over the text view.
		 if (errorMessage != null) {
			 if (delegate != null)
				 delegate.displayErrorMessage(errorMessage);
			 else if (textView != null) {
				 textView.setError(errorMessage);
			 }
		 }
	}
	
	public void clearErrorMessage() {
		if (delegate != null)
			delegate.clearErrorMessage();
		else if (textView != null && textView.getError() != null) {
			textView.setError(null);
		}
	}
	
	public void setContext(Context context) 
	{
		this.mContext = context;
	}
}
