/*
 * Looks up default formatting property values by numeric index. PropertyNames and PropertyValues
 * are parallel arrays, so index 4 pairs "FillColor" with "16777215" and index 21 pairs "Name" with
 * "Arial".
 */
package com.ralrerix.android.model;

public class DefaultPropertyValues {
	
	/**
	 * Empty names mark indices with no named property, and the value at each such index is empty
	 * too.
	 */
	static private String[] PropertyNames = 
	{"Vertical", "TextDirection", "", "FillStyle", "FillColor", 
		"FillStyle", "", "", "", "BottomStyle", "LeftStyle", 
		"RightStyle", "TopStyle", 
		"BottomColor", "LeftColor", "RightColor", "TopColor", "Color", "", "", "", 
		"Name", "Size", "Bold", "Italic", "Underline", "Strikeout", "GradientAngle", 
		"GradientColor", "GradientXOffset", "GradientYOffset", "", "", "", "", "", 
		"BottomPadding", "LeftPadding", "RightPadding", "TopPadding", "", "", "Horizontal", 
		"", "", "", "", "TextWrap", "", "", "", ""};
	
	static private String[] PropertyValues = 
	{"1",  "0", "",  "0",  "16777215", 
		"0", "", "", "", "1", "1", "1", "1", 
		"0", "0", "0", "0", "0", "", "", "", 
		"Arial", "10", "0", "0", "0", "0", "0", "16777215", "0", "0", "", "", 
		"", "", "", "1", "1", "1", "1", "", 
		"", "1", "", "", "",
		"", "0", "", "", "", ""};
	
	/**
	 * Both arrays hold 52 entries, so an index outside 0 to 51 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static public String getPropertyName(int iIndex) {
		return PropertyNames[iIndex];
	}
	
	static public String getPropertyDefaultValue(int iIndex) {
		return PropertyValues[iIndex];
	}	
	
}
