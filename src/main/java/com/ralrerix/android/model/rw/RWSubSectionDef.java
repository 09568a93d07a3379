/*
 * Declares subsection sizing: grow and shrink flags for width and height, hide-if-empty, maximum
 * dimensions, and integer display options keyed by child.
 */
package com.ralrerix.android.model.rw;

import java.util.Map;

public interface RWSubSectionDef extends RWNodeDef {
    
    public boolean getWidthCanGrowOption();
    
    public boolean getWidthCanShrinkOption();
    
    public boolean getHeightCanGrowOption();
    
    public boolean getHeightCanShrinkOption();
    
    public boolean getHideIfEmptyOption();
    
    public int getMaxWidth();
    
    public int getMaxHeight();
    
    public Map<String, Integer> getChildDynamicDisplayOptions();
}
