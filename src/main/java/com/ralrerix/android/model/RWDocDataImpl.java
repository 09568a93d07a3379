/*
 * Holds a document's layouts and its data element names, filled from JSON. A full populate creates
 * a layout for every JSON entry, while a partial update patches layouts already present, matched
 * by their "k" key, and creates any missing ones. setDocDef and setDocModel must be called before
 * populate, because each new layout receives those references when it is created.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWDocData;
import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RWDocDataImpl implements RWDocData {
	private static final long serialVersionUID = 5580082562994153807L;
	
	private List<String> elements;
	private List<RWLayout> layouts;
	private RWDocDef def;
	private RWDocModel model;

	void populate(JSONObject docDataJson) {
		populate(docDataJson, false);
	}

	void populate(JSONObject docDataJson, boolean bPartial) {
		JSONArray layoutsJson = docDataJson.optJSONArray("layouts");
		// The layouts list is kept across calls, so new layouts are appended; in full mode an
		// entry whose key already exists is still appended.
		if (this.layouts == null)
			this.layouts = new ArrayList<RWLayout>();
		if (layoutsJson != null && layoutsJson.length() > 0)
			for (int i = 0; i < layoutsJson.length(); i++) {
				JSONObject layoutJson = layoutsJson.optJSONObject(i);
				RWLayoutImpl layout = (RWLayoutImpl)this.getLayout(layoutJson.optString("k"));
				if (bPartial && layout != null) {
					layout.partialUpdate(layoutJson);
				} else {
					RWLayoutImpl rwLayoutImpl = new RWLayoutImpl();
					// The def and model are attached and the layout is added to the list before it
					// parses its own JSON.
					rwLayoutImpl.setDocDef(this.def);
					rwLayoutImpl.setDocModel(this.model);
					this.layouts.add(rwLayoutImpl);
					rwLayoutImpl.populate(layoutJson);
				}
			}

		JSONArray elemsJson = docDataJson.optJSONArray("elems");
		// The element list is replaced on every call, partial ones included; when "elems" is
		// missing it becomes empty rather than null.
		this.elements = new ArrayList<String>();
		if (elemsJson != null) {
			for (int i = 0; i < elemsJson.length(); i++) {
				this.elements.add(elemsJson.optString(i));
			}
		}
	}

	@Override
	public RWLayout getLayout(String key) {
		// Linear scan that returns the first layout with an equal key, or null when there is none.
		if (this.layouts != null)
			for (RWLayout layout : this.layouts)
				if (layout.getKey().equals(key))
					return layout;
		return null;
	}

	@Override
	public List<String> getDataElements() {
		return this.elements;
	}

	@Override
	public List<RWLayout> getLayouts() {
		return this.layouts;
	}

	void setDocDef(RWDocDef docDef) {
		this.def = docDef;
	}

	void setDocModel(RWDocModel docModel) {
		this.model = docModel;
	}
	
	@Override
	public void partialUpdate(JSONObject jsonObject) {
		// Ignored until a doc model has been set, and also when the JSON is null.
		if (this.model != null && jsonObject != null)
			this.populate(jsonObject, true);
	}

	@Override
	public RWDocModel getDocModel() {
		return this.model;
	}
}
