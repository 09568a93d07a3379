package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.HashMap;

/**
 * Manipulation that marks one row of a transaction grid. The values given to the constructor are
 * kept until execute() sends them, and the setters can change them before that.
 */
public class TransactionMarkRowManipulation extends Manipulation {
	private String nodeKey;
	private int rowOrdinal;
	private int actionType;
	private String updateChanges;
	private int sliceId;
	
	public TransactionMarkRowManipulation(String nodeKey, int rowOrdinal,
			int actionType, String updateChanges, int sliceId,
			HashMap<String, Object> eventInfo,
			IViewerController sendingController, Runnable completionRunnable) {
		super(EnumManipulationType.ManipulationTransactionMarkRow, eventInfo, sendingController,
				completionRunnable);
		this.nodeKey = nodeKey;
		this.rowOrdinal = rowOrdinal;
		this.actionType = actionType;
		this.updateChanges = updateChanges;
		this.sliceId = sliceId;
	}

	@Override
	public void execute() {
		super.execute();
		// call communication method in RequestHelper and set currentRequest
		
		try {
			// A null callback is passed here, while VizSortManipulation passes the callback it
			// creates.
			String currentRequest = RequestHelper.applyTransactionMarkRow(getApplication(), this.nodeKey, this.rowOrdinal, this.actionType, this.updateChanges, this.sliceId, null);
	
			getDocumentViewerActivity().setCurrentRequest(currentRequest);
		} catch (MSTRException e) {

			// On failure no current request is set on the activity; the error message goes to the
			// activity with the flag false.
			getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
		}
		
		// Runs after both the success and the failure path, so the flag is cleared whether or not
		// a request was sent.
		setNeedBackFromBackend(false);
	}

	/**
	 * @return the nodeKey
	 */
	public String getNodeKey() {
		return nodeKey;
	}

	/**
	 * @param nodeKey the nodeKey to set
	 */
	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	/**
	 * @return the rowOrdinal
	 */
	public int getRowOrdinal() {
		return rowOrdinal;
	}

	/**
	 * @param rowOrdinal the rowOrdinal to set
	 */
	public void setRowOrdinal(int rowOrdinal) {
		this.rowOrdinal = rowOrdinal;
	}

	/**
	 * @return the actionType
	 */
	public int getActionType() {
		return actionType;
	}

	/**
	 * @param actionType the actionType to set
	 */
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * @return the updateChanges
	 */
	public String getUpdateChanges() {
		return updateChanges;
	}

	/**
	 * @param updateChanges the updateChanges to set
	 */
	public void setUpdateChanges(String updateChanges) {
		this.updateChanges = updateChanges;
	}

	/**
	 * @return the sliceId
	 */
	public int getSliceId() {
		return sliceId;
	}

	/**
	 * @param sliceId the sliceId to set
	 */
	public void setSliceId(int sliceId) {
		this.sliceId = sliceId;
	}

}
