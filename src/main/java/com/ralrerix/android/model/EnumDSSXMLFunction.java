/*
 * Integer codes for expression functions, held as constants in an interface. ElementsPromptImpl
 * passes DssXmlFunctionIn as the function of the subexpression that matches selected names against
 * an attribute form. In declaration order the codes run from 1 to 116 without gaps, then take 134
 * to 138, then 1000. 0 and -1 sit outside that run.
 */
package com.ralrerix.android.model;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing, and any implementing class can use the names unqualified.
 */
public interface EnumDSSXMLFunction {
	static final int DssXmlFunctionReserved = 0;

	static final int DssXmlFunctionCustom = -1;

	static final int DssXmlFunctionPlus = 1;

	static final int DssXmlFunctionMinus = 2;

	static final int DssXmlFunctionTimes = 3;

	static final int DssXmlFunctionDivide = 4;

	static final int DssXmlFunctionUnaryMinus = 5;

	static final int DssXmlFunctionEquals = 6;

	static final int DssXmlFunctionNotEqual = 7;

	static final int DssXmlFunctionGreater = 8;

	static final int DssXmlFunctionLess = 9;

	static final int DssXmlFunctionGreaterEqual = 10;

	static final int DssXmlFunctionLessEqual = 11;

	static final int DssXmlFunctionSum = 12;

	static final int DssXmlFunctionCount = 13;

	static final int DssXmlFunctionAvg = 14;

	static final int DssXmlFunctionMin = 15;

	static final int DssXmlFunctionMax = 16;

	static final int DssXmlFunctionBetween = 17;

	static final int DssXmlFunctionLike = 18;

	static final int DssXmlFunctionAnd = 19;

	static final int DssXmlFunctionOr = 20;

	static final int DssXmlFunctionNot = 21;

	/**
	 * The function ElementsPromptImpl uses for its element search. DssXmlFunctionNotIn, its
	 * negated counterpart by name, is at 57.
	 */
	static final int DssXmlFunctionIn = 22;

	static final int DssXmlFunctionRank = 23;

	static final int DssXmlFunctionAbs = 24;

	static final int DssXmlFunctionRunningSum = 25;

	static final int DssXmlFunctionRunningAvg = 26;

	static final int DssXmlFunctionMovingAvg = 27;

	static final int DssXmlFunctionMovingSum = 28;

	static final int DssXmlFunctionProduct = 29;

	static final int DssXmlFunctionMedian = 30;

	static final int DssXmlFunctionMode = 31;

	static final int DssXmlFunctionStdev = 32;

	static final int DssXmlFunctionVar = 33;

	static final int DssXmlFunctionGeomean = 34;

	/**
	 * The Enhanced forms occupy 35 to 39, and DssXmlFunctionNotBetweenEnhanced is placed apart at
	 * 71.
	 */
	static final int DssXmlFunctionEqualEnhanced = 35;

	static final int DssXmlFunctionNotEqualEnhanced = 36;

	static final int DssXmlFunctionGreaterEqualEnhanced = 37;

	static final int DssXmlFunctionLessEqualEnhanced = 38;

	static final int DssXmlFunctionBetweenEnhanced = 39;

	static final int DssXmlFunctionBanding = 40;

	static final int DssXmlFunctionBandingC = 41;

	static final int DssXmlFunctionBandingP = 42;

	static final int DssXmlFunctionNotLike = 43;

	static final int DssXmlFunctionNotBetween = 44;

	static final int DssXmlFunctionIntersect = 45;

	static final int DssXmlFunctionIntersectIn = 46;

	static final int DssXmlFunctionNullToZero = 47;

	static final int DssXmlFunctionZeroToNull = 48;

	static final int DssXmlFunctionApplySimple = 49;

	static final int DssXmlFunctionApplyAggregation = 50;

	static final int DssXmlFunctionApplyLogic = 51;

	static final int DssXmlFunctionApplyComparison = 52;

	static final int DssXmlFunctionApplyRelative = 53;

	static final int DssXmlFunctionIsNull = 54;

	static final int DssXmlFunctionIsNotNull = 55;

	static final int DssXmlFunctionUcase = 56;

	static final int DssXmlFunctionNotIn = 57;

	static final int DssXmlFunctionNTile = 58;

	static final int DssXmlFunctionPercentile = 59;

	static final int DssXmlFunctionMovingMax = 60;

	static final int DssXmlFunctionMovingMin = 61;

	static final int DssXmlFunctionMovingDifference = 62;

	static final int DssXmlFunctionMovingStdev = 63;

	static final int DssXmlFunctionExpWghMovingAvg = 64;

	static final int DssXmlFunctionMovingCount = 65;

	static final int DssXmlFunctionRunningMax = 66;

	static final int DssXmlFunctionRunningMin = 67;

	static final int DssXmlFunctionRunningStdev = 68;

	static final int DssXmlFunctionRunningCount = 69;

	static final int DssXmlFunctionExpWghRunningAvg = 70;

	static final int DssXmlFunctionNotBetweenEnhanced = 71;

	static final int DssXmlFunctionConcat = 72;

	static final int DssXmlFunctionFirstInRange = 73;

	static final int DssXmlFunctionLastInRange = 74;

	static final int DssXmlFunctionValueSegment = 75;

	static final int DssXmlFunctionContains = 76;

	static final int DssXmlFunctionBeginsWith = 77;

	static final int DssXmlFunctionEndsWith = 78;

	static final int DssXmlFunctionNotContains = 79;

	static final int DssXmlFunctionNotBeginsWith = 80;

	static final int DssXmlFunctionNotEndsWith = 81;

	static final int DssXmlFunctionCase = 82;

	static final int DssXmlFunctionCaseV = 83;

	static final int DssXmlFunctionStdevP = 84;

	static final int DssXmlFunctionRunningStdevP = 85;

	static final int DssXmlFunctionMovingStdevP = 86;

	static final int DssXmlFunctionNTileS = 87;

	static final int DssXmlFunctionNTileVS = 88;

	static final int DssXmlFunctionVarP = 89;

	static final int DssXmlFunctionCurrentDate = 90;

	static final int DssXmlFunctionDayOfMonth = 91;

	static final int DssXmlFunctionDayOfWeek = 92;

	static final int DssXmlFunctionDayOfYear = 93;

	static final int DssXmlFunctionWeek = 94;

	static final int DssXmlFunctionMonth = 95;

	static final int DssXmlFunctionQuarter = 96;

	static final int DssXmlFunctionYear = 97;

	static final int DssXmlFunctionCurrentDateTime = 98;

	static final int DssXmlFunctionCurrentTime = 99;

	static final int DssXmlFunctionHour = 100;

	static final int DssXmlFunctionMinute = 101;

	static final int DssXmlFunctionSecond = 102;

	static final int DssXmlFunctionMilliSecond = 103;

	static final int DssXmlFunctionConcatNoBlank = 104;

	static final int DssXmlFunctionLength = 105;

	static final int DssXmlFunctionLower = 106;

	static final int DssXmlFunctionLTrim = 107;

	static final int DssXmlFunctionPosition = 108;

	static final int DssXmlFunctionRTrim = 109;

	static final int DssXmlFunctionSubStr = 110;

	static final int DssXmlFunctionInitCap = 111;

	static final int DssXmlFunctionTrim = 112;

	static final int DssXmlFunctionRightStr = 113;

	static final int DssXmlFunctionLeftStr = 114;

	static final int DssXmlFunctionGreatest = 115;

	static final int DssXmlFunctionLeast = 116;

	/**
	 * Declared before DssXmlFunctionAdd, which holds 134. Java names are case-sensitive, so this
	 * name and DssXMLFunctionMultiply must be spelled exactly as written.
	 */
	static final int DssXMlFunctionAverage = 135;

	static final int DssXmlFunctionAdd = 134;

	static final int DssXMLFunctionMultiply = 136;

	static final int DssXmlFunctionBandingM = 137;

	/**
	 * At 138 this is the largest code apart from DssXmlFunctionTuple.
	 */
	static final int DssXmlFunctionReservedLastOne = 138;

	/**
	 * Lies far outside the other codes, so it fits no table indexed by the 0 to 138 range.
	 */
	static final int DssXmlFunctionTuple = 1000;
}
