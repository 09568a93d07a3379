/*
 * Describes a layout's fixed properties: its title, page size and margins as floats, zoom factor,
 * orientation, info-window and page-by settings, and lookup maps from target keys to control node
 * definitions and to transaction definitions. The only mutable state it declares is the loaded
 * flag, set through setIsLoaded.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.transaction.RWTransactionDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface RWLayoutDef extends RWNodeDef {
    
    String getTitle();
    
    boolean showRepromptIcon();
    
    boolean usePageWidthAsLayoutWidth();
    
    boolean isInfoWindow();
    
    float getPageWidth();
    
    float getPageHeight();
    
    float getMarginLeft();
    
    float getMarginRight();
    
    float getMarginTop();
    
    float getMarginBottom();
    
    float getPageWidthExcludeMargins();
    
    float getPageHeightExcludeMargins();
    
    String getVisName();
    
    String getVisGridKey();

    boolean isLoaded();

    void setIsLoaded(boolean bool);

    double getZoomFactor();

    RWDocModel.EnumRWDocOrientationType getOrientation();

    RWNodeDef getNodeDef(String key);

    boolean showPageByBar();

    HashMap<String, ArrayList<RWNodeDef>> getMapTargetToControlNodes();
    
    Map<String, String> getCGBMap();

	HashMap<String, RWTransactionDef> getTransactionDefMap();
}
