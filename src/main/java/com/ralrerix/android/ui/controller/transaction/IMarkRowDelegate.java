/*
 * Callback to mark a row and column, directly or on data change.
 */
package com.ralrerix.android.ui.controller.transaction;

public interface IMarkRowDelegate {
    public void markRow(int row, int col);
    public void markRowWhenDataChange(int row, int col);
}
