package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.Element;

import java.util.List;

/**
 * Run-time state of a selector: its elements, current selection and dataset. The getters commented
 * as calculator selector values apply to that kind of selector.
 */
public interface RWSelector extends RWNode {
    public List<Element> getElements();

    public int[] getSelectedElementsIndexs();

    public List<Element> getCurrentSelectedElements();

    public String getDataSetId();

    public String getAttributeID();

    public boolean isTargetInfoWindow();

    public String getSearchForm();

    public boolean isValueSelector();
    
    public boolean isMetricConditionSelector();
    
    // count of element in selector's view picker
    public int getCount();

    // min value of calculator selector
    public double getMin();

    // max value of calculator selector
    public double getMax();

    // function of calculator selector
    public int getFunction();
    
    // the function type of selector, single or custom expression
    public int getFunctionType();

    public int getMetricConditionType();
}
