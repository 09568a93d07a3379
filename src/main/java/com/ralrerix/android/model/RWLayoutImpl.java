/*
 * Holds one layout of a document model, filled from JSON and exposed as the root node of a tree of
 * sections. populate builds the group-bys, the section list and the cross-tab style map.
 * partialUpdate runs the same code but merges into existing sections and group-bys by key. The
 * document model and document definition are handed to each new section and to the group-bys when
 * they are created, so setDocModel and setDocDef must be called before the first populate. Panel
 * stacks are registered separately under a composite key, and clearLayoutModel drops sections,
 * panel stacks and group-bys.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class RWLayoutImpl implements RWLayout, BaseRWSection 
{
	private static final long serialVersionUID = -4747478380714870068L;
	
	private String layoutKey;	//for model
	private String minHeight;
	private boolean isLoaded;
	private RWGroupBysImpl groupBys;
	private List<RWSection> sections;
	private Map<String, RWXTabStyles> styles;
	private RWDocModel docModel; //doc model
	private RWDocDef docDef;
	private RWNodeDef nodeDef;	//layout def
	
	/**
	 * Keyed by layout key + stack key + "_" + slice id, e.g. layout "L1", stack "P2", slice 3
	 * gives "L1P2_3"; the map is created on the first add.
	 */
	private HashMap<String,RWPanelStack> panelStacks;

	private RWPanelStack VIPanelStack;

	public final static String KEY_SLICEID_SEPERATOR = "_" ;
	
	//populate model from json
	void populate(JSONObject json)
	{
		// A full populate: group-bys are rebuilt with populate and sections are never merged by
		// key.
		populate(json,false);
	}

	/**
	 * Updates RWLayoutGroupBys element.
	 * 
	 * @param pJsonObject Expected to contain a JSON Object with the key "gbys"
	 */
	@Override
	public void updateWhenGroupByElementsTapped(JSONObject pJsonObject) {
		// A null argument, or one without "gbys", leaves the group-bys untouched; groupBys must
		// already exist, since in this class only populate creates it.
		if ( pJsonObject != null ) {
			JSONObject gbys = pJsonObject.optJSONObject("gbys");
			if(gbys != null) 
				groupBys.partialUpdate(gbys);
		}
	}

	void populate(JSONObject json, boolean partialUpdate) 
	{
		
		layoutKey = json.optString("k");
		// OR-ed in, so the flag stays true once any update reports the layout loaded, until
		// clearLayoutModel resets it.
		isLoaded |= json.optBoolean("loaded");
		minHeight = json.optString("mh");
		
		//populate group bys
		JSONObject gbys = json.optJSONObject("gbys");
		if(gbys != null)
		{
			// Created once, from the first json that carries "gbys", using the layout key read
			// just above.
			if(groupBys == null)
			{
				groupBys = new RWGroupBysImpl(layoutKey);
				groupBys.setRWDocModel(docModel);
			}
			
			if(partialUpdate)
				groupBys.partialUpdate(gbys);
			else
				groupBys.populate(gbys);
		}
		
		//populate sections
		JSONArray sectionsJson = json.optJSONArray("sections");
		// Made non-null before the loop because getSectionByKey iterates the list without a null
		// check.
		if(sections==null)
			sections = new ArrayList<RWSection>();
		if(sectionsJson != null)
		{
			for(int i=0;i<sectionsJson.length(); i++)
			{
				JSONObject sectionJson = sectionsJson.optJSONObject(i);
				RWSectionImpl section = (RWSectionImpl) getSectionByKey(sectionJson.optString("k"));
				// Outside partial updates, and for keys not yet present, each entry becomes a new
				// section appended to the list, so a full populate on an already filled layout
				// adds sections whose keys may repeat.
				if(partialUpdate && section != null)
					section.partialUpdate(sectionJson);
				else
				{
					RWSectionImpl newSection = new RWSectionImpl();
					newSection.parent = this;
					newSection.parentKey = layoutKey;
					newSection.setDocModel(docModel);
					newSection.setDocumentDefinition(docDef);
					newSection.setLayoutKey(layoutKey);
					newSection.populate(sectionJson);
					sections.add(newSection);
				}
			}
		}
		
		//populate cross-tab styles
		JSONObject xTabStylesJson = json.optJSONObject("xtabStyles");
		// Styles are added or replaced per node key and never removed; a key whose value is not an
		// object, or for which fromJson returns null, is skipped.
		if(xTabStylesJson!=null && xTabStylesJson.length()>0)
		{
			if(styles==null)
				styles=new HashMap<String, RWXTabStyles>();
			
			Iterator<String> iter = xTabStylesJson.keys();
			while(iter.hasNext())
			{
				String key = iter.next();
				RWXTabStyles nodeStyles = RWXTabStyles.fromJson(xTabStylesJson.optJSONObject(key));
				if(nodeStyles != null)
					styles.put(key, nodeStyles);
			}
		}

		
	}

	/**
	 * Adds or replaces the cross-tab styles found in the given json.
	 * @param xTabStylesJson
	 */
	@Override
	public void updateXTabStyles(JSONObject xTabStylesJson){
		if(xTabStylesJson!=null && xTabStylesJson.length()>0)
		{
			if(styles==null)
				styles=new HashMap<String, RWXTabStyles>();
			
			Iterator<String> iter = xTabStylesJson.keys();
			while(iter.hasNext())
			{
				String key = iter.next();
				RWXTabStyles nodeStyles = RWXTabStyles.fromJson(xTabStylesJson.optJSONObject(key));
				if(nodeStyles != null)
					styles.put(key, nodeStyles);
			}
		}
	}	
	
	
	RWSection  getSectionByKey(String key)
	{
		// Returns the first section with an equal key; a null key yields null.
		if(key != null)
		for(RWSection section : sections)
		{
			if(key.equals(section.getKey()))
				return section;
		}
		return null;
	}
	
	@Override
	public boolean isLoaded()
	{
		return isLoaded;
	}

	/**
	 * minHeight is parsed after dropping its last two characters, e.g. "240ab" gives 240; a value
	 * shorter than two characters, or with a non-numeric rest, throws.
	 */
	@Override
	public int getMinHeight()
	{
		return Integer.valueOf( minHeight.substring(0,minHeight.length()-2) );
	}

	@Override
	public List<RWSection> getSections() {
		
		return sections;
	}

	@Override
	public RWGroupBys getGroupBys() {
		
		return groupBys;
	}

	@Override
	public String getKey() {
		return layoutKey;
	}

	void setDocDef(RWDocDef value)
	{
		docDef = value;
	}
	
	void setDocModel(RWDocModel model)
	{
		docModel = model;
	}
	
	@Override
	public RWNodeDef getNodeDef() {
		
		// Resolved lazily from the document definition and cached; while docDef is unset this
		// returns null and retries on the next call.
		if(nodeDef == null && docDef != null )
			nodeDef = docDef.getLayoutDef(layoutKey);
			
		return nodeDef;
	}


	@Override
	public List<RWNode> getChildren() {
		
		// Returns a new list, so callers can change it without touching the layout's own sections.
		return sections == null ? new ArrayList<RWNode>() : new ArrayList<RWNode>(getSections());
	}


	@Override
	public RWNode getChild(int index) {
		// Reads the live list; throws if the index is out of range, or after clearLayoutModel has
		// set sections to null.
		return getSections().get(index);
	}


	@Override
	public RWNode getChild(String key) {
		if (sections == null || sections.size() == 0 || key == null) {
			return null;
		}
		
		for (RWNode node : sections) {
			if (key.equals(node.getKey())) {
				return node;
			}
		}
		return null;
		
	}


	@Override
	public RWXTabStyles getNodeStyle(String nodeKey) {
		return this.styles == null ? null : this.styles.get(nodeKey);
	}

	@Override
	public void partialUpdate(JSONObject json) 
	{
		populate(json,true);
	}

	@Override
	public RWDocModel getRWDocModel() {
		
		return docModel;
	}

	/**
	 * The layout itself is not sliced: its slice id is 0 and getChild ignores the slice argument.
	 */
	@Override
	public int getSliceId() {
		return 0;
	}

	@Override
	public RWNode getChild(String key, int sliceId) {
		return getChild(key);
	}

	@Override
	public boolean isDataLoaded() {
		return true;
	}

	@Override
	public boolean loadData() {
		return true;
	}

	@Override
	public RWNode getParent() {
		return null;
	}

	@Override
	public HashMap<String, RWPanelStack> getPanelStacks()
	{
		return this.panelStacks;
	}

	@Override
	public RWPanelStack getPanelStack(String iPanelStackKey, int iSlideId)
	{
		RWPanelStack lPanelStack = null; 
		if (iPanelStackKey != null && this.panelStacks != null)
		{
			// Must match the key format used in addPanelStackToMap, or lookups miss.
			String lKey = getKey() + iPanelStackKey + KEY_SLICEID_SEPERATOR +  iSlideId;
			lPanelStack = panelStacks.get(lKey);
		}
		return lPanelStack;
	}

	@Override
	public void addPanelStackToMap(RWPanelStack iPanelStack)
	{
		if (iPanelStack != null)
		{
			if (panelStacks == null)
			{
				panelStacks = new HashMap<String, RWPanelStack>();
			}
			String lKey = getKey() + iPanelStack.getKey() + KEY_SLICEID_SEPERATOR + iPanelStack.getSliceId();
			this.panelStacks.put(lKey, iPanelStack);	
			// the content analysis section type marks the VI panel stack
			if(iPanelStack.getAnalysisSectionType() == RWEnums.VI_ANALYSIS_SECTION_CONTENT)
			{
				// Only the last such stack added is kept.
				VIPanelStack = iPanelStack;
			}
		}
	}

	/**
	 * Styles, the VI panel stack and the cached node definition survive. getNodeDef may resolve
	 * the definition here, and its loaded flag is then reset.
	 */
	@Override
	public void clearLayoutModel() {

		if ( sections != null )
		{
			sections.clear();
			sections = null;
		}
		if ( panelStacks != null)
		{
			panelStacks.clear();
			panelStacks = null;
		}
		
		groupBys = null;
		isLoaded = false;
		if ( getNodeDef() != null && getNodeDef() instanceof RWLayoutDef )
		{
			((RWLayoutDef)getNodeDef()).setIsLoaded(false);
		}		
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public String getParentLayoutKey() {
		return layoutKey;
	}

	@Override
	public RWLayout getParentLayout() {
		return this;
	}

	/**
	 * True for any node whose parent layout key equals this layout's key, including this layout
	 * itself, since getParentLayoutKey returns its own key.
	 */
	@Override
	public boolean hasDescendant(RWNode iNode) {
		boolean lFlag = false;
		if ( iNode != null )
		{
			if ( getKey() != null && getKey().equals(iNode.getParentLayoutKey())) 
			{
				lFlag = true;
			}
		}
		return lFlag;
	}
	
	@Override
	public boolean isInVIPath(RWNode iNode)
	{
		boolean lFlag = false;

		return lFlag;
	}
	
	@Override
	public boolean isVIDashboard()
	{
		// Requires setDocModel to have been called with a non-null model.
		return docModel.isVIDashboard();
	}
}
