package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.HashMap;

/**
 * Manipulation that sorts a visualization by the given control key, sort type, id and form id.
 * isAsc picks the direction.
 */
public class VizSortManipulation extends Manipulation {
	private String controlKey;
	private int sortType;
	private String id;
	private String formId;
	private boolean isAsc;
	
	public VizSortManipulation(String controlKey, int sortType, String id,
			String formId, boolean isAsc, HashMap<String, Object> eventInfo,
			IViewerController sendingController, Runnable completionRunnable) {
		super(EnumManipulationType.ManipulationVizSort, eventInfo, sendingController, completionRunnable);
		this.controlKey = controlKey;
		this.sortType = sortType;
		this.id = id;
		this.formId = formId;
		this.isAsc = isAsc;
	}

	@Override
	public void execute() {
		super.execute();
		// call communication method in RequestHelper and set currentRequest
		DocumentViewerActivity.PartialUpdateCallback callback = createAndSetPartialUpdateCallback();
		try {
			String currentRequest = RequestHelper.sortViz(getApplication(), this.controlKey, this.sortType, this.id, this.formId, this.isAsc, callback);
			
			getDocumentViewerActivity().setCurrentRequest(currentRequest);
		} catch (MSTRException e) {
			// On failure no current request is set. Unlike TransactionMarkRowManipulation, this
			// method never calls setNeedBackFromBackend.
			getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
		}
	}

	/**
	 * @return the controlKey
	 */
	public String getControlKey() {
		return controlKey;
	}

	/**
	 * @param controlKey the controlKey to set
	 */
	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}

	/**
	 * @return the sortType
	 */
	public int getSortType() {
		return sortType;
	}

	/**
	 * @param sortType the sortType to set
	 */
	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the formId
	 */
	public String getFormId() {
		return formId;
	}

	/**
	 * @param formId the formId to set
	 */
	public void setFormId(String formId) {
		this.formId = formId;
	}

	/**
	 * @return the isAsc
	 */
	public boolean isAsc() {
		return isAsc;
	}

	/**
	 * @param isAsc the isAsc to set
	 */
	public void setAsc(boolean isAsc) {
		this.isAsc = isAsc;
	}

}
