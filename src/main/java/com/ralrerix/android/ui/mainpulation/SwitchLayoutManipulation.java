/*
 * Switches the document to another layout. execute first decides whether the target layout can be
 * shown from loaded data; a group-by selection carried over from the current layout forces a
 * reload and clears the target's model. It builds a request runnable and then takes one of three
 * paths: a local switch whose container controller is queued for partial update, either loaded or
 * not, or a whole-document render with the new key set as current. Each path registers a
 * backend-ready runnable and then calls clearLayoutCacheAndModelIfMemory, which sends the request
 * on the UI thread only after its background cleanup has finished. Cached layout values found
 * during cleanup are stored on the manipulation for later reads.
 */
package com.ralrerix.android.ui.mainpulation;

import android.os.AsyncTask;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWView;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.stability.MemoryInfoUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.GroupbyViewerController;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchLayoutManipulation extends Manipulation {

    /**
     * Its group-bys are compared with the current layout's in getGBSelectionToApply, and its model
     * is cleared when a selection is carried over.
     */
    private RWLayout layout;
    private String   newLayoutKey;
    private boolean isToRenderWholeDocument;
    /**
     * Stays -1 until execute records the start time.
     */
    private long manipulationStartTime=-1;
    /**
     * Set only by the background cleanup when memory is short and the container held a cache entry
     * for the new layout key.
     */
    private LayoutContainerViewerController.CachedLayoutValues cachedLayoutValues;

    public SwitchLayoutManipulation(RWLayout layout, String newLayoutKey, Boolean isToRenderWholeDocument, HashMap<String, Object> eventinfo,IViewerController sendingController, Runnable completionRunnable) {
        super(EnumManipulationType.ManipulationSwitchLayout, eventinfo,sendingController, completionRunnable);
        this.layout = layout;
        this.newLayoutKey = newLayoutKey;
        // The Boolean argument is unboxed here, so a null value throws a NullPointerException.
        this.isToRenderWholeDocument = isToRenderWholeDocument;
    }

    @Override
    public void execute(){

        super.execute();
        final RWLayoutDef layoutDef = (RWLayoutDef)layout.getNodeDef();

        if(eventInfo == null) eventInfo = new HashMap<String, Object>();

        setNeedReadPartialUpdateKeysFromDocModel(false);
        manipulationStartTime = System.currentTimeMillis();
        final DocumentViewerActivity.PartialUpdateCallback callback = createAndSetPartialUpdateCallback();
        // True only when the document defines more than one view; the value goes into the layout
        // request.
        final boolean resetView = needChangeView();

        final String groupbySelectionToApply = getGBSelectionToApply();
        boolean isTargetLoaded = false;
        // For example, if the current layout groups by "X" and the target layout by "Y", the
        // selection is "X", the target model is cleared, and the request is sent with the loaded
        // flag false.
        if(groupbySelectionToApply != null && groupbySelectionToApply.length() > 0) {
            getLayout().clearLayoutModel();
            isTargetLoaded = false;
        }
        else if(layoutDef != null && layoutDef.isLoaded())
            isTargetLoaded = true;

        // This is a final copy because the anonymous runnables below cannot capture the non-final
        // local variable.
        final boolean Isloaded = isTargetLoaded;

        // Builds the layout request from the loaded flag, the view reset, the carried group-by
        // selection and the current fragment's project, and stores the returned request on the
        // activity; an MSTRException is reported as a document failure.
        Runnable lRequestRunnable = new Runnable(){
            
            @Override
            public void run() {
                try {
                    String currentRequest = RequestHelper.setLayoutElements(getDocumentViewerActivity(), getApplication(), layoutDef, newLayoutKey, callback,Isloaded, resetView, groupbySelectionToApply, getCurrentDocFragment().getProject());
                    getDocumentViewerActivity().setCurrentRequest(currentRequest);
                } catch (MSTRException e) {
                    getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
                }
            }
        };

        if(!isToRenderWholeDocument) {

            ArrayList<IViewerController> lControllerList = new ArrayList<IViewerController>();

            // The local switch returns the layout container controller, which becomes the only
            // entry under LOCAL_PU_CONTROLLERS.
            LayoutContainerViewerController layoutContainer = getCommander().setCurrentLayoutLocally(getDocModel(), layoutDef, eventInfo);
            lControllerList.add(layoutContainer);
            eventInfo.put("LOCAL_PU_CONTROLLERS", lControllerList);

            if(Isloaded) {
                // Does nothing once backend data has arrived; otherwise it refreshes the action
                // bar for the current fragment.
                Runnable lRunnable = new Runnable(){
                    @Override
                    public void run(){
                        if(hasDataFromBackend){
                            return;
                        }
                        getDocumentViewerActivity().updateActionbar(getCurrentDocFragment());
                        RWLayout layoutNode = LayoutContainerViewerController.getLayoutViaKey(getDocModel(), newLayoutKey);
                        RWGroupBys bys = layoutNode == null ? null : layoutNode.getGroupBys();
                        if(null == bys || bys.getSize() <= 0 || bys.hasBuiltPageByTree()){
                            return;
                        }
                    }
                };
                setBackendReadyRunnable(lRunnable);
                clearLayoutCacheAndModelIfMemory(this, layoutDef,lRequestRunnable);
            } else {
                // When the target is not loaded, an empty backend-ready runnable is registered.
                Runnable lRunnable = new Runnable(){
                    @Override
                    public void run(){

                    }
                };
                setBackendReadyRunnable(lRunnable);
                clearLayoutCacheAndModelIfMemory(this, layoutDef,lRequestRunnable);
            }
        } else {
            // Does nothing when the activity or document model is gone; otherwise it renders the
            // whole document for the current fragment.
            Runnable lRunnable = new Runnable() {
                @Override
                public void run() {
                    DocumentViewerActivity lActivity = getDocumentViewerActivity();
                    if(null == lActivity || getDocModel() == null){
                        return;
                    }
                    if (hasDataFromBackend()) {
                    }
                    getDocumentViewerActivity().renderDocument(getCurrentDocFragment());
                }
            };

            setBackendReadyRunnable(lRunnable);
            // The new key is made current before the request is sent; this step is skipped when
            // there is no document model.
            if(getDocModel() != null) {
                getDocModel().setCurrentLayoutKey(layoutDef.getNodeKey());
            }
            clearLayoutCacheAndModelIfMemory(this, layoutDef,lRequestRunnable);
        }

    }

    /**
     * When the device reports enough memory for caching, the background step returns null and
     * clears nothing. Otherwise it moves the target layout's cached values onto the manipulation
     * and removes that entry, clears all layout caches and every non-current layout model, and
     * requests garbage collection. onPostExecute then removes the previously displayed layout if a
     * container was found and posts the completion runnable, so the request always follows the
     * cleanup.
     */
    public static void clearLayoutCacheAndModelIfMemory(final SwitchLayoutManipulation iManipulation, final RWLayoutDef iNewLayout,final Runnable iCompletionRunnable){
        AsyncTask<Void, Void, LayoutContainerViewerController> lAsyncTask = new AsyncTask<Void, Void, LayoutContainerViewerController>(){
            @Override
            protected LayoutContainerViewerController doInBackground(Void... params){
                LayoutContainerViewerController lLayoutContainerViewerController = null;
                if(MemoryInfoUtils.HaveEnoughMemoryForCache(iManipulation.getDocumentViewerActivity())){
                    return lLayoutContainerViewerController; 
                }
                
                if(iManipulation.getCommander() != null) {
                    final RootViewerController lRootViewerController = iManipulation.getCommander().getRootViewerController();
                    if(lRootViewerController != null){
                        lLayoutContainerViewerController = lRootViewerController.getLayoutContainerViewerController();
                    }else{
                        lLayoutContainerViewerController = null;
                    }                    
                    if(null != lLayoutContainerViewerController){
                        String lNewLayoutKey = iNewLayout.getNodeKey();
                        LayoutContainerViewerController.CachedLayoutValues lLayoutCachedValues = lLayoutContainerViewerController.getCachedLayoutValues(lNewLayoutKey);
                        if(null != lLayoutCachedValues){
                            // The values are saved before the entry is removed and all caches are
                            // cleared, which leaves the manipulation holding the only reference
                            // obtained here.
                            iManipulation.setCachedLayoutVaues(lLayoutCachedValues);
                            lLayoutContainerViewerController.removeCachedLayout(lNewLayoutKey, false, false);
                        }
                    }
                    if(lRootViewerController != null){
                        lRootViewerController.clearAllLayoutCaches();
                    }
                }
                
                final RWDocModel lDocModel = iManipulation.getDocModel();
                if(lDocModel != null && lDocModel.getModelManager() != null){
                    lDocModel.getModelManager().clearAllNonCurrentLayoutModels();
                }
                // This is only a hint to the runtime, and collection is not guaranteed.
                System.gc();
                
                return lLayoutContainerViewerController;                
            }
            @Override
            protected void onPostExecute(LayoutContainerViewerController iLayoutContainerViewerController){
                if(null != iLayoutContainerViewerController){
                    iLayoutContainerViewerController.removePreviousDisplayingLayout(false);
                }
                if(null != iCompletionRunnable){
                    iManipulation.getDocumentViewerActivity().runOnUiThread(iCompletionRunnable);
                }
            }
        };
        lAsyncTask.execute(null,null);
        
    }

    public RWLayout getLayout() {
        return layout;
    }

    public void setLayout(RWLayout layout) {
        this.layout = layout;
    }

    public String getNewLayoutKey() {
        return newLayoutKey;
    }

    public void setNewLayoutKey(String newLayoutKey) {
        this.newLayoutKey = newLayoutKey;
    }

    public boolean isToRenderWholeDocument() {
        return isToRenderWholeDocument;
    }

    public void setToRenderWholeDocument(boolean isToRenderWholeDocument) {
        this.isToRenderWholeDocument = isToRenderWholeDocument;
    }


    /**
     * Returns false when there is no model or when the document has zero or one view.
     */
    private boolean needChangeView(){
        boolean needChange = false;
        if(getDocModel() != null){
            List<RWView> views = getDocModel().getDefinition().getDocumentViews();
            if(views != null && views.size() > 1)
                needChange = true;
        }

        return needChange;
    }

    public long getManipulationStartTime() {
        return manipulationStartTime;
    }

    public void setCachedLayoutVaues(LayoutContainerViewerController.CachedLayoutValues iCachedLayoutValues) {
        cachedLayoutValues = iCachedLayoutValues;
    }

    public LayoutContainerViewerController.CachedLayoutValues getCachedLayoutValues(){
        return cachedLayoutValues;
    }
    
    /**
     * Returns null when the layout or its group-bys are missing; otherwise it returns the selected
     * group-by units read from the node.
     */
    private String getLayoutGBSelection(RWLayout layout){
        String gBSelection = null;
        RWGroupBys gBsInLayout = layout == null ? null : layout.getGroupBys();
        if (gBsInLayout != null) {
            gBSelection = GroupbyViewerController.getSelectedGroupByUnitsFromNode(gBsInLayout, false);
        }
        return gBSelection;
    }
    
    /**
     * This reads the model's current layout key before execute changes it, so the previous layout
     * here is the one being left.
     */
    private String getGBSelectionToApply(){
        final RWDocModel docModel = getDocModel();
        String selectionToApply = null;   
        DocumentFragment docFragment = getCurrentDocFragment();
        boolean hasCarryOverGB = docFragment != null && docFragment.hasCarryOverGroupBy();
        if(docModel != null && (docModel.isApplayGBtoAllLayouts() || hasCarryOverGB)) {            
            final String currentLayoutKey = (docModel == null) ? null : getDocModel().getCurrentLayoutKey();
            final RWLayout lPreviousLayout = LayoutContainerViewerController.getLayoutViaKey(getDocModel(), currentLayoutKey);
            String lGBofPreviousLayout = getLayoutGBSelection(lPreviousLayout);              
            String lPreviousGBofNewLayout = getLayoutGBSelection(layout);
            // For example, previous "X" and new "X" gives null, while previous "X" and new null
            // gives "X"; a null previous selection never carries over.
            if(lGBofPreviousLayout != null && !lGBofPreviousLayout.equals(lPreviousGBofNewLayout)){
                selectionToApply = lGBofPreviousLayout;
            }
        }
        return selectionToApply;
    }    
}
