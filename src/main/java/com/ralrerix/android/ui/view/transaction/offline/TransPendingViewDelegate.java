/*
 * Callbacks for editing, deleting, closing and switching edit mode on rows addressed by group and
 * child position.
 */
package com.ralrerix.android.ui.view.transaction.offline;

public interface TransPendingViewDelegate {

	public void onEdit(int groupPosition, int childPosition);

	public void onDelete(int[] groupPosition, int[] childPosition);

	public void onCloseListView();

	public void enableEditMode(Boolean isEditMode);

	public void updateEditMode();

}
