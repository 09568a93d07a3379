/*
 * Sorts a grid, or clears its sort, on the backend according to sortCode. The value -1 clears the
 * sort for the control key, 0 sorts ascending and 1 sorts descending, and both sort cases send the
 * same unit id, form id, axis, ordinal and unit index. A non-empty request id becomes the
 * activity's current request, and an MSTRException is reported as a document execution failure.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.HashMap;

public class GridSortManipulation extends Manipulation {
    /**
     * These three values are the only ones that match a case in execute; any other sortCode sends
     * no request.
     */
    public static final int GRID_SORT_UNSORTED = -1;
    public static final int GRID_SORT_ASC = 0;
    public static final int GRID_SORT_DESC = 1;

    private String controlKey;
    private String id;
    private String formId;
    private int axis;
    private int ordinal;
    /**
     * axis, ordinal and unitindex are only used by sortGrid and have no accessors, so they are
     * fixed once constructed.
     */
    private int unitindex;
    private int sortCode;

    public GridSortManipulation(String controlKey,
            String id,
            String formId,
            int axis,
            int ordinal,
            int unitindex,
            int sortCode,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationGridSort, eventInfo, sendingController, completionRunnable);
        this.controlKey = controlKey;
        this.id = id;
        this.formId = formId;
        this.axis = axis;
        this.ordinal = ordinal;
        this.unitindex = unitindex;
        this.sortCode = sortCode;
    }

    @Override
    public void execute() {
        super.execute();

        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();
        try {
            // requestId starts empty, so a sortCode such as 2 falls through the switch, and the
            // check below then skips setCurrentRequest.
            String requestId = "";
            switch (this.sortCode) {
                case GRID_SORT_UNSORTED:
                    // Clearing a sort sends only the control key; id, formId and the position
                    // values are ignored.
                    requestId = RequestHelper.clearGridSort(getApplication(), this.controlKey, callback);
                    break;
                case GRID_SORT_ASC:
                    // For sortCode 0 the boolean is true and for sortCode 1 it is false; all other
                    // arguments are the same in both calls.
                    requestId = RequestHelper.sortGrid(getApplication(), this.controlKey, this.id, this.formId,
                            this.axis, this.ordinal, this.unitindex, true, callback);
                    break;
                case GRID_SORT_DESC:
                    requestId = RequestHelper.sortGrid(getApplication(), this.controlKey, this.id, this.formId,
                            this.axis, this.ordinal, this.unitindex, false, callback);
                    break;
            }
            // A null or empty id from RequestHelper is not stored, so the previous current request
            // stays in place.
            if (requestId != null && !requestId.isEmpty()) {
                getDocumentViewerActivity().setCurrentRequest(requestId);
            }
        }
        catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
        }

    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public int getSortCode() {
        return sortCode;
    }

    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }
}
