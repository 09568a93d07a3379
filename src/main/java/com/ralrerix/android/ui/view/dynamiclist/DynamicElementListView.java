/*
 * Summarizes the current selections of a list item's child controller as one comma-separated line
 * of their display texts, capped at fifty entries.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;

import com.ralrerix.android.ui.controller.DynamicListChildDataController;

import java.util.List;

public class DynamicElementListView extends DynamicListItemView {

    private static final int MAX_SHOW_ELEMENT_NUM = 50;

    public DynamicElementListView(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String getSummaryString() {
        DynamicListChildDataController<Object> childDataController = (DynamicListChildDataController<Object>) getDataItem()
                .getChildDataController();
        List<Object> currentSelections = childDataController.getCurrentSelections();
        String summary = null;
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty selections leave summary null, which the header treats as empty and hides.
        // For 3 selections A, B and C the result is "A, B, C". For 120 selections only the first
        // 50 are joined, with nothing marking the rest.
        if (currentSelections != null && currentSelections.size() != 0) {
            int showSelectionNum = MAX_SHOW_ELEMENT_NUM;
            if (currentSelections.size() <= MAX_SHOW_ELEMENT_NUM) {
                showSelectionNum = currentSelections.size();
            }
            for (int i = 0; i < showSelectionNum; ++i) {
                if (i != 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(childDataController.getDisplayText(currentSelections.get(i), getContext()));
            }
            summary = stringBuilder.toString();
        }
        return summary;
    }
}
