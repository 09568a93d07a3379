/*
 * A value prompt whose answer is an Integer. setAnswer stores both the typed value and its string
 * form. Validity is checked against the optional inclusive minimum and maximum strings inherited
 * from the base class.
 */
package com.ralrerix.android.model;

import android.content.Context;

import com.ralrerix.android.model.prompt.ValuePrompt;

public class NumericPromptImpl extends ValuePromptBaseImpl implements ValuePrompt<Integer> {
	private Integer mValue;

	public NumericPromptImpl() {
		super();
	}

	@Override
	public void setAnswer(Integer value) {
		// A null value throws here before either field is assigned.
		userAnswer = value.toString();
		mValue = value;
	}

	@Override
	public boolean isAnswerValid() {
		// A null or empty bound is skipped. For example, with minStr "1" and maxStr "10", an
		// answer of 10 passes and 11 fails. setAnswer must run first, because mValue is unboxed
		// here.
		return (mValue >= Integer.MIN_VALUE
				&& mValue <= Integer.MAX_VALUE
				&& (minStr == null || "".equals(minStr) || mValue >= Integer
						.valueOf(minStr)) && (maxStr == null || "".equals(maxStr) || mValue <= Integer
				.valueOf(maxStr)));
	}

	@Override
	public String getAnswerInvalidMessage(Context context){
		String errStr = "Please provide a Integer value in the range";
		return errStr;
	}

	@Override
	public Integer getMinValue(){
		return minStr == null || "".equals(minStr) ? null : Integer.valueOf(minStr);
	}

	@Override
	public Integer getMaxValue(){
		return maxStr == null || "".equals(maxStr) ? null : Integer.valueOf(maxStr);
	}
}
