/*
 * Text-field control model whose getValidator lazily builds a layered validator chain. It first
 * picks an innermost format validator from the property's validation type, if any. It then wraps
 * that in the required, data-type, number-range and text-length checks, in that order. Each helper
 * starts the chain when it receives null and otherwise wraps the chain it is given. The finished
 * chain is cached in the validator field.
 */
package com.ralrerix.android.model.transaction.control;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.DataTypeValidator;
import com.ralrerix.android.model.transaction.EditTextValidator;
import com.ralrerix.android.model.transaction.EmailAddressValidator;
import com.ralrerix.android.model.transaction.NumberRangeValidator;
import com.ralrerix.android.model.transaction.PhoneNumberValidator;
import com.ralrerix.android.model.transaction.RegExValidator;
import com.ralrerix.android.model.transaction.SocialSecurityNumberValidator;
import com.ralrerix.android.model.transaction.TextLengthValidator;
import com.ralrerix.android.model.transaction.TextRequiredValidator;
import com.ralrerix.android.model.transaction.ZipCodeValidator;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;

public class TextFieldControlModelImpl extends ControlModelImpl implements ITextFieldControlModel{

	/**
	 * Cached validator chain; it stays null until the first getValidator call and is then reused.
	 */
	private EditTextValidator validator;

	public TextFieldControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public boolean isPassword() {
		return ((ControlPropertyTextField)getProperty()).isPassword();
	}

	@Override
	public EditTextValidator getValidator() {
		if (this.validator == null) {
			ControlPropertyTextField controlProperty = (ControlPropertyTextField) getProperty();

			// The validation type chooses the innermost validator. VALIDATION_NONE and any
			// unlisted code leave it null, so the required check then starts the chain.
			switch (controlProperty.getValidationType()) {
			case EnumValidationType.VALIDATION_PHONE_NUMBER:
				this.validator = new PhoneNumberValidator();
				break;
			case EnumValidationType.VALIDATION_EMAIL_ADDRESS:
				this.validator = new EmailAddressValidator();
				break;
			case EnumValidationType.VALIDATION_ZIP_CODE:
				this.validator = new ZipCodeValidator();
				break;
			case EnumValidationType.VALIDATION_SOCIAL_SECURITY_NO:
				// The social security validator is told whether the field's data type is numeric.
				boolean isNumeric = TransactionHelper.isNumericType(controlProperty.getDataType());
				this.validator = new SocialSecurityNumberValidator(isNumeric);
				break;
			case EnumValidationType.VALIDATION_REG_EXP:
				String regExp = controlProperty.getRegularExpression();
				// The expression is wrapped in ^ and $, so the whole input must fit the pattern.
				// For example, [0-9]{5} becomes ^[0-9]{5}$, which cannot match "123456".
				this.validator = new RegExValidator("^" + regExp + "$", MstrApplication.getInstance().getApplicationContext());
				break;
			default:
				break;
			}

			// getTextRequiredValidator never returns null, so from here on each later helper takes
			// its wrapping branch.
			validator = getTextRequiredValidator(controlProperty, validator);
			validator = getDataTypeValidator(controlProperty, validator);
			validator = getNumberRangeValidator(controlProperty, validator);
			validator = getTextLengthValidator(controlProperty, validator);

		}
		return this.validator;
	}
	
	private EditTextValidator getTextRequiredValidator(ControlPropertyTextField controlProperty, EditTextValidator subValidator) {
		EditTextValidator returnValidator;
		if (subValidator == null) {
			returnValidator = new TextRequiredValidator(controlProperty.isRequired(), MstrApplication.getInstance().getApplicationContext());
		} else {
			returnValidator = new TextRequiredValidator(subValidator, controlProperty.isRequired());
		}
		return returnValidator;
	}
	
	private EditTextValidator getDataTypeValidator(ControlPropertyTextField controlProperty, EditTextValidator subValidator) {
		EditTextValidator returnValidator;
		if (subValidator == null) {
			returnValidator = new DataTypeValidator(controlProperty.getDataType());
		} else {
			returnValidator = new DataTypeValidator(subValidator, controlProperty.getDataType());
		}
		return returnValidator;
	}
	
	/**
	 * Adds a range check when at least one bound is set; a missing bound is passed as null. For
	 * example, a min limit of 1 with no max gives NumberRangeValidator(sub, 1.0, null). With no
	 * limits at all, the incoming chain is returned unchanged.
	 */
	private EditTextValidator getNumberRangeValidator(ControlPropertyTextField controlProperty, EditTextValidator subValidator) {
		EditTextValidator returnValidator = subValidator;
		Double minValue = null;
		Double maxValue = null;
		if(controlProperty.hasMinValueLimitation()) {
			minValue = controlProperty.getMinValue();
		}
		if(controlProperty.hasMaxValueLimitation()) {
			maxValue = controlProperty.getMaxValue();
		}
		if ((minValue != null) || (maxValue != null)) {
			if (subValidator == null) {
				returnValidator = new NumberRangeValidator(minValue, maxValue);
			} else {
				returnValidator = new NumberRangeValidator(subValidator, minValue, maxValue);
			}
		}
		return returnValidator;
	}

	/**
	 * Adds a length check when the min or the max length is present, passing the absent one as
	 * null. When both are null, no length layer is added.
	 */
	private EditTextValidator getTextLengthValidator(ControlPropertyTextField controlProperty, EditTextValidator subValidator) {
		Integer minLength;
		Integer maxLength;
		minLength = controlProperty.getMinLength();
		maxLength = controlProperty.getMaxLength();
		EditTextValidator returnValidator = subValidator;
		if ((minLength != null) || (maxLength != null)) {
			if (subValidator == null) {
				returnValidator = new TextLengthValidator(minLength, maxLength);
			} else {
				returnValidator = new TextLengthValidator(subValidator, minLength, maxLength);
			}
		}
		return returnValidator;
	}
}
