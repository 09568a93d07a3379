/*
 * Ascending and descending sort directions, as constants with no attached values.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumSortOrder
{
    ASC, DESC
}
