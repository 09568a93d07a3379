/*
 * Holds one cell's alignment, background, font, border, padding and text direction settings, with
 * int codes for alignment and text direction. clone gives the copy its own border color, border
 * style and padding arrays, so changing borders or padding on a copy leaves the source unchanged.
 * GridCellMeasurer indexes the border style and padding arrays 0 to 3, using 0 and 2 for
 * horizontal sides and 1 and 3 for vertical ones.
 */
package com.ralrerix.android.ui.view.grid;

public class GridCellFormats implements Cloneable {
	public int mVerticalAlignment;
	public int mHorizontalAlignment;
	public int mBackGroundStyle;
	public int mBackGroundColor;
	public int mGradientColor;
	public int mGradientAngle;
	public int mGradientXOffset;
	public int mGradientYOffset;
	public float mBackGroundAlpha;
	public String mFontName;
	public int mFontColor;
	public int mFontSize;
	public boolean mIsWordwrap;
	public boolean mIsBold;
	public boolean mIsItalic;
	public boolean mIsStrikeOut;
	public boolean mIsUnderline;
	public int[] mBorderColor;
	public int[] mBorderStyle;
	public int[] mPadding;
	public int mTextDirection;

	// Vertical align
	public final static int CVA_TOP = 0;
	public final static int CVA_CENTER = 1;
	public final static int CVA_BOTTOM = 2;

	// Horizontal align
	public final static int CHA_LEFT = 0;
	public final static int CHA_CENTER = 1;
	public final static int CHA_RIGHT = 2;

	// Text Direction
	public final static int TD_0 = 0;
	public final static int TD_90 = 1;
	public final static int TD_270 = 2;

	// deep copy: the array members are cloned as well
	@Override
	public GridCellFormats clone() {
		GridCellFormats newCellFormats = null;
		try {
			newCellFormats = (GridCellFormats) super.clone();
			// All three arrays must be non-null here, or clone throws.
			newCellFormats.mBorderColor = mBorderColor.clone();
			newCellFormats.mBorderStyle = mBorderStyle.clone();
			newCellFormats.mPadding = mPadding.clone();

		} catch (CloneNotSupportedException e) {
			// Because the class implements Cloneable, super.clone does not throw here; if it did,
			// a blank instance with null arrays would be returned.
			e.printStackTrace();
			newCellFormats = new GridCellFormats();
		}
		return newCellFormats;
	}
}
