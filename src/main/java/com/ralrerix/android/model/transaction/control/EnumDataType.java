package com.ralrerix.android.model.transaction.control;

/**
 * Codes chain from the previous one, so inserting a line shifts every later code. Unknown is -1,
 * outside the chain.
 */
public interface EnumDataType {
    /** Reserved */
	int DssDataTypeReserved = 0;

    /** Integer data type class: 1, 2, 4 byte versions */
	int DssDataTypeInteger = DssDataTypeReserved + 1;

    /** Unsigned data type class: 1, 2, 4 byte versions */
	int DssDataTypeUnsigned = DssDataTypeInteger + 1;
    /**
     * Numeric package data type class (contains arbitrary precisions for decimals : Natural,
     * Unsigned, Numeric, Decimal, Real, Double, Float
     */
	int DssDataTypeNumeric = DssDataTypeUnsigned + 1;
    /** For DB packed-decimal data type */
	int DssDataTypeDecimal = DssDataTypeNumeric + 1;
    /** For DB Real data type */
	int DssDataTypeReal = DssDataTypeDecimal + 1;
    /** For DB Double data type */
	int DssDataTypeDouble = DssDataTypeReal + 1;
    /**
     * C compiler's floating point type class-when used for DB access, identical in interpretation to
     * Real or Double
     */
	int DssDataTypeFloat = DssDataTypeDouble + 1;
    /** Data type to represent a single-byte character */
	int DssDataTypeChar = DssDataTypeFloat + 1;

	int DssDataTypeVarChar = DssDataTypeChar + 1;
	int DssDataTypeLongVarChar = DssDataTypeVarChar + 1;

    /** Binary data type */
	int DssDataTypeBinary = DssDataTypeLongVarChar + 1;
	int DssDataTypeVarBin = DssDataTypeBinary + 1;
	int DssDataTypeLongVarBin = DssDataTypeVarBin + 1;

    /*Date Types*/
    /** Date type - an absolute date */
	int DssDataTypeDate = DssDataTypeLongVarBin + 1;

    /** Time type - an absolute time */
	int DssDataTypeTime = DssDataTypeDate + 1;

    /** Time stamps - an absolute date/time */
	int DssDataTypeTimeStamp = DssDataTypeTime + 1;

    /** Unicode data types */
	int DssDataTypeNChar = DssDataTypeTimeStamp + 1;
	/**
	 * NVarChar is 18, so Short is 21, leaving 19 and 20 unused.
	 */
	int DssDataTypeNVarChar = DssDataTypeNChar + 1;

    /*Additional numeric types*/
	int DssDataTypeShort = DssDataTypeNVarChar + 3;
	int DssDataTypeLong = DssDataTypeShort + 1;

    /*Additional data types*/
	/** MBChar is a multibyte string type for asian characters */
	int DssDataTypeMBChar = DssDataTypeLong + 1;
	int DssDataTypeBool = DssDataTypeMBChar + 1;
	int DssDataTypePattern = DssDataTypeBool + 1;

	/**
	 * Pattern is 25, so NPattern is 29, leaving 26 to 28 unused.
	 */
	int DssDataTypeNPattern = DssDataTypePattern + 4;

	int DssDataTypeBigDecimal = DssDataTypeNPattern + 1;

    //User defined data type for cell format
	int DssDataTypeCellFormatData = DssDataTypeBigDecimal + 1;
    //This is used for missing optional input.
	int DssDataTypeMissing = DssDataTypeCellFormatData + 1;
    //UTF8 charset
	int DssDataTypeUTF8Char = DssDataTypeMissing + 1;
	/**
	 * Int64 is 34, the highest code defined.
	 */
	int DssDataTypeInt64 = DssDataTypeUTF8Char + 1;

    /** Unknown type in the event it is not defined */
	int DssDataTypeUnknown = -1;
}
