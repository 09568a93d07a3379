/*
 * A setting text field that accepts only whole numbers within an inclusive range. After the base
 * empty-text check passes, it parses the text and reports one range message for both unparsable
 * and out-of-range input.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;

import com.ralrerix.android.websdk.R;

public class IntegerSettingEditText extends SettingEditText {

	/**
	 * The default range is 0 to Integer.MAX_VALUE, so negative input fails until setRange is
	 * called.
	 */
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	
	public IntegerSettingEditText(Context context) {
		super(context);
	}

	public IntegerSettingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Nothing checks that min is at most max; if min > max, every value fails.
	 */
	public void setRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	protected String validate(Editable s) {
		String error = super.validate(s);
		
		if (error == null) {
			try {
				// Throws for non-digits or for values past the int range, such as "99999999999";
				// both cases land in the catch.
				int value = Integer.valueOf(s.toString());
				
				if (value > max || value < min) {
					// The two "%@" placeholders are filled in order, first with min and then with
					// max. For example, with a range of 1 to 10 and the text "15", the message
					// shows 1 and then 10.
					error = getContext().getString(R.string.NUM_ANSWER_SIZE).replaceFirst("%@", String.valueOf(min)).replaceFirst("%@", String.valueOf(max));
				}
			} catch (NumberFormatException e) {
				error = getContext().getString(R.string.NUM_ANSWER_SIZE).replaceFirst("%@", String.valueOf(min)).replaceFirst("%@", String.valueOf(max));
			}
		}		
		
		return error;
	}
}
