/*
 * Manages a layout's collection of group-by entries, reachable by key or by index, and fetches
 * changed or selected group-by elements through the document viewer, handing results to a
 * controller callback. It also builds and queries a page-by tree of elements from model JSON,
 * addressed by lists of index positions.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbyViewerController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface RWGroupBys extends Serializable, RWNode {

    public String fetchChangedGroupbyData(DocumentViewerActivity activity, String source, String callerNodeKey, GroupbyViewerController.GroupByUpdateCallback postFunction);

    public abstract RWGroupBy getGroupBy(String key);

	public abstract RWGroupBy getGroupBy(int idx);

	public List<RWGroupBy> getGroupByList();

	/**
	 * Object.clone is protected; redeclaring it here makes it public with a narrowed return type,
	 * so implementations must override it as public.
	 */
	public abstract RWGroupBys clone();

	public abstract void clear();

	public abstract int getSize();

    public String getGroupByElementInternally(DocumentViewerActivity activity, String target, int selectedIndex, String url, String callerNodeKey, GroupbyViewerController.GroupByUpdateCallback postFunction);

    public String getGroupByElementAtIndexOf(DocumentViewerActivity activity, String target, int selectedIndex, String url, String callerNodeKey, GroupbyViewerController.GroupByUpdateCallback postFunction);

    public List<String> getPageByChildrenStrings(ArrayList<Integer> indexes);

    public boolean hasBuiltPageByTree();

    public void populatePageByInfo(JSONObject modelData);

    public List<Element> getPageByChildren(ArrayList<Integer> indexes);

}
