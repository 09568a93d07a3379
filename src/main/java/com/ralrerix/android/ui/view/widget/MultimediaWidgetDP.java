/*
 * Turns the rows of a WidgetDataWrapper into a list of string maps with fixed media_* keys, and
 * checks that the template has the columns a media list needs. createDP must run first: it builds
 * the list, records the template error text when the template is invalid, and runs doDatasetCheck,
 * whose flags the getters then report. Row and column counts and sizes are plain values kept for
 * callers.
 */
package com.ralrerix.android.ui.view.widget;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.RWGridTitle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MultimediaWidgetDP {

	public static final int FILETYPEUNKNOWN = 0x00000000;
	public static final int FILETYPEAPP     = 0x00000001;
	public static final int FILETYPETXT     = 0x00000002;
	public static final int FILETYPEWEB     = 0x00000003;
	public static final int FILETYPEIMG     = 0x00000004;
	public static final int FILETYPEAUDIO   = 0x00000005;
	public static final int FILETYPEVEDIO   = 0x00000006;
	public static final int FILETYPEPACKAGE = 0x00000007;
	
	/**
	 * Null until createDP runs; getListTotalCount and getItemWithIndex read it directly.
	 */
	List<Map<String, String>> list;
	private WidgetDataWrapper mData;
	private String invalidDataMsg; 
	
	private int itemRowNumber=0;
	private int itemColNumber=0;
	/**
	 * Row height and column width default to 100 until a caller sets them.
	 */
	private int rowHeight= 100;
	private int colWidth= 100;

	/**
	 * Start as invalid and empty; they change only when doDatasetCheck sees a template that is
	 * valid and not empty.
	 */
	private boolean isDatasetVaild = false;
	private boolean isTemplateValid = false;
	private boolean isDatasetEmpty  = true;
	
	public MultimediaWidgetDP(WidgetDataWrapper iData) {
		mData = iData;

		// Positions the wrapper on its first data row before anything reads from it.
		mData.moveToFirstDataRow();
	}
	
	public void doDatasetCheck() {
		// Set true before the condition below, so a template that fails it still reports true
		// here; only createDP sets this false.
		isTemplateValid = true;
		
		if (!mData.isTemplateEmpty() && mData.isTemplateValid()) {
			int lRowHeaderElementCount = mData.getRowHeaderCount();
			int result = 0;
			// go through all row header field
			for (int i = 0; i < lRowHeaderElementCount; i++) {
				// Column titles are read from row 0 only, so every row is assumed to share the
				// first row's header.
				RWGridTitle lRowTitle = mData.getRowHeaderTitle(0,i);
				String key = lRowTitle.getName().toLowerCase();
				if (key.equals("mw_url") || key.equals("url")) {
					// Each required field sets one bit: url 1, name 2, either timestamp column 4;
					// url and name without a timestamp give 3, which fails the all-three test of
					// 7.
					result |= 0x00000001;
				}
				else if (key.equals("mw_name") || key.equals("name")) {
					result |= 0x00000002;
				}
				else if (key.equals("mw_thumbnailurl") || key.equals("mws_thumbnailurl") || key.equals("iscollection")) {
				}
				else if (key.equals("mw_modifiedon")) {
					result |= 0x00000004;
				}
				else if (key.equals("mw_modifiedontext")) {
					result |= 0x00000004;
				}
				else if (key.equals("mw_dbiguid") || key.equals("mwdbiguid") || key.equals("mww_dbiguid") || key.equals("mw_dbguid")) {
				}
				else if (key.equals("mw_description")) {
				}
			}
			// now check result: url, name and timestamp fields are all required
			if ((result&0x7)==0x7)
				isDatasetVaild = true;
			else
				isDatasetVaild = false;
			// check if data set is empty
			if (mData.getDataRowCount()==0) {
				// Emptiness is tracked apart from validity, so a valid template with no rows
				// reports valid and empty.
				isDatasetEmpty = true;
			} else {
				isDatasetEmpty = false;
			}
		}
	}
	
	public boolean getDatasetValid() {
		return isDatasetVaild;
	}
	
	public boolean getTemplateValid() {
		return isTemplateValid;
	}

	public boolean getDataSetEmpty() {
		return isDatasetEmpty;
	}
	
	public String getErrmsg() {
		return invalidDataMsg;
	}
	
	public void createDP() {
	    list = new ArrayList<Map<String, String>>();
		// An invalid template stops here with an empty list and the wrapper's error text.
		if (!mData.isTemplateValid()) {
			isTemplateValid = false;
			invalidDataMsg = mData.getTemplateInvalidMsg();
			return;
		} else if (mData.isTemplateValid() && !mData.isTemplateEmpty()){
			int rCount = mData.getDataRowCount();
			for(int i=0; i<rCount; i++){
				Map<String, String> itemData = getCellsForCurrentRow(i);
				if (itemData!=null)
					list.add(itemData);
			};
			// Runs after the rows are built; it looks only at header titles and the row count, not
			// at the built maps.
			doDatasetCheck();
		}		
	}
	
	public Map<String, String> getCellsForCurrentRow(int rIndex) {
		Map<String, String> row = new HashMap<String, String>();

		int lRowHeaderElementCount = mData.getRowHeaderCount();

		for (int i = 0; i < lRowHeaderElementCount; i++) {
			// For each column the key is its lowercased title and the value is its element's name;
			// keys not matched below are dropped.
			RWGridTitle lRowTitle = mData.getRowHeaderTitle(rIndex,i);
			// get element and string if any.
			Element lHeadElement = mData.getRowHeaderElement(rIndex,i);
			String lCellString = lHeadElement.getName();
			
			// parse the row item into the hash map
			// str comparison
			String value = lCellString;
			String key = lRowTitle.getName().toLowerCase();
			if (key.equals("mw_url") || key.equals("url")) {
				// A URL column yields both the full address and a suffix from getFileSuffix, which
				// the player uses to pick how to open the item.
				row.put("media_url", value);
				// get suffix for play or open pictures
				String suffix = getFileSuffix(value);
				value = suffix;
				row.put("media_suffix", value);
			}
			else if (key.equals("mw_name") || key.equals("name")) row.put("media_title", value);
			else if (key.equals("mw_thumbnailurl") || key.equals("mws_thumbnailurl")) row.put("media_icon_url", value);
			else if (key.equals("iscollection")) {
				// collection flag is not used
			}
			else if (key.equals("mw_modifiedon")) {
				// A non-empty mw_modifiedon always sets media_ts, overwriting a value taken from
				// an earlier mw_modifiedontext column.
				if (!value.isEmpty()) {
					row.put("media_ts", formatTimestamp(value));
				}
			}
			else if (key.equals("mw_modifiedontext")) {
				// only used when no timestamp was taken from mw_modifiedon
				if (!row.containsKey("media_ts")) {
					// A failed parse from either column stores an empty string, and that still
					// counts as present for this check.
					row.put("media_ts", formatTimestamp(value));
				}
			}
			else if (key.equals("mw_dbiguid") || key.equals("mwdbiguid") || key.equals("mww_dbiguid") || key.equals("mw_dbguid")) row.put("media_dbrole", value);
			else if (key.equals("mw_description")) {
				row.put("media_details", value);
			}
		}
		
		// when time stamp is missing, put it to empty string
		if(row.get("media_ts")==null) {
			row.put("media_ts", "");
		}
		
		return row;
	}

	public String getFileSuffix(String orig_url) {
		// Matching ignores case: a URL ending in .MP4 gives .mp4.
		String url = orig_url.toLowerCase();
		String s;
		if (url.endsWith(".txt")) s=".txt";
		else if (url.endsWith(".csv")) s=".csv";
		else if (url.endsWith(".xml")) s=".xml";
		else if (url.endsWith(".htm")) s=".htm";
		else if (url.endsWith(".html")) s=".html";
		else if (url.endsWith(".php")) s=".php";
		else if (url.endsWith(".png")) s=".png";
		else if (url.endsWith(".gif")) s=".gif";
		else if (url.endsWith(".jpg")) s=".jpg";
		else if (url.endsWith(".jpeg")) s=".jpeg";
		else if (url.endsWith(".bmp")) s=".bmp";
		else if (url.endsWith(".mp3")) s=".mp3";
		else if (url.endsWith(".wav")) s=".wav";
		else if (url.endsWith(".ogg")) s=".ogg";
		else if (url.endsWith(".mid")) s=".mid";
		else if (url.endsWith(".midi")) s=".midi";
		else if (url.endsWith(".amr")) s=".amr";
		else if (url.endsWith(".3gp")) s=".3gp";
		else if (url.endsWith(".m4a")) s=".m4a";
		else if (url.endsWith(".xls")) s=".xls";
		else if (url.endsWith(".xlsx")) s=".xlsx";
		else if (url.endsWith(".doc")) s=".doc";
		else if (url.endsWith(".docx")) s=".docx";
		else if (url.endsWith(".ppt")) s=".ppt";
		else if (url.endsWith(".pptx")) s=".pptx";
		else if (url.endsWith(".pdf")) s=".pdf";
		else if (url.endsWith(".epub")) s=".epub";
		else if (url.endsWith(".ibooks")) s=".ibooks";
		else if (url.endsWith(".key")) s=".key";
		else if (url.endsWith(".mp4")) s=".mp4";
		else if (url.endsWith(".mov")) s=".mov";
		else if (url.endsWith(".m2v")) s=".m2v";
		else if (url.endsWith(".m4v")) s=".m4v";
		else if (url.endsWith(".flac")) s=".flac";
		else {
			// Any other ending is cut at the last dot in the whole string, so a name ending in
			// archive.tar.gz gives .gz and a string with no dot gives an empty suffix.
			int endIndex = url.lastIndexOf(".");
			s = (endIndex != -1)?url.substring(endIndex):"";
		}

		return s;
	}
	
	private String formatTimestamp(String orig_ts) {
		// Output is in UTC with milliseconds; input must match the pattern with no space after the
		// comma and a zone at the end.
		SimpleDateFormat result_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		SimpleDateFormat orig_sdf = new SimpleDateFormat("EEE,dd MMM yyyy HH:mm:ss ZZZZ", Locale.US);
		Date d = new Date();
		
		try {
			 // A time of 10:00:00 with zone +0800 comes out as 02:00:00.000 on the same day.
			 d = orig_sdf.parse(orig_ts);
		} catch (ParseException pe) {
			pe.printStackTrace();
			// Parse failures print the stack trace and return an empty string instead of throwing.
			return "";	
		}
		
		result_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return result_sdf.format(d);
	}
	
	public int getListTotalCount() {
    	return list.size();
    }

	/**
	 * Stored for callers only; no method here reads these counts.
	 */
	public int getItemRowNumber() { return itemRowNumber; }
	public int getItemColNumber() { return itemColNumber; }

	public void setItemRowNumber(int rn) { itemRowNumber=rn; }
	public void setItemColNumber(int cn) { itemColNumber=cn; }
	
	public int getRowHeight() { return rowHeight; }
	public int getColWidth() { return colWidth; }
	
	public void setRowHeight(int rn) { rowHeight=rn; }
	public void setColWidth(int cn) { colWidth=cn; }
	
	/**
	 * The index must lie between 0 and getListTotalCount minus one; it is not checked here.
	 */
	public Map<String, String> getItemWithIndex(int index) {
		return list.get(index);
	}
	
	public WidgetDataWrapper getDataWrapper() {
		return mData;
	}
}
