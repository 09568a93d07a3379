package com.ralrerix.android.ui.activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWView;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.mainpulation.DocumentViewChangeManipulation;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.selector.SelectorViewer;
import com.ralrerix.android.utils.Coordinates;
import com.ralrerix.android.utils.FileSharingManager;
import com.ralrerix.android.utils.MSTRLocationManager;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document Viewer Activity.
 * 
 */
public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements PromptSummaryHelper.PromptDelegate,
    DocumentFragment.FragmentChangeListener, PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener,
    StabilityGuard.StabilityDelegate, FragmentManager.OnBackStackChangedListener,
    Commander.DisableUserActionDelegate {

    // need this for Back button to pop back to proper rpt/doc list
    private DocumentFragment originalFragment;
    private DocumentFragment currentFragment;
    private ReconcilerService.ReconcileListener reconcileListener;

    private String currentRequest;

    private boolean isInitialRendering = false;
    
    @Override
    protected void onDestroy() {
        // Listeners are detached and fragments released before the pending request is cancelled
        // and shared services are released. super.onDestroy runs last.
        ReconcilerService.removeReconcileListener(reconcileListener);
        FragmentManager fm = getFragmentManager();
        fm.removeOnBackStackChangedListener(this);
        releaseAllDocumentFragments();
        // A non-null request id means a request is still in flight, because each callback clears
        // it when a response arrives.
        if (currentRequest != null) {
            if (myApp != null && myApp.getBinaryTransport() != null) {
                myApp.getBinaryTransport().cancelRequest(currentRequest);
            }
            currentRequest = null;
        }
        StabilityGuard.release();
        atrfDealloc();
        String name = getDocumentScreenshotName();
        if(name != null) {
            FileSharingManager.removeFileIfExisting(getDocumentScreenshotName(), this);
        }
        Log.i("DocumentView", "calling onDestroy");
        if (activityStateChangedListeners != null) {
            activityStateChangedListeners.clear();
        }
        Commander.onDocumentViewerActivityDestroyed();
        // Only one of the two request mechanisms is active, so only that one is cancelled.
        if (RequestServiceManager.ENABLE) {
            RequestServiceManager.getInstance().cancelAllRequests();
        } else {
            ImageService.cancleAllServices();
        }
        super.onDestroy();

    }
    
    private SelectorViewer.AfterSelectorFinishRenderDelegate afterSelectorFinishRenderDelegate ; 

    /**
     * UI completion block setter, invoked after a selector finishes rendering
     * @param delegate
     */
    public void setSelectorAfterRenderDelegate(SelectorViewer.AfterSelectorFinishRenderDelegate delegate) {
        this.afterSelectorFinishRenderDelegate = delegate;
    }
    
    
    /**
     * True only when the document model defines more than one view.
     */
    private boolean needChangeView() {
        boolean needChange = false;
        RWDocModel docModel = currentFragment.getDocModel();
        if (docModel != null) {
            List<RWView> views = docModel.getDefinition().getDocumentViews();
            if (views != null && views.size() > 1) {
                needChange = true;
            }
        }
        return needChange;
    }
    
    
    private Runnable oneTimeRunnableInLayoutChanged = null;
    
    /**
     * When the document defines at most one view, the completion is only posted to the UI thread.
     * Otherwise it is handed to a view-change manipulation run by the commander.
     */
    public void changeDocumentViewIfNeed(Runnable completionRunnable) {
        boolean resetView= needChangeView();
            if (resetView) {
                if ((currentFragment != null) && (currentFragment.getCommander() != null)) {
                    DocumentViewChangeManipulation manipulation = new DocumentViewChangeManipulation(null, null, completionRunnable);
                    currentFragment.getCommander().execute(manipulation);
                }
            } else {
                if (null != completionRunnable) {
                    runOnUiThread(completionRunnable);
                }
            }
    }

    /**
     * Execute from drill
     * @param forceExec force document to execute
     * @param passPromptAnswer pass the current prompt answers
     * @param objectId id of execution document
     * @param objectType object type, 3 for report
     */
    public void executeNewObject(final boolean forceExec, final boolean passPromptAnswer,
            String objectId, final int objectType) {
        isInitialRendering = false;
        // The model is read from the fragment being left, before currentFragment is replaced, so
        // its prompt answers can be passed to the new execution.
        RWDocModel docModel = null;
        if (currentFragment != null) {
            docModel = currentFragment.getDocModel();
        }
        // The drilled object gets its own fragment. The request callback uses this instance even
        // if currentFragment changes meanwhile.
        final DocumentFragment docFrag = new DocumentFragment();
        docFrag.setDocumentID(objectId);
        docFrag.setFromDrill(true);
        // Object type 3 marks a report.
        docFrag.setIsReport(objectType == 3);
        docFrag.setProject(getProject());

        addToBackStack(docFrag);
        currentFragment = docFrag;
        
        this.setCurrentDocOrientation(getResources().getConfiguration().orientation); 
        // User actions stay disabled while the drilled object executes.
        Commander.disableUserAction(DocumentViewerActivity.this, Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteDocument);

        try {
            this.currentRequest = RequestHelper.executeDocument(getProject(), objectId, objectType, forceExec,
                    docModel, passPromptAnswer, new RequestTransport.Callback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            // Cleared first, so that onDestroy does not try to cancel a request
                            // that has already returned.
                            currentRequest = null;
                            try {
                                JSONObject json = new JSONObject(response);
                                // A value of 0 or a missing key leaves the fragment's document
                                // info id unchanged.
                                int pendingDocumentInfo = json.optInt("pendingDocument", 0);
                                if(pendingDocumentInfo != 0) {
                                    docFrag.setDocumentInfoID(pendingDocumentInfo);
                                }
                                if (success) {
                                    String messageID = json.optString("id");
                                    int status = json.optInt("status");
                                    handleExecutionStatus(docFrag, messageID, status, true, null);
                                } else {
                                    onDocumentExecutionFailed(json.optString("message"), true);
                                }
                            } catch (JSONException e) {
                                // A response that is not JSON is reported with the generic JSON
                                // error text.
                                onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        } catch (MSTRException mstrException) {
            onDocumentExecutionFailed(mstrException.getMessage(), false);
        }

        // Rebuilds the options menu for the new current fragment.
        this.invalidateOptionsMenu();
    }

    /**
     * Get the current document orientation of the current fragment
     * @return
     */
    public RWDocModel.EnumRWDocOrientationType getCurrentDocOrientation() {
       return currentFragment.getCurrentOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isDocumentRendered = false ;
        RWDocModel docModel = currentFragment.getDocModel();
        LayoutContainerViewerController.EnumRotateType rotateType = null;
        final RootViewerController rootViewerController;
        // re-set current layout based on changed orientation if needed
        if (newConfig.orientation != this.configOrientation
                && !isConfigOrMatchesDocOr(newConfig.orientation, getCurrentDocOrientation())) {
            // Reached only when the orientation really changed and the document's current
            // orientation does not already match it.
            this.setCurrentDocOrientation(newConfig.orientation); 
            // Rotation handling applies only once a document is rendered, meaning there is a
            // commander with a root controller. Otherwise rotateType stays null and only the top
            // margin is updated.
            if (currentFragment.getCommander() != null && null != (rootViewerController = currentFragment.getCommander().getRootViewerController())) {
                isDocumentRendered = true;
                rootViewerController.onDeviceWillRotate();
                rotateType = LayoutContainerViewerController.getRotateType(this, docModel);
                if (LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRenderNewLayout .equals(rotateType)) {
                    
                    /**
                     * Create a runnable block.
                     * And invoke it when rotation is finished.
                     */
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            LayoutContainerViewerController layoutContainerViewerController = rootViewerController
                                    .getLayoutContainerViewerController();
                            int index = layoutContainerViewerController
                                    .getDisplayingLayoutIndexBasedOnOrientation(DocumentViewerActivity.this
                                            .getCurrentDocOrientation());
                            // A negative index means no layout matches the orientation, so the
                            // first layout is shown instead.
                            if (index < 0) {
                                index = 0;
                            }
                            // render target layout if needed
                            layoutContainerViewerController.setIndexToBeDisplayedBasedOnOrientation(index,DocumentViewerActivity.this.getCurrentDocOrientation());
                            LayoutContainerViewerController.loadTargetLayoutBasedOnDocOrientation(
                                    DocumentViewerActivity.this, docModel, 5, index);

                            DocumentViewerActivity.this
                                    .updateActionBarForLayoutsBasedOnOrientation(currentFragment);
                        }
                    };

                    /**
                     * The runnable will be invoked when the rotation for switching layout or view is finished.
                     */
                    rootViewerController.onDeviceDidRotateForSwitchLayoutOrView(runnable);
                    
                } else if (LayoutContainerViewerController.EnumRotateType.EnumRotateTypeResetViewer .equals(rotateType))  {

                    /**
                     * Create a runnable block.
                     * And invoke it when rotation is finished.
                     */
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            rootViewerController.getRootViewerContainer().setSizeChangedBeforeRunnable(true);
                            rootViewerController.disableResetContainerBoolean();
                            rootViewerController.onDeviceWillRotate();
                            rootViewerController.onDeviceDidRotateDownward(null);
                            DocumentViewerActivity.this
                                    .updateActionBarForLayoutsBasedOnOrientation(currentFragment);
                        }
                    };
                    
                    // The view switch, if the document has several views, runs first. The viewer
                    // reset is passed as its completion.
                    rootViewerController.onDeviceDidRotateForSwitchLayoutOrView(new Runnable() {
                        
                        @Override
                        public void run() {
                            changeDocumentViewIfNeed(runnable);
                        }
                    });
                }
            }
            // The flag is copied into a final so the runnable below can read it.
            final boolean documentRendered = isDocumentRendered ;
            // update doc container top margin when it is rotated
            oneTimeRunnableInLayoutChanged = new Runnable(){

                @Override
                public void run() {
                    if(!documentRendered){
                        DocumentViewerActivity.this.updateDocumentContainerTopMargin(!DocumentViewerActivity.this.isFullScreenMode());
                    }
                }
            } ;
        }
        // Recorded only after the comparison above, so that comparison sees the previous
        // orientation.
        this.setCurrentConfigOrientation(newConfig); 
        // force a check later if the device is rotated
        if(rotateType == LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRotateDevice){
            this.setNeedCheckDocAndDeviceOrientation(true);
        }
    }

    /**
     * Prompt element search failed with error message
     */
    @Override
    public void onPromptElementSearchFailed(String errorMsg) {
        onRequestFailed(errorMsg, true);
    }

    public static boolean hasLocationPrompts(Prompts prompts) {
        // True as soon as one value prompt uses the GeoLocation display style.
        for (Prompt prompt : prompts.getPrompts()) {
            if (prompt instanceof ValuePrompt && "GeoLocation".equals(prompt.getPromptPropertyValue("DisplayStyle"))){
                return true;
            }
        }
        return false;
    }
    private void autoAnswerPrompts(Prompts prompts) {
        final MSTRLocationManager locationManager = MSTRLocationManager.getInstance();
        // With location disabled, the prompts are submitted with whatever answers they already
        // have.
        if (!locationManager.isLocationProviderEnabled(this.getApplicationContext())) {
            this.answerPrompts(false);
            return;
        }
        if (!locationManager.isActive() || locationManager.getLocation() == null) {
            // No fix yet. The listener answers the prompts on the first location it receives and
            // then unregisters itself, so the prompts are answered only once.
            locationManager.registerLocationChangeListener(new MSTRLocationManager.LocationChangeListener() {

                @Override
                public void onLocationChanged(Coordinates newLocation) {
                    updateLocationPrompts(newLocation);
                    DocumentViewerActivity.this.answerPrompts(false);
                    locationManager.unRegisterLocationChangeListener(this);
                }
                
            });
            MSTRLocationManager.init(this.getApplicationContext());
        } else {
            updateLocationPrompts(locationManager.getLocation());
            answerPrompts(false);
        }
    }

    /**
     * Location answers given here are submitted as a partial prompt answer.
     */
    public void onLocationPromptsUpdated(List<Double> answers){
        this.updateLocationPrompts(answers);
        this.answerPrompts(true);
    }

    public void onLocationPromptsUpdated(Coordinates newlocation) {
        this.updateLocationPrompts(newlocation);
        this.answerPrompts(true);
    }

    private void updateLocationPrompts(Coordinates newlocation) {
        // A missing fix or a NaN coordinate is ignored, and the prompts keep their previous
        // answers.
        if (newlocation != null && !Double.isNaN(newlocation.getLatitude()) && !Double.isNaN(newlocation.getLongitude())) {
            double latitude = newlocation.getLatitude();
            double longitude = newlocation.getLongitude();
            // search box around the location
            List<Double> coordList = new ArrayList<Double>();
            // Search box of 0.15 degrees on each side, in the order top latitude, left longitude,
            // bottom latitude, right longitude. For example, 40.0, -75.0 gives [40.15, -75.15,
            // 39.85, -74.85].
            coordList.add(latitude + 0.15);
            coordList.add(longitude - 0.15);
            coordList.add(latitude - 0.15);
            coordList.add(longitude + 0.15);
            this.updateLocationPrompts(coordList);
        }
    }

    private void updateLocationPrompts(List<Double> answers) {
        // Fewer than four values are ignored, so no prompt is changed.
        if (answers == null || answers.size() < 4){
            return;
        }
        Map<String, Double> answerMap = new HashMap<String, Double>();
        // List index i goes to key "100" + i. A GeoLocation prompt is answered only when its
        // GeographicCoordinate property equals one of these four keys. Other prompts keep their
        // current answers.
        answerMap.put("100", answers.get(0));
        answerMap.put("101", answers.get(1));
        answerMap.put("102", answers.get(2));
        answerMap.put("103", answers.get(3));
        Prompts prompts = this.currentFragment.getPrompts();
        for (Prompt prompt : prompts.getPrompts()) {
          if (prompt instanceof ValuePrompt && "GeoLocation".equals(prompt.getPromptPropertyValue("DisplayStyle"))){
                String cordId = prompt.getPromptPropertyValue("GeographicCoordinate");
                if (answerMap.containsKey(cordId)) {
                    ((ValuePrompt) prompt).setAnswer(String.valueOf("") + answerMap.get(cordId));
                }
            }
        }
    }

    /**
     * Updates the viewer controllers after a partial prompt answer
     */
    private void partialUpdateAfterPartialPrompt() {
        // android code need to remove promptsFragment
        if (currentFragment.getPromptsFragment() != null
                && getFragmentManager().findFragmentById(android.R.id.content) != null) {

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(currentFragment.getPromptsFragment());
            transaction.commit();
            // need to pop one step back when reprompting
            if (currentFragment.isReprompt()) {
                // A reprompt added one back stack entry, which is popped together with the prompts
                // fragment.
                getFragmentManager().popBackStackImmediate();
            }
        }
        
        HashMap<String, Object> eventInfo = new HashMap<String, Object>(1);
        eventInfo.put("DISABLE_INFO_WINDOW_POPING", true);
        // Every viewer controller receives a one-entry map with this flag set to true.
        currentFragment.getCommander().notifyAllViewerControllersAfterPartialPrompt(eventInfo);
    }

    @Override
    public boolean answerPrompts(final boolean partialPrompt) {
        // Every prompt is checked. A single invalid answer shows a toast, returns false and sends
        // no request.
        boolean isAnswerValid = true;
        if (currentFragment.getPrompts() != null) {
            for (Prompt prompt : currentFragment.getPrompts().getPrompts()) {
                if (!prompt.isAnswerValid()) {
                    isAnswerValid = false;
                }
            }
        }
        if (!isAnswerValid) {
            Toast.makeText(this, R.string.PROMPT_GLOBAL_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
            return false;
        }

        // User actions stay disabled until the response is handled.
        Commander.disableUserAction(DocumentViewerActivity.this, null);

        PerformanceDiagnosis diagnosis = PerformanceDiagnosis.getInstance();
        diagnosis.start();
        diagnosis.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);
        try {
            this.currentRequest = RequestHelper.answerPrompts(myApp, getProject(), currentFragment.getMessageID(),
                    currentFragment.getPrompts(), false, new RequestTransport.Callback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            currentRequest = null;
                            try {
                                JSONObject json = new JSONObject(response);
                                if (success) {
                                    String messageID = json.optString("id");
                                    int status = json.optInt("status");
                                    handleExecutionStatus(currentFragment, messageID, status, true, null);
                                } else {
                                    // depends on the problem occurred on server side to determine the
                                    // handling logic
                                    int status = json.optInt("status");
                                    String errMsg = json.optString("message");
                                    // A 500 status whose message is exactly "()" shows a generic
                                    // try-later message instead of the raw text.
                                    if (status == 500 && errMsg != null && errMsg.equals("()")) {
                                        onRequestFailed(getString(R.string.ERR_TRY_LATER_MSG), true);
                                    } else {
                                        onRequestFailed(json.optString("message"), true);
                                    }
                                }
                            } catch (JSONException e) {
                                onRequestFailed(getString(R.string.JSON_ERROR), false);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        } catch (MSTRException e) {
            onRequestFailed(e.getMessage(), false);
        }
        // True only means the request was issued. Server, parse and request failures are reported
        // through onRequestFailed.
        return true;
    }

    private void setUpDocumentFragment(String documentID, String documentName, MobileProjectSettings project,
            JSONObject subscriptionInfo) {
        DocumentFragment documentFrag = new DocumentFragment();
        // This default reaches the fragment only through the extras or the link parameter below.
        // Without extras, the fragment keeps its own setting.
        boolean isReport = true;
        if (getIntent().getExtras() != null) {
            isReport = getIntent().getExtras().getBoolean("isReport");
            documentFrag.setIsReport(isReport);
        }

        RWLinkParameter linkParam = getInitialLinkParameter(getIntent());
        // The link parameter applies only when it targets this document. Its report flag then
        // overrides the intent extra.
        if (linkParam != null && documentID.equals(linkParam.getTargetID())) {
            documentFrag.setLinkParameter(linkParam);
            isReport = linkParam.isReport();
            documentFrag.setIsReport(isReport);
        }

        documentFrag.setDocumentID(documentID);
        documentFrag.setDocumentName(documentName);
        documentFrag.setSubscriptionInfo(subscriptionInfo);
        documentFrag.setFromDrill(false);
        documentFrag.setProject(project);

        originalFragment = documentFrag;
        currentFragment = documentFrag;
        addToBackStack(documentFrag);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The fragment is tagged with the document id.
        transaction.replace(R.id.content_container, documentFrag, documentID);
        transaction.commit();
        // The document orientation is taken from the configuration at setup time.
        this.setCurrentDocOrientation(getResources().getConfiguration().orientation);
    }

    private ArrayList<OnActivityStateChangedListener> activityStateChangedListeners;

    private int configOrientation;

    private boolean dismissAllGridActionPopovers(boolean animate) {
        RootViewerController rootViewerController = getRootViewerController();
        // Without a root controller nothing is dismissed and false is returned.
        if (rootViewerController == null) {
            return false;
        }
        return rootViewerController.dismissAllGridActionPopovers(animate);
    }

    private void dismissAllInfoWindow() {
        if (isShowingInfoWindow()) {
            getRootViewerController().dismissAllInfoWindows(false);
        }
    }

    /**
     * Show the result of a drill anywhere as a new report fragment
     * @param messageID message id of the drill result
     * @param documentJson executed document response
     * @param documentInfoId document info id
     */
    public void onDrillAnywhere(String messageID, String documentJson, int documentInfoId) {
        // Open info windows are dismissed before the drill result becomes the current fragment.
        dismissAllInfoWindow();
        DocumentFragment docFrag = new DocumentFragment();
        docFrag.setIsFromDrillDown(true);
        // The drill result inherits full-screen mode. Its action bar toggle shows only in full
        // screen and only when the source fragment showed one.
        docFrag.setIsFullScreen(currentFragment.isFullScreen());
        docFrag.setShowActionBarToggle(currentFragment.isFullScreen() && currentFragment.showActionBarToggle());
        docFrag.setIsReport(true);
        docFrag.setFromDrill(true);
        docFrag.setProject(getProject());
        docFrag.setMessageID(messageID);
        docFrag.setDocumentInfoID(documentInfoId);

        currentFragment = docFrag;
        addToBackStack(docFrag);
        this.setCurrentDocOrientation(getResources().getConfiguration().orientation);
        // The already executed document JSON is rendered directly, so no new execution request is
        // sent.
        postDocumentExecute(docFrag, documentJson, true, null);
    }
    
}
