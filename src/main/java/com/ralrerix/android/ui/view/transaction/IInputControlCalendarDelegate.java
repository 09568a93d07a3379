/*
 * Adds maximum and minimum calendar values and a time-inclusion flag to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

public interface IInputControlCalendarDelegate extends IInputControlBaseDelegate{
    String getCalendarMaxValue();
    String getCalendarMinValue();
    boolean isShouldIncludeTime();
}
