/*
 * Sends a new group-by selection to the backend with RequestHelper.setGroupByElements, passing
 * isCurrentLayout through unchanged. After the reply arrives, beforeUpdateControllers and
 * getKeysAndControllersToUpdate each read the doc model's update group-by key. The first writes
 * that key into the event info under RENDER_GROUPBY_PARENT_KEY, and the second adds it to the keys
 * to update. Both do this only when a doc model exists, backend data was received and the base
 * flag asks for keys to be read from the doc model. The groupBys value is only stored and
 * returned, and execute does not use it.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupBySelectionManipulation extends Manipulation {
    private RWGroupBys groupBys;
    private String newGroupBySelection;
    private boolean isCurrentLayout;

    /**
     * Reset to null at the start of both hooks, so it holds the value computed by whichever hook
     * ran last; getRenderNodeParentKey exposes it.
     */
    private String renderNodeParentKey;

    public GroupBySelectionManipulation(RWGroupBys currentGroupBy,
            String newGroupBySelection,
            boolean isCurrentLayout,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationGroupBySelection, eventInfo, sendingController, completionRunnable);
        this.groupBys = currentGroupBy;
        this.newGroupBySelection = newGroupBySelection;
        this.isCurrentLayout = isCurrentLayout;
    }

    @Override
    public void execute() {
        super.execute();

        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();

        try {
            String requestId = RequestHelper.setGroupByElements(getDocumentViewerActivity(), getApplication(),
                    getDocModel(), newGroupBySelection, callback, isCurrentLayout);
            getDocumentViewerActivity().setCurrentRequest(requestId);
        }
        catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
        }
    }

    @Override
    public void beforeUpdateControllers(HashMap<String, Object> eventInfo) {
        super.beforeUpdateControllers(eventInfo);

        // lEventInfo is the caller's map itself, so the put below changes that map in place, and
        // it must not be null when a key is found.
        HashMap<String, Object> lEventInfo = eventInfo;

        RWDocModel lDocModel = getDocModel();
        boolean isDataReceived = hasDataFromBackend();
        boolean needReadPuKeys = needReadPartialUpdateKeysFromDocModel;

        this.renderNodeParentKey = null;
        if (lDocModel != null && isDataReceived && needReadPuKeys) {
            this.renderNodeParentKey = lDocModel.getUpdateGBKey();
        }
        // An empty key is handled like null: nothing is written into the event info.
        if (this.renderNodeParentKey != null && this.renderNodeParentKey.length() > 0) {
            lEventInfo.put(
                    "RENDER_GROUPBY_PARENT_KEY",
                    this.renderNodeParentKey);
        }
    }

    @Override
    public KeysAndControllers getKeysAndControllersToUpdate(HashMap<String, Object> eventInfo) {
        KeysAndControllers lKeysAndControllers = super.getKeysAndControllersToUpdate(eventInfo);

        RWDocModel lDocModel = getDocModel();
        boolean isDataReceived = hasDataFromBackend();
        boolean needReadPuKeys = needReadPartialUpdateKeysFromDocModel;

        this.renderNodeParentKey = null;
        if (lDocModel != null && isDataReceived && needReadPuKeys) {
            this.renderNodeParentKey = lDocModel.getUpdateGBKey();
        }
        if (this.renderNodeParentKey != null && this.renderNodeParentKey.length() > 0) {
            // The base class may return null, so a new holder is created only when there is a key
            // to add.
            if (lKeysAndControllers == null) {
                lKeysAndControllers = new KeysAndControllers();
            }
            List<String> puKeys = lKeysAndControllers.keys;
            // When the holder has no key list, a new list is built here and attached below;
            // otherwise the existing list is changed in place.
            if (puKeys == null) {
                puKeys = new ArrayList<String>();
            }
            // This prevents duplicates: with keys [a] and update key g the list becomes [a, g],
            // and a second call leaves it as [a, g].
            if (!puKeys.contains(this.renderNodeParentKey)) {
                puKeys.add(this.renderNodeParentKey);
            }
            // The list is assigned only when it was newly created, because an existing list was
            // already changed in place.
            if (lKeysAndControllers.keys == null) {
                lKeysAndControllers.keys = puKeys;
            }
        }

        return lKeysAndControllers;
    }

    public RWGroupBys getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(RWGroupBys groupBys) {
        this.groupBys = groupBys;
    }

    public String getNewGroupBySelection() {
        return newGroupBySelection;
    }

    public void setNewGroupBySelection(String newGroupBySelection) {
        this.newGroupBySelection = newGroupBySelection;
    }

    public boolean isCurrentLayout() {
        return isCurrentLayout;
    }

    public void setCurrentLayout(boolean isCurrentLayout) {
        this.isCurrentLayout = isCurrentLayout;
    }

    public String getRenderNodeParentKey() {
        return renderNodeParentKey;
    }

}
