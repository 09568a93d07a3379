/*
 * Sends a multi-document selection to the backend as a manipulation and hands the response to a
 * partial-update callback. execute builds that callback bound to this manipulation and passes it,
 * with the selection flag and selector string, to the request helper. It then stores the returned
 * request on the activity. If an MSTRException is thrown, it reports an execution failure to the
 * activity instead.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.HashMap;

public class MultiDocSelectionManipulation extends Manipulation{
    private boolean multiSelection;
    private String selectorObjects;
    
    
    public MultiDocSelectionManipulation(boolean multiSelection, String selectorObjects, HashMap<String,Object> eventInfo, IViewerController sendingController, Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationMultiDocSelection, eventInfo, sendingController, completionRunnable);
        this.multiSelection = multiSelection;
        this.selectorObjects = selectorObjects;
    }
    
    @Override
    public void execute() {
        super.execute();
        // Creating the callback also sets needBackFromBackend to true. It must happen before the
        // request is made, because the request helper needs the callback to deliver the response
        // to.
        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();

        try{
            String currentRequest = RequestHelper.applyMultiDocSelection(getApplication(), this.multiSelection, this.selectorObjects, callback);
            getDocumentViewerActivity().setCurrentRequest(currentRequest);
        }
        catch( MSTRException e ){
            DocumentViewerActivity lActivity = getDocumentViewerActivity();
            lActivity.onDocumentExecutionFailed(e.getMessage(), false);
        }
    }

    public boolean isMultiSelection() {
        return multiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    public String getSelectorObjects() {
        return selectorObjects;
    }

    public void setSelectorObjects(String selectorObjects) {
        this.selectorObjects = selectorObjects;
    }
}
