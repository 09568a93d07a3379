/*
 * Applies a selection made on a grid by sending the selector key context, target keys, control key
 * and selected elements to RequestHelper.applyGridSelectorAction with a partial-update callback.
 * Callers can pass these strings directly, or pass an RWSelectorParameter, whose values are
 * unpacked by delegating to the first constructor. When the parameter names a target info window,
 * that window's key is also registered as an additional key to update. The returned request id
 * becomes the activity's current request, and an MSTRException is reported as a document execution
 * failure.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridSelectionManipulation extends Manipulation {
    private String selectorKeyContext;
    private String targetKeys;
    private String controlKey;
    private String selectedElements;

    public GridSelectionManipulation(String selectorKeyContext,
            String targetKeys,
            String controlKey,
            String selectedElements,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationGridSelection, eventInfo, sendingController, completionRunnable);

        this.selectorKeyContext = selectorKeyContext;
        this.targetKeys = targetKeys;
        this.controlKey = controlKey;
        this.selectedElements = selectedElements;
    }

    /**
     * paras must be non-null, because its getters are called in the delegation before any check.
     */
    public GridSelectionManipulation(RWSelectorParameter paras,
            String selectedElements,
            HashMap<String, Object> eventInfo,
            IViewerController sendingController,
            Runnable completionRunnable) {
        this(paras.getKeyContext(),
                paras.getTargetKeys(),
                paras.getControlKey(),
                selectedElements,
                eventInfo,
                sendingController,
                completionRunnable);

        // With no info window target, no additional keys are set here, so whatever the base class
        // holds by default stays in place.
        if (paras.getTargetInfoWindowKey() != null) {
            // Exactly one key is added, so the list is sized for one entry.
            List<String> lAdditionalUdpKeys = new ArrayList<String>(1);
            lAdditionalUdpKeys.add(paras.getTargetInfoWindowKey());
            this.setAddtionalKeysToUpdate(lAdditionalUdpKeys);
        }

    }

    @Override
    public void execute() {
        super.execute();

        DocumentViewerActivity.PartialUpdateCallback callback = this.createAndSetPartialUpdateCallback();
        try {
            // selectedElements is passed as a single string; this class neither splits nor
            // validates it.
            String requestId = RequestHelper.applyGridSelectorAction(getApplication(), this.selectorKeyContext,
                    this.targetKeys, this.controlKey, this.selectedElements, callback);
            getDocumentViewerActivity().setCurrentRequest(requestId);
        }
        catch (MSTRException e) {
            // The failure is reported and no current request is set, because setCurrentRequest is
            // skipped when the call throws.
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
        }

    }

    public String getSelectorKeyContext() {
        return selectorKeyContext;
    }

    public void setSelectorKeyContext(String selectorKeyContext) {
        this.selectorKeyContext = selectorKeyContext;
    }

    public String getTargetKeys() {
        return targetKeys;
    }

    public void setTargetKeys(String targetKeys) {
        this.targetKeys = targetKeys;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getSelectedElements() {
        return selectedElements;
    }

    public void setSelectedElements(String selectedElements) {
        this.selectedElements = selectedElements;
    }

}
