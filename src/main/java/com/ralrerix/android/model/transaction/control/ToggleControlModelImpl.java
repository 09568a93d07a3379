package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Implements data model for toggle control.
 *
 */
public class ToggleControlModelImpl extends ControlModelImpl implements IToggleControlModel {

    /**
     * Initializes data model for toggle control with <code>ControlPropertyToggle</code>.
     *
     * @param controlProperty
     *            Control properties for toggle control. <code>ControlPropertyToggle</code> is required for toggle
     *            control.
     */
    public ToggleControlModelImpl(ControlProperty controlProperty) {
        super(controlProperty);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Pair<String, String>> getValueList() {
        // The property must be a ControlPropertyToggle, otherwise this cast throws
        // ClassCastException.
        return ((ControlPropertyToggle)getProperty()).getValueList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUnsetLabel() {
        // Uses the same cast as getValueList, so it needs the same property type.
        return ((ControlPropertyToggle)getProperty()).getUnsetLabel();
    }

}
