/*
 * Numeric prompt answer held as a BigDecimal and checked against optional inclusive bounds parsed
 * from the inherited minStr and maxStr text.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.prompt.ValuePrompt;

import java.math.BigDecimal;

public class BigDecimalPromptImpl extends ValuePromptBaseImpl implements ValuePrompt<BigDecimal>
{
	private BigDecimal mValue = null;
	private long mScale = 0;
	
	public void setScale(long iScale) { mScale = iScale; }
	public void setAnswer(BigDecimal iValue)
	{
		// toPlainString avoids exponent form, so 1E+3 is stored as "1000".
		userAnswer = iValue.toPlainString();
		mValue = iValue;
	}
	
	public boolean isAnswerValid()
	{
		boolean lIsValid = false;
		
		if (mValue != null)
		{
			BigDecimal lMin = getMinValue();
			BigDecimal lMax = getMaxValue();
			
			// BigDecimal.compareTo yields -1, 0 or 1, so != -1 means at least min and != 1 means
			// at most max; both ends are inclusive.
			if ((lMin == null || mValue.compareTo(lMin) != -1) && (lMax == null || mValue.compareTo(lMax) != 1))
			{
				lIsValid = true;
			}
		}
		
		return lIsValid;
	}
	
	public BigDecimal getMinValue()
	{
		// Null or empty text means no bound; other text that is not a valid number makes the
		// BigDecimal constructor throw NumberFormatException.
		return minStr != null && !"".equals(minStr) ? new BigDecimal(minStr) : null;
	}
	
	public BigDecimal getMaxValue()
	{
		return maxStr != null && !"".equals(maxStr) ? new BigDecimal(maxStr) : null;
	}
}
