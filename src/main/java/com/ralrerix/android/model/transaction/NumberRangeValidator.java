/*
 * Rejects numbers outside an optional inclusive range, where a null min or max leaves that side
 * open. validateSelf parses the text with parseNumber, compares it with max and then min, and
 * renders both numbers for the message with format. Text that neither parse accepts gets the
 * not-a-number message.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class NumberRangeValidator extends ValidatorDecorator {
	private Double min;
	private Double max;
	
	private static final String ERROR_MESSAGE_BIGGER_THAN_MAXIMUM = "Invalid number: #. Number is bigger than the maximum limit: #.";
	private static final String ERROR_MESSAGE_LESS_THAN_MINIMUM = "Invalid number: #. Number is smaller than the minimum limit: #.";
	private static final String ERROR_MESSAGE_NOT_NUMBER = "Not a number";
	
	public NumberRangeValidator(Double min, Double max) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;
	}

	public NumberRangeValidator(EditTextValidator nextValidator, Double min, Double max) {
		super(nextValidator, MstrApplication.getInstance().getApplicationContext());
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validateSelf(String inputText) {
		boolean isValid = true;
		
		try {
			// Read in the locale whose separators DataTypeValidator accepts, so '1,234' is 1234 in
			// English and '1,5' is 1.5 in German. Other text falls back to parseDouble: '1e3',
			// ' 5 ' and 'NaN' all parse, and NaN compares above any max.
			Double target = parseNumber(inputText);
			if (max != null && target.compareTo(max) > 0) {
				isValid = false;
				errorMessage = String.format(mContext.getString(R.string.NUMBER_IS_BIGGER_THAN_MAXIMUM), this.format(target.doubleValue()), this.format(max.doubleValue()));
			}
			// This runs after the max check, so when min exceeds max and both checks fail, the
			// minimum message is kept. compareTo also orders -0.0 below 0.0.
			if (min != null && target.compareTo(min) < 0) {
				isValid = false;
				errorMessage = String.format(mContext.getString(R.string.NUMBER_IS_LESS_THAN_MINIMUM), this.format(target.doubleValue()), this.format(min.doubleValue()));
			}
		} catch(NumberFormatException nfe) {
			isValid = false;
			errorMessage = mContext.getString(R.string.NOT_A_NUMBER);
		}
		return isValid;
	}

	private static Double parseNumber(String text) {
		String trimmed = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Number number = NumberFormat.getInstance(FormatUtils.getCurrentLocale()).parse(trimmed, pos);
		// A null result or leftover text sends the input to Double.parseDouble, whose
		// NumberFormatException reaches the catch in validateSelf. For example, '12abc' stops at
		// index 2 and then fails there, and empty text fails the same way.
		if (number == null || pos.getIndex() != trimmed.length())
			return Double.parseDouble(text);
		return number.doubleValue();
	}
	
	private String format(double value) {
		String interval = String.valueOf(value);
		// This shows as many optional fraction digits as String.valueOf has. 1.25 gives '0.##' and
		// prints 1.25 with the default locale's separator, while 1.0E10 counts four places after
		// '.' and prints 10000000000.
		int intervalDecimal = interval.length() - interval.indexOf(".") - 1;
		StringBuilder sb = new StringBuilder("0.");
		for(int i = 0; i < intervalDecimal; i++)
			sb.append("#");
		DecimalFormat df = new DecimalFormat(sb.toString());
		return df.format(value);
	}
}
