/*
 * Defines the central document model, which ties together the document's definition, its data, its
 * project settings, its prompts and its cache information, and which tracks the current layout
 * key. Both the definition and the data hang off this model, and each points back to it through
 * getDocModel, so code can move from any part to the others.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.CacheInfo;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.utils.ModelManager;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface RWDocModel extends Serializable {

	/**
	 * A single control character, U+001E, used as a separator string; as an interface field it is
	 * implicitly static and final.
	 */
	public static final String SEPERATOR = "\u001e";
	/**
	 * A compile-time constant false, so any branch on it is fixed when the code is built.
	 */
	public static final boolean LoadFullData = false;

	public abstract String getDocID();

	public abstract String getDocName();

	public abstract MobileProjectSettings getProject();

	public abstract boolean isDocumentSupported();

	public abstract RWDocDef getDefinition();

	public abstract String getCurrentLayoutKey();

	public abstract void setCurrentLayoutKey(String key);

	public abstract RWDocData getData();

	public abstract ModelManager getModelManager();

	public abstract void setProject(MobileProjectSettings proj);

	public abstract boolean getIsFullScreen();

	public abstract JSONObject getDefJSON();

	public abstract String getUpdateGBKey();

	public abstract EnumRWDocZoomType getZoomType();

	/**
	 * These constants have no explicit values, so any numeric use depends on their ordinal order,
	 * and reordering them changes that order.
	 */
	public enum EnumRWDocZoomType {
		EnumRWDocZoomTypeFixed,
		EnumRWDocZoomTypeFitWidth,
		EnumRWDocZoomTypeFitPage
	}

	public enum EnumRWDocOrientationType {
		EnumRWDocOrientationTypePortrait (1),
		EnumRWDocOrientationTypeLandscape (2),
		EnumRWDocOrientationTypeBoth (3);

		private int value = 0;

		private EnumRWDocOrientationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Scans all constants in declaration order and returns the one whose value matches, or
		 * null when none does; for example, 2 gives Landscape and 0 gives null.
		 */
		public static EnumRWDocOrientationType getEnumViaValue(int value) {
			for (EnumRWDocOrientationType temp :
				EnumRWDocOrientationType.values()) {
				if (temp.getValue() == value) {
					return temp;
				}
			}
			return null;
		}
	}

	public void setReportID(String reportID);

    public boolean getShowActionBarToggle();

    public Prompts getPrompts();

    public void setPrompts(Prompts p);

    public void setAsReport(boolean asReport);

    public boolean isReport();

    public boolean isApplayGBtoAllLayouts();

    public void partialUpdate(JSONObject partialUpdates);

    public List<String> getPartialUpdateKeys();

    public JSONObject getWaterMarkJson();

    public String getAllSelectorKeysAsString();

    public boolean isFromCache();

    public boolean isPinchZoomEnalbed();

    public String getDataSetID();

    public String getMessageID();

    public CacheInfo getCacheInfo();

    public int getCheckCacheFrequency();

    public boolean isVIDashboard();

}
