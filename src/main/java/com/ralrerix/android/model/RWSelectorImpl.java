/*
 * Holds a selector's runtime state read from JSON, including the value range, the count, the
 * available elements "elms", and the selected elements with their indexes, along with search form
 * and cube settings. Each populate registers the node key with the document model as a selector
 * key and refills the element lists. isTargetInfoWindow combines the definition's info-window
 * target with a scan of the selector's target panel stacks.
 */
package com.ralrerix.android.model;

import com.google.common.primitives.Ints;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.model.rw.RWSelectorDef;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RWSelectorImpl extends RWNodeImpl implements RWSelector {

    /**
     * default UID
     */
    private static final long serialVersionUID = 8908034995004260339L;

    private List<Element> elements;
    private List<Element> currentElements;
    private List<Integer> currentElementsIndexs;

    private double minValue;
    private double maxValue;
    private int count;
    private int metricConditionType;
    private boolean isValue;
    private int functionType;
    private int whichFunction;
    private String attributeID;
    private String searchForms;
    private String dataSetId;

    @Override
    void populate(JSONObject json) {
        super.populate(json);
        this.minValue = json.optDouble("min");
        this.maxValue = json.optDouble("max");
        this.count = json.optInt("cnt");
        this.attributeID = json.optString("objID");
        this.metricConditionType = json.optInt("qt");
        // "nov" is inverted, so an absent flag makes this a value selector.
        this.isValue = !json.optBoolean("nov");
        elements = populateElementList(elements, "elms", json);

        // "ces" takes precedence over "cs". When neither is present, a new empty list replaces the
        // old one instead of clearing it.
        if (json.has("ces")) {
            currentElements = populateElementList(currentElements, "ces", json);
        } else if (json.has("cs")) {
            currentElements = populateElementList(currentElements, "cs", json);
        } else {
            currentElements = populateElementList(null, "cs", json);
        }
        
        // Each entry is an object whose "idx" is collected; for example [{"idx":2},{}] gives [2].
        currentElementsIndexs = populateSelectedElementsIndexs(currentElementsIndexs, "selectedIndexs", json);

        this.functionType = json.optInt("ft");
        // -1 means no function was given.
        this.whichFunction = json.optInt("f", -1);
        this.searchForms = json.optString("formId", "");
        // A form id of "0" is treated the same as no form.
        if (this.searchForms.equals("0")) {
            this.searchForms = "";
        }
        this.dataSetId = json.optString("cubeId", "");
        // The cast requires the document model to be an RWDocModelImpl, and the key is registered
        // again on every populate.
        final RWDocModelImpl impl = (RWDocModelImpl) docModel;
        impl.addSelectorKey(this.nodeKey);
    }

    private List<Element> populateElementList(List<Element> eles, String name, JSONObject json) {
        if (eles == null) {
            eles = new ArrayList<Element>();
        }
        // An existing list is reused, so a list returned earlier by getElements shows the new
        // contents.
        eles.clear();

        final JSONArray eleArray = json.optJSONArray(name);
        if (eleArray != null) {
            for (int i = 0; i < eleArray.length(); i++) {
                final JSONObject eJson = eleArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (eJson != null) {
                    final ElementImpl e = new ElementImpl();
                    e.populate(eleArray.optJSONObject(i));
                    eles.add(e);
                }
            }
        }
        return eles;
    }

    private List<Integer> populateSelectedElementsIndexs(List<Integer> indexs, String name, JSONObject json){
    	if(indexs == null){
    		indexs = new ArrayList<Integer>();
    	}
    	indexs.clear();
    	final JSONArray eleArray = json.optJSONArray(name);
    	if(eleArray != null){
    		for(int i = 0; i < eleArray.length(); i++){
    			final JSONObject indexJson = eleArray.optJSONObject(i);
    			if(indexJson != null && indexJson.has("idx")){
    				final int index = indexJson.optInt("idx");
    				indexs.add(index);
    			}
    		}
    	}
    	return indexs;
    }
    
    public List<Element> getElements() {
        return elements;
    }

    public List<Element> getCurrentSelectedElements() {
        return currentElements;
    }

    public double getMin() {
        return minValue;
    }

    public double getMax() {
        return maxValue;
    }

    public int getCount() {
        return count;
    }

    public int getMetricConditionType() {
        return metricConditionType;
    }

    public boolean isValueSelector() {
        return isValue;
    }

    public int getFunctionType() {
        return functionType;
    }

    public int getFunction() {
        return whichFunction;
    }

    @Override
    public boolean isMetricConditionSelector() {
        // Returns false when there is no definition.
        return nodeDef != null ? ((RWSelectorDef) nodeDef).isMetricConditionSelector() : false;
    }

    @Override
	public boolean isTargetInfoWindow(){
		// True when the definition names an info-window target or when any target panel stack is
		// shown as an info window.
		boolean includeInfoWindow = ((RWSelectorDef)nodeDef).getInfowindowTarget() != null || isInfoWindowInTargets();
		return includeInfoWindow;
	}
        
    // Check if one of selector's target Panel Stack contain info window
    private boolean isInfoWindowInTargets(){
    	boolean includeInfoWindow = false;
        List<String> targetList = ((RWSelectorDefImpl)nodeDef).getControlTargetKeys();
        if(targetList != null){
        	final int length = targetList.size();
        	for(int i = 0; i < length; i++){
        		final String targetKey = targetList.get(i);
        		// Target definitions are resolved under this node's layout key, and keys that have
        		// no definition or are not panel stacks are ignored.
        		final RWNodeDef nodeDef = docDef.getNodeDef(targetKey, parentLayoutKey);
        		// Panel stacks are checked in order until one is shown as an info
        		// window.
        		if (nodeDef != null && nodeDef.getUnitType() == EnumRWUnitTypes.RWUNIT_PANEL_STACK) {
        			includeInfoWindow = ((RWPanelStackDef)nodeDef).isShowAsInfoWindow();
        			if (includeInfoWindow) {
        				break;
        			}
        		}        		
        	}    
        }
        
        return includeInfoWindow;
    }

    public String getAttributeID() {
        return attributeID;
    }

    public String getSearchForm() {
        return this.searchForms;
    }

    @Override
    public String getDataSetId() {
        return this.dataSetId;
    }
    
    @Override 
    public int[] getSelectedElementsIndexs(){
    	final int noIndex[] = new int[0];
    	// Guava's Ints.toArray copies the indexes into a new int array, and an empty array is
    	// returned when no indexes were ever populated.
    	return currentElementsIndexs == null? noIndex : Ints.toArray(currentElementsIndexs);
    }
    
}
