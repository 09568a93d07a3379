/*
 * Holds the group-by definitions for one layout, plus an optional page-by tree, and keeps them
 * current as the server sends group-by payloads. The first payload builds the list by streaming
 * its "groupbys" array through populate. Later payloads go through partialUpdate, which picks an
 * incremental or a plain update path from the payload's status code. Element requests need the
 * attached doc model: getGroupByElementInternally asks the server for a window of up to 50
 * elements next to a missing index, merges the reply and calls itself again to recheck. Replies
 * reach the caller's callback on the UI thread through postGroupByElementFetch.
 */
package com.ralrerix.android.model;

import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGroupBy;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbyViewerController;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RWGroupBysImpl implements RWGroupBys {

    /**
     * Status codes read from a payload's "status" field. isIncrementalFetch treats all four of
     * these as incremental. Any other value, including the -1 used when the field is missing,
     * counts as a plain update.
     */
    public static final int INITIAL_RENDER = 0;
    public static final int CHANGE_GROUNBY = 1;
    public static final int INCREMENTAL_FEATCHING = 2;
    public static final int GET_GROUPBY_ELEMENTS = 3;
    private static final long serialVersionUID = -6598509344926943021L;
    /**
     * Null until the first populateGbys call. While it is null, getSize reports 0 and the key
     * lookups return null.
     */
    private List<RWGroupBy> groupBys;
    /**
     * Key of the owning layout. getParentLayoutKey returns it, and getParentLayout uses it to look
     * the layout up in the doc model.
     */
    private String layoutKey;
    private PageByTree pageByTree;
    private boolean pageByTreeHasBeenBuilt = false;
    /**
     * Every server request below needs this. While it is null, fetches are skipped and
     * getParentLayout cannot be used.
     */
    private RWDocModel docModel;

    public RWGroupBysImpl(String layoutKey) {
        super();
        this.layoutKey = layoutKey;
    }

    @Override
    public void populatePageByInfo(JSONObject json) {
        // A null payload keeps the previous tree and flag. Otherwise a fresh tree replaces the old
        // one and the flag becomes true.
        if (json != null) {
            pageByTree = new PageByTree();
            // The tree gets a back reference to this object before it reads the payload.
            pageByTree.setGroupBys(this);
            pageByTree.populate(json);
            pageByTreeHasBeenBuilt = true;
        }
    }

    @Override
    public RWGroupBys clone() {
        // The copy shares the doc model and the page-by tree by reference. The group-by list is
        // rebuilt from each entry's own clone call, so adding or removing entries in one list
        // leaves the other list unchanged.
        RWGroupBysImpl copy = new RWGroupBysImpl(layoutKey);
        copy.docModel = docModel;
        copy.pageByTreeHasBeenBuilt = pageByTreeHasBeenBuilt;
        copy.pageByTree = pageByTree;
        if (groupBys != null) {
            List<RWGroupBy> list = new ArrayList<RWGroupBy>();
            for (int i = 0; i < groupBys.size(); i++) {
                RWGroupByImpl groupby = (RWGroupByImpl) groupBys.get(i);
                groupby = groupby.clone();

                list.add(groupby);
            }
            copy.groupBys = list;
        }
        return copy;
    }

    @Override
    public void clear() {
        // Only the doc model link is dropped. The group-by list and page-by tree stay, but later
        // fetches do nothing and getParentLayout needs a model again.
        docModel = null;

    }

    /**
     * Delivers a result to the callback on the main thread. On the main thread the callback runs
     * before this method returns; otherwise it is posted through the activity's runOnUiThread, so
     * the activity must be non-null in that case. A null callback is ignored.
     */
    private void postGroupByElementFetch(final DocumentViewerActivity docActivity, final GroupbyViewerController.GroupByUpdateCallback callback,
            final String response, final boolean success) {
        if (callback != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.returnResponse(response, success);
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        callback.returnResponse(response, success);
                    }
                };
                docActivity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Make sure the element at the specified index of the groupby whose key matches
     * groupByKey is available. If it isn't, fetch it - together with the
     * previous 50 or the next 50 elements - and return the request.
     */
    @Override
    public String getGroupByElementInternally(final DocumentViewerActivity docActivity, final String groupByKey, final int index,
            final String userSelectedIDs, final String scrolledUnitID, final GroupbyViewerController.GroupByUpdateCallback callback) {

        // The lookup is by key in the current list. An unknown key, a null or empty key, or an
        // empty list gives null, and the method then returns null without doing anything more.
        RWGroupBy groupby = findGroupByUsingGroupBykey(groupByKey);

        String currentRequest = null;

        if (groupby != null) {
            // startIndex and endIndex bound the elements the group-by unit already holds, both
            // inclusive.
            int startIndex = groupby.getGroupByUnit().getStartIndex();
            int endIndex = groupby.getGroupByUnit().getEndIndex();

            // An index equal to either bound counts as loaded. Success is reported with an empty
            // response and no request is made, so the return value stays null.
            if (index >= startIndex && index <= endIndex) {
                // No fetching is necessary
                postGroupByElementFetch(docActivity, callback, "", true);
            } else if (docModel != null) {
                int requestStartIndex = -1;
                int requestEndIndex = -1;

                // The window ends just before the loaded range, spans up to 50 elements and is
                // clamped at 0. For example, startIndex 120 requests 70..119 and startIndex 30
                // requests 0..29.
                if (index < startIndex) {
                    // Get some previous elements
                    requestStartIndex = Math.max(0, startIndex - 50);
                    requestEndIndex = Math.max(0, startIndex - 1);
                } else if (index > endIndex) {
                    // Get some subsequent elements
                    requestStartIndex = endIndex + 1;
                    // The upper bound is passed on as computed, so endIndex 99 requests 100..149.
                    requestEndIndex = endIndex + 50;
                }

                // Make request to fetch additional groupby elements

                try {
                    MstrApplication myApp = MstrApplication.getInstance();
                    // This method returns the request string the helper gives back. The response
                    // arrives later in the callback below.
                    currentRequest = RequestHelper.getGroupByElementsInTheSameLevel(myApp, docModel, groupByKey, requestStartIndex,
                            requestEndIndex, userSelectedIDs, scrolledUnitID, new RequestTransport.Callback() {

                                @Override
                                public void reportProgress(int progress) {
                                }

                                @Override
                                public void returnResponse(String response, boolean success) {
                                    if (success) {
                                        try {
                                            // On success, the repeated call runs the range check
                                            // again against the updated bounds. If the index is
                                            // now loaded, it reports success with an empty
                                            // response; otherwise it requests another window.
                                            JSONObject json = new JSONObject(response);

                                            if (json != null) {
                                                JSONObject gbys = json.optJSONObject("gbys");

                                                if (gbys != null) {
                                                    // Merges the reply into the existing group-bys
                                                    // through the same path used for other server
                                                    // updates.
                                                    partialUpdate(gbys);
                                                }
                                            }

                                            // Call again to get the actual element
                                            getGroupByElementInternally(docActivity, groupByKey, index, userSelectedIDs, scrolledUnitID, callback);
                                        } catch (JSONException e) {
                                            // Parse and update errors are reported to the activity
                                            // with false, and the callback is not called on this
                                            // path.
                                            docActivity.onDocumentExecutionFailed("JSON Error", false);
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            docActivity.onDocumentExecutionFailed("Error", false);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            // A failed reply is parsed as JSON to read its
                                            // "message", which is reported with true and then
                                            // passed to the callback unchanged. A failure reply
                                            // that is not JSON goes to the catch blocks instead.
                                            JSONObject json = new JSONObject(response);
                                            docActivity.onDocumentExecutionFailed(json.optString("message"), true);
                                            postGroupByElementFetch(docActivity, callback, response, success);
                                        } catch (JSONException e) {
                                            docActivity.onDocumentExecutionFailed("JSON Error", false);
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            docActivity.onDocumentExecutionFailed("Error", false);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                } catch (MSTRException e) {
                    // Request-building errors are reported at once, and currentRequest then stays
                    // null.
                    docActivity.onDocumentExecutionFailed(e.getMessage(), false);
                }
            }
        }

        return currentRequest;
    }

    @Override
    public String fetchChangedGroupbyData(final DocumentViewerActivity docActivity, final String userSelectedIDs, final String changedUnitID,
            final GroupbyViewerController.GroupByUpdateCallback callback) {
        String currentRequest = null;
        // Without a doc model, nothing is sent and null is returned.
        if (docModel != null) {
            MstrApplication myApp = MstrApplication.getInstance();
            try {
                currentRequest = RequestHelper.getGroupByElementsWhenElementIsTapped(myApp, docModel, userSelectedIDs, changedUnitID, true,
                        new RequestTransport.Callback() {

                            @Override
                            public void reportProgress(int progress) {
                            }

                            @Override
                            public void returnResponse(String response, boolean success) {
                                // Both outcomes end by passing the raw response and flag to the
                                // callback, so the caller hears back once per reply unless parsing
                                // throws first.
                                try {
                                    if (success) {
                                        JSONObject json = new JSONObject(response);
                                        if (json != null) {
                                            JSONObject gbys = json.optJSONObject("gbys");
                                            if (gbys != null) {
                                                partialUpdate(gbys);
                                            }
                                        }
                                    } else {
                                        JSONObject json = new JSONObject(response);
                                        docActivity.onDocumentExecutionFailed(json.optString("message"), true);
                                    }
                                    postGroupByElementFetch(docActivity, callback, response, success);
                                } catch (JSONException e) {
                                    docActivity.onDocumentExecutionFailed("JSON Error", false);
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    docActivity.onDocumentExecutionFailed("Error", false);
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (MSTRException e) {
                docActivity.onDocumentExecutionFailed(e.getMessage(), false);
            }
        }

        return currentRequest;
    }

    @Override
    public String getGroupByElementAtIndexOf(final DocumentViewerActivity docActivity, String groupByKey, int index, String userSelectedIDs,
            String scrolledUnitID, GroupbyViewerController.GroupByUpdateCallback callback) {
        // Public entry point that delegates straight to getGroupByElementInternally, which also
        // retries itself after each fetch.
        return getGroupByElementInternally(docActivity, groupByKey, index, userSelectedIDs, scrolledUnitID, callback);
    }

    @Override
    public List<Element> getPageByChildren(ArrayList<Integer> doApplyRule) {
        // Both page-by accessors return null until populatePageByInfo has received a non-null
        // payload.
        if (pageByTree == null) {
            return null;
        }
        return pageByTree.getPageByChildren(doApplyRule);
    }

    @Override
    public List<String> getPageByChildrenStrings(ArrayList<Integer> doApplyRule) {
        if (pageByTree == null) {
            return null;
        }
        return pageByTree.getPageByChildrenStrings(doApplyRule);
    }

    /**
     * Returns true only for the four status constants 0 to 3; the cases fall through to a single
     * assignment.
     */
    private boolean isIncrementalFetch(int status) {
        boolean result = false;

        switch (status) {
            case INITIAL_RENDER:
            case CHANGE_GROUNBY:
            case INCREMENTAL_FEATCHING:
            case GET_GROUPBY_ELEMENTS:
                result = true;
        }

        return result;
    }

    @Override
    public void partialUpdate(JSONObject json) {
        // update the existing contents only if we have not built
        // our list of groupbys
        if (groupBys == null) {
            // The first payload builds the whole list. Later payloads only adjust group-bys that
            // already exist.
            populate(json);
        } else {
            // groupbys that are not part of incremental fetch
            // should be updated partially using the old way
            int status = json.optInt("status", -1);
            // A missing status reads as -1 and so takes the plain path.
            if (!isIncrementalFetch(status)) {
                try {
                    // In both paths a missing "groupbys" array gives null, which the helpers treat
                    // as nothing to update.
                    JSONArray gbys = json.optJSONArray("groupbys");
                    partialUpdateGbys(gbys);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else // incremental fetch use a special code path (where the new
            // elements are appended to the previous set)
            {
                JSONArray gbys = json.optJSONArray("groupbys");
                try {
                    partialUpdateGbysForIncrementalFetch(gbys, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Each array entry is matched to a group-by by its "k" key, and the status is passed through
     * to each match. Entries whose key matches none are skipped.
     */
    private void partialUpdateGbysForIncrementalFetch(JSONArray json, int status) throws JSONException {
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                RWGroupBy groupby = findGroupByUsingGroupBykey(json.optJSONObject(i).optString("k"));
                if (groupby != null) {
                    groupby.partialUpdateForIncrementalFetch(json.getJSONObject(i), status);
                }
            }
        }
    }

    /**
     * Linear search that returns the first group-by whose key equals groupKey.
     */
    private RWGroupBy findGroupByUsingGroupBykey(String groupKey) {
        if (groupBys == null || groupBys.size() == 0 || groupKey == null || groupKey.equals("")) {
            return null;
        }

        for (int i = 0; i < groupBys.size(); i++) {
            if (groupBys.get(i).getKey().equals(groupKey)) {
                return groupBys.get(i);
            }
        }

        return null;
    }

    /**
     * Walks at most as many array entries as there are group-bys now, matching each by its "k"
     * key. With 3 group-bys and 5 entries, only entries 0 to 2 are looked at. An entry without "k"
     * gives a null key and is skipped.
     */
    private void partialUpdateGbys(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        int size = groupBys.size();
        for (int i = 0; i < jsonArray.length() && i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String groupUnitKey = jsonObject.optString("k", null);
            RWGroupBy gbBy = findGroupByUsingGroupBykey(groupUnitKey);
            if (gbBy != null) {
                gbBy.partialUpdate(jsonObject);
            }
        }
    }

    void populate(JSONObject json) {

        // The object is written back to text so the streaming reader can parse it. An IOException
        // is printed and leaves whatever was built so far.
        JsonReader reader = new JsonReader(new StringReader(json.toString()));
        try {
            populate(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "groupbys" member is read and every other member is skipped. A null "groupbys"
     * value is skipped too, which leaves the existing list unchanged.
     */
    void populate(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("groupbys".equals(name) && reader.peek() != JsonToken.NULL) {
                populateGbys(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    void populateGbys(JsonReader reader) throws IOException {
        // Replaces the whole list, so group-bys from an earlier payload are dropped. Each array
        // element is read, in order, by a new RWGroupByImpl.
        groupBys = new ArrayList<RWGroupBy>();
        reader.beginArray();
        while (reader.hasNext()) {
            RWGroupByImpl gb = new RWGroupByImpl();
            gb.populate(reader);
            groupBys.add(gb);
        }
        reader.endArray();
    }

    @Override
    public int getSize() {
        return groupBys != null ? groupBys.size() : 0;
    }

    @Override
    public RWGroupBy getGroupBy(String key) {
        // Matching uses the stored key's equals, so a null key never matches.
        if (getSize() == 0) {
            return null;
        }

        for (RWGroupBy rwgroupBy : groupBys) {
            if (rwgroupBy.getKey().equals(key)) {
                return rwgroupBy;
            }
        }
        return null;
    }

    @Override
    public RWGroupBy getGroupBy(int index) {
        // When the list is non-empty, the index must lie in 0..getSize()-1; otherwise List.get
        // throws IndexOutOfBoundsException.
        return getSize() == 0 ? null : groupBys.get(index);
    }

    @Override
    public List<RWGroupBy> getGroupByList() {
        // Returns the list itself, or null before the first population.
        return groupBys;
    }

    /**
     * The container has no node key, node def, parent or slice of its own, so these methods return
     * fixed values.
     */
    @Override
    public String getKey() {
        return "";
    }

    @Override
    public RWNodeDef getNodeDef() {
        return null;
    }

    @Override
    public RWDocModel getRWDocModel() {
        return docModel;
    }

    void setRWDocModel(RWDocModel docModel) {
        this.docModel = docModel;
    }

    @Override
    public int getSliceId() {
        return 0;
    }

    @Override
    public boolean isDataLoaded() {
        // Data always counts as loaded, and loadData does no work.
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
    public boolean hasBuiltPageByTree() {
        // True once populatePageByInfo has accepted a non-null payload; clone carries the flag
        // over.
        return pageByTreeHasBeenBuilt;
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
        // docModel must be set: after clear() or before setRWDocModel, this throws
        // NullPointerException.
        return docModel.getData().getLayout(getParentLayoutKey());
    }
}
