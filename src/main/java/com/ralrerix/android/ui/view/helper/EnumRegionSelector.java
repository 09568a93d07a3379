/*
 * Lists the region selection modes as plain constants with no codes.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumRegionSelector
{
    SELECT, CIRCLE, RECTANGLE, INDIVIDUAL, FREEFORM, DELETE;
}
