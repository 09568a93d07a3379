/*
 * Integer codes for web MRP functions, numbered 0 to 24 without gaps in declaration order. They
 * are held in an interface, so implementing classes can read them unqualified.
 */
package com.ralrerix.android.model;

public interface EnumWebMRPFunction {
	static final int WebMRPFunctionReserved = 0;

	static final int WebMRPFunctionTop = 1;

	static final int WebMRPFunctionBottom = 2;

	static final int WebMRPFunctionBetween = 3;

	static final int WebMRPFunctionExcludeTop = 4;

	static final int WebMRPFunctionExcludeBottom = 5;

	static final int WebMRPFunctionNotBetween = 6;

	static final int WebMRPFunctionEquals = 7;

	static final int WebMRPFunctionDifferentFrom = 8;

	static final int WebMRPFunctionBanding = 9;

	static final int WebMRPFunctionBandingC = 10;

	static final int WebMRPFunctionBandingP = 11;

	static final int WebMRPFunctionBandingM = 12;

	/**
	 * From 13 on, every code names an ascending or descending form. Between, NotBetween, Equals
	 * and DifferentFrom get descending forms at 13 to 16, while GreaterEqual, Less, In and NotIn
	 * each get an ascending and descending pair from 17 to 24.
	 */
	static final int WebMRPFunctionBetweenDescending = 13;

	static final int WebMRPFunctionNotBetweenDescending = 14;

	static final int WebMRPFunctionEqualsDescending = 15;

	static final int WebMRPFunctionDifferentFromDescending = 16;

	static final int WebMRPFunctionGreaterEqualAscending = 17;

	static final int WebMRPFunctionGreaterEqualDescending = 18;

	static final int WebMRPFunctionLessAscending = 19;

	static final int WebMRPFunctionLessDescending = 20;

	static final int WebMRPFunctionInAscending = 21;

	static final int WebMRPFunctionInDescending = 22;

	static final int WebMRPFunctionNotInAscending = 23;

	static final int WebMRPFunctionNotInDescending = 24;
}
