/*
 * Integer codes for object types, held as constants in an interface so callers and implementing
 * classes can read them directly.
 */
package com.ralrerix.android.model;

/**
 * An interface containing constants for the different RalreRix DSS object types.
 *
 */
public interface EnumDSSObjectType {
	static final int DSSObjectTypeUnknown              =-1;
	static final int DSSObjectTypeCustomGroup          =1;
	static final int DSSObjectTypeFilter               =1;
	static final int DSSObjectTypeReportDefinition     =3; 
	static final int DSSObjectTypeMetric               =4;
	static final int DSSObjectTypePrompt               =10;
	static final int DSSObjectTypeAttribute            =12;
	static final int DSSObjectTypeDimension            =14;
	/**
	 * Used by ElementsPromptImpl.populateElementsFromStrings as the type of the form object in its
	 * element search filter.
	 */
	static final int DSSObjectTypeAttributeForm        =21;
	static final int DSSObjectTypeSearch               =39;
	static final int DSSObjectTypeConsolidation        =47;
	static final int DSSObjectTypeDocumentDefinition   =55;
	static final int DSSObjectTypeExternalLink         =67;
	static final int DSSObjectTypeExternalObject       =68;
	static final int DSSObjectTypeFolder               =8;
}
