/*
 * Names the dotted keys for home screen styling and view switches. The class adds no getters, so
 * callers pass these names to the inherited getters, and BasicSetting walks the dots into nested
 * objects. Example: BACKGROUND_FILL_COLOR becomes the key "clr" inside json.bkg.fll.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class HomeScreenFormatSettings extends BasicSettingCollection {

	/**
	 * Every background key starts with "bkg", so all of them resolve through the same nested "bkg"
	 * object.
	 */
	public static final String BACKGROUND_TYPE = "bkg.tp";
	private static final String BACKGROUND_FILL_TYPE = "bkg.fll.tp";
	public static final String BACKGROUND_FILL_COLOR = "bkg.fll.clr";
	private static final String BACKGROUND_FILL_GRADIENT_START_COLOR = "bkg.fll.gr.sclr";
	private static final String BACKGROUND_FILL_GRADIENT_END_COLOR = "bkg.fll.gr.eclr";
	public static final String BACKGROUND_IMAGE_SRC = "bkg.img";
	
	public static final String BUTTON_FILL_COLOR = "btn.fll.clr";
	private static final String BUTTON_FILL_GRADIENT_END_COLOR = "btn.fll.gr.eclr";
	private static final String BUTTON_FILL_GRADIENT_START_COLOR = "btn.fll.gr.sclr";
	public static final String BUTTON_FONT_COLOR = "btn.fnt";
	public static final String BUTTON_STYLE = "btn.stl";
	public static final String BUTTON_BORDER_COLOR = "btn.brd";
	private static final String BUTTON_FILL_TYPE = "btn.fll.tp";
	/**
	 * The column and row counts sit in their own "btnl" object, separate from the "btn" object.
	 */
	private static final String BUTTON_LAYOUT_COLUMN_COUNT = "btnl.cc";
	private static final String BUTTON_LAYOUT_ROW_COUNT = "btnl.rc";

	private static final String TITLE_IMAGE_SRC = "ttl.img.src";
	private static final String TITLE = "ttl.tp";
	public static final String TITLE_CAPTION_TEXT = "ttl.cap";

	/**
	 * Each view key is resolved into the "vw" object when its setting is created, so a setting
	 * made before "vw" exists does not see it later.
	 */
	public static final String VIEW_ACCESS_SETTINGS = "vw.stg";
	public static final String VIEW_ACCESS_CLOUD = "vw.cld";
	public static final String VIEW_ACCESS_HELP = "vw.hlp";	

	
	public static final String VIEW_ENABLE_REPORTS = "vw.rpt";
	public static final String VIEW_ENABLE_CLOUD = "vw.cle";
	public static final String VIEW_ENABLE_RECENTS = "vw.rct";
	public static final String VIEW_ENABLE_RECENT_SHARED_FOLDER = "vw.rsm";
	
	public HomeScreenFormatSettings(JSONObject json) {
		this.json = json;
	}


}
