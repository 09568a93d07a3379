/*
 * Applies a selection made on a graph by sending the selector key context, control key, slice id
 * and x and y values to RequestHelper.applyGraphSelectorAction, together with a partial-update
 * callback from the base class. The returned request id becomes the activity's current request. An
 * MSTRException is reported as a document execution failure instead. controlKey is fixed at
 * construction, while the other values have setters that only matter if they are called before
 * execute.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.HashMap;

public class GraphSelectionManipulation extends Manipulation {
    private String selectorKeyContext;
    private String controlKey;
    /**
     * sliceID, x and y are forwarded unchanged; nothing here checks their range.
     */
    private int sliceID;
    private int x;
    private int y;

    public GraphSelectionManipulation(
            String selectorKeyContext,
            String controlKey,
            int sliceID,
            int x,
            int y,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationGraphSelection, eventInfo, sendingController, completionRunnable);

        this.selectorKeyContext = selectorKeyContext;
        this.controlKey = controlKey;
        this.sliceID = sliceID;
        this.x = x;
        this.y = y;
    }

    @Override
    public void execute() {
        super.execute();

        // The callback has to exist before the request is built, because it is passed to
        // RequestHelper.
        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();
        try {
            String requestId = RequestHelper.applyGraphSelectorAction(getApplication(), this.selectorKeyContext,
                    this.controlKey, this.sliceID, this.x, this.y, callback);
            // The returned id is stored without a null or empty check, unlike in the grid sort
            // manipulation.
            getDocumentViewerActivity().setCurrentRequest(requestId);
        }
        catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
        }
    }

    public String getSelectorKeyContext() {
        return selectorKeyContext;
    }

    public void setSelectorKeyContext(String selectorKeyContext) {
        this.selectorKeyContext = selectorKeyContext;
    }

    public int getSliceID() {
        return sliceID;
    }

    public void setSliceID(int sliceID) {
        this.sliceID = sliceID;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
