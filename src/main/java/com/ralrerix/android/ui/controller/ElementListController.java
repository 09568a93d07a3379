/*
 * Backs a searchable list of elements in one of two modes: when predefined elements have been
 * supplied, a query filters them locally by a case-insensitive name match; otherwise each query
 * goes through an ElementSearchController that fetches pages of 25 elements and keeps at most 20
 * pages. performSearch chooses a geo search, for a quoted query when geo is enabled, or a text
 * search, and records whether elements should be shown. The search controller is created lazily by
 * the first server search, so load must not be called before one. getTotalSize and get read from
 * whichever source is active, and get returns null for a server page not fetched yet.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.adapter.DynamicListChildAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ElementListController extends DynamicListChildDataController<Element> {

    /**
     * Passed to ElementSearchController as its maxPageSize, so this counts the pages the page
     * cache holds, not the elements within a page.
     */
    public static final int MAX_PAGE_SIZE = 20;
    /**
     * Elements per server request and per cached page; positions map to pages by division, e.g.
     * position 57 falls on page 57 / 25 = 2 at offset 57 % 25 = 7.
     */
    public static final int ELEMENT_SIZE_PER_PAGE = 25;

    private ElementSearchController currentSearchController;
    private ElementSearchController.Callback elementSearchCallback;
    private ElementSearchController.CriteriaFactory elementSearchCriteriaFactory;
    private ElementSearchController.Callback geoSearchCallback;
    private ElementSearchController.CriteriaFactory geoSearchCriteriaFactory;

    private boolean isSearchMode = true;
    private boolean hasSearchBox = true;
    private boolean barcodeEnabled = false;
    private boolean geoEnabled = false;
    /**
     * When true, an empty query starts no search and hides the elements instead.
     */
    private boolean isSearchRequired = false;
    private boolean showElements = false;

    // For the predefine element list controller
    private JSONArray predefineElementsJsonArray = null;
    /**
     * Full predefined list; it is cleared and refilled in place and never reassigned, so the
     * reference returned by getPredefineElements stays the same.
     */
    private List<Element> predefineElements = new ArrayList<>();
    /**
     * Filtered view of predefineElements that get and getTotalSize read; it is created on the
     * first updatePredefineElements call and refilled by each text search.
     */
    private List<Element> predefineElementsDisplayList = null;

    // store the last search input/query
    private String lastSearchInput = "";
    private String lastQueryText = "";

    @Override
    public boolean hasSearchBox() {
        return hasSearchBox;
    }

    public void setHasSearchBox(boolean hasSearchBox) {
        this.hasSearchBox = hasSearchBox;
    }

    public boolean isBarcodeEnabled() {
        return barcodeEnabled;
    }

    public void setBarcodeEnabled(boolean barcodeEnabled) {
        this.barcodeEnabled = barcodeEnabled;
    }

    public boolean isGeoEnabled() {
        return geoEnabled;
    }

    public void setGeoEnabled(boolean geoEnabled) {
        this.geoEnabled = geoEnabled;
    }

    public boolean hasPredefineElements(){
        return predefineElements != null && predefineElements.size() > 0;
    }

    public JSONArray getPredefineElementsJsonArray(){
        return predefineElementsJsonArray;
    }

    public List<Element> getPredefineElements(){
        return predefineElements;
    }

    /**
     * Replaces the predefined elements with the contents of the given list, so elements must not
     * be null. The JSON array is copied by serialising and re-parsing it, and stays null if that
     * fails. The display list is seeded only on the first call; later calls leave it as it is
     * until the next text search refills it.
     */
    public void updatePredefineElements(List<Element> elements, JSONArray elementsArray){
        predefineElementsJsonArray = null;
        if(elementsArray != null) {
            try {
                predefineElementsJsonArray = new JSONArray(elementsArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        predefineElements.clear();
        predefineElements.addAll(elements);
        if(predefineElementsDisplayList == null){
            predefineElementsDisplayList = new ArrayList<>();
            predefineElementsDisplayList.addAll(predefineElements);
        }
    }

    @Override
    public boolean isSearchRequired() {
        return this.isSearchRequired;
    }

    @Override
    public boolean isShowElements() {
        return this.showElements;
    }

    public void setShowElements(boolean value) {
        this.showElements = value;
    }

    public void setIsSearchRequired(boolean isRequired) {
        this.isSearchRequired = isRequired;
    }

    public ElementSearchController getCurrentSearchController() {
        return currentSearchController;
    }

    public void setCurrentSearchController(ElementSearchController currentSearchController) {
        this.currentSearchController = currentSearchController;
    }

    public ElementSearchController.Callback getElementSearchCallback() {
        return elementSearchCallback;
    }

    public void setElementSearchCallback(ElementSearchController.Callback elementSearchCallback) {
        this.elementSearchCallback = elementSearchCallback;
    }

    public ElementSearchController.Callback getGeoSearchCallback() {
        return geoSearchCallback;
    }

    public void setGeoSearchCallback(ElementSearchController.Callback geoSearchCallback) {
        this.geoSearchCallback = geoSearchCallback;
    }

    public ElementSearchController.CriteriaFactory getElementSearchCriteriaFactory() {
        return elementSearchCriteriaFactory;
    }

    public void setElementSearchCriteriaFactory(ElementSearchController.CriteriaFactory elementSearchCriteriaFactory) {
        this.elementSearchCriteriaFactory = elementSearchCriteriaFactory;
    }

    public ElementSearchController.CriteriaFactory getGeoSearchCriteriaFactory() {
        return geoSearchCriteriaFactory;
    }

    public void setGeoSearchCriteriaFactory(ElementSearchController.CriteriaFactory geoSearchCriteriaFactory) {
        this.geoSearchCriteriaFactory = geoSearchCriteriaFactory;
    }

    public void setLastSearchInput(String searchText) {
        this.lastSearchInput = searchText;
    }

    public String getLastSearchInput() {
        return this.lastSearchInput;
    }

    public void setLastQueryText(String query) {
        this.lastQueryText = query;
    }

    public String getLastQueryText() {
        return this.lastQueryText;
    }

    @Override
    public DynamicListChildAdapter.EnumSearchType performSearch(final Activity activity, String queryText) {
        setLastSearchInput(queryText);
        setLastQueryText(queryText);
        DynamicListChildAdapter.EnumSearchType searchType;
        if (!queryText.equals("") || !isSearchRequired()) {
            this.setShowElements(true);
            String geoQuery = getGeoQuery(queryText);
            if (isGeoEnabled() && geoQuery != null) {
               searchType = DynamicListChildAdapter.EnumSearchType.SEARCH_GEO;
                performGeoSearch(activity, geoQuery);
            } else {
                searchType = DynamicListChildAdapter.EnumSearchType.SEARCH_TEXT;
                performTextSearch(activity, queryText);
            }
        } else {
           searchType = DynamicListChildAdapter.EnumSearchType.SEARCH_NOT_PERFORMED;
            // A query is required before elements are shown
            this.setShowElements(false);
        }
        return searchType;
    }

    /**
     * Starts a server search with the unquoted geo text as its pattern, creating the search
     * controller if none exists yet. Nothing is sent when no geo criteria factory is set, and
     * results arrive through elementSearchCallback.
     */
    private void performGeoSearch(Activity activity, String geoInfo) {
        if (getCurrentSearchController() == null) {
            ElementSearchController elementSearchController = new ElementSearchController(ELEMENT_SIZE_PER_PAGE, MAX_PAGE_SIZE);
            setCurrentSearchController(elementSearchController);
        }
        ElementSearchController.ElementSearchCriteria selectionCriteria = null;
        if (geoSearchCriteriaFactory != null) {
            // The search controller compares criteria by value, so a repeat of an earlier query
            // with the same pattern is answered from its response cache instead of a request.
            selectionCriteria = geoSearchCriteriaFactory.newElementSearchCriteria();
            selectionCriteria.searchPattern = geoInfo;
            getCurrentSearchController().setCriteria(selectionCriteria);
            getCurrentSearchController().performSearch((MstrApplication) activity.getApplication(), elementSearchCallback);
        }
    }

    /**
     * With predefined elements the filter runs locally and synchronously and no callback is
     * invoked; otherwise the same steps as the geo search run with the text criteria factory.
     */
    private void performTextSearch(Activity activity, String queryText) {
        // Pre-defined elements handler
        if(hasPredefineElements()) {
            predefineElementsDisplayList.clear();
            predefineElementsDisplayList.addAll(searchPredefinedElements(queryText));
        } else {
            if (getCurrentSearchController() == null) {
                ElementSearchController elementSearchController = new ElementSearchController(ELEMENT_SIZE_PER_PAGE, MAX_PAGE_SIZE);
                setCurrentSearchController(elementSearchController);
            }
            ElementSearchController.ElementSearchCriteria selectionCriteria = null;
            if (elementSearchCriteriaFactory != null) {
                selectionCriteria = elementSearchCriteriaFactory.newElementSearchCriteria();
                selectionCriteria.searchPattern = queryText;
                getCurrentSearchController().setCriteria(selectionCriteria);
                getCurrentSearchController().performSearch((MstrApplication) activity.getApplication(), elementSearchCallback);
            }
        }
    }

    @Override
    public String getCurrentSearchPattern() {
        // Null until a server search has created the search controller; predefined-element
        // filtering never creates it.
        return getCurrentSearchController() != null ? getCurrentSearchController().getCurrentSearchPattern() : null;
    }

    @Override
    public void load(final Activity activity, int location) {
        // Requests the page holding the given position, e.g. position 60 gives page 2; the search
        // controller must already exist. The request is not prioritized, so it is skipped when
        // that page is already loading or three pages are in flight.
        int pageNumber = location / ELEMENT_SIZE_PER_PAGE;
        getCurrentSearchController().loadPage((MstrApplication) activity.getApplication(), pageNumber, false, elementSearchCallback);
    }

    @Override
    public int getTotalSize() {
        int size = 0;
        if(hasPredefineElements()){
            // The filtered list size when predefined elements exist; otherwise the server-reported
            // total, which can exceed the elements loaded so far, or 0 before any server search.
            size = predefineElementsDisplayList.size();
        } else {
            if (currentSearchController != null) {
                size = currentSearchController.getTotalSize();
            }
        }
        return size;
    }

    @Override
    public Element get(int location) {
        Element e = null;
        if (isSearchMode) {
            if(hasPredefineElements()) {
                e = predefineElementsDisplayList.get(location);
            } else {
                if (currentSearchController != null) {
                    int pageNumber = location / ELEMENT_SIZE_PER_PAGE;
                    List<Element> elements = currentSearchController.getElementsByPage(pageNumber);
                    if (elements != null) {
                        // The position becomes an offset within its page, so 57 becomes 7 on page
                        // 2.
                        location %= ELEMENT_SIZE_PER_PAGE;
                        if (location < elements.size()) {
                            e = elements.get(location);
                        }
                    }
                }
            }
        } else {
            if (getCurrentSelections() != null && getCurrentSelections().size() > location) {
                e = getCurrentSelections().get(location);
            }
        }
        return e;

    }

    @Override
    protected String getObjectName(Element object) {
        return object != null ? object.getName() : null;
    }

    /**
     * Case-insensitive substring match using default-locale lower-casing, so each element name
     * must be non-null. A null or empty query returns predefineElements itself, not a copy, and
     * performTextSearch then copies it into the display list.
     */
    private List<Element> searchPredefinedElements(String queryText){
        if(queryText != null && !queryText.isEmpty()){
            List<Element> elementList = new ArrayList<>();
            for(Element e : predefineElements){
                if(e.getName().toLowerCase().contains(queryText.toLowerCase())){
                    elementList.add(e);
                }
            }
            return elementList;
        }else{
            return predefineElements;
        }
    }

    /**
     * Returns the text between a pair of single quotes when geo is enabled, e.g. 'Paris' gives
     * Paris; anything else, including a lone quote, gives null, and performSearch then runs a text
     * search.
     */
    private String getGeoQuery(String query) {
        if (query != null && isGeoEnabled()) {
            if (query.length() >= 2 && query.charAt(0) == '\'' && query.charAt(query.length() - 1) == '\'') {
                return query.substring(1, query.length() - 1);
            }
        }
        return null;
    }
}
