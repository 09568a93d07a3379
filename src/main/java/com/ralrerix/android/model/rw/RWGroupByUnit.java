package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface RWGroupByUnit extends Serializable {
	public int getGroupByType();
	
	public int getGroupByStyle();
	
	public DSSObjectInfo getTarget();

	/**
	 * The selected index can be changed through setSelectedIndex, so it can differ from the index
	 * it was first loaded with.
	 */
	public int getSelectedIndex();
    
    /**
     * @return the currentElementsCount
     */
    public int getCurrentElementsCount();
    
    /**
     * @return the allCount
     */
    public int getAllCount();
    
    /**
     * @return the startIndex
     */
    public int getStartIndex();
    
    /**
     * @return the endIndex
     */
    public int getEndIndex();
    
    /**
     * These flags report whether the first and the last group-by element are present in the loaded
     * element list.
     */
    public boolean isFirstElementLoaded();

    public boolean isLastElementLoaded();
    
    public List<Element> getGroupByElements();

    public Element getSelectedElement();
    
    public void setSelectedIndex(int selectedIndex);

    /**
     * This one declares JSONException, while the incremental-fetch variant also takes the request
     * status that decides how the update applies.
     */
    public void partialUpdate(JSONObject partialUpdates) throws JSONException;

    public void partialUpdateForIncrementalFetch(JSONObject partialUpdates, int action);
}
