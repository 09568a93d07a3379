/*
 * Base runtime node of a document. It keeps the node key, slice id and visibility from JSON, and
 * finds its definition lazily through the document definition, using the node key and the parent
 * layout key. loadData sends the server a synchronous getNodeData request for the node's data and
 * feeds the answer back, as a raw string for grids or through populate for other nodes. The
 * setters for definition, layout key and document model must be called before getNodeDef,
 * getParentLayout or loadData can use them.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DocumentManager;
import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWDocDef;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.network.RequestTransport;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class RWNodeImpl implements RWNode {

    private static final long serialVersionUID = -3808900676435222248L;
    protected boolean         dataLoaded;

    protected String          nodeKey;
    protected String          parentLayoutKey;
    protected RWDocDef        docDef;
    protected RWDocModel      docModel;
    protected RWNodeDef       nodeDef;
    protected RWNode 		  parent;
    protected int             wid;
    protected String		  errorMessage;
    private boolean isVisible = true;

    RWNodeImpl(){
        // Starting as loaded makes loadData return true at once unless dataLoaded is later set to
        // false.
        this.dataLoaded = true;
    }
    
    /**
     * Missing keys give an empty key, slice id 0 and a visible node, since "invisible" is
     * inverted.
     */
    void populate(JSONObject json) {
        nodeKey = json.optString("k");
        wid = json.optInt("wid", 0);
        isVisible = !json.optBoolean("invisible", false);
    }

    void populate(JsonReader reader) throws IOException{
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            handleJsonProperty(name, reader);
        }
        reader.endObject();
    }
    
    /**
     * The subclass could override this method to handle different JSON attributes.
     */
    void handleJsonProperty(String name, JsonReader reader) throws IOException {
        if ("k".equals(name)) {
            nodeKey = reader.nextString();
        }
    }

    @Override
    public String getKey() {
        return nodeKey;
    }

    @Override
    public RWNodeDef getNodeDef() {
        // The lookup result is cached; while docDef is unset or the lookup returns null, it is
        // tried again on the next call.
        if (nodeDef == null && docDef != null) {
            nodeDef = docDef.getNodeDef(nodeKey, parentLayoutKey);
        }
        return nodeDef;
    }

    void setDocumentDefinition(RWDocDef rwDefinition) {
        docDef = rwDefinition;
    }

    void setLayoutKey(String key) {
        parentLayoutKey = key;
    }

    @Override
    public String getParentLayoutKey() {
        return parentLayoutKey;
    }

    void setNodeDef(RWNodeDef rwDefinition) {
        nodeDef = rwDefinition;
    }

    void setDocModel(RWDocModel rwDocModel) {
        docModel = rwDocModel;
    }

    @Override
    public void partialUpdate(JSONObject json) {
        if (!(this instanceof BaseRWSection)) {
            populate(json);
        }
    }

    @Override
    public RWDocModel getRWDocModel() {
        return docModel;
    }
    
    @Override
    public int getSliceId(){
    	return wid;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean loadData() {
        if (dataLoaded) {
            return true;
        }

        String key = nodeKey;
        if (this instanceof RWSelectorImpl) {
            RWSelectorDef selectorDef = (RWSelectorDef) nodeDef;
            String ckc = selectorDef.getControlKeyContext();
            String[] ids = ckc.split("\u001E");
            key = ids[1];
        }

        try {
            String taskName = "getNodeData";

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskName);
            params.put("nodeKey", key);
            params.put("sliceId", wid);

            String urlPath = "NativeMain";

            // The request body is {"params": {...}} holding the task id, node key, slice id,
            // server URL and current document.
            JSONObject paramJsons = new JSONObject();
            params.put("hostUrl", MstrApplication.getInstance().getServerUrl());
            params.put("currentDocument", DocumentManager.getCurrentDocument());

            paramJsons.put("params", new JSONObject(params));

            RequestTransport.Result res = MstrApplication.getInstance().getBinaryTransport().synchronousServerRequest(urlPath, paramJsons.toString());
            // Success returns true even when the response fails to parse as JSON.
            if (res.success) {
        	try {
        		if (this instanceof RWGridImpl) {
        			((RWGridImpl) this).setModelDataString(res.response);
        		} else {
        			JSONObject json = new JSONObject(res.response);
        			populate(json);
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
            return true;
            } else {
        	if (this instanceof RWGridImpl) {
        		JSONObject json = new JSONObject(res.response);
        		String message = "Error when load data";
            	if (json != null) {
            		String errorMessage = json.optString("message", message);
                    if (errorMessage != null) {
                        message = errorMessage;
                    }
            	}
            	((RWGridImpl) this).setModelDataString("{ \"eg\": " + JSONObject.quote(message) + "}");
        	} else {
        		this.errorMessage = res.response;
        	}
        }
        } catch (Exception e) {
        }
    	// Reached on a failed request or on any exception thrown while building or sending it.
    	return false;
    }

    @Override
    public RWNode getParent() {
		return parent;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public RWLayout getParentLayout() {
		// Needs docModel to be set; it looks the layout up in the model's data by the parent
		// layout key.
		return docModel.getData().getLayout(getParentLayoutKey());
	}
}
