/*
 * Integer codes for control display styles, numbered without gaps from 0 to 9.
 */
package com.ralrerix.android.model.rw;

public interface EnumRWControlStyle {
    /**
     * Fields in an interface are implicitly public, static and final, even without those
     * modifiers.
     */
    static final int COMBO_BOX = 0;
    static final int SCROLLER = 1;
    static final int LIST_BOX = 2;
    static final int RADIO_BUTTON_ARRAY = 3;
    static final int CHECKBOX_ARRAY = 4;
    static final int BUTTON_ARRAY = 5;
    static final int LINK_ARRAY = 6;
    static final int METRIC_SLIDER = 7;
    static final int METRIC_QUALIFICATION = 8;
    static final int SEARCH_BOX = 9;
}
