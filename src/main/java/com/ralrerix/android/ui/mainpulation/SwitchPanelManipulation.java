/*
 * Switches a panel stack to another panel and asks the backend for the new panel's content.
 * execute acts only when the target key is non-empty and differs from the current one. It switches
 * the panel locally through the commander and decides whether the target must be rendered fresh or
 * only partially updated. It then sets panel previews on the related panel stack controllers and
 * sends the request. A fresh render first goes through clearPanelCacheAndModelIfMemoryIsLow, which
 * frees caches on a background thread and only afterwards posts the request runnable to the UI
 * thread. Cached panel controllers pulled out during that step stay on the manipulation and can be
 * looked up by slice id; the static helpers also serve SelectorSelectionManipulation.
 */
package com.ralrerix.android.ui.mainpulation;

import android.os.AsyncTask;
import android.util.Log;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.stability.MemoryInfoUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.LayoutViewerController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.PanelViewerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchPanelManipulation extends Manipulation{
    
    /**
     * Panel stack whose current panel is being replaced; its key is what getRelatedPanelStackKey
     * returns to find the matching PanelStackViewerControllers.
     */
    private RWPanelStack mPanelStack;
    private String mNewPanelKey;
    
    /**
     * False only when execute finds the target definition already loaded and unchanged; it stays
     * true if execute returns early, and needNewlyRenderPanel exposes it.
     */
    private boolean mNeedNewlyRender = true;
    /**
     * Milliseconds at which execute started the switch; it stays 0 when the guard in execute skips
     * the switch.
     */
    private long mManipulationStartTime;
    /**
     * Panel controllers removed from the layout's cache manager under low memory;
     * clearPanelCacheAndModelIfMemoryIsLow sets them from its background thread, and they stay
     * null otherwise.
     */
    private List<PanelViewerController> cachedPanelViewerControllers;
    /**
     * @param iPanelStack The panelStack contains the new panel to be switched to.
     * @param iNewPanelKey the new panel key.
     * @param iEventInfo the information about the trggered event 
     */
    public SwitchPanelManipulation( RWPanelStack iPanelStack, String iNewPanelKey, HashMap<String, Object> iEventInfo, IViewerController iSendingController, Runnable iCompletionRunnable ){
        super( EnumManipulationType.ManipulationSwitchPanel, iEventInfo, iSendingController, iCompletionRunnable );
        mPanelStack = iPanelStack;
        mNewPanelKey = iNewPanelKey;
        mNeedNewlyRender = true;
    }

    @Override
    public void execute() {
        // A null or empty key, or the key of the panel already shown, skips the whole switch and
        // only marks that no backend response is awaited.
        if( mNewPanelKey != null && mNewPanelKey.length() > 0 && !mPanelStack.getCurrentPanelKey().equals(mNewPanelKey) ){
            super.execute();
           
            // When the manipulation has no event info, a new local map carries the flags set
            // below.
            HashMap<String, Object> lEventInfo = eventInfo;
            if( lEventInfo == null ){
                lEventInfo = new HashMap<String, Object>(1);
            }
            // An existing DISABLE_INFO_WINDOW_POPING value, even false, is kept; true is only
            // added when the key is absent.
            if( !lEventInfo.containsKey("DISABLE_INFO_WINDOW_POPING") ){
                lEventInfo.put("DISABLE_INFO_WINDOW_POPING", true);
            }
            
            mManipulationStartTime = System.currentTimeMillis();
            final DocumentViewerActivity.PartialUpdateCallback callback = createAndSetPartialUpdateCallback();
            final RWPanelStackDef panelStackDef = (RWPanelStackDef)mPanelStack.getNodeDef();
            
            RWDocModel lModel = this.getDocModel();
            String lParentLayoutKey = mPanelStack.getParentLayoutKey();
            // The definition is looked up within the parent layout; a null result makes
            // targetLoaded false, so the panel is rendered fresh.
            final RWPanelDef panelNodeDef = (RWPanelDef) lModel.getDefinition().getNodeDef(mNewPanelKey, lParentLayoutKey);
            // Example: a definition that is loaded but reports hasChanged gives false and
            // therefore a full render.
            final boolean targetLoaded = panelNodeDef != null && panelNodeDef.isLoaded() && !panelNodeDef.hasChanged();            
            // The commander switches the panel on the client, receives whether a new render is
            // needed, and returns the key of the controller to refresh.
            final String controllerKey = getCurrentDocFragment().getCommander().setCurrentPanelLocally(lModel, panelNodeDef, lParentLayoutKey, lEventInfo, !targetLoaded);
            
            // A loaded target needs only a local partial update, so its single controller key is
            // listed under LOCAL_PU_KEYS.
            if( targetLoaded ){
                mNeedNewlyRender = false;
                ArrayList<String> keys = new ArrayList<String>(1);
                keys.add(controllerKey);
                lEventInfo.put("LOCAL_PU_KEYS", keys);
            } else {
                mNeedNewlyRender = true;
            }
            
            // Previews are set before any request is sent, using the render decision just made.
            SwitchPanelManipulation.setPanelPreviewsIfNeed( this, panelNodeDef, mNeedNewlyRender );
            // Sends the set-panel-stack request with the loaded flag and records the returned
            // request on the activity; an MSTRException is reported as a failed execution.
            Runnable lRunnable = new Runnable(){
                @Override
                public void run(){
                    try {
                        String currentRequest = RequestHelper.setPanelStackElements( getApplication(), panelStackDef, mNewPanelKey, callback, targetLoaded );
                        getDocumentViewerActivity().setCurrentRequest( currentRequest );
                    } catch (MSTRException e) {
                        getDocumentViewerActivity().onDocumentExecutionFailed( e.getMessage(), false );
                    }
                }
            };
            // A fresh render waits for the memory check and cache cleanup, while a loaded target
            // sends its request straight away on the UI thread.
            if( mNeedNewlyRender ){
                SwitchPanelManipulation.clearPanelCacheAndModelIfMemoryIsLow(this, sendingController, panelNodeDef, lRunnable);
            } else {
                this.getDocumentViewerActivity().runOnUiThread(lRunnable);
            }
            
        } else {
            this.setNeedBackFromBackend(false);
        }
    }
    
    /**
     * Check if phone memory is low for storing (include caching)
     */
    public static void clearPanelCacheAndModelIfMemoryIsLow(final Manipulation iManipulation, final IViewerController iSendingController, final RWPanelDef iNewPanelDef, final Runnable iCompletionRunnable){
        AsyncTask<Void ,Void, List<IViewerController>> lAsyncTask = new AsyncTask<Void, Void, List<IViewerController>>() {
            // Runs off the UI thread and does nothing unless MemoryInfoUtils reports too little
            // memory for caching; it returns the controllers of the new panel's parent stack, or
            // null.
            @Override
            protected List<IViewerController> doInBackground(Void... params) {
                List<IViewerController> lRelatedPanelStacks = null;
                if( !MemoryInfoUtils.HaveEnoughMemoryForCache(iSendingController.getContext())){
                    if(iSendingController.getRootViewerController()!=null){
                        LayoutViewerController lLayoutViewerController = null;
                        if(  iSendingController.getRootViewerController().getLayoutContainerViewerController()!=null ){
                            lLayoutViewerController = iSendingController.getRootViewerController().getLayoutContainerViewerController().getCurrentLayoutViewerController();
                        }
                        String lNewPanelKey = iNewPanelDef != null ? iNewPanelDef.getNodeKey() : null;
                        //get cache panels and controller
                        if( lLayoutViewerController != null && iNewPanelDef != null ){
                            // The cached controllers for the new panel key are taken out of the
                            // cache manager and handed to the manipulation, but only Switch and
                            // SelectorSelection manipulations keep them.
                            List<PanelViewerController> lCachedPanelViewerControllers = lLayoutViewerController.getCachePanelsOfKey(lNewPanelKey);
                            if( lCachedPanelViewerControllers != null ){
                                //remove them from the cache manager and keep them on the manipulation
                                lLayoutViewerController.removeCachePanelsOfKeyFromCacheManger(lNewPanelKey, false, false);
                                if( iManipulation instanceof SwitchPanelManipulation ){
                                    ((SwitchPanelManipulation)iManipulation).setCachedPanelViewerControllers( lCachedPanelViewerControllers );
                                } else if( iManipulation instanceof SelectorSelectionManipulation ){
                                    ((SelectorSelectionManipulation)iManipulation).setCachedPanelViewerControllers( lCachedPanelViewerControllers );
                                }
                                
                            }
                            // The parent key of the new panel definition serves as the panel stack
                            // key whose controllers onPostExecute updates.
                            String lPanelStackKey = iNewPanelDef.getParentKey();
                            lRelatedPanelStacks = iSendingController.getCommander().getControllersForKey( lPanelStackKey );
                        }
                        // All panel caches and the models of non-current panels are cleared only
                        // after the needed cached controllers were set aside.
                        iSendingController.getRootViewerController().clearAllPanelCaches();  
                        // Remove the models of the panels that are not current
                        iSendingController.getRootViewerController().clearAllNonCurrentPanelModels();  
                        Log.d("CacheManager", "delete model and controller");     
                    }    
                    // A garbage collection is requested whenever memory is low, even if there was
                    // no root controller to clean.
                    System.gc();
                }
                // Null when memory is sufficient or the layout controller or panel definition is
                // missing, so onPostExecute skips the panel removal.
                return lRelatedPanelStacks;
            }
            
            // Runs on the UI thread: each related PanelStackViewerController drops its displayed
            // panel, and only then is the completion runnable (the request) run.
            @Override
            protected void onPostExecute(List<IViewerController> iRelatedPanelStacks ){
                if( iRelatedPanelStacks != null ){
                    for(int i=0; i<iRelatedPanelStacks.size(); i++ ){
                        IViewerController lPanelStackController = iRelatedPanelStacks.get(i);
                        if( lPanelStackController instanceof PanelStackViewerController) {
                            ((PanelStackViewerController)lPanelStackController).removeCurrentDisplayingPanel(false);
                        }
                    }
                }
                if( iCompletionRunnable != null ){
                    iManipulation.getDocumentViewerActivity().runOnUiThread(iCompletionRunnable);
                }
            }
        };
        lAsyncTask.execute( new Void[]{null, null} );
    }
    
    
    /**
     * Collects the PanelStackViewerControllers for the manipulation's panel stack key. It returns
     * null for a null or other manipulation type, a missing commander, a null or empty key, or no
     * controllers; otherwise it returns a list that may be empty.
     */
    public static List<PanelStackViewerController> getRelatedPanelStackViewerControllers( Manipulation iManipulation ){
        List<PanelStackViewerController> lPanelStackList = null;
        
        String lPanelStackKey = null;
        if( iManipulation != null ){
            if( iManipulation instanceof SwitchPanelManipulation ){
                lPanelStackKey = ((SwitchPanelManipulation)iManipulation).getRelatedPanelStackKey();
            } else if( iManipulation instanceof SelectorSelectionManipulation ){
                lPanelStackKey = ((SelectorSelectionManipulation)iManipulation).getRelatedPanelStackKey();
            } 
        }
        if( iManipulation != null && iManipulation.getCommander() != null && lPanelStackKey != null && lPanelStackKey.length() > 0 ){
            List<IViewerController> lControllerList = iManipulation.getCommander().getControllersForKey( lPanelStackKey );
            if( lControllerList != null ){
                lPanelStackList = new ArrayList<PanelStackViewerController>();
                for( int i=0; i < lControllerList.size(); i++ ){
                    if( lControllerList.get(i) instanceof PanelStackViewerController ){
                        lPanelStackList.add( (PanelStackViewerController)lControllerList.get(i) );
                    }
                }
            }
        }
        return lPanelStackList;
    }
    
    /**
     * Passes the new panel key and the render flag to every related panel stack controller; null
     * arguments or no related controllers do nothing.
     */
    public static void setPanelPreviewsIfNeed( Manipulation iManipulation, RWPanelDef iNewPanelDef, boolean iNeedNewlyRender ){
        if( iManipulation != null && iNewPanelDef != null ){
            List<PanelStackViewerController> lPanelStackViewerControllers = getRelatedPanelStackViewerControllers(iManipulation);
            if( lPanelStackViewerControllers != null ){
                for( int i=0; i<lPanelStackViewerControllers.size(); i++ ){
                    lPanelStackViewerControllers.get(i).setPanelPreviewIfNeed( iNewPanelDef.getNodeKey(), iNeedNewlyRender );
                }
            }
        }
    }    

    public RWPanelStack getPanelStack() {
        return mPanelStack;
    }

    public void setPanelStack(RWPanelStack panelStack) {
        this.mPanelStack = panelStack;
    }

    public String getNewPanelKey() {
        return mNewPanelKey;
    }

    public void setNewPanelKey(String newPanelKey) {
        this.mNewPanelKey = newPanelKey;
    }
    
    public boolean needNewlyRenderPanel(){
        return mNeedNewlyRender;
    }
    
    public long getManipulationStartTime(){
        return mManipulationStartTime;
    }
    /**
     * Set the cachedPanelViewerControllers to store the cached panels of current panelStackViewerController before append new panels into panelStackViewerController.
     */
    public void setCachedPanelViewerControllers( List<PanelViewerController> iCachedPanelViewerControllers ){
        cachedPanelViewerControllers = iCachedPanelViewerControllers;
    }
    
    /**
     * Get the cachedPanelViewerControllers that store the cached panels of current panelStackViewerController before append new panels into panelStackViewerController.
     */
    public List<PanelViewerController> getCachePanelViewerControllers(){
        return this.cachedPanelViewerControllers;
    }
    
    
    /**
     * A linear scan that skips controllers without an rw node; if several share the slice id, the
     * last one wins, and null means there is no list or no match.
     */
    public PanelViewerController getCachePanelOfSliceId(int iSliceId){
        PanelViewerController lPanelViewerController = null;
        for(int i=0;cachedPanelViewerControllers!=null&&i<cachedPanelViewerControllers.size();i++){
            PanelViewerController lChild = cachedPanelViewerControllers.get(i);
            if(lChild.getRwNode()!=null&&lChild.getRwNode().getSliceId()==iSliceId){
                lPanelViewerController = lChild;
            }
        }
        return lPanelViewerController;
    }

    /**
     * Returns an empty string rather than null when there is no panel stack, which
     * getRelatedPanelStackViewerControllers treats as having no key.
     */
    public String getRelatedPanelStackKey(){
        String lKey = "";
        if( mPanelStack != null ){
            lKey = mPanelStack.getKey();
        }
        return lKey;
    }
}
