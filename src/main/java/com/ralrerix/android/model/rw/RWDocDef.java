/*
 * Exposes a document's definition: node definitions looked up by key or by parent and child key,
 * layout definitions, the owning model, and the document views along with the selected view's
 * index. Changes arrive as partial JSON updates.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.RWView;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface RWDocDef extends Serializable {

	public abstract RWNodeDef getNodeDef(String key);

	public abstract RWNodeDef getNodeDef(String parent, String childKey);

	public abstract RWDocModel getDocModel();

	public abstract RWLayoutDef getLayoutDef(String key);

	public abstract List<RWLayoutDef> getLayoutDefs();

	public abstract boolean hasLayout();

	public void partialUpdate(JSONObject partialUpdates);

	public abstract int getSelectedDocumentViewIndex();

	public abstract List<RWView> getDocumentViews();

}
