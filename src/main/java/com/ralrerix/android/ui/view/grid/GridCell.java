/*
 * Holds one grid cell's value, position, span and formatting data, and works out from the base
 * form type and the string value how the cell is shown. The constructor assigns the fields, then
 * initDisplayType picks the display type and initColorInStringValue strips a leading SPAN color
 * wrapper from text cells into colorInStringValue. changeCellValue forces text display and reruns
 * that color step. getHtmlString parses the value with Jsoup once and caches it. The header and
 * sort helpers read id, oid and formId, which the constructor does not set, so they must be
 * assigned before those helpers are used.
 */
package com.ralrerix.android.ui.view.grid;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.Pair;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GridCell {
	//for cell type
	static public final int CellCategoryTitle = 0;
	static public final int CellCategoryHeader = 1;
	static public final int CellCategoryData = 2;
	static public int CellCategoryEmpty = 3;
	//for cell display type
	static public final int CellDisplayTypeText = 0;
	static public final int CellDisplayTypeImage = 1;
	static public final int CellDisplayTypeHTMLLink = 2;
	static public final int CellDisplayTypeQuickSymbol = 3;
	static public final int CellDisplayTypeMarkRow = 4;
	
	public GridCellFormats mCellFormats;
	public TextPaint mTextPaint;
	public String mStringValue;
	public int row;
	public int col;
	public int rowSpan;
	public int colSpan;
	public int rowOffset;
	public int mCellType;
	public int mCellDisplayType;
	public boolean isURLShowAsImage;
	public int actionType;
	public int baseFormType;
	public String mElementID;
	public String id;
	public String oid;
	public String formId;
	public int unitIndex;
	public int rowOrdinal;
	public int metricIndex;
	/**
	 * Color taken from a leading SPAN wrapper by initColorInStringValue; null when the value has
	 * no such wrapper or the color text cannot be parsed.
	 */
	public Integer colorInStringValue;
	
	public boolean isSubtotal;
	public boolean isEditable;
	public boolean isModified;
	/**
	 * Filled by addParentIndexPair; getParentIndex returns this same list, so a caller that
	 * changes it changes the cell.
	 */
	private ArrayList<Pair<Integer, Integer>> parentIndexPairsList = new ArrayList<Pair<Integer, Integer>>();
	private String mHtmlString;
	
	public String mRawValue;
	
	public GridCell(int iCellType, int iRow,
			int iCol, int iRowSpan, int iColSpan, int iRowOffset,
			String iStringValue, int iActionType, int iBaseFormType, String iElementID,						
			int iUnitIndex, int iRowOridinal, int iMetricIndex) {

		super();
		mCellType = iCellType;
		row = iRow;
		col = iCol;
		rowSpan = iRowSpan;
		colSpan = iColSpan;
		rowOffset = iRowOffset;
		mStringValue = iStringValue;
		actionType = iActionType;
		mElementID = iElementID;
		baseFormType = iBaseFormType;
		// Order matters: initDisplayType reads mStringValue for HTML links, and
		// initColorInStringValue acts only on text cells, so it needs the display type set first.
		initDisplayType(iBaseFormType);
		initColorInStringValue();
		
		unitIndex = iUnitIndex;
		rowOrdinal = iRowOridinal;
		metricIndex = iMetricIndex;
		
		// action type bit 0x20 marks an editable cell
		isEditable = ((actionType & 0x20) != 0);
		mHtmlString = null;
		mRawValue = null;
	}

	public void addParentIndexPair(Pair<Integer, Integer> _parentIndex) {
		parentIndexPairsList.add(_parentIndex);
	}
	
	public ArrayList<Pair<Integer, Integer>> getParentIndex() {
		return parentIndexPairsList;
	}

	// the reference to the value:mStringValue in the fmtID doc is changed to
	// the newValue;
	public void changeCellValue(String newValue) {
		if (mStringValue == null || mStringValue.equals(newValue) == false) {
			mStringValue = newValue;
		}
		// The new value is always shown as text, whatever the base form type was, so color
		// extraction runs on it as on any text cell.
		mCellDisplayType = CellDisplayTypeText;
		initColorInStringValue();
	}
	
	public void setRawValue(String newValue) {
		if (mRawValue == null || mRawValue.equals(newValue) == false) {
			mRawValue = newValue;
		}
	}

	@SuppressLint("DefaultLocale")
	private void initDisplayType(int iBaseFormType) {

		// Example: base form 4 gives an image cell, 5 or 7 an HTML link, -1 a mark row, and every
		// other value plain text.
		switch (iBaseFormType) {
		case -1:
			mCellDisplayType = CellDisplayTypeMarkRow;
			break;

		case 4:
			mCellDisplayType = CellDisplayTypeImage;
			break;
		case 5:
		case 7:
			mCellDisplayType = CellDisplayTypeHTMLLink;
			break;
		default:
			mCellDisplayType = CellDisplayTypeText;
			break;
		}
		
		isURLShowAsImage = false;
		if(mCellDisplayType == CellDisplayTypeHTMLLink) {
			// A link counts as an image when its lower-cased value contains "<img "; this needs
			// mStringValue to be non-null for link cells.
			isURLShowAsImage = mStringValue.toLowerCase().
	        		contains("<img ");
		}
	}

	@SuppressLint("DefaultLocale")
	public String getImageURL() {
		if (mCellDisplayType == CellDisplayTypeImage) {
			return mStringValue;
		} else {
			return null;
		}
	}

	public boolean isCellShowAsImage() {

		return mCellDisplayType == CellDisplayTypeImage;
	}

	public boolean isHyperLink(boolean includeSubtotal) {
		// action type bit 0x4 marks a hyperlink
		if ((actionType & 4) == 0) {
			return false;
		}
		if (!includeSubtotal && isSubtotal) {
			return false;
		}
		return true;
	}
	
	public String getHtmlString() {

		// Parsed once; later calls return the cached string.
		if (mHtmlString == null) {

			Document doc = Jsoup
					.parseBodyFragment(mStringValue);
			mHtmlString = doc.outerHtml();
			// The named &nbsp; entity in the serialized output is swapped for the numeric &#160;
			// form.
			mHtmlString = mHtmlString.replaceAll("&nbsp;", "&#160;");
		}

		return mHtmlString;
	}

	private void initColorInStringValue() {
		// color support for text-mode grid, e.g.
		// <SPAN STYLE="COLOR: rgb(43, 96, 176);">English-USA English-Arabic
		// English-Japanese USA</SPAN><BR/>
		colorInStringValue = null;
		// Example: for <SPAN STYLE="COLOR: rgb(43, 96, 176);">USA</SPAN><BR/>, the color text is
		// rgb(43, 96, 176); (up to the next quote) and the content is USA (between the first '>'
		// after the color and </SPAN>), so mStringValue becomes USA and the trailing <BR/> is
		// dropped. The prefix match is case-sensitive and only the first SPAN is used.
		if (mStringValue != null && mCellDisplayType == CellDisplayTypeText) {
			final String prefix = "<SPAN STYLE=\"COLOR: ";
			final String suffix = "</SPAN>";
			final char colorEnd = '\"';
			final char prefixEnd = '>';
			int posPrefixStart = mStringValue.indexOf(prefix);
			int posSuffixStart = mStringValue.indexOf(suffix);
			if (posPrefixStart >= 0 && posSuffixStart >= 0
					&& posSuffixStart > posPrefixStart) {
				int posColorStart = posPrefixStart + prefix.length();
				int posColorEnd = mStringValue.indexOf(colorEnd, posColorStart);
				// If no '>' follows, indexOf gives -1 and this becomes 0, which the ordering
				// checks below reject.
				int posContentStart = mStringValue.indexOf(prefixEnd,
						posColorStart) + 1;
				int posContentEnd = posSuffixStart;
				if (posColorEnd >= 0
						&& posContentStart >= 0
						&& posColorStart < posColorEnd
						&& posColorEnd < posContentStart
						&& posContentStart < posContentEnd) {
					String colorString = mStringValue.substring(posColorStart,
							posColorEnd);
					// The value is stripped even when parseColor returns null.
					colorInStringValue = parseColor(colorString);
					mStringValue = mStringValue.substring(posContentStart,
							posContentEnd);
				}
			}
		}
	}

	private Integer parseColor(String lColorString) {
		Integer lColor = null;
		if (lColorString != null && lColorString.isEmpty() == false) {
			// Lower-cases, trims and drops one trailing ';'. Example: "rgb(43, 96, 176);" becomes
			// three parts and yields Color.rgb(43, 96, 176); rgb text without exactly three parts
			// yields null, and any other text goes to Color.parseColor.
			lColorString = lColorString.toLowerCase();
			
			try {
				lColorString = lColorString.trim();
				if (lColorString.endsWith(";")) {
					lColorString = lColorString.substring(0, lColorString.length() - 1).trim();
				}
				if (lColorString.startsWith("rgb(") && lColorString.endsWith(")")) {
					String[] lParts = lColorString.substring(4, lColorString.length() - 1).split(",");
					if (lParts.length == 3) {
						lColor = Color.rgb(Integer.parseInt(lParts[0].trim()),
								Integer.parseInt(lParts[1].trim()),
								Integer.parseInt(lParts[2].trim()));
					}
				} else {
					lColor = Color.parseColor(lColorString);
				}
			} catch (IllegalArgumentException e) {
				// unparsable color leaves the result null
			}
		}
		return lColor;
	}	
	
	public boolean isAttributeHeader() {
		// Title cells are always attribute headers; header cells split on id: a non-empty id makes
		// an attribute header, an empty one a metric header (see isMetricHeader).
		return mCellType == CellCategoryTitle ||
			   (mCellType == CellCategoryHeader && !id.isEmpty()); 
	}

	public boolean isMetricHeader() {
		return mCellType == CellCategoryHeader && id.isEmpty();
	}
	
	public String getSortId() {
		// Attribute headers sort by id, every other cell by oid.
		return isAttributeHeader()?id:oid;
	}
	
	public String getSortFormId() {
		return isAttributeHeader()?formId:"";
	}
}
