/*
 * Fetches pages of elements from the server for one search criteria at a time and caches them.
 * Callers set the criteria, call performSearch to reset paging and fetch page 0, then call
 * loadPage for further pages; paged requests go through performSearchRequest and their responses
 * through handleDataResponse, which works out the page from the response's starting block. A
 * response is accepted only while its criteria still equal the current one, and the first raw
 * response per criteria is kept so a repeated search can be replayed without a request.
 * performCriteriaSearch shares that raw-response cache but hands the unparsed response to its own
 * callback and leaves the paging state alone.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.network.RequestTransport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementSearchController {

    /**
     * Raw text of the last response accepted for the current criteria.
     */
    private String rawData;
    /**
     * Total element count reported by the server, not the number of elements cached.
     */
    private int totalSize = 0;
    private int elementSizePerPage = 0;
    private int maxPageSize = 0;
    /**
     * Cap on concurrent non-prioritized page requests in loadPage.
     */
    private int maxLoadingPageSize = 3;
    /**
     * Page numbers with a request in flight; an entry is removed when its response arrives or when
     * the request cannot be built, so that page can be requested again.
     */
    private List<Integer> currentLoadingPages = new ArrayList<>();
    private ElementSearchCriteria criteria = new ElementSearchCriteria();
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<Element>> elementsByPage = new HashMap<>();
    /**
     * First raw response per criteria, looked up by criteria equality; entries are only added in
     * this class, and since the key carries no page number, a hit replays whichever page was
     * stored first.
     */
    private Map<ElementSearchCriteria, String> cachedSearchResults = new HashMap<>();

    public ElementSearchController(int elementSizePerPage, int maxPageSize) {
        this.elementSizePerPage = elementSizePerPage;
        this.maxPageSize = maxPageSize;
    }

    public String getRawData() {
        return rawData;
    }

    private void setRawData(String data) {
        this.rawData = data;
    }

    public int getTotalSize() {
        return totalSize;
    }

    private void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getElementSizePerPage() {
        return elementSizePerPage;
    }

    public void setElementSizePerPage(int elementSizePerPage) {
        this.elementSizePerPage = elementSizePerPage;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public String getCurrentSearchPattern() {
        return criteria.searchPattern;
    }

    /**
     * A null criteria is ignored and the previous one kept. After the criteria changes,
     * handleDataResponse drops in-flight responses sent under the old one.
     */
    public void setCriteria(ElementSearchCriteria criteria) {
        if (criteria != null) {
            this.criteria = criteria;
        }
    }

    /**
     * Null when the page was never loaded, was evicted, or its response had no element array.
     */
    public List<Element> getElementsByPage(int pageNumber) {
        return elementsByPage.get(pageNumber);
    }

    // When the cache is full, evict the page farthest from the new one
    private synchronized void setElementsByPage(int pageNumber, List<Element> elements) {
        // Example with maxPageSize 20 holding pages 0 to 19 when page 25 arrives: the distances
        // run from 25 down to 6, so page 0 is evicted. On a tie, the first key met in the map's
        // iteration order is removed.
        if (this.elementsByPage.size() >= maxPageSize) {
            Integer maxDiff = -1;
            Integer keyToRemove = null;
            for (Object key : this.elementsByPage.keySet().toArray()) {
                if ((key instanceof Integer)) {
                    int curDiff = (Integer) key - pageNumber;
                    if (curDiff < 0)
                        curDiff *= -1;
                    if (curDiff > maxDiff) {
                        keyToRemove = (Integer) key;
                        maxDiff = curDiff;
                    }
                }
            }
            this.elementsByPage.remove(keyToRemove);
        }
        this.elementsByPage.put(pageNumber, elements);
    }

    /**
     * A cache hit answers synchronously without a request; a miss requests the first block.
     * Neither path touches the current criteria or the page cache.
     */
    public void performCriteriaSearch(final MstrApplication myApp, final ElementSearchController.ElementSearchCriteria criteria, final CriteriaCallback callback) {
        String cachedRawData = cachedSearchResults.get(criteria);
        if (cachedRawData != null) {
            handleCriteriaSearchResponse(criteria, cachedRawData, callback);
        } else {
            performCriteriaSearchRequest(myApp, criteria, callback);
        }

    }

    /**
     * On a cache hit, the page cache is cleared and the stored response is replayed into the page
     * it came from. On a miss, all paging state is reset before page 0 is requested, so pages from the previous
     * criteria are not mixed in.
     */
    public void performSearch(final MstrApplication myApp, final Callback callback) {
        String cachedRawData = cachedSearchResults.get(criteria);
        if (cachedRawData != null) {
            elementsByPage.clear();
            handleDataResponse(criteria, cachedRawData, callback);
        } else {
            currentLoadingPages.clear();
            elementsByPage.clear();
            totalSize = 0;
            performSearchRequest(myApp, 0, elementSizePerPage, callback);
        }
    }

    /**
     * Requests page 0 under the current criteria without clearing the caches or marking the page
     * as loading.
     */
    public void getData(final MstrApplication myApp, final Callback callback) {
        performSearchRequest(myApp, 0, elementSizePerPage, callback);
    }

    /**
     * Fetches every element as one block of totalSize items. If the total is not known yet, page 0
     * is fetched first to learn it, and the full request is sent from that success callback.
     * Example: a total of 130 gives a request for 130 items from block 1, which handleDataResponse
     * files under page 0 when the response starts at block 1.
     */
    public void getAllData(final MstrApplication myApp, final Callback callback) {
        if (totalSize > 0) {
            performSearchRequest(myApp, 0, totalSize, callback);
        } else {
            performSearchRequest(myApp, 0, elementSizePerPage, new Callback() {
                @Override
                public void onElementSearchSucceeded(ElementSearchController controller) {
                    performSearchRequest(myApp, 0, totalSize, callback);
                }

                @Override
                public void onElementSearchFailed(String message) {
                    callback.onElementSearchFailed(message);
                }
            });
        }
    }

    /**
     * Skips a page already in flight; otherwise a non-prioritized request is sent only while fewer
     * than maxLoadingPageSize pages are loading, and a prioritized one is always sent.
     */
    public synchronized void loadPage(final MstrApplication myApp, final int pageNumber, boolean prioritized, final Callback callback) {
        if (!currentLoadingPages.contains(pageNumber)) {
            if (prioritized || currentLoadingPages.size() < maxLoadingPageSize) {
                currentLoadingPages.add(pageNumber);
                performSearchRequest(myApp, pageNumber, elementSizePerPage, callback);
            }
        }
    }

    private void performCriteriaSearchRequest(final MstrApplication myApp, final ElementSearchController.ElementSearchCriteria criteria, final CriteriaCallback callback) {
        try {
            // Always the first block, which works out to 1.
            int startBlock = elementSizePerPage * 0 + 1;
            // Uses the project named by the criteria when both its ID and the config object exist,
            // otherwise the application's current project.
            RequestHelper.browseElements(myApp,
                    criteria.projectID != null && myApp.getConfigObject() != null
                    ? myApp.getConfigObject().getProject(criteria.projectID) : myApp.getCurrentProject(),
                    criteria, startBlock, elementSizePerPage, new RequestTransport.Callback() {
                @Override
                public void returnResponse(String response, boolean status) {
                    try {
                        if (status) {
                            handleCriteriaSearchResponse(criteria, response, callback);
                        } else {
                            // A failed response is parsed as JSON for its message; if it is not
                            // JSON, the catch reports the parse error's message instead.
                            JSONObject obj = new JSONObject(response);
                            callback.onCriteriaSearchFailed(obj.optString("message"));
                        }
                    } catch (Exception e) {
                        callback.onCriteriaSearchFailed(e.getMessage());
                    }
                }

                @Override
                public void reportProgress(int percentage) {
                }
            });
        } catch (MSTRException e) {
            // If the request cannot be built, this is logged and reported to the callback.
            e.printStackTrace();
            if (callback != null)
                callback.onCriteriaSearchFailed(e.getMessage());
        }
    }

    private void performSearchRequest(final MstrApplication myApp, final int pageNumber, final int elementSizePerPage, final Callback callback) {
        try {
            // Keep the criteria of this request so stale responses can be recognised
            final ElementSearchCriteria criteria = this.criteria;
            // Blocks are 1-based, so page 2 with 25 elements per page starts at block 51.
            int startBlock = elementSizePerPage * pageNumber + 1;
            RequestHelper.browseElements(myApp,
                    criteria.projectID != null && myApp.getConfigObject() != null
                    ? myApp.getConfigObject().getProject(criteria.projectID) : myApp.getCurrentProject(),
                    criteria, startBlock, elementSizePerPage, new RequestTransport.Callback() {
                @Override
                public void returnResponse(String response, boolean status) {
                    // Removed before the response is handled, so a failed or dropped page can be
                    // requested again.
                    currentLoadingPages.remove(Integer.valueOf(pageNumber));
                    try {
                        if (status) {
                            handleDataResponse(criteria, response, callback);
                        } else {
                            JSONObject obj = new JSONObject(response);
                            callback.onElementSearchFailed(obj.optString("message"));
                        }
                    } catch (Exception e) {
                        callback.onElementSearchFailed(e.getMessage());
                    }
                }

                @Override
                public void reportProgress(int percentage) {
                }
            });
        } catch (MSTRException e) {
            e.printStackTrace();
            currentLoadingPages.remove(Integer.valueOf(pageNumber));
            // Reported directly without a null check, so callback must not be null on this path.
            callback.onElementSearchFailed(e.getMessage());
        }
    }

    private void handleDataResponse(ElementSearchCriteria criteria, String response, Callback callback) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // The page comes from the response, not the request: a blockBegin of 51 with 25 per
            // page gives (51 - 1) / 25 = 2. If neither key is present, optInt gives 0, and (0 - 1)
            // / 25 truncates to page 0.
            int pageNumber = (jsonResponse.optInt("blockBegin") - 1) / elementSizePerPage;
            if (jsonResponse.has("bb")) { // Short schema
                int blockBegin = jsonResponse.optInt("bb");
                pageNumber = (blockBegin - 1) / elementSizePerPage;
            }
            List<Element> elements = new ArrayList<Element>();
            synchronized (this) {
                // A response whose criteria no longer equal the current one is dropped without
                // calling the callback.
                if (criteria.equals(this.criteria)) {
                    // Only the first response per criteria is cached; later pages for the same
                    // criteria are not.
                    if (cachedSearchResults.get(criteria) == null) {
                        cachedSearchResults.put(criteria, response);
                    }
                    this.setRawData(response);
                    if (jsonResponse.has("sz")) { // Short schema
                        setTotalSize(jsonResponse.optInt("sz"));
                    } else {
                        setTotalSize(jsonResponse.optInt("totalSize"));
                    }
                    JSONArray elementsJSON = jsonResponse.optJSONArray("items");
                    // The short-schema key es takes precedence over items when both are present.
                    if (jsonResponse.has("es")) {
                        elementsJSON = jsonResponse.optJSONArray("es");
                    }
                    // Without an element array the page cache is left as it is, but the callback
                    // still reports success.
                    if (elementsJSON != null) {
                        for (int i = 0; i < elementsJSON.length(); i++) {
                            Element ele = ModelFactory.getInstance().newElement(elementsJSON.optJSONObject(i));
                            // Entries the model factory cannot build are skipped, so a page may
                            // hold fewer elements than requested.
                            if (ele != null)
                                elements.add(ele);
                        }
                        this.setElementsByPage(pageNumber, elements);
                    }
                } else {
                    return;
                }
            }
            // Called outside the lock; on a cache hit in performSearch this runs synchronously
            // before performSearch returns.
            callback.onElementSearchSucceeded(this);
        } catch (Exception e) {
            callback.onElementSearchFailed(e.getMessage());
        }
    }

    /**
     * Caches the first response for the criteria and passes it on unparsed; callback may be null
     * here.
     */
    private void handleCriteriaSearchResponse(final ElementSearchCriteria criteria, String response,
                                              final CriteriaCallback callback) {
        try {
            synchronized (this) {
                if (cachedSearchResults.get(criteria) == null) {
                    cachedSearchResults.put(criteria, response);
                }
            }
            if (callback != null)
                callback.onCriteriaSearchSucceeded(response, this);
        } catch (Exception e) {
            if (callback != null)
                callback.onCriteriaSearchFailed(e.getMessage());
        }
    }

    /**
     * Supplies the criteria object for each new search.
     */
    public static interface CriteriaFactory {
        public ElementSearchController.ElementSearchCriteria newElementSearchCriteria();
    }

    public static interface CriteriaCallback {
        public void onCriteriaSearchSucceeded(String response, ElementSearchController controller);

        public void onCriteriaSearchFailed(String message);
    }

    /**
     * On success, the receiver gets the controller itself and reads totals and pages from it.
     */
    public static interface Callback {
        public void onElementSearchSucceeded(ElementSearchController controller);

        public void onElementSearchFailed(String message);
    }

    /**
     * Describes one element browse and serves as the key of the raw-response cache, so equals and
     * hashCode decide when a search is answered from that cache.
     */
    public static class ElementSearchCriteria implements Serializable {
        private static final long serialVersionUID = -1353147685392447196L;
        // attribute
        public String attributeID;
        public String filterXML;
        public String shortFilterXML;
        // data sources
        public String dataSourcesXML;
        public String searchPattern;
        public String searchFormID;
        public String dataSetID;
        public String messageID;
        public String controlKey;
        public String targetAttributeID;
        public boolean matchCase = false;
        //track the requests sent from search box and the requests sent by selector features.
        public boolean requestFromSearchBoxSelector = false;
        //track for which project these elements have been browsed.
        public String projectID;

        public ElementSearchCriteria() {
        }

        /**
         * Copies the attribute, filter, short filter, data source, search pattern, search form,
         * target attribute, match-case and project fields; dataSetID, messageID, controlKey and
         * requestFromSearchBoxSelector keep their defaults in the copy.
         */
        public ElementSearchCriteria(ElementSearchCriteria other) {
            if (other == null) {
                throw new NullPointerException();
            }
            this.attributeID = other.attributeID != null ? new String(other.attributeID) : null;
            this.filterXML = other.filterXML != null ? new String(other.filterXML) : null;
            this.shortFilterXML = other.shortFilterXML != null ? new String(other.shortFilterXML) : null;
            this.dataSourcesXML = other.dataSourcesXML != null ? new String(other.dataSourcesXML) : null;
            this.searchPattern = other.searchPattern != null ? new String(other.searchPattern) : null;
            this.searchFormID = other.searchFormID != null ? new String(other.searchFormID) : null;
            this.targetAttributeID = other.targetAttributeID != null ? new String(other.targetAttributeID) : null;
            this.matchCase = other.matchCase;
            this.projectID = other.projectID != null ? new String(other.projectID) : null;
        }

        @Override
        public boolean equals(Object other) {
            // TextUtils.equals treats two nulls as equal. requestFromSearchBoxSelector is not
            // compared, so criteria differing only in it share a cache entry.
            if (other instanceof ElementSearchCriteria) {
                ElementSearchCriteria otherCriteria = (ElementSearchCriteria) other;
                return TextUtils.equals(attributeID, otherCriteria.attributeID)
                        && TextUtils.equals(filterXML, otherCriteria.filterXML)
                        && TextUtils.equals(shortFilterXML, otherCriteria.shortFilterXML)
                        && TextUtils.equals(dataSourcesXML, otherCriteria.dataSourcesXML)
                        && TextUtils.equals(searchPattern, otherCriteria.searchPattern)
                        && TextUtils.equals(searchFormID, otherCriteria.searchFormID)
                        && TextUtils.equals(targetAttributeID, otherCriteria.targetAttributeID)
                        && matchCase == otherCriteria.matchCase
                        && TextUtils.equals(dataSetID, otherCriteria.dataSetID)
                        && TextUtils.equals(messageID, otherCriteria.messageID)
                        && TextUtils.equals(controlKey, otherCriteria.controlKey)
                        && TextUtils.equals(projectID, otherCriteria.projectID);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes a subset of the fields that equals compares, so equal criteria always hash
            // alike.
            return Objects.hashCode(attributeID, filterXML, shortFilterXML, dataSourcesXML, searchFormID,
                    searchPattern, targetAttributeID, matchCase, projectID);
        }
    }
}
