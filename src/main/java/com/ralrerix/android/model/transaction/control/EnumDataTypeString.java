/*
 * Maps the integer data-type codes of EnumDataType to short display names. Each name is the
 * EnumDataType constant name without its prefix. getDataTypeStringByType picks the matching
 * constant in a switch, and any code without a case falls back to "Unknown".
 */
package com.ralrerix.android.model.transaction.control;

public class EnumDataTypeString {
	/**
	 * Display names, one per EnumDataType code, used as return values of getDataTypeStringByType.
	 */
	public static final String DssDataTypeStringReserved = "Reserved";
	public static final String DssDataTypeStringInteger = "Integer";
	public static final String DssDataTypeStringUnsigned = "Unsigned";
	public static final String DssDataTypeStringNumeric = "Numeric";
	public static final String DssDataTypeStringDecimal = "Decimal";
	public static final String DssDataTypeStringReal = "Real";
	public static final String DssDataTypeStringDouble = "Double";
	public static final String DssDataTypeStringFloat = "Float";
	public static final String DssDataTypeStringChar = "Char";
	public static final String DssDataTypeStringVarChar = "VarChar";
	public static final String DssDataTypeStringLongVarChar = "LongVarChar";
	public static final String DssDataTypeStringBinary = "Binary";
	public static final String DssDataTypeStringVarBin = "VarBin";
	public static final String DssDataTypeStringLongVarBin = "LongVarBin";
	public static final String DssDataTypeStringDate = "Date";
	public static final String DssDataTypeStringTime = "Time";
	public static final String DssDataTypeStringTimeStamp = "TimeStamp";
	public static final String DssDataTypeStringNChar = "NChar";
	public static final String DssDataTypeStringNVarChar = "NVarChar";
	public static final String DssDataTypeStringShort = "Short";
	public static final String DssDataTypeStringLong = "Long";
	public static final String DssDataTypeStringMBChar = "MBChar";
	public static final String DssDataTypeStringBool = "Bool";
	public static final String DssDataTypeStringPattern = "Pattern";
	public static final String DssDataTypeStringNPattern = "NPattern";
	public static final String DssDataTypeStringBigDecimal = "BigDecimal";
	public static final String DssDataTypeStringCellFormatData = "CellFormatData";
	public static final String DssDataTypeStringMissing = "Missing";
	public static final String DssDataTypeStringUTF8Char = "UTF8Char";
	public static final String DssDataTypeStringInt64 = "Int64";

	public static final String DssDataTypeStringUnknown = "Unknown";
	
	/**
	 * Returns the display name for a data-type code. For example, 6 (DssDataTypeDouble) gives
	 * "Double" and 34 (DssDataTypeInt64) gives "Int64".
	 */
	public static String getDataTypeStringByType(int dataType) {
		// The default does the work for every unmatched code, including the gaps EnumDataType
		// leaves in its numbering. DssDataTypeShort is DssDataTypeNVarChar + 3, so codes 19 and 20
		// have no case and return "Unknown". The same holds for 26 to 28, which lie between
		// DssDataTypePattern (25) and DssDataTypeNPattern (29).
		String dataTypeString = DssDataTypeStringUnknown;

		// The interface fields are compile-time constants, which lets them serve as case labels.
		// If two codes ever shared a value, the duplicate labels would stop this class from
		// compiling, so new codes in EnumDataType need distinct values.
		switch (dataType) {
		case EnumDataType.DssDataTypeReserved:
			dataTypeString = DssDataTypeStringReserved;
			break;
		case EnumDataType.DssDataTypeInteger:
			dataTypeString = DssDataTypeStringInteger;
			break;
		case EnumDataType.DssDataTypeUnsigned:
			dataTypeString = DssDataTypeStringUnsigned;
			break;
		case EnumDataType.DssDataTypeNumeric:
			dataTypeString = DssDataTypeStringNumeric;
			break;
		case EnumDataType.DssDataTypeDecimal:
			dataTypeString = DssDataTypeStringDecimal;
			break;
		case EnumDataType.DssDataTypeReal:
			dataTypeString = DssDataTypeStringReal;
			break;
		case EnumDataType.DssDataTypeDouble:
			dataTypeString = DssDataTypeStringDouble;
			break;
		case EnumDataType.DssDataTypeFloat:
			dataTypeString = DssDataTypeStringFloat;
			break;
		case EnumDataType.DssDataTypeChar:
			dataTypeString = DssDataTypeStringChar;
			break;
		case EnumDataType.DssDataTypeVarChar:
			dataTypeString = DssDataTypeStringVarChar;
			break;
		case EnumDataType.DssDataTypeLongVarChar:
			dataTypeString = DssDataTypeStringLongVarChar;
			break;
		case EnumDataType.DssDataTypeBinary:
			dataTypeString = DssDataTypeStringBinary;
			break;
		case EnumDataType.DssDataTypeVarBin:
			dataTypeString = DssDataTypeStringVarBin;
			break;
		case EnumDataType.DssDataTypeLongVarBin:
			dataTypeString = DssDataTypeStringLongVarBin;
			break;
		case EnumDataType.DssDataTypeDate:
			dataTypeString = DssDataTypeStringDate;
			break;
		case EnumDataType.DssDataTypeTime:
			dataTypeString = DssDataTypeStringTime;
			break;
		case EnumDataType.DssDataTypeTimeStamp:
			dataTypeString = DssDataTypeStringTimeStamp;
			break;
		case EnumDataType.DssDataTypeNChar:
			dataTypeString = DssDataTypeStringNChar;
			break;
		case EnumDataType.DssDataTypeNVarChar:
			dataTypeString = DssDataTypeStringNVarChar;
			break;
		case EnumDataType.DssDataTypeShort:
			dataTypeString = DssDataTypeStringShort;
			break;
		case EnumDataType.DssDataTypeLong:
			dataTypeString = DssDataTypeStringLong;
			break;
		case EnumDataType.DssDataTypeMBChar:
			dataTypeString = DssDataTypeStringMBChar;
			break;
		case EnumDataType.DssDataTypeBool:
			dataTypeString = DssDataTypeStringBool;
			break;
		case EnumDataType.DssDataTypePattern:
			dataTypeString = DssDataTypeStringPattern;
			break;
		case EnumDataType.DssDataTypeNPattern:
			dataTypeString = DssDataTypeStringNPattern;
			break;
		case EnumDataType.DssDataTypeBigDecimal:
			dataTypeString = DssDataTypeStringBigDecimal;
			break;
		case EnumDataType.DssDataTypeCellFormatData:
			dataTypeString = DssDataTypeStringCellFormatData;
			break;
		case EnumDataType.DssDataTypeMissing:
			dataTypeString = DssDataTypeStringMissing;
			break;
		case EnumDataType.DssDataTypeUTF8Char:
			dataTypeString = DssDataTypeStringUTF8Char;
			break;
		case EnumDataType.DssDataTypeInt64:
			dataTypeString = DssDataTypeStringInt64;
			break;
		// The explicit -1 case yields the same string as the fallback, so removing it would not
		// change any result.
		case EnumDataType.DssDataTypeUnknown:
			dataTypeString = DssDataTypeStringUnknown;
			break;
		}
		return dataTypeString;
	}

}
