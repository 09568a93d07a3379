/*
 * Plain mutable record of formatting attributes with public fields in three groups (line, fill and
 * font) plus integer code tables for frame, fill, gradient, bevel, rotation and marker kinds. It
 * has no behaviour of its own: callers set and read the fields directly, and the constants are
 * shared lookup values. Several codes in different groups have the same number, for example
 * FT_GRADIENT, FillAdvancedWash and GradientLinear are all 14, so a value only means something
 * next to the field it was read from.
 */
package com.ralrerix.android.ui.view;

public class FormatUnit {

	public static final int FMT_UNDEFINED = 0;
	public static final int FMT_LINE = 1;
	public static final int FMT_FILL = 2;
	public static final int FMT_FONT = 3;
	public int FormatType;

	// FormatLine
	public int Intensity;
	public int Style;
	public int Thickness;
	public int ThicknessPt;
	/**
	 * Equals the number of entries in gLinePatterns, so valid pattern indexes run from 0 to 15.
	 */
	public static final int gLinePatternNumber = 16;
	/**
	 * Each pattern array has an even number of lengths that repeat as one period; for example
	 * DotDash 9, 6, 3, 6 gives a period of 24.
	 */
	public static final float[] gLinePatternSolid = { 1f, 0f };
	public static final float[] gLinePatternDash = { 18f, 6f };
	/**
	 * Holds 16 lengths but is not one of the gLinePatterns entries, so indexing that table never
	 * returns it.
	 */
	public static final float[] gLinePatternDashNumbers = { 2f, 2f, 2f, 4f, 6f, 2f, 2f, 2f, 2f, 6f, 6f, 8f, 4f, 6f, 6f,
			8f };
	public static final float[] gLinePatternDot = { 3f, 3f };
	public static final float[] gLinePatternDotDash = { 9f, 6f, 3f, 6f };
	public static final float[] gLinePatternDashDotDot = { 9f, 3f, 3f, 3f, 3f, 3f };
	public static final float[] gLinePatternMediumDash = { 9f, 2f };
	public static final float[] gLinePatternShortDash = { 3f, 8f };
	public static final float[] gLinePatternLongDash = { 30f, 10f };
	public static final float[] gLinePatternLongDot = { 10f, 10f };
	public static final float[] gLinePatternDotDotDot = { 3f, 8f, 3f, 8f, 3f, 17f };
	public static final float[] gLinePatternDashDashDot = { 12f, 8f, 12f, 8f, 3f, 8f };
	public static final float[] gLinePatternDashDashDotDot = { 12f, 5f, 12f, 5f, 3f, 5f, 3f, 5f };
	public static final float[] gLinePatternLongDashDot = { 25f, 10f, 10f, 10f };
	public static final float[] gLinePatternLongDashDotDot = { 25f, 5f, 8f, 5f, 8f, 5f };
	public static final float[] gLinePatternLongDashDashDot = { 35f, 10f, 35f, 10f, 10f, 10f };
	public static final float[] gLinePatternLongDashDashDotDot = { 37f, 5f, 37f, 5f, 8f, 5f, 8f, 5f };

	/**
	 * The position in this table is the pattern index: 0 is Solid, 1 is Dash, 2 is Dot { 3, 3 }
	 * and 15 is LongDashDashDotDot.
	 */
	public static final float[][] gLinePatterns = { gLinePatternSolid, gLinePatternDash, gLinePatternDot,
			gLinePatternDotDash, gLinePatternDashDotDot, gLinePatternMediumDash, gLinePatternShortDash,
			gLinePatternLongDash, gLinePatternLongDot, gLinePatternDotDotDot,
			gLinePatternDashDashDot, gLinePatternDashDashDotDot,
			gLinePatternLongDashDot, gLinePatternLongDashDotDot,
			gLinePatternLongDashDashDot, gLinePatternLongDashDashDotDot
	};

	/**
	 * Frame style codes run from 0 to 5; the BSS codes below reuse 2 and 3, so they are told apart
	 * only by where they are stored.
	 */
	public static final int BS_NOFRAME = 0;
	public static final int BS_SINGLE_LINE_FRAME = 1;
	public static final int BS_DOUBLE_LINE_FRAME = 2;
	public static final int BS_EXTRUDE = 3;
	public static final int BS_BEVELED_FRAME = 4;
	public static final int BS_REVERSE_BEVELED_FRAME = 5;
	/**
	 * Same numbers as BS_DOUBLE_LINE_FRAME and BS_EXTRUDE.
	 */
	public static final int BSS_METALLIC_OUTER_RING = 2;
	public static final int BSS_METALLIC_MIDDLE_RING = 3;

	// FormatFill
	public static final int FT_SIMPLE = 0;
	public static final int FT_TEXTURE = 4;
	public static final int FT_PICTURE = 6;
	public static final int FT_GRADIENT = 14;
	public static final int FT_PATTERN = 101;

	public static final int RGPieSlice = 0;
	public static final int RGRing = 1;
	public static final int RG_BORDERRING = 2;
	public static final int FillSimple = 0;
	public static final int FillBrush = 13;
	public static final int FillPicture = 4;
	public static final int FillUserPicture = 6;
	public static final int FillWash = 3;
	public static final int FillAdvancedWash = 14;
	/**
	 * Gradient codes are not consecutive: linear is 14, circular 9 and rectangular 10.
	 */
	public static final int GradientReserved = 0;
	public static final int GradientLinear = 14;
	public static final int GradientCircular = 9;
	public static final int GradientRectangular = 10;
	public static final int FillPattern = 101;

	public static final int FillBevelNone = 0;
	public static final int FillBevelSmoothEdge = 1;
	public static final int FillBevelChiselEdge = 2;
	public static final int FillBevelDonut = 3;
	public static final int FillBevelSphere = 4;

	/**
	 * No rotation code uses the value 1.
	 */
	public static final int FR_NORMAL = 0;
	public static final int FR_90 = 2;
	public static final int FR_180 = 3;
	public static final int FR_270 = 4;
	public static final int FR_45 = 5;
	public static final int FR_315 = 6;

	/**
	 * Marker shape codes run without gaps from 0 to 9.
	 */
	public static final int MS_Rectangle = 0;
	public static final int MS_XShape = 1;
	public static final int MS_PlusSymbolthin = 2;
	public static final int MS_PlusSymbolthick = 3;
	public static final int MS_Circle = 4;
	public static final int MS_Diamond = 5;
	public static final int MS_Triangle = 6;
	public static final int MS_Square = 7;
	public static final int MS_Star = 8;
	public static final int MS_Area = 9;

	public String Name;
	public int BackgroundColor;
	public int ForegroundColor;
	public int StartColor;
	public int EndColor;
	public int PatternId;
	public int Alpha;
	public int GradientType;
	public int SimpleColor;
	public int EndAlpha;
	public int Angle;
	public int HorizontalOffset;
	public int VerticalOffset;
	public int LightAngle;
	public int FillType;
	public int FillBevelType;
	public int Box;
	public int Depth;
	public int Rotation;

	// FormatFont
	public int Size;
	public int TextAlpha;
	public int FontStyle;
	public int Alignment;
	public int TextColor;

}
