/*
 * A single group-by entry, identified by key and nesting level, that wraps one group-by unit and
 * accepts partial updates.
 */
package com.ralrerix.android.model.rw;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface RWGroupBy extends Serializable {
	
	public String getKey();	
	
	public RWGroupByUnit getGroupByUnit();

	public int getLevel();

    /**
     * Unlike the incremental-fetch variant, this update can throw JSONException to the caller.
     */
    public void partialUpdate(JSONObject partialUpdates) throws JSONException;

    public void partialUpdateForIncrementalFetch(JSONObject partialUpdates, int action);
}
