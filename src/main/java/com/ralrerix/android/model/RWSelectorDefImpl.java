/*
 * Reads a selector definition from JSON into fields that its getters expose. populate also applies
 * several derived rules. A search-box style is shown as a link array when search boxes are
 * disabled, target keys are split on a separator character, and only one "cgb" value is kept.
 * Discard and recalculate actions also get a fixed subsequent action, and recalculate never asks
 * for confirmation. getControlNodeKey derives a node key from the "ck" context string using the
 * same separator.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.EnumDSSXMLRWControlType;
import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.model.transaction.EnumRWControlActionType;
import com.ralrerix.android.model.transaction.EnumRWControlSubsequentAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class RWSelectorDefImpl extends RWNodeDefImpl implements RWSelectorDef {

    private static final long serialVersionUID = -8610647718556303529L;
    private String controlKey;
    private String name;
    private String displayText;
    private String title;
    private String controlKeyContext;
    private String infowindowTarget;
    private int controlType;
    private int controlStyle;
    private List<String> targetKeys;
    private int widthMode;
    private int heightMode;
    private int itemWidthMode;
    private int selectionStyle;
    private int selectionColor;
    private boolean isInclude;
    private boolean isDocked;
    private boolean isHorizontal;
    private boolean isMulti;
    private boolean showAll;
    private int actionType;
    private int subsequentAction;
    private List<String> cgbs;
    private ElementImpl currentSelection;
    private String message;
    private String resultSetId;
    private int resultSetType;
    private boolean needsConfirmation;

    private boolean enableSearchBox = true; // True if the selector treated as a SearchBox,
                                            // false otherwise.
    private boolean originalTypeIsSearchBox = false; // True if the selector is a real search box, false if not.
    private boolean showElementCount;
    private boolean searchOnServer;

    @Override
    void populate(JSONObject json) {
        super.populate(json);

        showElementCount = json.optBoolean("sec");
        name = json.optString("n");
        title = json.optString("ttl");
        displayText = json.optString("dpTxt");
        controlKey = json.optString("ckey");
        controlKeyContext = json.optString("ck");
        controlType = json.optInt("ct");
        controlStyle = json.optInt("style");
        // The default is null, and an empty value is turned into null as well, so
        // getInfowindowTarget gives null for an absent or blank target;
        // RWSelectorImpl.isTargetInfoWindow tests for exactly that.
        infowindowTarget = json.optString("infowindowTarget", null);
        if("".equals(infowindowTarget))
            infowindowTarget = null;

        // Only control type 9 sets originalTypeIsSearchBox, which isSearchBoxAndDisabled combines
        // with enableSearchBox.
        if (controlType == 9) {
            originalTypeIsSearchBox = true;
        } else {
            originalTypeIsSearchBox = false;
        }

        // When search boxes are disabled, a search-box style is replaced by the link-array style.
        if (controlStyle == EnumRWControlStyle.SEARCH_BOX && !enableSearchBox) {
            controlStyle = EnumRWControlStyle.LINK_ARRAY;
        }

        // if json has data in key tks parse it, 30 is the delimiter between strings
        String tkJson = json.optString("tks");
        if (tkJson != null) {
            String[] tks = tkJson.split("\u001e");
            targetKeys = Arrays.asList(tks);
        }
        this.widthMode = json.optInt("wm");
        this.heightMode = json.optInt("hm");
        this.itemWidthMode = json.optInt("iwm");
        this.selectionStyle = json.optInt("sstyle");
        this.selectionColor = json.optInt("ssc");
        this.isInclude = json.optBoolean("include");
        this.isDocked = json.optBoolean("dk");

        JSONObject cgbJson = json.optJSONObject("cgb");
        // A new list is built on each populate, and the break keeps only the value of the first
        // key that cgbJson.keys() yields.
        cgbs = new ArrayList<String>();
        if (cgbJson != null) {
            for (Iterator<String> i = cgbJson.keys(); i.hasNext();) {
                cgbs.add(cgbJson.optString(i.next()));
                break; // only the first key value pair is used
            }
        }

        this.isHorizontal = json.optBoolean("horiz");
        this.isMulti = json.optBoolean("multi");
        this.showAll = json.optBoolean("showall");
        this.actionType = json.optInt("aa");
        // Discard and recalculate actions ignore "sac" and always use REFRESH_GRID.
        if (this.actionType == EnumRWControlActionType.DISCARD || this.actionType == EnumRWControlActionType.RECALCULATE) { // no subsequent action for these action types
            this.subsequentAction = EnumRWControlSubsequentAction.REFRESH_GRID;
        } else {
            this.subsequentAction = json.optInt("sac");
        }

        this.message = json.optString("msg");
        this.resultSetId = json.optString("rsid");
        this.resultSetType = json.optInt("rst");
        
        // A recalculate action never asks for confirmation, whatever "dpCfm" says.
        if (this.actionType == EnumRWControlActionType.RECALCULATE) {
        	this.needsConfirmation = false;
        } else {
        	this.needsConfirmation = json.optBoolean("dpCfm");
        }
                 
        // Searching on the server defaults to true when the key is absent.
        this.searchOnServer = json.optBoolean("searchOnServer", true); // default is true
    }

    @Override
    public boolean needToShowElementCount() {
        return showElementCount;
    }

    public String getControlKeyContext() {
        return controlKeyContext;
    }

    public String getControlNodeKey() {
        String[] array = controlKeyContext.split("\u001e");
        if (array != null && array.length > 1) {
            return array[1];
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getControlType() {
        return controlType;
    }

    public int getControlStyle() {
        return controlStyle;
    }

    public Element getCurrentSelection() {
        return currentSelection;
    }

    public List<String> getControlTargetKeys() {
        return targetKeys;
    }

    public int getWidthMode() {
        return widthMode;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public int getItemWidthMode() {
        return itemWidthMode;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public int getSelectionStyle() {
        return selectionStyle;
    }

    public List<String> getCGBs() {
        return cgbs;
    }

    public boolean isInclude() {
        return isInclude;
    }

    public boolean isDocked() {
        return isDocked;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayText() {
        return displayText;
    }

    public boolean isHorizontalOriented() {
        return this.isHorizontal;
    }

    public boolean isMultipleSelectable() {
        return this.isMulti;
    }

    public boolean showAll() {
        return this.showAll;
    }

    public int getActionType() {
        return actionType;
    }

    public int getSubsequentAction() {
        return subsequentAction;
    }

    public String getMessage() {
        return this.message;
    }

    public String getResultSetId() {
        return this.resultSetId;
    }

    public int getResultSetType() {
        return this.resultSetType;
    }

    public boolean needsConfirmation() {
        return this.needsConfirmation;
    }

    @Override
    public boolean isActionSelector() {
        return controlType == EnumDSSXMLRWControlType.DssXmlRWControlTypeTransactionAction;
    }

    @Override
    public boolean isMetricConditionSelector() {
        // This definition type never reports a metric condition selector.
        return false;
    }

    @Override
    public void setIncludeOrExclude(boolean include) {
        // Overrides the "include" value read from JSON until the next populate.
        isInclude = include;
    }

    @Override
    public boolean isSearchBoxAndDisabled() {
        // True only for a selector whose control type marked it as a search box while search boxes
        // are disabled.
        return originalTypeIsSearchBox && !enableSearchBox;
    }

    @Override
    public String getControlKey() {
        return this.controlKey;
    }

    @Override
    public boolean isSearchOnServer() {
        return searchOnServer;
    }
    
    @Override
	public String getInfowindowTarget() {
		return infowindowTarget;
	}
}
