/*
 * Declares what a selector definition reports on top of the node definition contract: control type
 * and style, selection style and color, title, target keys, result set, search and confirmation
 * options, sizing modes, control keys and the action to run. Every member is a query except
 * setIncludeOrExclude, which is the only one that changes state, so storage is left entirely to
 * implementations.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.Element;

import java.util.List;

public interface RWSelectorDef extends RWNodeDef {

    public int getControlType();

    public List<String> getCGBs();

    public int getControlStyle();

    public int getSelectionStyle();

    public String getTitle();

    public boolean isHorizontalOriented();

    public boolean isMetricConditionSelector();

    public boolean isActionSelector();

    public List<String> getControlTargetKeys();
    
    public Element getCurrentSelection();
    
    public boolean isSearchBoxAndDisabled();
    
    public String getDisplayText();
    
    public int getSelectionColor();

    public boolean isInclude();
    
    public void setIncludeOrExclude(boolean isInclude);

    public boolean isMultipleSelectable();

    public boolean showAll();
    
    public int getResultSetType();

    public String getResultSetId();

    public boolean isSearchOnServer();
    
    public boolean needsConfirmation();

    public String getMessage();

    public boolean needToShowElementCount();

    public String getName();

    public boolean isDocked();

    public int getWidthMode();

    public int getItemWidthMode();

    public int getHeightMode();

    public String getControlKey();

    public String getControlKeyContext();

    public String getControlNodeKey();
    
    public int getActionType();

    public String getInfowindowTarget();

    public int getSubsequentAction();
}
