/*
 * Date-time prompt answer: setAnswer keeps both the Date and its text in the shared English
 * format, and isAnswerValid compares it in milliseconds with optional bounds parsed from minStr
 * and maxStr in that same format.
 */
package com.ralrerix.android.model;

import android.content.Context;

import com.ralrerix.android.model.prompt.ValuePrompt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimePromptImpl extends ValuePromptBaseImpl implements ValuePrompt<Date>
{
	/**
	 * The field is public, static and not final, so one formatter instance is shared by all
	 * prompts, and both formatting answers and parsing bounds depend on this pattern.
	 */
	public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.ENGLISH);
	private Date mValue = null;
					
	public void setAnswer(Date iValue)
	{                                                                                 
		userAnswer = DATE_TIME_FORMAT.format(iValue);
		mValue = iValue;
	}
	
	public boolean isAnswerValid()
	{
		boolean lIsValid = false;
		
		if (mValue != null)
		{
			Date lMin = getMinValue();
			Date lMax = getMaxValue();
		             
			// Both bounds are inclusive: an answer equal to min or max in milliseconds passes.
			if ((lMax == null || mValue.getTime() <= lMax.getTime()) && (lMin == null || mValue.getTime() >= lMin.getTime()))
			{
				lIsValid = true;
			}
		}
		
		return lIsValid;
	}
	
	public String getAnswerInvalidMessage(Context context)
	{
		// Returns fixed English text; the context is not used.
		return "Invalid date time vaue";
	}
	
	public Date getMinValue()
	{ 
		Date lRet = null;
		
		// Null or empty text means no bound, and parsing is not attempted.
		if (minStr != null && !"".equals(minStr))
		{
			try 
			{
				long lMinTime = DATE_TIME_FORMAT.parse(minStr).getTime();
				lRet = new Date(lMinTime);
			} catch (Exception e) 
			{
				// unparsable bound is treated as no bound
			}
		}
		
		return lRet;
	}
	
	public Date getMaxValue()
	{         
		Date lRet = null;
		
		if (maxStr != null && !"".equals(maxStr))
		{
			try 
			{
				long lMaxTime = DATE_TIME_FORMAT.parse(maxStr).getTime();
				lRet = new Date(lMaxTime);
			} catch (Exception e) 
			{
				// unparsable bound is treated as no bound
			}
		}
		
		return lRet;        
	}    
}
