/*
 * Text-area control model that passes the inline flag and the max length through from
 * ControlPropertyTextArea. getValidator builds a validator chain on its first call and keeps it
 * for later calls. Each helper wraps the chain it receives in a new validator, or starts the chain
 * when it receives null.
 */
package com.ralrerix.android.model.transaction.control;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.DataTypeValidator;
import com.ralrerix.android.model.transaction.EditTextValidator;
import com.ralrerix.android.model.transaction.TextLengthValidator;
import com.ralrerix.android.model.transaction.TextRequiredValidator;

public class TextAreaControlModelImpl extends ControlModelImpl implements ITextAreaControlModel{
	
	/**
	 * Cached validator chain; it stays null until the first getValidator call.
	 */
	private EditTextValidator validator;

	public TextAreaControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public boolean isInline() {
		return ((ControlPropertyTextArea)getProperty()).isShowByDefault();
	}

	@Override
	public int getMaxLength() {
		return ((ControlPropertyTextArea)getProperty()).getMaxLength();
	}

	@Override
	public EditTextValidator getValidator() {
		// The chain is built only once, so changes to the property after the first call do not
		// reach the validator.
		if (this.validator == null) {
			ControlPropertyTextArea controlProperty = (ControlPropertyTextArea) getProperty();
			// Layering order is required check innermost, then data type, then length outermost.
			// The cached field is still null here, so the required validator is always created
			// with the application context.
			this.validator = getTextRequiredValidator(controlProperty, validator);
			this.validator = getDataTypeValidator(controlProperty, validator);
			this.validator = getTextLengthValidator(controlProperty, validator);
		}
		return this.validator;
	}

	private EditTextValidator getTextRequiredValidator(ControlPropertyTextArea controlProperty, EditTextValidator subValidator) {
		EditTextValidator returnValidator;
		if (subValidator == null) {
			returnValidator = new TextRequiredValidator(controlProperty.isRequired(), MstrApplication.getInstance().getApplicationContext());
		} else {
			returnValidator = new TextRequiredValidator(subValidator, controlProperty.isRequired());
		}
		return returnValidator;
	}
	
	private EditTextValidator getDataTypeValidator(ControlPropertyTextArea controlProperty, EditTextValidator subValidator) {
		EditTextValidator returnValidator;
		if (subValidator == null) {
			returnValidator = new DataTypeValidator(controlProperty.getDataType());
		} else {
			returnValidator = new DataTypeValidator(subValidator, controlProperty.getDataType());
		}
		return returnValidator;
	}
	
	/**
	 * Adds a length check only when the property reports a max length, with the minimum fixed at
	 * 0. Otherwise it returns the incoming chain unchanged.
	 */
	private EditTextValidator getTextLengthValidator(ControlPropertyTextArea controlProperty, EditTextValidator subValidator) {
		Integer maxLength;
		EditTextValidator returnValidator = subValidator;
		maxLength = controlProperty.getMaxLength();
		if ((maxLength != null)) {
			if (subValidator == null) {
				returnValidator = new TextLengthValidator(0, maxLength);
			} else {
				returnValidator = new TextLengthValidator(subValidator, 0, maxLength);
			}
		}
		return returnValidator;
	}
	
}
