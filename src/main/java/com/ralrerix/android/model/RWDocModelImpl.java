/*
 * Holds one parsed document model. populate reads a server JSON response once and builds the
 * data-set list, the scalar flags and strings, a definition object and a data object (both get a
 * back-reference to this model), and prompts and cache info when those keys exist. The definition
 * is built before the data because the data object is handed that definition. Later, partialUpdate
 * refreshes the layout key, the partial-update key list and the group-by key, and passes the defn
 * and data sub-objects on to the existing definition and data objects. Selector keys are collected
 * through addSelectorKey and read back joined by getAllSelectorKeysAsString.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.rw.RWDocData;
import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.utils.ModelManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class RWDocModelImpl implements RWDocModel{

	private static final long serialVersionUID = -2939367141408307177L;

	private JSONObject defJson;
	private JSONObject waterMarkJson;
	private JSONObject dataSetsJson;
	
	private MobileProjectSettings project;
	
	private Prompts prompts;
	private boolean isReport;
	
	private String docID;
	private String reportID;
	private String docName;
	
	private String messageID;
	private String currentLayoutKey;
	private List<String> puKeys;
	/**
	 * Set only by partialUpdate from updategb. It is an empty string when that key is absent and
	 * null before any partial update.
	 */
	private String updatedGBKey;
	
	private EnumRWDocZoomType zoomType;
	/**
	 * Raw applyGBtoAllLayouts value. isApplayGBtoAllLayouts treats only 2 as true, so 0 (the
	 * default) and 1 both read as false.
	 */
	private int applyGBtoAllLayouts;
	private boolean enablePinchZoom;
	
	private RWDocDefImpl rwDef;
	private RWDocDataImpl rwData;
	private CacheInfo cacheInfo;
	private int autoRefreshFrequency;
	private boolean fromCache;
	private boolean isDocSupported = true;
	private boolean isVIDashboard;
	
	private boolean isFullScreen;
	private boolean showActionBarToggle;
	
	private ModelManager modelManager;
	
	/**
	 * Position in dataSets of the data set flagged isDefault, or -1 when none is. If several are
	 * flagged, the last one read wins.
	 */
	private int defaultDataSetIndex = -1;
	private List<DataSet> dataSets;

	/**
	 * A set, so adding the same selector key twice keeps one copy. Its iteration order is
	 * unspecified, which also fixes the order of the joined string.
	 */
	private Set<String> selectorKeySet = new HashSet<String>(0);
	
	/**
	 * The ModelManager is created here with a reference to this model, so getModelManager never
	 * returns null.
	 */
	public RWDocModelImpl(){
		modelManager = new ModelManager(this);
	}
	
	/**
	 * Expects a non-null object. Every scalar field is overwritten on each call, and missing keys
	 * fall back to the optX defaults, for example empty strings for oid, n, mid and currlaykey.
	 */
	void populate(JSONObject json){
		dataSetsJson = json.optJSONObject("datasets");
		if(dataSetsJson != null){
			dataSets = new ArrayList<DataSet>();
			Iterator<java.lang.String> iterator = dataSetsJson.keys();
			int length = dataSetsJson.length();
			// i starts at -1 and is incremented before use, so it equals the index the current
			// DataSet gets in dataSets: the first key gets 0, the second 1.
			int i = -1;
			while(iterator.hasNext()){
				i ++;
				String dataSetKey = iterator.next();
				JSONObject dataSetInfo = dataSetsJson.optJSONObject(dataSetKey);
				JSONObject dataSet = dataSetsJson;
				DataSet thisDataSet = new DataSet();
				dataSets.add(thisDataSet);
				
				thisDataSet.setDataSetId(dataSetKey);
				// optBoolean gives false when isDefault is absent, so such a set is never chosen
				// as default.
				boolean isDefault = dataSetInfo.optBoolean("isDefault");
				if(isDefault){
					defaultDataSetIndex = i;
				}
				thisDataSet.setIsDefault(isDefault);
				
				// Entries of att go to the set's attribute list and entries of mx to its metric
				// list. A missing or empty array adds nothing.
				JSONArray jsonArray = dataSet.optJSONObject(dataSetKey).optJSONArray("att");
				if(jsonArray != null && jsonArray.length() > 0){
					for(int j = 0; j < jsonArray.length(); j++){
						ElementImpl elem = new ElementImpl();
						elem.populate(jsonArray.optJSONObject(j));
						thisDataSet.addAttribute(elem);
					}
				}
				jsonArray = dataSet.optJSONObject(dataSetKey).optJSONArray("mx");
				if(jsonArray != null && jsonArray.length() > 0){
					for(int j = 0; j < jsonArray.length(); j++){
						ElementImpl elem = new ElementImpl();
						elem.populate(jsonArray.optJSONObject(j));
						thisDataSet.addMetrix(elem);
					}
				}
			}
		}
		
		docID = json.optString("oid");
		docName = json.optString("n");		
		messageID = json.optString("mid");
		currentLayoutKey = json.optString("currlaykey");
		// zt is used as an ordinal into EnumRWDocZoomType, so an absent zt reads as 0 and selects
		// the first declared constant.
		zoomType = EnumRWDocZoomType.values()[json.optInt("zt")];
		defJson = json.optJSONObject("defn");
		// Any non-zero doc_supported counts as supported, and absence defaults to supported. isVI
		// must be exactly 1 to mark a VI dashboard.
		isDocSupported = json.optInt("doc_supported", 1) != 0;
		isVIDashboard = json.optInt("isVI", 0) == 1;
		applyGBtoAllLayouts = json.optInt("applyGBtoAllLayouts", 0);
		enablePinchZoom = json.optBoolean("enableZoom", false);

		// With no defn, rwDef keeps its prior value (null on the first call), and the data object
		// built below receives that value.
		if (defJson != null) {
			rwDef = new RWDocDefImpl();
			rwDef.setDocModel(this);
			rwDef.populate(defJson);
		}
		
		JSONObject dataJson = json.optJSONObject("data");
		if (dataJson != null){
			rwData = new RWDocDataImpl();
			rwData.setDocDef(rwDef);
			rwData.setDocModel(this);
			rwData.populate(dataJson);
		}
		
		if(json.has("prompt")) {
			prompts = ModelFactory.getInstance().newPromptList(json.optJSONObject("prompt"));
		}
		
		if (json.has("ci")){
			cacheInfo = new CacheInfo();
			cacheInfo.populate(json.optJSONObject("ci"));
		}
		
		// rf defaults to -1 when absent, and getCheckCacheFrequency returns it unchanged.
		autoRefreshFrequency = json.optInt("rf", -1);
		
		fromCache = json.optBoolean("ifc", false);
		
		isFullScreen = json.optBoolean("fs");
		
		// ShowingBarsTemporarily defaults to true, whereas fs above defaults to false.
		showActionBarToggle = json.optBoolean("ShowingBarsTemporarily", true);
		
		waterMarkJson = json.optJSONObject("wm");
	}
	
	@Override
	public JSONObject getDefJSON() {
		return defJson;
	}
	
	@Override
	public RWDocDef getDefinition() {
		return rwDef;
	}

	@Override
	public RWDocData getData() {
		return rwData;
	}

	@Override
	public String getDocID() {
		// The ID set through setReportID is returned only while the model is marked as a report
		// and that ID is non-null. Otherwise the oid read by populate is used.
		return isReport&&reportID!=null?reportID:docID;
	}

	@Override
	public String getDocName() {
		return docName;
	}
	
	
	@Override
	public String getCurrentLayoutKey() {
		return currentLayoutKey;
	}

	@Override
	public void setCurrentLayoutKey(String layoutKey) {
		currentLayoutKey = layoutKey;
	}


	@Override
	public String getMessageID() {
		return messageID;
	}

	@Override
	public EnumRWDocZoomType getZoomType() {
		return zoomType;
	}

	/**
	 * currlaykey keeps the current layout key when absent, whereas pukeys and updategb replace
	 * their fields on every call. The defn and data sub-objects are passed on even when absent, so
	 * the definition and data objects then receive null.
	 */
	@Override
	public void partialUpdate(JSONObject json) {
		puKeys = getPartialUpdateUnitKeys(json.optString("pukeys"));
		updatedGBKey = json.optString("updategb");
		currentLayoutKey = json.optString("currlaykey", currentLayoutKey);
		if (rwDef != null) {
			rwDef.partialUpdate(json.optJSONObject("defn"));
		}
		if (rwData != null) {
			rwData.partialUpdate(json.optJSONObject("data"));
		}
	}
	
	/**
	 * Splits on the record separator U+001E and drops empty pieces, so a<RS><RS>b gives [a, b]. An
	 * empty result becomes null, so getPartialUpdateKeys returns null rather than an empty list
	 * when pukeys is missing or holds only separators.
	 */
	private List<String> getPartialUpdateUnitKeys(String originalKeys) {
	    List<String> keys = new ArrayList<String>();
	    if (originalKeys != null) {
	        // keys are separated by the record separator character
	        String[] oKeys = originalKeys.split("\u001E");
	        for (int i = 0; i < oKeys.length; i++) {
	            String oKey = oKeys[i];
	            if (oKey != null && oKey.length() > 0) {
	                keys.add(oKey);
	            }
	        }
	    }

	    if (keys.size() == 0) {
	        keys = null;
	    }

	    return keys;
	}

	@Override
	public List<String> getPartialUpdateKeys() {
		return this.puKeys;
	}

	@Override
	public Prompts getPrompts() {
		return prompts;
	}

	@Override
	public void setPrompts(Prompts prompts) {
		this.prompts = prompts;
	}

	@Override
	public boolean isReport() {
		return isReport;
	}

	@Override
	public void setAsReport(boolean isReport) {
		this.isReport = isReport;
	}

	@Override
	public String getUpdateGBKey() {
		return updatedGBKey;
	}

	@Override
	public int getCheckCacheFrequency() {
		return autoRefreshFrequency;
	}

	@Override
	public CacheInfo getCacheInfo() {
		return cacheInfo;
	}

	@Override
	public boolean isFromCache() {
		return fromCache;
	}

	@Override
	public void setReportID(String id) {
		this.reportID = id;
	}

	@Override
	public boolean getIsFullScreen() {
		return this.isFullScreen;
	}
	
	@Override
	public boolean getShowActionBarToggle() {
		return this.showActionBarToggle;
	}

	@Override
	public JSONObject getWaterMarkJson(){
		return waterMarkJson;
	}

	@Override
	public void setProject(MobileProjectSettings _project) {
		project = _project;
	}
	
	@Override
	public MobileProjectSettings getProject(){
		return project;
	}

	void addSelectorKey(String key) {
		this.selectorKeySet.add(key);		
	}

	@Override
	public ModelManager getModelManager() {
		return modelManager;
	}
	
	@Override
	public boolean isDocumentSupported(){
		// A VI dashboard is reported as unsupported even when doc_supported marks it as supported.
		return this.isDocSupported && !this.isVIDashboard(); 
	}
	
	@Override
	public boolean isApplayGBtoAllLayouts(){
		return applyGBtoAllLayouts == 2;
	}
	
	@Override
	public boolean isPinchZoomEnalbed(){
		return this.enablePinchZoom;
	}
	
	@Override
	public String getDataSetID(){
		// Returns an empty string, not null, when no data sets were parsed or none is flagged
		// default.
		if(dataSets != null && dataSets.size() > 0 && defaultDataSetIndex != -1){
			return dataSets.get(defaultDataSetIndex).getDataSetId();
		}
		return "";
	}
	
	@Override
	public boolean isVIDashboard(){
		return isVIDashboard;
	}
	
	/**
	 * Each key is followed by U+001E, including the last, so {k1, k2} yields k1<RS>k2<RS> in the
	 * set's iteration order. An empty set gives null rather than an empty string.
	 */
	@Override
	public String getAllSelectorKeysAsString() {
		if (this.selectorKeySet.size() == 0) {
			return null;
		} 
		
		StringBuilder builder = new StringBuilder();
		Iterator<String> ite = this.selectorKeySet.iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			builder.append(key)
			.append("\u001e");
		}
		
		return builder.toString();
	}
	
	/**
	 * One entry of the datasets object: its key as ID, its default flag, and the attribute and
	 * metric elements read from its att and mx arrays.
	 */
	class DataSet{
		String dataSetID;
		boolean isDefault;
		List<Element> attrList;
		List<Element> metrixList;
		
		/**
		 * Null elements are ignored. The list is created on the first add, so a set with no
		 * attributes keeps attrList null.
		 */
		public void addAttribute(Element elem){
			if (elem == null){
				return;
			}
			if(attrList == null){
				attrList = new ArrayList<Element>();
			}
			attrList.add(elem);
		}
		
		public void addMetrix(Element elem){
			if (elem == null){
				return;
			}
			if(metrixList == null){
				metrixList = new ArrayList<Element>();
			}
			metrixList.add(elem);
		}
		
		public void setDataSetId(String id){
			this.dataSetID = id;
		}
		
		public String getDataSetId(){
			return this.dataSetID;
		}
		
		public void setIsDefault(boolean isDefault){
			this.isDefault = isDefault;
		}
		
		public boolean isDefault(){
			return this.isDefault;
		}
		
		/**
		 * Scans the attributes in order and compares each element ID with the given ID. A null ID
		 * or a set with no attributes gives false.
		 */
		public boolean attributeInclued(String attributeID){
			if(attributeID != null && attrList != null){
				for(int i = 0; i < attrList.size(); i++){
					if(attrList.get(i).getElementID().equals(attributeID)){
						return true;
					}
				}
			}
			return false;
		}
	}
}
