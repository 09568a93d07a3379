/*
 * Integer codes for the default and table render styles.
 */
package com.ralrerix.android.ui.controller.transaction;

public interface EnumDataInputControlRenderStyle {
    public static final int kDataInputControlRenderStyleDefault = 0;
    public static final int kDataInputControlRenderStyleTable = 1;
}
