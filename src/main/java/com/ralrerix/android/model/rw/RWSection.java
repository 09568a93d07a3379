/*
 * Declares a section node: an integer list of selected group-by elements, a threshold ID, a call
 * to clear child models, and a settable parent key.
 */
package com.ralrerix.android.model.rw;

import java.util.List;

public interface RWSection extends BaseRWSection {

    public List<Integer> getSelectedGroupbyElements();

    public String getThresholdID();
    
    public void cleanChildrenModel();
    
    public String getParentKey();
    
    public void setParentKey(String parentKey);

}
