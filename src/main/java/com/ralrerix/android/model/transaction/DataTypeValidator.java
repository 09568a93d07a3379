/*
 * Checks that field text fits its data type: integer and numeric types pass two regex checks built
 * from locale separators, and date, time and timestamp types are parsed with backend-supplied
 * patterns. A static table maps each data type code to a value category, and the private is*
 * predicates test that category. validateSelf skips every check while isEmpty, set by
 * afterTextChanged, is true. The separators are static and shared, and validateSelf overwrites
 * them with the current locale's when a context is set.
 */
package com.ralrerix.android.model.transaction;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.utils.DateTimeFormatComparator;
import com.ralrerix.android.utils.DateTimeFormatFromBackend;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataTypeValidator extends ValidatorDecorator {
	private int dataType;
	/**
	 * Static, so shared by all instances; seeded here from the default locale and replaced by
	 * validateSelf.
	 */
	private static char decimalSeparator;
	private static char thousandSeparator;
	
	private static final String INTEGER_DATA_TYPE = "an Integer value";
	private static final String NUMERIC_DATA_TYPE = "a Number value";
	private static final String DATE_DATA_TYPE = "a Date/Time value";
	private static final String INVALID_CHAR_ERROR = "This field contains invalid characters for #.";
	private static final String INVALID_NUMERIC_FORMAT_ERROR = "This field contains numeric value with incorrect format.";
	
	// Maps a data type to its value category (1 integer, 2/5 numeric, 3 string, 6 date/time)
	private static final SparseIntArray dtp2Type = new SparseIntArray();
	static {
		DecimalFormatSymbols dfs = new DecimalFormat().getDecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator();
		thousandSeparator = dfs.getGroupingSeparator();
		Log.d("DataTypeValidator", "decimalSeparator, thousandSeparator " + decimalSeparator + " " + thousandSeparator);
		// Categories 3 and 4, and codes left out of the table (SparseIntArray.get returns 0),
		// match neither the numeric nor the date branch, so validateSelf accepts them unchecked.
		for(int i=1;i<=2;i++)
			dtp2Type.put(i, 1);
		for(int i = 3;i<=7;i++)
			dtp2Type.put(i, 2);
		for(int i = 8;i<=10;i++)
			dtp2Type.put(i, 3);
		for(int i = 11; i<=13; i++)
			dtp2Type.put(i, 4);
		for(int i = 14; i<=16; i++)
			dtp2Type.put(i, 6);
		for(int i = 21; i<=22; i++)
			dtp2Type.put(i, 2);
		dtp2Type.put(-1, -1);    //invalid
		dtp2Type.put(23, 3);
		dtp2Type.put(24, 4);
		dtp2Type.put(25, 3);
		dtp2Type.put(30, 5);
		
	}
	
	public DataTypeValidator(int dataType) {
		super(MstrApplication.getInstance().getApplicationContext());
		this.dataType = dataType;
		DecimalFormat.getInstance();
	}
	
	public DataTypeValidator(EditTextValidator nextValidator, int dataType) {
		super(nextValidator, MstrApplication.getInstance().getApplicationContext());
		this.dataType = dataType;
	}
	
	private boolean isInt() {
		return dtp2Type.get(dataType) == 1;
	}
	
	private boolean isNumeric() {
		return dtp2Type.get(dataType) == 2 || dtp2Type.get(dataType) == 5;
	}
	
	private boolean isString() {
		return dtp2Type.get(dataType) == 3;
	}
	
	private boolean isDate() {
		return dtp2Type.get(dataType) == 6;
	}
	
	@Override
	public boolean validateSelf(String inputText) {
		boolean isValid = true;
		// isEmpty is set from trimmed text in afterTextChanged, so blank text passes without any
		// check.
		if (!isEmpty) {
			if (mContext != null) {
				Locale locale = FormatUtils.getCurrentLocale();
			
				DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
				decimalSeparator = dfs.getDecimalSeparator();
				thousandSeparator = dfs.getGroupingSeparator();
			}
			
			// check whether the entered value contains invalid characters
			if(isInt() || isNumeric() ) {
				// The first check only limits the allowed characters: digits, hyphen, the grouping
				// separator and, for numeric types, the decimal separator. In an English locale an
				// integer field rejects '1.5' here.
				String intPattern = "[0-9-" + (isNumeric() ? decimalSeparator : "") + thousandSeparator + "]*";
				isValid = inputText.matches(intPattern);
				if(!isValid) {
					errorMessage = String.format(mContext.getString(R.string.THIS_FIELD_CONTAINS_INVALID_CHARACTERS), (isNumeric() ? mContext.getString(R.string.A_NUMERIC_VALUE) : mContext.getString(R.string.AN_INTEGER_VALUE)));
				} else {
					// When the value does not match the expected number format, it is invalid.
					String regularExpressionWithThousandSeparator = "^(\\-)?[0-9]{1,3}(\\" + thousandSeparator + "[0-9]{3})*(\\" + decimalSeparator + "[0-9]+)?$";
					String regularExpressionWithoutThousandSeparator = "^(\\-)?[0-9]*(\\" + decimalSeparator + ")?[0-9]+$";
					// The second check tests the layout, and each separator is backslash-escaped
					// so '.' matches only itself. Text with a grouping separator needs a group of
					// one to three digits followed by groups of three, so '1,234.56' passes and
					// '12,34' fails in English. Other text needs an optional minus, optional
					// digits, an optional decimal separator and at least one digit, so '.5' passes
					// but '5.' and '1-2' fail.
					boolean hasThousandSeparator = inputText.contains(new String(new char[]{thousandSeparator}));
					
					isValid = inputText.matches(hasThousandSeparator ? regularExpressionWithThousandSeparator : regularExpressionWithoutThousandSeparator);
					if (!isValid) {
                        errorMessage = mContext.getString(R.string.INVALID_NUMERIC_FORMAT_ERROR);
					}
				}
			}
			else if (isDate()) {
				isValid = validateDateTime(inputText);
			}
		}
		return isValid;
	}
	
	public boolean validateDateTime(String inputText) {
		boolean isValid = true;
		if(inputText==null || inputText.length()==0)
		{
			isValid=false;
		}
		else
		{
			String pattern = null;
			DateTimeFormatComparator dfc = DateTimeFormatComparator.getInstance();
			Context context = MstrApplication.getInstance().getContext();
			dfc.setContext(context);
			int locale = dfc.getLocaleID();
			// Date types get the date pattern, and time and timestamp types get the date-time
			// pattern. Any other code leaves pattern null, so the text is accepted.
			switch(dataType)
			{
				case EnumDataType.DssDataTypeDate: 
					pattern = DateTimeFormatFromBackend.getDateFormat(locale);
					break;
				case EnumDataType.DssDataTypeTime:
				case EnumDataType.DssDataTypeTimeStamp:
					pattern = DateTimeFormatFromBackend.getDateTimeFormat(locale);
					break;
			}
			if(pattern != null)
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				ParsePosition pp = new ParsePosition(0);
				// This parse is lenient, the SimpleDateFormat default, and must consume the whole
				// text. pp only reaches the length when nothing follows the match, so trailing
				// characters fail.
				Date date = format.parse(inputText, pp);
				// The date part is read again without leniency, so a day or month out of range, e.g.
				// 31/02, fails instead of rolling into the next month. The time part stays lenient,
				// as "hh" patterns without a marker take 13-23 for the afternoon. UTC has no
				// daylight-saving gap that would refuse a valid date.
				SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeFormatFromBackend.getDateFormat(locale));
				dateFormat.setLenient(false);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The strict date parse only has to match from the start of the text and its end
				// index is not checked, so any text after the leading date is not checked
				// strictly.
				if(date == null || pp.getIndex() != inputText.length()
						|| dateFormat.parse(inputText, new ParsePosition(0)) == null)
				{
					isValid = false;
					errorMessage = String.format(mContext.getString(R.string.THIS_FIELD_CONTAINS_INVALID_CHARACTERS), mContext.getString(R.string.A_DATE_OR_TIME_VALUE));
				}
			}
		}
		return isValid;
	}
}
