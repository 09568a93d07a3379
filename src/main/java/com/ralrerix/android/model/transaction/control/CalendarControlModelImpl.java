/*
 * Reads date limits and the include-time flag from the wrapped property, which must be a
 * ControlPropertyCalendar since each getter casts it; the limits are the raw "max" and "min"
 * strings.
 */
package com.ralrerix.android.model.transaction.control;

public class CalendarControlModelImpl extends ControlModelImpl implements
    ICalendarControlModel {

    public CalendarControlModelImpl(ControlProperty property) {
        super(property);
    }

    @Override
    public String getMaxValue() {
        return ((ControlPropertyCalendar) getProperty()).getMaxValue();
    }

    @Override
    public String getMinValue() {
        return ((ControlPropertyCalendar) getProperty()).getMinValue();
    }

    @Override
    public boolean isShouldIncludeTime() {
        return ((ControlPropertyCalendar) getProperty()).isShouldInclueTime();
    }
}
