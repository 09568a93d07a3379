/*
 * Splits an element ID into ':'-separated fields one call at a time, where '*' escapes the next
 * character and stays in the field text; for example "a*:b:c" yields "a*:b", then "c", then null.
 */
package com.ralrerix.android.model;

public class ElementIDParserOld 
{
	private String elementID;
	private int currentIndex = 0;
	
	ElementIDParserOld(String val) 
	{
		elementID = val;
        currentIndex = 0;
    }
    public String nextField() 
	{
        if (currentIndex < 0) 
		{
            return null;
        }
		boolean isEscaped = false;
		int nextIndex = -1;
		for (int i = currentIndex; i < elementID.length(); ++i) 
		{
			final char currChar = elementID.charAt(i);
			if (currChar == '*' && !isEscaped) 
			{
				isEscaped = true;
			}
			else if (currChar == ':' && !isEscaped)
			{
				nextIndex = i;
				break;
			}
			else
			{ 
				isEscaped = false; 
			}
		}
		String lReturn;
		if (nextIndex == -1)
		{
			lReturn = elementID.substring(currentIndex);
			// -1 marks exhaustion, so every later call returns null; a trailing ':' yields one
			// final empty field.
			currentIndex = -1;
		}
		else
		{
			lReturn = elementID.substring(currentIndex, nextIndex);
			currentIndex = nextIndex + 1;
		}
        
        return lReturn;
    }	
}
