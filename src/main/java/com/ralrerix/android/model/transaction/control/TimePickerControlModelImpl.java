package com.ralrerix.android.model.transaction.control;

/**
 * Implements data model for time picker control.
 * 
 */
public class TimePickerControlModelImpl extends ControlModelImpl implements ITimePickerControlModel {

    /**
     * Initializes data model for time picker control with <code>ControlPropertyTimePicker</code>.
     * 
     * @param controlProperty
     *            Control properties of time picker. <code>ControlPropertyTimePicker</code> is required for time picker
     *            control.
     */
    public TimePickerControlModelImpl(ControlProperty controlProperty) {
        super(controlProperty);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInterval() {
        // Throws ClassCastException unless the property given to the constructor is a
        // ControlPropertyTimePicker.
        return ((ControlPropertyTimePicker)getProperty()).getInterval();
    }

}
