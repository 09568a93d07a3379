/*
 * Base view for a prompt row that edits a single value. It keeps one value-change listener, writes
 * input into the data item's ValueInputController before telling that listener, and reads the
 * summary, minimum and maximum from the data item when it has the matching prompt type.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;

import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.model.DynamicListDataItem;

/**
 *
 * A generic view for value item-no individual pattern
 *
 */
public class DynamicValueItemView extends DynamicListItemView {

    /**
     * Called with null after a value is written; listeners read the new value from the controller
     * themselves.
     */
    protected ValueInputController.OnValueInputChangedListener<?> mOnValueChangeListener;

    /**
     * View constructor
     *
     * @param context Context
     */
    public DynamicValueItemView(Context context) {
        super(context);
    }

    public ValueInputController.OnValueInputChangedListener<?> getOnValueInputChangedListener() {
        return mOnValueChangeListener;
    }

    public void setOnValueInputChangedListener(ValueInputController.OnValueInputChangedListener<?> listener) {
        mOnValueChangeListener = listener;
    }

    @Override
    protected String getSummaryString() {
        DynamicListDataItem dataItem = getDataItem();
        // Only a ValuePrompt supplies an answer; any other item, or no item, gives a null summary.
        return dataItem instanceof ValuePrompt ? ((ValuePrompt) dataItem).getAnswer() : null;
    }

    protected void notifyChange(String input) {
        // Needs a data item whose child controller is a ValueInputController; the value is stored
        // before the listener fires.
        ValueInputController valueInputController = (ValueInputController) getDataItem().getChildDataController();
        valueInputController.setValue(input);
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChanged(null);
        }
    }

    /**
     * Returns "" when there is no data item or the item is not a ValuePromptBase.
     */
    protected String getMinString() {
        String minString = "";
        DynamicListDataItem dataItem = getDataItem();
        if (dataItem != null && dataItem instanceof ValuePromptBase) {
            minString = ((ValuePromptBase) dataItem).getMinString();
        }
        return minString;
    }

    /**
     * Same rules as getMinString, but returns the prompt's maximum string.
     */
    protected String getMaxString() {
        String minString = "";
        DynamicListDataItem dataItem = getDataItem();
        if (dataItem != null && dataItem instanceof ValuePromptBase) {
            minString = ((ValuePromptBase) dataItem).getMaxString();
        }
        return minString;
    }

}
