/*
 * Applies a user's pick on a selector control to the open document. For a panel stack selector,
 * execute switches the panel locally, marks it for local partial update when it is already loaded,
 * and sends the panel request either at once on the UI thread or after a cache and model cleanup
 * step. For any other selector it sends an element request, or an expression request for metric
 * condition selectors. The flags and start time set during execute are read back through getters,
 * and a list of cached panel controllers can be attached from outside and searched by slice id.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.EnumDSSXMLRWControlType;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.PanelViewerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectorSelectionManipulation extends Manipulation {

    /**
     * Taken from the selector's node definition in the constructor; execute and
     * getRelatedPanelStackKey both read it, so replacing it through setSelectorDef changes how
     * both behave.
     */
    private RWSelectorDef selectorDef;

    /**
     * For a panel stack this is looked up as a panel node key under the selector's parent layout;
     * otherwise it goes unchanged into the element or expression request.
     */
    private String newSelection;

    /**
     * Both flags stay false until execute runs, and the default branch sets them back to false.
     */
    private boolean isTargetPanelStack;

    private boolean needNewlyRenderPanel;

    private RWSelector            selector;

    /**
     * Wall-clock milliseconds taken at the start of execute; zero before execute runs.
     */
    private long                  manipulationStartTime;

    /**
     * Null until setCachedPanelViewerControllers is called; getCachePanelOfSliceId treats null
     * like an empty list.
     */
    private List<PanelViewerController>  cachedPanelViewerControllers;

    public SelectorSelectionManipulation(RWSelector selector, String newSelection, HashMap<String, Object> userInfo, IViewerController sendingController, Runnable completionRunnable){
        super(EnumManipulationType.ManipulationSelectorSelection, userInfo, sendingController, completionRunnable);
        this.selector = selector;
        // The cast requires the selector's node definition to be an RWSelectorDef, or a
        // ClassCastException is thrown here.
        selectorDef = (RWSelectorDef) selector.getNodeDef();
        this.newSelection = newSelection;
        isTargetPanelStack = false;
        needNewlyRenderPanel = false;
    }

    @Override
    public void execute(){
        super.execute();

        final DocumentViewerActivity lActivity = getDocumentViewerActivity();
        // eventInfo comes from the base class and may be null, so an empty map is created to keep
        // the LOCAL_PU_KEYS put below from failing.
        if(eventInfo == null) eventInfo = new HashMap<String, Object>();

        manipulationStartTime = System.currentTimeMillis();

        // The callback is created before the switch so that every request helper below receives
        // it.
        final DocumentViewerActivity.PartialUpdateCallback callback = createAndSetPartialUpdateCallback();

        final RWDocModel lDocModel = getDocModel();

        final MstrApplication lMyApp = getApplication();

         try {
                switch (selectorDef.getControlType()) {
                    case EnumDSSXMLRWControlType.DssXmlRWControlTypePanelStack:
                        isTargetPanelStack = true;
                        final String lParentLayoutKey = selector.getParentLayoutKey();
                        // A null lookup result is allowed here; it makes the target count as not
                        // loaded.
                        RWPanelDef selectedNodeDef = (RWPanelDef) lDocModel.getDefinition().getNodeDef(newSelection, lParentLayoutKey);

                        // For example, a missing definition gives false, so needNewlyRenderPanel
                        // becomes true and no local keys are recorded.
                        final boolean isTargetLoaded = selectedNodeDef != null && selectedNodeDef.isLoaded();
                        // The last argument is true exactly when the panel is not yet loaded; the
                        // returned key is what goes into LOCAL_PU_KEYS below.
                        final String controllerKey = commander.setCurrentPanelLocally(lDocModel, selectedNodeDef, lParentLayoutKey, null, !isTargetLoaded);

                        if(isTargetLoaded){
                            needNewlyRenderPanel = false;
                            ArrayList<String> keys = new ArrayList<String>(1);
                            keys.add(controllerKey);
                            eventInfo.put("LOCAL_PU_KEYS", keys);
                        } else needNewlyRenderPanel = true;

                        // This must come after the branch above because it reads the
                        // needNewlyRenderPanel value just decided.
                        SwitchPanelManipulation.setPanelPreviewsIfNeed(this, selectedNodeDef, needNewlyRenderPanel);

                        // Sends the panel selector request and records a non-null request id on
                        // the activity; an MSTRException is reported to the activity here instead
                        // of reaching the outer catch.
                        Runnable lRunnable = new Runnable(){
                            @Override
                            public void run(){
                                try {
                                    String currentRequest = RequestHelper.setPanelSelectorElements(lMyApp, selectorDef, newSelection, callback, isTargetLoaded);
                                    if(null != currentRequest){
                                        lActivity.setCurrentRequest(currentRequest);
                                    }
                                } catch (MSTRException e) {
                                    lActivity.onDocumentExecutionFailed(e.getMessage(), false);
                                }
                            }
                        };
                        // An unloaded panel sends its request only after the cleanup helper runs,
                        // because that helper is handed the runnable; a loaded panel posts the
                        // request to the UI thread directly.
                        if(needNewlyRenderPanel){
                            SwitchPanelManipulation.clearPanelCacheAndModelIfMemoryIsLow(this, sendingController, selectedNodeDef, lRunnable);
                        }else{
                            lActivity.runOnUiThread(lRunnable);
                        }

                        break;
                    default:
                        isTargetPanelStack = false;
                        needNewlyRenderPanel = false;
                        String lCurrentRequest = null;
                        // Metric condition selectors send an expression request; every other
                        // non-panel selector sends an element request.
                        if (selectorDef.isMetricConditionSelector()) {
                            lCurrentRequest = (RequestHelper.setDocSelectorExpression(lMyApp, selectorDef, newSelection, callback));
                        } else {
                            lCurrentRequest = (RequestHelper.setDocSelectorElements(lMyApp, selectorDef, newSelection, callback));
                        }
                        if(null != lCurrentRequest){
                            lActivity.setCurrentRequest(lCurrentRequest);
                        }
                         break;
                }
        } catch (MSTRException e1) {
            lActivity.onDocumentExecutionFailed(e1.getMessage(), false);
        }

    }

    public RWSelectorDef getSelectorDef() {
        return selectorDef;
    }

    public void setSelectorDef(RWSelectorDef selectorDef) {
        this.selectorDef = selectorDef;
    }

    public String getNewSelection() {
        return newSelection;
    }

    public void setNewSelection(String newSelection) {
        this.newSelection = newSelection;
    }

    public boolean isTargetPanelStack() {
        return isTargetPanelStack;
    }

    public boolean needNewlyRenderPanel(){
        return needNewlyRenderPanel;
    }

    public long getManipulationStartTime() {
        return manipulationStartTime;
    }

    public void setCachedPanelViewerControllers(List<PanelViewerController> iCachedPanelViewerControllers){
        cachedPanelViewerControllers = iCachedPanelViewerControllers;
    }

    public List<PanelViewerController> getCachePanelViewerController () {
        return cachedPanelViewerControllers;
    }

    /**
     * Scans the whole list and skips controllers with no node; when several share the slice id the
     * last one wins, and the result is null for a null or empty list or when nothing matches.
     */
    public PanelViewerController getCachePanelOfSliceId (int iSliceId) {
        PanelViewerController lPanelViewerController = null;
        for (int i=0; cachedPanelViewerControllers != null && i < cachedPanelViewerControllers.size(); i++) {
            PanelViewerController lChild = cachedPanelViewerControllers.get(i);
            if ((lChild.getRwNode() != null) && lChild.getRwNode().getSliceId() == iSliceId) {
                lPanelViewerController = lChild;
            }
        }

        return lPanelViewerController;
    }

    /**
     * Returns an empty string for any selector that is not a panel stack selector, or whose
     * selected panel has no definition. Otherwise returns the parent key of the selected panel.
     */
    public String getRelatedPanelStackKey() {
        String lKey = "";
        RWDocModel lDocModel = getDocModel();

        if(selectorDef.getControlType() == EnumDSSXMLRWControlType.DssXmlRWControlTypePanelStack){
            // Repeats the same definition lookup that execute uses for panel stacks, so both
            // resolve the same panel for the same selection.
            RWPanelDef selectedNodeDef = (RWPanelDef)lDocModel.getDefinition().getNodeDef(newSelection, selector.getParentLayoutKey());
            if(selectedNodeDef != null){
                lKey = selectedNodeDef.getParentKey();
            }
        }

        return lKey;
    }
}
