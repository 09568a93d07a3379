/*
 * Sends a drill request for the selected grid elements and, when the drill leaves the current
 * document, hands the backend reply to the activity as a drill-anywhere result instead of
 * partially updating the doc model. execute picks one of three RequestHelper calls: gridDrillDown
 * for report fragments, docDrillWithin for within drills in a document, and rwGridDrillToReport
 * otherwise. shouldCallDrillDown is set in execute and read later by manipulationBackendReady and
 * needPartialUpdateDocModel, so execute must run first. A null drill path or element list makes
 * execute a no-op that asks for neither a backend reply nor controller updates.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;

import java.util.HashMap;
import java.util.List;

public class DrillDownManipulation extends Manipulation {
    private RWDrillPath drillPath;
    private List<String> drillElements;
    private String gridNodeKey;
    /**
     * Becomes true only when execute sees a drill path that is not within; it stays false for
     * within drills and for the early-return case.
     */
    private boolean shouldCallDrillDown = false;

    public DrillDownManipulation(
            RWDrillPath drillPath,
            List<String> drillElements,
            String gridNodeKey,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationDrillDown, eventInfo, sendingController, completionRunnable);

        this.drillPath = drillPath;
        this.drillElements = drillElements;
        this.gridNodeKey = gridNodeKey;
    }

    @Override
    public void execute() {
        super.execute();

        // Both values are needed for every request variant, so without them the manipulation turns
        // off controller updates and the backend wait, then stops.
        if (drillPath == null || drillElements == null) {
            setNeedUpdateViewerControllers(false);
            setNeedBackFromBackend(false);

            return;
        }

        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();

        DocumentFragment lFragment = getCurrentDocFragment();
        DocumentViewerActivity lActivity = getDocumentViewerActivity();
        String lCurrentRequest;
        try {
            // This check runs before the report branch, so a report drill whose path is not within
            // still skips controller updates and still routes its reply to onDrillAnywhere.
            if (!drillPath.isIsWithin()) {
                setNeedUpdateViewerControllers(false);
                shouldCallDrillDown = true;
                // A drill outside the current document keeps user actions disabled when this manipulation completes.
                setEnableUserActionWhenComplete(false);
            }
            // Report fragments always use gridDrillDown, whatever isIsWithin returns, and send no
            // grid node key.
            if (lFragment.isReport()) {
                lCurrentRequest = RequestHelper.gridDrillDown(getApplication(),
                        drillPath,
                        lActivity.getMessageID(),
                        drillElements,
                        lActivity.getProject(),
                        callback);
            }
            else {
                if (drillPath.isIsWithin()) {
                    lCurrentRequest = RequestHelper.docDrillWithin(getApplication(),
                            drillPath,
                            lActivity.getMessageID(),
                            drillElements,
                            gridNodeKey,
                            lActivity.getProject(),
                            callback);
                }
                else {
                    //get groupbys before changing the doc model
                    String groupByElements = null;
                    // groupByElements stays null when the root controller has no group-by
                    // controller, and null is then passed to rwGridDrillToReport.
                    if (getCommander().getRootViewerController().getGroupbyViewerController() != null) {
                        groupByElements = getCommander()
                                .getRootViewerController()
                                .getGroupbyViewerController()
                                .getModelSelectedGroupByUnitsString();
                    }

                    lCurrentRequest = RequestHelper.rwGridDrillToReport(MstrApplication.getInstance(),
                            drillPath,
                            lActivity.getMessageID(),
                            drillElements,
                            gridNodeKey,
                            groupByElements,
                            lActivity.getProject(),
                            callback);
                }

            }
            // This runs only when no MSTRException was thrown, so a failed request never becomes
            // the current request.
            lActivity.setCurrentRequest(lCurrentRequest);
        }
        catch (MSTRException e) {
            // Failures here go to onRequestFailed, not to the onDocumentExecutionFailed used by
            // the other manipulations.
            lActivity.onRequestFailed(e.getMessage(), false);
        }

    }

    @Override
    public void manipulationBackendReady() {
        super.manipulationBackendReady();

        // Only a successful, non-within drill with backend data goes on; within drills are applied
        // through the normal partial update instead.
        if (isFailed() || !hasDataFromBackend() || !shouldCallDrillDown) {
            return;
        }

        // optString returns an empty string when "id" is absent, and pendingDocument defaults to
        // 0; the whole reply is passed on again as a JSON string.
        String messageID = jsonObjectFromBackend.optString("id");
        getDocumentViewerActivity().onDrillAnywhere(
                messageID,
                jsonObjectFromBackend.toString(),
                jsonObjectFromBackend.optInt("pendingDocument", 0)
        );

    }

    /**
     * Drill down without "within" behavior goes to a new docModel, so the doc model is not partially updated.
     *
     * @return true only if it's a "within" drill.
     */
    @Override
    public boolean needPartialUpdateDocModel() {
        return !shouldCallDrillDown;
    }

    public RWDrillPath getDrillPath() {
        return drillPath;
    }

    public void setDrillPath(RWDrillPath drillPath) {
        this.drillPath = drillPath;
    }

    public List<String> getDrillElements() {
        return drillElements;
    }

    public void setDrillElements(List<String> drillElements) {
        this.drillElements = drillElements;
    }

    public String getGridNodeKey() {
        return gridNodeKey;
    }

    public void setGridNodeKey(String gridNodeKey) {
        this.gridNodeKey = gridNodeKey;
    }
}
