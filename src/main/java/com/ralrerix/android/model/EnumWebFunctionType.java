/*
 * Four integer codes for web function types, numbered 0 to 3.
 */
package com.ralrerix.android.model;

public interface EnumWebFunctionType {
	static final int WebFunctionTypeReserved = 0;

	static final int WebFunctionTypeGeneric = 1;

	static final int WebFunctionTypeRankQual = 2;

	static final int WebFunctionTypePercentQual = 3;
}
