package com.ralrerix.android.ui.mainpulation;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Base type for a document manipulation. Subclasses override execute and the hook methods; this
 * class holds the payload, the partial update targets, the failure state and the popover settings.
 */
public class Manipulation {
    //public enum
    public enum EnumManipulationFailReason{
        ManipulationFailReasonUnkown,
        ManipulationFailReasonFastBack,
        ManipulationFailReasonCallBackFail,
        ManipulationFailReasonJsonError,
    }
    
    protected Runnable completionRunnable;//To run when the manipulation (including its customized sub-manipulations) completely all
    protected Runnable backendReadyRunnable;//To run when the manipulation (including its sub-manipulations) generate backend request and get data back (may not set partial update info to document yet)
    protected HashMap<String, Object> eventInfo;// The payload to construct the manipulation
    protected IViewerController sendingController; // The object who sends the manipulation (needed for calculating the partial update info)
    protected EnumManipulationType manipulationType;
    protected boolean enableUserActionWhenComplete;//Whether the user interaction should be enabled after the completion of the manipulation.
    protected boolean willReExecuteCurrentDocument;// When a manipulation need re-execute the current document, set this flag.
    protected boolean willExecuteOtherDocument;//whether a manipulation will trigger an execute of other document
    
    //protected variables
    protected boolean hasDataFromBackend; //Whether in execute function a callback is used and suppose to handle the response.(May be failed response)
    protected JSONObject jsonObjectFromBackend;
    protected boolean isFailed;// Whether the manipulation is failed(set by the execute method of the Manipulation).
    protected EnumManipulationFailReason failReason;// Fail reason for the manipulation
    protected MSTRException exception;
    protected Commander commander;//when set, the document fragment and activity are taken from this commander
    protected boolean needBackFromBackend;//whether a manipulation sends request back and get data back
    protected boolean needUpdateViewerControllers; //whether the controllers after a manipulation need explicit update manipulation, like RefreshFull
    protected boolean needReadPartialUpdateKeysFromDocModel; //whether should read PartialUpdateKeys from a document model.
    protected DocumentViewerActivity activity;// A instance holder to the DocumentViewerActivity in itself
    protected List<String> addtionalKeysToUpdate;// A list of partial update keys that must be included in a manipulation for PU
    protected List<IViewerController> addtionalControllersToUpdate;//a list of controllers that must be PU due to the impact of the manipulation, but not impacted by the keys
    //The addtional keys / addtional controllers separately control the PU targets. No impact on each other
    
    //Popover
    protected Rect popupAnchorRect;//the rect.top - rect.bottom of the object is the anchor for popover.
    protected View popupAnchorView;//the rect.top - rect.bottom of the object is the anchor for popover.
    protected ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> popupPreferredPlacements;//The preferred order to pick an appropriate placement for an infowindow triggred by this manipulation, when the target object is found.
    protected boolean disableInfoWindowPopping; //When true, there is no info window popped by this manipulation, even if there will be one on the doc model
    protected boolean closePoppedInfoWindow;//If there are info windows popped by other source currently, close them.
    protected boolean hideInfoWindowTitleBar;//If the popped info window contains a title bar, this parameter will indicates if it will be hide
    protected boolean alwaysShowInfoWindowInDefaultPopover; // When set, the info window popped by this manipulation and not explicitly overridden its placement will all be trated as default popover
    protected List<View> popoverPassthroughViews;//A list of views, all of which are in the region that when showing a large dialog like popover when touching the view, and showing this popover due to the touching, will dismiss this popover at a touch up event within this region
    
    
    //Public method
    public Manipulation(EnumManipulationType manipulationType, HashMap<String, Object> eventInfo, IViewerController sendingController, Runnable completionRunnable){
        // Defaults: re-enable user actions, update controllers and read partial update keys from
        // the doc model. The fail reason stays unknown until a failure sets it.
        enableUserActionWhenComplete = true;
        needUpdateViewerControllers = true;
        needReadPartialUpdateKeysFromDocModel = true;
        failReason = EnumManipulationFailReason.ManipulationFailReasonUnkown;
        this.manipulationType = manipulationType;
        this.eventInfo = eventInfo;
        this.sendingController = sendingController;
        this.completionRunnable = completionRunnable;
    }

    /**
     * Same defaults as the full constructor. Type, payload, sender and completion runnable stay
     * null until their setters are called.
     */
    public Manipulation(){
        enableUserActionWhenComplete = true;
        needUpdateViewerControllers = true;
        needReadPartialUpdateKeysFromDocModel = true;
        failReason = EnumManipulationFailReason.ManipulationFailReasonUnkown;
    }

    
    public void execute(){
        //If a client has a non-json request, override this function and do not use partial update here
    }
    
    public void unexecute(){
        
    }
    
    public void manipulationBackendReady(){//override this to run once the backend data is ready
        
    }
    
    /**
     * Builds the partial update targets. Doc model keys are read only when a doc model exists,
     * backend data was received and the read flag is set. Local keys and controllers come from the
     * payload, and the additional lists are added last. Either result field may be null.
     */
    public KeysAndControllers getKeysAndControllersToUpdate(HashMap<String, Object> eventInfo){//By default, get local pu keys and controllers from eventinfo, and public keys/controllers from manipulation. Can customize if needed
        KeysAndControllers lKeysAndControllers = new KeysAndControllers();
        HashMap<String, Object> lEventInfo = eventInfo;
        //check the eventInfo for partial update keys and partial update controllers
        
        //check whether using partial update keys from docModel
        RWDocModel lDocModel = getDocModel();
        
        //get local partial update keys and controllers from eventInfo
        List<String> puKeys = null;
        ArrayList<IViewerController> puControllers = null;
        
        boolean isDataReceived = hasDataFromBackend();
        boolean needReadPuKeys = needReadPartialUpdateKeysFromDocModel;
        if (lDocModel != null && isDataReceived && needReadPuKeys) {
            puKeys = lDocModel.getPartialUpdateKeys();
        }
        
        if (lEventInfo != null) {
            if (lEventInfo.containsKey("LOCAL_PU_KEYS")){
                // The value under LOCAL_PU_KEYS must be an ArrayList of strings. Any other type
                // throws ClassCastException here.
                ArrayList<String> lLocalPukeys = (ArrayList<String>)lEventInfo.get("LOCAL_PU_KEYS");
                if(lLocalPukeys != null) {
                    if (puKeys == null) {
                        puKeys = new ArrayList<String>();
                    }
                    // Local keys are appended only if not already present, so they never duplicate
                    // doc model keys.
                    for (String lKey:lLocalPukeys) {// LOCAL_PU_KEYS
                        if (!puKeys.contains(lKey)) {
                            puKeys.add(lKey);
                        }
                    }
                }
            }
            
            if (lEventInfo.containsKey("LOCAL_PU_CONTROLLERS")) {
                // This is the payload's own list, not a copy. The addAll below therefore also
                // grows the list stored under LOCAL_PU_CONTROLLERS.
                puControllers = (ArrayList<IViewerController>)lEventInfo.get("LOCAL_PU_CONTROLLERS");
            }
        }
        
        // Additional controllers are appended without a duplicate check.
        if (addtionalControllersToUpdate != null) {//CONTROLLERS_TO UPDATE
            if (addtionalControllersToUpdate.size() > 0){
                if (puControllers != null) {
                    puControllers.addAll(addtionalControllersToUpdate);
                } else {
                    puControllers = new ArrayList<IViewerController>(addtionalControllersToUpdate);
                }
            }
        }
        
        if (addtionalKeysToUpdate != null) {//KEYS_TO_UPDATE
            if (addtionalKeysToUpdate.size() > 0) {
                if (puKeys != null) {
                    // Each additional key is inserted at index 0, so the keys end up in front in
                    // reverse order: additional [a, b] over existing [x] gives [b, a, x]. Keys
                    // already in the list are not removed.
                    for (int i = 0; i < addtionalKeysToUpdate.size(); i++) {
                        puKeys.add(0, addtionalKeysToUpdate.get(i));
                    }
                } else {
                    // With no other keys, the additional keys keep their original order in a new
                    // list.
                    puKeys = new ArrayList<String>(addtionalKeysToUpdate);
                }
            }
        }
        
        lKeysAndControllers.keys = puKeys;
        lKeysAndControllers.controllers = puControllers;
        return lKeysAndControllers;
    }
    public void beforeUpdateControllers(HashMap<String, Object> eventInfo) {
        
    }
    public void manipulationCompleted(){//finishing UI effects of a manipulation
        
    }
    
    /**
     * Creates the callback that carries this manipulation and its payload back from the backend,
     * and marks the manipulation as needing backend data. The activity must be non-null, since it
     * is dereferenced to build the inner callback.
     */
    public DocumentViewerActivity.PartialUpdateCallback createAndSetPartialUpdateCallback() {
        DocumentViewerActivity lActivity = getDocumentViewerActivity();
        DocumentViewerActivity.PartialUpdateCallback callback = lActivity.new PartialUpdateCallback(-1, getCurrentDocFragment());
        callback.setPayload(this.eventInfo);
        callback.setManipulation(this);
        this.needBackFromBackend = true;
        return callback;
    }
    
    public EnumManipulationType getManipulationType() {
        return manipulationType;
    }
    public void setManipulationType(EnumManipulationType manipulationType) {
        this.manipulationType = manipulationType;
    }
    public HashMap<String, Object> getEventInfo() {
        return eventInfo;
    }
    public void setEventInfo(HashMap<String, Object> eventInfo) {
        this.eventInfo = eventInfo;
    }
    
    public IViewerController getSendingController() {
        return sendingController;
    }
    public void setSendingController(IViewerController sendingController) {
        this.sendingController = sendingController;
    }
    public List<IViewerController> getAddtionalControllersToUpdate() {
        return addtionalControllersToUpdate;
    }
    public void setAddtionalControllersToUpdate(
            List<IViewerController> addtionalControllersToUpdate) {
        this.addtionalControllersToUpdate = addtionalControllersToUpdate;
    }
    public List<String> getAddtionalKeysToUpdate() {
        return addtionalKeysToUpdate;
    }
    public void setAddtionalKeysToUpdate(List<String> addtionalKeysToUpdate) {
        this.addtionalKeysToUpdate = addtionalKeysToUpdate;
    }
    
    public void setEnableUserActionWhenComplete(boolean enable){
        this.enableUserActionWhenComplete = enable;
    }
    
    public boolean enableUserActionWhenComplete() {
        return this.enableUserActionWhenComplete;
    }
    public boolean needBackFromBackend() {
        return needBackFromBackend;
    }
    public void setNeedBackFromBackend(boolean needBackFromBackend) {
        this.needBackFromBackend = needBackFromBackend;
    }
    
    public boolean needUpdateViewerControllers() {
        return this.needUpdateViewerControllers;
    }
    public void setNeedUpdateViewerControllers(boolean needUpdateViewerControllers) {
        this.needUpdateViewerControllers = needUpdateViewerControllers;
    }
    
    public Runnable getCompletionRunnable() {
        return completionRunnable;
    }
    
    public void setCompletionRunnable(Runnable runnble){
        this.completionRunnable = runnble;
    }

    public Runnable getBackendReadyRunnable() {
        return this.backendReadyRunnable;
    }
    
    public void setBackendReadyRunnable(Runnable runnable) {
        this.backendReadyRunnable = runnable;
    }

    public boolean needReadPartialUpdateKeysFromDocModel() {
        return this.needReadPartialUpdateKeysFromDocModel;
    }
    public void setNeedReadPartialUpdateKeysFromDocModel(boolean needReadPartialUpdateKeysFromDocModel){
        this.needReadPartialUpdateKeysFromDocModel = needReadPartialUpdateKeysFromDocModel;
    }
    /**
     * Always true here; subclasses may override it.
     */
    public boolean needPartialUpdateDocModel(){
        return true;
    }
    
    //getters and setters
    public Commander getCommander() {
        return commander;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }
    
    /**
     * A set commander takes precedence. Otherwise the fragment comes from the activity, if there
     * is one.
     */
    public DocumentFragment getCurrentDocFragment() {//May be null!
        DocumentFragment documentFragment = null;
        if (this.commander != null) {
            documentFragment = this.commander.getDocumentFragment();
        } else {
            DocumentViewerActivity lActivity = getDocumentViewerActivity();
            if(lActivity != null) {
                documentFragment = lActivity.getCurrentFragment();
            }
        }
        return documentFragment;
    }

    /**
     * A commander's activity wins over the one given to setActivity.
     */
    public DocumentViewerActivity getDocumentViewerActivity() {//May be null
        if (this.commander != null){
            return this.commander.getDocumentViewerActivity();
        } else {
            return this.activity;
        }
    }
    
    public void setActivity(DocumentViewerActivity activity) {
        this.activity = activity;
    }
    
    public boolean hasDataFromBackend() {
        return hasDataFromBackend;
    }
    
    public void setHasDataFromBackend(boolean hasDataFromBackend) {
        this.hasDataFromBackend = hasDataFromBackend;
    }
    public JSONObject getJsonObjectFromBackend() {
        return jsonObjectFromBackend;
    }
    
    public void setJsonObjectFromBackend(JSONObject jsonObjectFromBackend) {
        this.jsonObjectFromBackend = jsonObjectFromBackend;
    }
    
    public boolean willReExecuteCurrentDocument() {
        return willReExecuteCurrentDocument;
    }
    
    public void setWillReExecuteCurrentDocument(boolean willReExecuteCurrentDocument) {
        this.willReExecuteCurrentDocument = willReExecuteCurrentDocument;
    }
    
    public boolean willExecuteOtherDocument() {
        return willExecuteOtherDocument;
    }
    
    public void setWillExecuteOtherDocument( boolean willExecuteOtherDocument) {
        this.willExecuteOtherDocument = willExecuteOtherDocument;
    }
    
    /**
     * Null when there is no current fragment.
     */
    public RWDocModel getDocModel() {//Always get doc model from the current document fragment
        RWDocModel docModel = null;
        DocumentFragment lFragment = getCurrentDocFragment();
        if (lFragment != null) {
            docModel = lFragment.getDocModel();
        }
        return docModel;
    }
    
    /**
     * Null when there is no activity or the application is not an MstrApplication.
     */
    public MstrApplication getApplication() {
        MstrApplication mstrApplication = null;
        DocumentViewerActivity lActivity = getDocumentViewerActivity();
        if (lActivity != null){
            Application lApplication = lActivity.getApplication();
            if (lApplication instanceof MstrApplication) {
                mstrApplication = (MstrApplication) lApplication;
            }
        }
        return mstrApplication;
    }
    /**
     * Default action type used to disable the document while this manipulation runs.
     */
    public Commander.EnumDocumentDisableActionType getDisableActionType() {
        return Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation;
    }
    
    public boolean isFailed() {
        return isFailed;
    }
    
    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }
    /**
     * Sets the flag, exception and reason together. A reason set earlier is replaced even when the
     * flag is false.
     */
    public void setFailedWithExceptionReason(boolean isFailed, MSTRException exception, EnumManipulationFailReason failReason) {
        this.isFailed = isFailed;
        this.exception = exception;
        this.failReason = failReason;
    }
    public MSTRException getException() {
        return exception;
    }
    public void setException(MSTRException exception) {
        this.exception = exception;
    }
    public EnumManipulationFailReason getFailReason() {
        return failReason;
    }
    public void setFailReason(EnumManipulationFailReason failReason) {
        this.failReason = failReason;
    }

    public View getPopupAnchorView() {
        return this.popupAnchorView;
    }
    
    public void setPopupAnchorView(View anchorView) {
        this.popupAnchorView = anchorView;
    }

    public Rect getPopupAnchorRect() {
        return this.popupAnchorRect;
    }
    
    public void setPopupAnchorRect(Rect anchorRect) {
        this.popupAnchorRect = anchorRect;
    }
    
    public ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> getPopupPreferredPlacements() {
        return this.popupPreferredPlacements;
    }
    
    public void setPopupPreferredPlacements(ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> placements) {
        this.popupPreferredPlacements = placements;
    }
    
    public boolean shouldDisableInfoWindowPopping() {
        return this.disableInfoWindowPopping;
    }
    
    public void setDisableInfoWindowPopping(boolean disabled) {
        this.disableInfoWindowPopping = disabled;
    }

    public boolean shouldClosePoppedInfoWindow() {
        return this.closePoppedInfoWindow;
    }
    
    public void setClosePoppedInfoWindow(boolean close) {
        this.closePoppedInfoWindow = close;
    }

    public boolean shouldHideInfoWindowTitleBar() {
        return this.hideInfoWindowTitleBar;
    }
    
    public void setHideInfoWindowTitleBar(boolean hide) {
        this.hideInfoWindowTitleBar = hide;
    }
    
    public boolean shouldAlwaysShowInfoWindowInPopover() {
        return this.alwaysShowInfoWindowInDefaultPopover;
    }
    
    public void setAlwaysShowInfoWindowInPopover(boolean toShow) {
        this.alwaysShowInfoWindowInDefaultPopover = toShow;
    }
    
    public List<View> getPopoverPassthroughViews() {
        return this.popoverPassthroughViews;
    }
    
    public void setPopoverPassthroughViews(List<View> views) {
        this.popoverPassthroughViews = views;
    }
    
    //static class
    public static class KeysAndControllers {
        public List<String> keys;
        public List<IViewerController> controllers;
    }
    
    /**
     * Copies the popover and info window settings from another manipulation. A null source leaves
     * this one unchanged. The anchor view and rect are shared by reference. The placement and
     * passthrough lists are copied into new lists, so later edits to the source's lists do not
     * reach this one.
     */
    public void copyCommonProperties(Manipulation iManipulation) {
        if(iManipulation != null) {
            this.popupAnchorView = iManipulation. popupAnchorView;
            this.popupAnchorRect = iManipulation. popupAnchorRect;
            if(iManipulation.getPopupPreferredPlacements() != null) {
                this.popupPreferredPlacements = new ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType>();
                this.popupPreferredPlacements.addAll(iManipulation.getPopupPreferredPlacements());
            } else {
                this.popupPreferredPlacements = null;
            }
            this.disableInfoWindowPopping = iManipulation.shouldDisableInfoWindowPopping();
            this.closePoppedInfoWindow = iManipulation.shouldClosePoppedInfoWindow();
            this.hideInfoWindowTitleBar = iManipulation.shouldHideInfoWindowTitleBar();
            this.alwaysShowInfoWindowInDefaultPopover = iManipulation.shouldAlwaysShowInfoWindowInPopover();
            if(iManipulation.getPopoverPassthroughViews() != null) {
                this.popoverPassthroughViews = new ArrayList<View>();
                this.popoverPassthroughViews.addAll(iManipulation.getPopoverPassthroughViews());
            } else {
                this.popoverPassthroughViews = null;
            }
            // The source's sending controller, not this one's, can add its own passthrough view.
            // It is appended after the copied views, even when the source had no passthrough list.
            if(iManipulation.sendingController != null && iManipulation.sendingController.getPassthroughViewForInfoWindowTriggeredBySelf() != null) {
                if(this.popoverPassthroughViews == null) {
                    this.popoverPassthroughViews = new ArrayList<View>();
                }
                this.popoverPassthroughViews.add(iManipulation.sendingController.getPassthroughViewForInfoWindowTriggeredBySelf());
            }
        }
    }
    
    /**
     * Returns the manipulation stored under MANIPULATION if it is of the given class or a
     * subclass. Otherwise, or when the payload is null, returns null.
     */
    public static <T>T getManipulation(HashMap<String, Object> eventInfo, Class<T> manipulationClass) {
        T lManipulation = null;
        if (eventInfo != null) {
            Object lMani = eventInfo.get("MANIPULATION");
            if(lMani != null && manipulationClass.isAssignableFrom(lMani.getClass())) {
                lManipulation = (T)lMani;
            }
        }
        return lManipulation;
    }
    
}
