/*
 * Gives access to a document's data side: its owning model, its layouts by key or as a list, and
 * incremental updates applied from a JSON object.
 */
package com.ralrerix.android.model.rw;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface RWDocData extends Serializable {

	public abstract RWDocModel getDocModel();

	public abstract RWLayout getLayout(String layoutKey);

	public abstract List<RWLayout> getLayouts();

	public abstract void partialUpdate(JSONObject partialUpdates);

	public List<String> getDataElements();

}
