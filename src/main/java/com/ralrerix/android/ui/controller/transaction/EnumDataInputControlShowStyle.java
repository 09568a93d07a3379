/*
 * Integer codes for the ways a data input control can be shown. EditableTextFieldController
 * compares a text area's style with the inline code to decide whether it edits inline.
 */
package com.ralrerix.android.ui.controller.transaction;

public interface EnumDataInputControlShowStyle {
    public static final int kDataInputControlShowStyleNone = 0;
    public static final int kDataInputControlShowStyleInline = 1;
    public static final int kDataInputControlShowStylePrompt = 2;
    public static final int kDataInputControlShowStylePopover = 3;
    public static final int kDataInputControlShowStylePresent = 4;
    public static final int kDataInputControlShowStyleTitledPopover = 5;
    public static final int kDataInputControlShowStyleKeyboard = 6;
    public static final int kDataInputControlShowStyleFullScreen = 7;
    public static final int kDataInputControlShowStyleNavigation = 8;
}
