/*
 * Classifies element ID strings by their leading characters and separators, and rewrites IDs in
 * the old long form whose first field is "BB" using ElementIDParserOld; every other ID is returned
 * unchanged.
 */
package com.ralrerix.android.model;

import java.util.ArrayList;

public class ElementHelper 
{
	
	/**
	 * Presentation codes returned by determinePresentation, where 0 means unrecognised; only the
	 * old long code leads reduceElementID to rewrite the ID.
	 */
	private static final int PRESENTATION_OLD_SHORT	= 5;
    private static final int PRESENTATION_OLD_LONG	= 1;
	
	private static final int PRESENTATION_TERSE_LONG	= 2;
	private static final int PRESENTATION_TERSE_DEFAULT	= 6;	
	
	private static final char SEPARATOR_TERSE_FIELD	= ';';
	private static final char SEPARATOR_TERSE_ESCAPE	= '\\';

	public static String reduceElementID(final String originalID)
	{
        final int presentation = determinePresentation(originalID);
		
		if (presentation == PRESENTATION_OLD_LONG) 
		{
			final ElementIDParserOld parser = new ElementIDParserOld(originalID);
			final StringBuilder finalID = new StringBuilder();
			
			// Expected layout is BB, one field, the arity, a form count, then count pairs of
			// position and type, then count values; the rebuilt ID keeps the header, then
			// index:type pairs in position order, then the values in position order.
			String currStr = parser.nextField();
			if (currStr.equals("BB")) 
			{
				finalID.append(currStr+":"+parser.nextField());
				final int arity = Integer.parseInt(parser.nextField());
				finalID.append(":"+arity);
				final int formSize = Integer.parseInt(parser.nextField());
				finalID.append(":"+arity);
				
				final ArrayList<String> types = new ArrayList<String>();
				final ArrayList<String> vals = new ArrayList<String>();
				final int idOrder[] = new int[formSize];
				
				int i;
				for(i=0; i<formSize; ++i) 
				{
					final int position = Integer.parseInt(parser.nextField());
					idOrder[i] = position;
					final String tp = parser.nextField();
					// Positions outside 0 to arity-1 are dropped; add(position, ...) inserts at
					// that index, which requires every position to be no greater than the current
					// list size when it arrives, as with 0, 1, 2.
					if(position>=0 && position < arity) 
					{
						types.add(position, tp);
					}
				}
				for(i=0; i<formSize; ++i) 
				{
					final String val = parser.nextField();
					if(idOrder[i]>=0 && idOrder[i] < arity) 
					{
						vals.add(idOrder[i], val);
					}
				}
				for(i=0;i<types.size(); ++i) 
				{
					finalID.append(":"+i);
					finalID.append(":"+types.get(i));
				}
				for(i=0; i<vals.size(); ++i) 
				{
					finalID.append(":"+vals.get(i));
				}
				
				return finalID.toString();
			}
		}
			
		return originalID;
		
	}

	private static int determinePresentation(final String elementID) {
		if (elementID == null || elementID.isEmpty()) return 0;
		final char charZero = elementID.charAt(0);

		// Terse IDs start with g-w or V-Z and are long if an unescaped ';' follows, where a
		// backslash escapes the next character, so "g1;2" is terse long and "g1\;2" is terse
		// default.
		if (charZero >= 'g' && charZero <= 'w' || charZero >= 'V' && charZero <= 'Z') 
		{
			boolean escapeNext = false;
			for (int index = 1; index < elementID.length(); ++index) 
			{
				if (escapeNext) 
				{
					escapeNext = false;
					continue;
				}
				switch (elementID.charAt(index)) 
				{
				case SEPARATOR_TERSE_FIELD:
					return PRESENTATION_TERSE_LONG;
				case SEPARATOR_TERSE_ESCAPE:
					escapeNext = true;
					break;
				}
			}
			return PRESENTATION_TERSE_DEFAULT;
		} 
		else if (charZero >= 'B' && charZero <= 'Q' && elementID.length() > 2) 
		{
			final char charOne = elementID.charAt(1);
			if (charOne >= 'B' && charOne <= 'Q' && elementID.charAt(2) == ':') 
			{
				return PRESENTATION_OLD_LONG;
			}
		} 

		// Old short means ':' at index 32, after a 32-character prefix.
		if (elementID.length() >= 34 && elementID.charAt(32) == ':') 
		{
			return PRESENTATION_OLD_SHORT;
		}

		return 0;
	}
}
