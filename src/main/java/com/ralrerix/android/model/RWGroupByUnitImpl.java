/*
 * Holds a group-by unit's type, style, selected index and target object, plus a window of loaded
 * elements with its start index, end index and total count. It is filled from a JSONObject or a
 * JsonReader, and incremental fetches widen the window by adding new elements before or after the
 * loaded ones. The selected index counts across all elements, so lookups subtract startIndex to
 * find a position in the loaded list. The first- and last-loaded checks compare the window against
 * the total count.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.model.rw.RWGroupByUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RWGroupByUnitImpl implements RWGroupByUnit {
    private int groupByStyle;
    private int groupByType;
    private int selectedIndex;
    private DSSObjectInfoImpl target;
    private List<Element> gbElements;
    private int startIndex;
    private int endIndex;
    private int unitCountForOneRequest; //When incremental fetch, the fetch count is unit number for one fetch request.
    private int allCount;
    /**
     * Set by each incremental fetch. updateElementList reads it to append new elements (true) or
     * put them in front (false).
     */
    private boolean newLoadedDirection = false; //T is downward, F is upward

    /**
     * Missing integers become 0 and the element list is always replaced by a new one. Values are
     * stored as given, with no clamping of "sidx" and no derived "eidx".
     */
    void populate(JSONObject json) {
        groupByType = json.optInt("t");
        groupByStyle = json.optInt("style");

        selectedIndex = json.optInt("idx");
        startIndex = json.optInt("sidx");
        endIndex = json.optInt("eidx");

        allCount = json.optInt("all_cnt");
        unitCountForOneRequest = json.optInt("cnt");

        JSONObject targetJson = json.optJSONObject("target");
        if (targetJson != null) {
            target = new DSSObjectInfoImpl();
            target.populate(targetJson);
        }

        gbElements = new ArrayList<Element>();
        JSONArray eleJson = json.optJSONArray("elms");
        if(eleJson != null){
            for(int i =0;i<eleJson.length();i++)
            {
                ElementImpl element = new ElementImpl();
                element.populate(eleJson.optJSONObject(i));
                gbElements.add(element);
            }
        }
    }

    @Override
    public RWGroupByUnitImpl clone() {
        // The target object is shared with the copy, while each element is cloned on its own. A
        // null element list stays null in the copy.
        RWGroupByUnitImpl unit = new RWGroupByUnitImpl();

        unit.groupByStyle = groupByStyle;
        unit.groupByType = groupByType;
        unit.selectedIndex = selectedIndex;
        unit.startIndex = startIndex;
        unit.endIndex = endIndex;

        // share target
        unit.target = target;

        unit.allCount = allCount;

        // clone elements
        ArrayList<Element> list = null;
        if (gbElements != null) {
            list = new ArrayList<Element>();
            for (int i = 0; i < gbElements.size(); i++) {
                list.add(((ElementImpl)gbElements.get(i)).clone());
            }
        }
        unit.gbElements = list;

        return unit;
    }

    /**
     * Negative "sidx" values are clamped to 0. A negative "eidx" is filled in only after every key
     * has been read, so the order of keys does not matter.
     */
    void populate(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("t".equals(name)) {
                groupByType = reader.nextInt();
            }
            else if ("style".equals(name)) {
                groupByStyle = reader.nextInt();
            }
            else if ("idx".equals(name)) {
                selectedIndex = reader.nextInt();
            }
            else if ("target".equals(name) && reader.peek() != JsonToken.NULL) {
                target = new DSSObjectInfoImpl();
                target.populate(reader);
            }
            else if ("elms".equals(name) && reader.peek() != JsonToken.NULL) {
                populateElements(reader);
            }
            else if ("cnt".equals(name)) {
                unitCountForOneRequest = reader.nextInt();
            }
            else if ("sidx".equals(name)) {
                startIndex = reader.nextInt();
                if(startIndex < 0) startIndex = 0;
            }
            else if ("eidx".equals(name)) {
                endIndex = reader.nextInt();
            }
            else if ("all_cnt".equals(name)) {
                allCount = reader.nextInt();
            }
            else {
                reader.skipValue();
            }
        }

        if(endIndex < 0) //No valid end index: derive it from the fetch count
        {
            // Example: sidx 20 and cnt 10 with eidx -1 give endIndex 29. An absent "eidx" stays 0
            // and is not derived.
            endIndex = startIndex + unitCountForOneRequest - 1;
        }

        reader.endObject();
    }

    @Override
    public void partialUpdateForIncrementalFetch(JSONObject json, int action) {

        if( null != json) {
            // A null json is ignored. The initial render, group-by change and group-by elements
            // actions reload the whole unit from json, an incremental fetch merges a newly fetched
            // range, and any other action is ignored.
            switch (action) {
                case RWGroupBysImpl.INITIAL_RENDER:
                case RWGroupBysImpl.CHANGE_GROUNBY:
                case RWGroupBysImpl.GET_GROUPBY_ELEMENTS:
                    selectedIndex = json.optInt("idx");
                    // Clearing empties the old list in place, so callers still holding it from
                    // getGroupByElements see it emptied before populate swaps in a new list.
                    if (gbElements != null) gbElements.clear();
                    populate(json);
                    break;
                case RWGroupBysImpl.INCREMENTAL_FEATCHING: {
                    // Merge newly fetched elements before or after the loaded range
                    int sidx = json.optInt("sidx");
                    if (sidx < startIndex) {
                        startIndex = sidx;
                        newLoadedDirection = false;
                    }
                    int eidx = json.optInt("eidx");
                    if (eidx > endIndex) {
                        endIndex = eidx;
                        newLoadedDirection = true;
                    }
                    JSONArray elementArray = null;
                    try {
                        // A missing or non-array "elms" prints the exception and passes null,
                        // which leaves the element list unchanged.
                        elementArray = json.getJSONArray("elms");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateElementList(elementArray);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Scratch list reused across fetches. It is cleared before each batch so only the newest
     * elements are added.
     */
    private List<Element> addedList;

    /**
     * New elements are parsed into the scratch list first and then added as one block. Adding at
     * position 0 keeps the block's order, so [a, b] before [c, d] gives [a, b, c, d].
     */
    private void updateElementList(JSONArray array) {
        if(null != array) {
            if (addedList == null)
                addedList = new ArrayList<Element>();
            else addedList.clear();

            ElementImpl element;
            for( int i =0; i<array.length();i++)
            {
                element = new ElementImpl();
                JSONObject json =  array.optJSONObject(i);
                element.populate(json);
                addedList.add(element);
            }
            if (gbElements == null)
                gbElements = new ArrayList<Element>();
            if(newLoadedDirection)
            {
                gbElements.addAll(addedList);
            }
            else {
                gbElements.addAll(0,addedList);
            }
        }
    }

    @Override
    public void partialUpdate(JSONObject jsonObject) throws JSONException {
        // A missing or negative "idx" leaves the selection unchanged.
        int newSelectedIndex = jsonObject.optInt("idx", -1);
        if(newSelectedIndex >= 0) {
            JSONArray elementJsonArray = jsonObject.optJSONArray("elms");
            // When the element array covers idx, the selection follows that element's id ("v") to
            // its absolute position (loaded-list position plus startIndex), or -1 if no element
            // matches. Otherwise idx is taken as is.
            if(elementJsonArray != null && newSelectedIndex < elementJsonArray.length()) {
                String elementId = elementJsonArray.getJSONObject(newSelectedIndex).optString("v", null);
                if(elementId != null) {
                    int indexInList = findIndexForId(elementId);
                    // Example: startIndex 20 and the element found at list position 3 give
                    // selectedIndex 23. No match gives -1 no matter what startIndex is.
                    selectedIndex = (indexInList >= 0 && startIndex > 0) ? indexInList + startIndex : indexInList;
                }
            }
            else {
                selectedIndex = newSelectedIndex;
            }
        }
    }

    /**
     * Linear scan of the loaded elements by element ID. The first match wins, and -1 means no
     * match or no list.
     */
    int findIndexForId(String elementId) {
        int index = -1;

        if(gbElements != null) {
            for(int i = 0; i < gbElements.size(); ++i) {
                Element element = gbElements.get(i);
                if(element.getElementID().equals(elementId)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Replaces any earlier list. The reader must sit at the start of the array.
     */
    void populateElements(JsonReader reader) throws IOException {
        gbElements = new ArrayList<Element>();

        reader.beginArray();

        while (reader.hasNext()) {
            ElementImpl element = new ElementImpl();
            element.populate(reader);
            gbElements.add(element);
        }

        reader.endArray();
    }

    @Override
    public int getGroupByType() {
        return groupByType;
    }

    @Override
    public int getGroupByStyle() {
        return groupByStyle;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public List<Element> getGroupByElements() {
        return gbElements;
    }

    @Override
    public DSSObjectInfo getTarget() {
        return target;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public Element getSelectedElement() {

        Element element = null;
        // Example: selectedIndex 23 and startIndex 20 give list position 3. A position outside the
        // loaded list returns null.
        int indexInArray = selectedIndex;
        if(startIndex >= 0)
        {
            indexInArray = selectedIndex - startIndex;
        }

        if(gbElements !=null) {
            if (indexInArray >= 0 && indexInArray < gbElements.size())
                element = gbElements.get(indexInArray);
        }
            return element;
    }

    @Override
    public int getCurrentElementsCount() {
        return gbElements == null ? 0 : gbElements.size();
    }

    @Override
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }


    @Override
    public int getAllCount() {
        return allCount;
    }

    @Override
    public boolean isLastElementLoaded() {
        // True when the window ends at the last element (allCount 50 with endIndex 49), when no
        // total is known (allCount 0 or less), or when the loaded count equals the total.
        return  (allCount > 0 && (endIndex == allCount - 1)) || (allCount <=0) || ( gbElements != null && (gbElements.size() == allCount));
    }

    @Override
    public boolean isFirstElementLoaded() {
        // True when the window starts at element 0 with a known total, when no total is known, or
        // when every element is already loaded.
        return  (startIndex == 0 && allCount >0) || (allCount <= 0) || ( gbElements != null && (gbElements.size() == allCount));
    }

}
