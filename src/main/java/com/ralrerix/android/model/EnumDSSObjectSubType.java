package com.ralrerix.android.model;

/**
 * An interface containing constants of the different RalreRix object subtypes.
 *
 */
public interface EnumDSSObjectSubType {
	/**
	 * Subtype codes, grouped under comments naming their object type. The values are compared with
	 * codes from the server, so do not renumber them.
	 */
	static final int DSSObjectSubTypeUnknown            = -1;
	//DSSObjectSubTypeFileSystem
	static final int DSSObjectSubTypeFolder             = 0x800;//2048
	//DSSObjectTypeFilter
	static final int DSSObjectSubTypeFilter             = 0x100;//0x100;
	static final int DSSObjectSubTypeSegment            = 0x103;//0x103;
	//DSSObjectTypeReportDefinition
	static final int DSSObjectSubTypeReportGrid         = 0x300;//0x300;
	static final int DSSObjectSubTypeReportGraph        = 0x301;//0x301;
	static final int DSSObjectSubTypeReportGridAndGraph = 0x306;//0x306, 
	static final int DSSObjectSubTypeReportCube         = 0x308;//0x308;
	//DSSObjectTypeAttribute
	static final int DSSObjectSubTypeAttribute          = 0xC00 ;//0xC00;
	/**
	 * Attribute and attribute form subtypes differ: 0xC00 and 0x1500.
	 */
	static final int DSSObjectSubTypeAttributeForm      = 0x1500;//0x1500;
	//DSSObjectTypeMetric
	static final int DSSObjectSubTypeMetric             = 0x400;//0x400;
	//DSSObjectTypeReportWritingDocument
	static final int DSSObjectSubTypeReportWritingDocument = 0x3701;//0x3701;
	//External
	static final int DSSObjectSubTypeExternalLink       = 0x4301;
	static final int DSSObjectSubTypeExternalObject     = 0x4400;//0x4400,
}
