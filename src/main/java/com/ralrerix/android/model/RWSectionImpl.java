/*
 * Builds a section node and its children from JSON. getChildrenJSON picks the child array by this
 * section's unit type, and newChild picks a concrete node class for each entry by that child's own
 * definition. Children are kept both in the list and in childrenMap under "key:wid" plus a
 * "key:-1" alias, which a partial update uses to update existing children in place instead of
 * recreating them. On a partial update, a group-by section being regrouped and a field group
 * inside a details section first drop all their children. The section also records the threshold
 * id "tid" and the selected group-by elements "pbes", and cleanChildrenModel empties a panel so
 * that the next populate rebuilds it.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;

import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RWSectionImpl extends BaseRWSectionImpl implements RWSection {

	/**
	 * default UID
	 */
	private static final long serialVersionUID = -9073781597262668735L;

	private static final boolean DEBUG = false;
	public static final String TAG = "RWSectionImpl";

	/**
	 * Rebuilt from "pbes" on every populate, and null after cleanChildrenModel until the next
	 * populate.
	 */
	private List<Integer> currentGroupbyElements;
	String parentKey;

	String thresholdID = null;

	/**
	 * Each child is stored under two keys; for key "K1" and wid 3 these are "K1:3" and "K1:-1",
	 * and a later child with the same key takes over "K1:-1".
	 */
	private HashMap<String, RWNode> childrenMap = new HashMap<String, RWNode>();

	@Override
	void populate(JSONObject json) {
		populate(json, false);
	}

	@Override
	public RWNode getChild(String key, int sliceId) {
		if(key == null){
			return null;
		}
		// For example, getChild("K1", -1) returns the child most recently added with key "K1",
		// whatever its wid.
		return childrenMap.get(key + ":" +sliceId);
	}

	private void addChild(String key, int sliceId, RWNode node){
		childrenMap.put(key+":-1", node);
		childrenMap.put(key + ":" +sliceId, node);
	}

	/**
	 * get children from json and add all children to self. <br/>
	 * if partial update is not set, creates sub-sections (normally RWSection) <br/>
	 * if it is partial, uses key and wid to get the old child and
	 * performs partial update on it.
	 */
	void populate(JSONObject json, boolean partialUpdate) {
		super.populate(json);
		JSONArray childJson = getChildrenJSON(json);
		if (this.children == null)
			this.children = new ArrayList<RWNode>();
		this.nodeDef = getNodeDef();

		// A non-empty parent key in the definition wins; otherwise the value already set by the
		// creator through setParentKey or newChild is kept.
		this.parentKey = nodeDef.getParentKey() != null && nodeDef.getParentKey().length() > 0 ? nodeDef.getParentKey() : parentKey;

		// remove old section if group by again
		if (partialUpdate && parentKey != null && parentKey.equals(docModel.getUpdateGBKey())
				&& nodeDef.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupBySection) {
			// The section's parent is the key being regrouped, so every child is dropped, getChild
			// below finds nothing, and all children are recreated from the JSON.
			children.clear();
			childrenMap.clear();
		}

		// remove old fieldGroup if fieldGroup in details again
		if (partialUpdate && getNodeDef().getNodeType() == RWEnums.EnumRWNodeType.DssRWNodeFieldGroup && isInDetailSection()) {
			// A field group two levels below a details section is rebuilt from scratch on each
			// partial update in the same way.
			children.clear();
			childrenMap.clear();
		}

		if (childJson != null) {
			for (int i = 0; i < childJson.length(); i++) {
				JSONObject subSectionJson = childJson.optJSONObject(i);
				RWNodeImpl subSection = null;
				if (partialUpdate) {
					// optInt yields 0 when "wid" is absent, so such entries are looked up under
					// "key:0".
					subSection = (RWNodeImpl) getChild(subSectionJson.optString("k"), subSectionJson.optInt("wid"));
				}
				if (partialUpdate && subSection != null)
					(subSection).partialUpdate(subSectionJson);
				else {
					// newChild returns null when it finds no definition or does not handle the
					// unit type, and such entries are skipped without being added to the list or
					// the map.
					RWNodeImpl newSubSection = newChild(subSectionJson);
					if (newSubSection != null) {
						children.add(newSubSection);
						addChild(subSectionJson.optString("k"), subSectionJson.optInt("wid"), newSubSection);
					}
				}
			}
		}
		// update elements of which group is selected if the json data has it
		JSONArray pbes = json.optJSONArray("pbes");

		// Resetting to null when "tid" is absent keeps a stale threshold id from surviving a
		// partial update.
		if (json.has("tid"))
			thresholdID = json.optString("tid");
		else
			thresholdID = null;
		// A new list is built on each populate, so a list returned earlier by
		// getSelectedGroupbyElements keeps its old contents.
		currentGroupbyElements = new ArrayList<Integer>();
		if (pbes != null) {
			for (int i = 0; i < pbes.length(); i++) {
				currentGroupbyElements.add(pbes.optInt(i));
			}
		}
	}

	/**
	 * Maps this section's unit type to the name of its child array; for example, a panel reads
	 * "objects" and a field group reads "fields". Group-by sections read "sections", and any other
	 * type returns null, meaning no children.
	 */
	JSONArray getChildrenJSON(JSONObject json) {
		this.nodeDef = getNodeDef();
		String name = null;
		switch (nodeDef.getUnitType()) {
		case EnumRWUnitTypes.RWUNIT_HEADER:
		case EnumRWUnitTypes.RWUNIT_FOOTER:
		case EnumRWUnitTypes.RWUNIT_DETAILS:
		case EnumRWUnitTypes.RWUNIT_PAGE_HEADER:
		case EnumRWUnitTypes.RWUNIT_PAGE_FOOTER:
			name = "subsections";
			break;
		case EnumRWUnitTypes.RWUNIT_SUBSECTION:
		case EnumRWUnitTypes.RWUNIT_PANEL:
			name = "objects";
			break;
		case EnumRWUnitTypes.RWUNIT_FIELDGROUP:
			name = "fields";
			break;
		default: // Group-by sections are treated specially.
			if (nodeDef.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupByFooter
					|| nodeDef.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupBySection
					|| nodeDef.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupByHeader) {
				name = "sections";
			}
		}
		return name != null ? json.optJSONArray(name) : null;
	}

	RWNodeImpl newChild(JSONObject childJson) {
		RWNodeImpl node = null;
		String key = childJson.optString("k");
		// The child's definition is resolved from its "k" under this section's layout key, and
		// when none is found the method returns null.
		RWNodeDef def = docDef.getNodeDef(key, parentLayoutKey);
		if (def == null) {
			if (key != null && parentLayoutKey != null) {
			}
		} else {
			switch (def.getUnitType()) {
			case EnumRWUnitTypes.RWUNIT_HEADER:
			case EnumRWUnitTypes.RWUNIT_FOOTER:
			case EnumRWUnitTypes.RWUNIT_DETAILS:
			case EnumRWUnitTypes.RWUNIT_FIELDGROUP:
			case EnumRWUnitTypes.RWUNIT_PAGE_HEADER:
			case EnumRWUnitTypes.RWUNIT_PAGE_FOOTER:
				node = new RWSectionImpl();
				((RWSectionImpl) node).parentKey = nodeKey;
				break;
			case EnumRWUnitTypes.RWUNIT_SUBSECTION:
			case EnumRWUnitTypes.RWUNIT_PANEL:
				node = new RWSectionImpl();
				((RWSectionImpl) node).parentKey = nodeKey;
				break;
			case EnumRWUnitTypes.RWUNIT_PANEL_STACK:
				node = new RWPanelStackImpl();
				break;
			case EnumRWUnitTypes.RWUNIT_SHAPE:
			case EnumRWUnitTypes.RWUNIT_IMAGE:
			case EnumRWUnitTypes.RWUNIT_LINE:
			case EnumRWUnitTypes.RWUNIT_TEXT:
			case EnumRWUnitTypes.RWUNIT_HTML:
			case EnumRWUnitTypes.RWUNIT_SHAPE_ROUND:
				node = new RWValueObjectImpl();
				break;
			case EnumRWUnitTypes.RWUNIT_CONTROL:
				node = new RWSelectorImpl();
				break;
			case EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION:
			case EnumRWUnitTypes.RWUNIT_GRID:
			case EnumRWUnitTypes.RWUNIT_GRAPH:
			case EnumRWUnitTypes.RWUNIT_GRIDGRAPH: {
				node = new RWGridImpl();
				// A grid is created with its data marked as not loaded.
				node.dataLoaded = false;
				break;
			}

			default: // Group-by sections are treated specially.
				if (def.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupByFooter
						|| def.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupBySection
						|| def.getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupByHeader) {
					node = new RWSectionImpl();
					((RWSectionImpl) node).parentKey = nodeKey;
				}
			}

			if (node != null) {
				// The definition and context must be set before populate, because populate
				// recursively builds the child's own children from them.
				node.setNodeDef(def);
				node.setDocumentDefinition(this.docDef);
				node.setDocModel(this.docModel);
				node.setLayoutKey(parentLayoutKey);
				node.parent = this;
				node.populate(childJson);
				// A panel stack is registered with its layout only after populate, so the
				// registered stack is already filled in; this is skipped when the model, its data
				// or the layout is missing.
				if (node instanceof RWPanelStack && docModel != null && docModel.getData() != null
						&& docModel.getData().getLayout(parentLayoutKey) != null) {
					RWLayout lLayout = docModel.getData().getLayout(parentLayoutKey);
					lLayout.addPanelStackToMap((RWPanelStack) node);
				}
			}
		}

		return node;
	}

	/**
	 * Left without any implementation because RWSectionImpl is not
	 * populated using JsonReader.
	 */
	@Override
	void populate(JsonReader reader) {
	}

	/**
	 * Checks the grandparent; for example, a field group inside a subsection of a details section
	 * returns true, and a node with fewer than two ancestors returns false.
	 */
	boolean isInDetailSection() {
		RWNode parentNode = getParent();
		if (parentNode != null) {
			parentNode = parentNode.getParent();
		}
		return parentNode != null && parentNode.getNodeDef().getNodeType() == RWEnums.EnumRWNodeType.DssRWNodeSection
				&& parentNode.getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionDetails;
	}

	/**
	 * Can return null after cleanChildrenModel until the section is populated again.
	 */
	public List<Integer> getSelectedGroupbyElements() {
		return currentGroupbyElements;
	}

	@Override
	public void partialUpdate(JSONObject json) {
		populate(json, true);
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getParentKey() {
		return this.parentKey;
	}

	public String getThresholdID() {
		return thresholdID;
	}

	@Override
	public void cleanChildrenModel() {
		this.nodeDef = getNodeDef();
		// Only a panel drops its children. The panel definition is marked unloaded so it is
		// fetched again, and populate recreates the list because it is null.
		if (nodeDef.getUnitType() == EnumRWUnitTypes.RWUNIT_PANEL) {
			this.children = null;
			childrenMap.clear();
			this.currentGroupbyElements = null;
			if (this.nodeDef instanceof RWPanelDef) {
				((RWPanelDef) this.nodeDef).setLoaded(false);
			}
		}

	}
}
