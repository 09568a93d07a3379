/*
 * Holds a document's layout definitions and its document views, filled from JSON, and resolves
 * node definitions by layout. A partial update patches existing layout definitions by their "k"
 * key and adds new ones, but reloads no views. getNodeDef either looks in one named layout or
 * searches every layout in order; its one-argument form takes the layout key from the document
 * model, so setDocModel must be called before it.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNodeDef;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RWDocDefImpl implements RWDocDef {
	private static final long serialVersionUID = 3768370007606486598L;
	
	private RWDocModel document;
	private List<RWLayoutDef> layouts;
	private List <RWView> docViews;
	private int selectedDocViewIndex;

	void populate(JSONObject docDefJson) {
		this.populate(docDefJson, false);
	}

	void populate(JSONObject docDefJson, boolean bPartial) {
		JSONArray layoutsJSON = docDefJson.optJSONArray("layouts");
		// Created only once, so later populate calls add to the existing layout definitions.
		if (this.layouts == null)
			this.layouts = new ArrayList<RWLayoutDef>();
		if (layoutsJSON != null && layoutsJSON.length() > 0)
			for (int i = 0; i < layoutsJSON.length(); i++) {
				JSONObject layoutJSON = layoutsJSON.optJSONObject(i);
				RWLayoutDefImpl layout = (RWLayoutDefImpl)this.getLayoutDef(layoutJSON.optString("k"));
				if (bPartial && layout != null) {
					layout.partialUpdate(layoutJSON);
				} else {
					RWLayoutDefImpl rwLayoutDefImpl = new RWLayoutDefImpl();
					// The model reference is given to the layout definition before it parses its
					// JSON.
					rwLayoutDefImpl.setDocModel(this.document);
					rwLayoutDefImpl.populate(layoutJSON);
					this.layouts.add(rwLayoutDefImpl);
				}
			}
		
		JSONArray docViewsJSON = docDefJson.optJSONArray("views");
		if (this.docViews == null) {
			this.docViews = new ArrayList<RWView>();
		}
		
		// Views are loaded only on a full populate; partial updates leave them as they are. A
		// second full populate appends views to the existing ones.
		if(!bPartial){
			if (docViewsJSON != null && docViewsJSON.length() > 0) {
				for (int i = 0; i < docViewsJSON.length(); i++) {
					JSONObject viewJSON = docViewsJSON.optJSONObject(i);
					RWView rwView = new RWView();
					rwView.populate(viewJSON);
					this.docViews.add(rwView);
				}
			}
		}
		
		// Set on every call, including partial updates; it becomes -1 when "viewIndex" is absent.
		this.selectedDocViewIndex = docDefJson.optInt("viewIndex", -1);
	}

	@Override
	public RWNodeDef getNodeDef(String key, String layoutKey) {
		RWNodeDef nodeDef = null;
		// A named layout is the only place searched, and an unknown layout name gives null. With a
		// null or empty key, the layouts are tried in list order and the first one that has the
		// node wins.
		if (layoutKey != null && layoutKey.length() > 0) {
			RWLayoutDef layoutDef = this.getLayoutDef(layoutKey);
			if (layoutDef != null)
				nodeDef = layoutDef.getNodeDef(key);
		} else if (this.layouts != null && this.layouts.size() != 0)
			for (RWLayoutDef rwLayoutDef : this.layouts) {
				nodeDef = rwLayoutDef.getNodeDef(key);
				if (nodeDef != null)
					break;
			}
		return nodeDef;
	}

	@Override
	public RWNodeDef getNodeDef(String key) {
		// Uses the document's current layout key, so the result follows whichever layout the model
		// has active.
		String layoutKey = this.document.getCurrentLayoutKey();
		return this.getNodeDef(key, layoutKey);
	}

	@Override
	public RWLayoutDef getLayoutDef(String layoutKey) {
		if (this.layouts == null || this.layouts.size() == 0)
			return null;
		for (RWLayoutDef rwLayoutDef : this.layouts) {
			// Layout definitions are matched on getNodeKey, which is compared with the key read
			// from "k" during populate.
			if (rwLayoutDef.getNodeKey().equals(layoutKey))
				return rwLayoutDef;
		}
		return null;
	}
	
	@Override
	public List<RWLayoutDef> getLayoutDefs() {
		return this.layouts;
	}

	@Override
	public boolean hasLayout() {
		return (this.layouts != null && this.layouts.size() > 0);
	}

	@Override
	public RWDocModel getDocModel() {
		return this.document;
	}

	void setDocModel(RWDocModel rwDocModel) {
		this.document = rwDocModel;
	}
	
	@Override
	public void partialUpdate(JSONObject jsonObject) {
		// Unlike the doc data partial update, this one does not require a doc model; it only skips
		// a null JSON.
		if (jsonObject != null)
			this.populate(jsonObject, true);
	}

	@Override
	public List<RWView> getDocumentViews() {
		return this.docViews;
	}

	@Override
	public int getSelectedDocumentViewIndex() {
		return this.selectedDocViewIndex;
	}

}
