/*
 * Asks the backend to re-apply the document's current layout by sending that layout's definition
 * and key through RequestHelper.setLayoutElements, with a partial-update callback from the base
 * class. If the request throws, the activity is told that document execution failed; otherwise the
 * returned request id becomes the activity's current request.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;

import java.util.HashMap;

public class DocumentViewChangeManipulation extends Manipulation {

    public DocumentViewChangeManipulation(
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationDocumentViewChange, eventInfo, sendingController, completionRunnable);
    }

    @Override
    public void execute() {
        super.execute();

        DocumentViewerActivity lActivity = getDocumentViewerActivity();
        RWDocModel lDocModel = getDocModel();
        String lCurrentRequest = null;
        // The callback is created and registered on this manipulation before the request is built,
        // because RequestHelper needs it as an argument.
        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();
        try {
            // The layout definition is looked up with the doc model's current layout key, and that
            // same key is sent with it, so both refer to one layout.
            lCurrentRequest = RequestHelper.setLayoutElements(lActivity,
                    getApplication(),
                    (RWLayoutDef) LayoutContainerViewerController.getLayoutViaKey(lDocModel, lDocModel.getCurrentLayoutKey())
                            .getNodeDef(),
                    lDocModel.getCurrentLayoutKey(),
                    callback,
                    true, true, null,
                    getCurrentDocFragment().getProject());
        }
        catch (MSTRException e) {
            lActivity.onDocumentExecutionFailed(e.getMessage(), false);
        }

        // lCurrentRequest is still null when setLayoutElements threw or returned null; in both
        // cases the activity's current request is left as it was.
        if (lCurrentRequest != null) {
            lActivity.setCurrentRequest(lCurrentRequest);
        }
    }
}
