package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.ralrerix.android.infrastructure.ErrorHandler;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.adapter.LayoutSpinnerAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.utils.DocumentCacheUtils;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements FragmentManager.OnBackStackChangedListener,
DocumentFragment.FragmentChangeListener, PromptSummaryHelper.PromptDelegate,
StabilityGuard.StabilityDelegate, Commander.DisableUserActionDelegate, PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener
{
    private ActionBar actionBar;
    private String currentRequest;
    private View emptyView;
    private DocumentFragment currentFragment;
    private ArrayList<DocumentFragment> documentFragments = new ArrayList<DocumentFragment>(1);
    private boolean isActionBarEnabled = true;
    private LayoutSpinnerAdapter listAdapter;
    private ArrayList<String> listData;
    private boolean isLinkDrillBacking = false;
    
    public void setActionBarDisplayList(AdapterView.OnItemSelectedListener listListener, Commander iCommander)
    {
    	// Only the current fragment's action bar is updated, and a commander from another fragment
    	// is ignored. The current fragment must already have a commander and a document model.
    	if((iCommander == null || iCommander.getDocumentFragment() == this.currentFragment) && this.currentFragment.getCommander() != null && this.currentFragment.getDocModel() != null)
        {
    		if(actionBar == null){
	            actionBar = getActionBar();
	        }
	        Commander commander = currentFragment.getCommander();
	        List<RWLayout> lLayouts = LayoutContainerViewerController.getLayoutsBasedOnOrientation(this.currentFragment.getDocModel(), getCurrentDocOrientation());
	        
	        if(lLayouts.size() > 1)
	        {
	        	int index = -1;
	        	
		        if(commander != null && commander.getRootViewerController() != null){
	        		LayoutContainerViewerController layoutContainerViewerController = commander.getRootViewerController().getLayoutContainerViewerController();
	        		// If the caller gives no listener, the root layout container's listener is
	        		// used, so a null argument does not detach selection handling.
	        		if(listListener == null && layoutContainerViewerController != null){
	        			listListener = layoutContainerViewerController.getActionBarListListener();
	        		}
	        		if(layoutContainerViewerController != null){
	        			index = layoutContainerViewerController.getIndexToBeDisplayedBasedOnOrientation(getCurrentDocOrientation());
	        		}
	        	}
	        	
	        	boolean lNeedUpdateList = false;
	        	ArrayList<String> lData = new ArrayList<String>();
		        for(int i = 0; i < lLayouts.size(); i ++)
		        {
		        	String lLayoutName = ((RWLayoutDef)lLayouts.get(i).getNodeDef()).getTitle();
		        	lData.add(lLayoutName);
		        }
		        
		        // The lists are compared as sets by checking containment both ways. Reordered or
		        // duplicated titles with the same names do not count as a change, and the spinner
		        // keeps its old entries.
		        if(listData == null || !(listData.containsAll(lData) && lData.containsAll(listData))){        	
		            lNeedUpdateList = true;
		            if(listData != null) {
		            	listData.clear();
		            }
		            listData = lData;
		        }else{        	
		            // When the titles are unchanged, the existing listData instance is kept and
		            // the new list is thrown away.
		            lData.clear();
		        }
		        if(actionBarSpinner != null)
		        {
		        	actionBarSpinner.setActivity(this);
		        	actionBarSpinner.setContentDescription("LayoutSpinner");
		        	setShowSpinnerEnabled(true);
		        	setShowTitleEnabled(false);
		        	actionBarSpinner.setEnabled(isActionBarEnabled() && !isShowingModalTabletInfoWindow());
		            if(listAdapter == null){
		            	// The adapter gets its own copy of listData, so clearing the old listData
		            	// when titles change does not empty the adapter's backing list.
		            	listAdapter = new LayoutSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(listData));
		            }
		        	
		        	// A freshly attached adapter already holds current data. An adapter that is
		        	// already attached is refilled only when titles changed, but it is always
		        	// notified.
		        	if(actionBarSpinner.getAdapter() != listAdapter){
		            	actionBarSpinner.setAdapter(listAdapter);
		            }else{
		            	if(lNeedUpdateList){
		            		listAdapter.clear();
		            		listAdapter.addAll(listData);
		            	}
		            	listAdapter.notifyDataSetChanged();
		            }
		        	if(actionBarSpinner.getOnItemSelectedListener() != listListener){
		        		actionBarSpinner.setOnItemSelectedListener(listListener);
		        	}
		        	// An index of -1 means no layout container controller was found. The selection
		        	// is changed only for an in-range index that differs from the current one.
		        	if(index >= 0 && index < listAdapter.getCount() && index != actionBarSpinner.getSelectedItemPosition()){
		            	actionBarSpinner.setSelection(index);
		            }
		        }
	        }
        }
    }
    
    public void updateDocumentContainerTopMargin(boolean isBelowActionBar)
    {
        ViewGroup containerView = (ViewGroup)getWindow().findViewById(android.R.id.content).findViewById(R.id.content_container);
        // The margin is the action bar height when the content sits below the action bar,
        // otherwise 0.
        int topMargin = isBelowActionBar ? Utils.getActionBarHeight(this) : 0;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        // Layout params are replaced only when missing or when the margin differs, which avoids a
        // relayout on every call. The parent must accept FrameLayout params.
        if(layoutParams==null || layoutParams.topMargin != topMargin)
        {
            if(layoutParams==null)
            {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.topMargin = topMargin;
            ((ViewGroup)containerView.getParent()).updateViewLayout(containerView, layoutParams);
        }
    }
    
    private void updateActionBarForLayoutsBasedOnOrientation(DocumentFragment fragment)
    {
        if(this.needShowSimpleActionBar()) {
            this.setActionBarDisplayDocNameText();
        }
        else if(fragment.getDocModel() != null) {
        	List<RWLayout> lLayouts = LayoutContainerViewerController.getLayoutsBasedOnOrientation(fragment.getDocModel(), this.getCurrentDocOrientation());
        	
            // With zero or one layout for the current orientation there is nothing to switch to,
            // so the document name is shown instead of a spinner.
            if(lLayouts.size() <= 1) {
                this.setActionBarDisplayDocNameText();
            }
            else if(lLayouts.size() > 1)
            {
                this.setActionBarDisplayList(null, fragment.getCommander());
            }
        }
    }

    public void executeDocument(final DocumentFragment docFragment, final boolean isLinkDrill, final String selectorKeys)
    {
        // This overload always runs as a non-external link drill.
        executeDocument(docFragment, isLinkDrill, false, selectorKeys);
    }

	/**
	 * execute a document
	 * @param docFragment the document fragment needs the document to be executed
	 * @param isLinkDrill if this execution is a link drill
	 */
	public void executeDocument(final DocumentFragment docFragment, final boolean isLinkDrill, final boolean isExternalLinkDrill, final String selectorKeys)
	{
        // The progress bar is hidden, rotation is re-enabled and user actions are disabled before
        // the request starts. The failure handlers call enableUserAction again.
        setProgressBarProgress(100);
        setProgressBarVisibility(View.INVISIBLE, false);
        Commander.setShouldDisableRotation(this, false);
        Commander.disableUserAction(DocumentViewerActivity.this, Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteDocument);
        
        Runnable executeDocumentAction = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int documentInfoID;
                    
                    MobileProjectSettings project = null;
                    
                    String docId = docFragment.getDocumentID();
                    final RWLinkParameter linkParam = docFragment.getLinkParameter();
                    if(linkParam != null)
                    {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        linkParam.toHashMap(params);
                        // The project comes from the link parameter's values when they resolve to
                        // one. Otherwise the activity's project is used.
                        project = myApp.getConfigObject().getProject(params);
                    }
                    if(project == null) {
                    	project = getProject();
                    }
                    currentFragment.setProject(project);
                    
                    if (shouldCheckSubscriptionCache(docId) && docFragment.getSubscriptionInfo() == null)
                    {
                        docFragment.setSubscriptionInfo(DocumentCacheUtils.fetchSubscriptionInfoIfExists(docId, project.getID()));
                    }
                    
                    // For a link drill the new fragment is last in documentFragments, so the
                    // document info ID comes from the fragment before it (index size-2). With
                    // fewer than two fragments, the fragment's own ID is used.
                    if (isLinkDrill && documentFragments.size()>=2)
                    {
                        DocumentFragment previousDocFrag = documentFragments.get(documentFragments.size()-2);
                        documentInfoID = previousDocFrag.getDocumentInfoID();
                    }
                    else
                    {
                        documentInfoID = docFragment.getDocumentInfoID();
                    }
                    
                    RequestHelper.ExecuteDocumentParameters parameters = new RequestHelper.ExecuteDocumentParameters();
                    parameters.project = project;
                    parameters.documentID = docId;
                    parameters.docModel = docFragment.getDocModel();
                    parameters.docSubscriptionInfo = docFragment.getSubscriptionInfo();
                    parameters.isReport = docFragment.isReport();
                    parameters.linkParameter = linkParam;
                    parameters.isLinkDrill = isLinkDrill;
                    parameters.checkSubscriptionCache = shouldCheckSubscriptionCache(docId);
                    parameters.currentDocumentPointerId = documentInfoID;
                    parameters.selectorKeys = selectorKeys;
                    parameters.callback = new RequestTransport.Callback()
                    {
                        @Override
                        public void returnResponse(final String iResponse, final boolean success)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The request is finished once a response arrives, so the
                                    // handle is cleared before the response is processed.
                                    currentRequest = null;
                                    try {
                                        JSONObject json = new JSONObject(iResponse);
                                        
                                        // The pending document ID is stored before success is
                                        // checked, so it updates the fragment even when execution
                                        // failed. A value of 0 leaves the current ID unchanged.
                                        int pendingDocumentInfo = json.optInt("pendingDocument", 0); // 0 indicates that there is no pending document
                                        if (pendingDocumentInfo != 0)
                                        {
                                            docFragment.setDocumentInfoID(pendingDocumentInfo);
                                        }
                                        
                                        if (success)
                                        {
                                            String messageID = json.optString("id");
                                            int status = json.optInt("status");

                                            int showPromptType = docFragment.getPromptShowingType();
                                            // A prompt type of -1 or below means the show-prompt
                                            // feature is off for this fragment.
                                            final boolean showPromptFeature = showPromptType > -1;

                                            boolean hasServerAppliedPrompts = false;

                                            if(docFragment.getLinkParameter() != null)
                                            {
                                                hasServerAppliedPrompts = docFragment.getLinkParameter().hasPromptAnswers() && docFragment.getLinkParameter().promptsRequireServerApplication();
                                            }

                                            // Without the show-prompt feature, prompts load only
                                            // when the link parameter carries answers that need
                                            // server application. With the feature, a completed
                                            // link drill is enough.
                                            boolean shouldLoadPromptsInOldCases = !showPromptFeature && shouldLoadPrompts((isLinkDrill || isExternalLinkDrill), docFragment.getLinkParameter(), status) && hasServerAppliedPrompts;
                                            boolean shouldLoadPromptInShowPrompts = showPromptFeature && shouldLoadPrompts((isLinkDrill || isExternalLinkDrill), docFragment.getLinkParameter(), status);
                                            if(shouldLoadPromptsInOldCases || shouldLoadPromptInShowPrompts)
                                            {
                                                // Prompt type 0 goes through normal status handling.
                                                // A positive type asks for prompts without answering
                                                // directly. A negative type reaches here only
                                                // through the older path and answers directly.
                                                if(showPromptType == 0)
                                                {
                                                    handleExecutionStatus(docFragment, messageID, status, true, docFragment.getProject());
                                                }
                                                else
                                                {
                                                    boolean answerDirectly = true;
                                                    if(showPromptType > 0)
                                                    {
                                                        answerDirectly = false;
                                                    }
                                                    getPrompts(messageID, false, answerDirectly, showPromptType);
                                                }
                                            }
                                            else
                                            {
                                                handleExecutionStatus(docFragment, messageID, status, true, docFragment.getProject());
                                            }
                                        }
                                        else
                                        {
                                            // A missing "code" gives 0, which is not one of the
                                            // session-lost codes and goes to ErrorHandler lookup.
                                            onDocumentExecutionFailed(json.optString("message"), json.optInt("code", 0), true);
                                        }
                                    } catch (JSONException e) {
                                        // A response that is not valid JSON is reported as a local
                                        // failure, so it shows as a toast rather than a dialog.
                                        String message = getString(R.string.JSON_ERROR);
                                        onDocumentExecutionFailed(message, false);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void reportProgress(int percentage)
                        {
                        }
                    };
                    
                    // The request handle is kept in currentRequest until its response clears it.
                    currentRequest = RequestHelper.executeDocument(parameters);
                } catch (MSTRException ex) {
                    onDocumentExecutionFailed(ex.getMessage(), false);
                }
            }
        };
        
        // The request is built and sent on a new worker thread. Response handling is posted back
        // to the UI thread.
        new Thread(executeDocumentAction).start();
    }
    
    private boolean shouldLoadPrompts(boolean isLinkDrilling, RWLinkParameter linkParameter, int status)
    {
        // Prompts are loaded only for link drills whose status resolves to 1, the same value
        // handleExecutionStatus treats as results ready.
        boolean isExecuteStatusComplete = (RequestHelper.resolveStatus(status) == 1);
        
        return isLinkDrilling && isExecuteStatusComplete;
    }
    
    public void onDocumentExecutionFailed(final String message, final boolean fromBackend)
    {
        onDocumentExecutionFailed(message, 0, fromBackend);
    }
    
    public void onDocumentExecutionFailed(final String message, final int errorCode, final boolean fromBackend)
    {
        runOnUiThread(new Runnable () 
        {
            @Override
            public void run() 
            {
                // After the activity starts finishing, no UI is shown and user actions stay
                // disabled.
                if (isFinishing())
                {
                    return;
                }

                // A failed execution ends any link drill in progress, including a back navigation
                // through link drills.
                linkdrillFailed();
                isLinkDrillBacking = false;

                showEmptyMessage(emptyView, message, false);
                
                Commander.enableUserAction(DocumentViewerActivity.this);
                // Local failures show a toast, and a blank message shows nothing. Backend failures
                // always show a dialog.
                if(!fromBackend)
                {
                	if(message != null && message.trim().length() > 0) {
                		Toast.makeText(DocumentViewerActivity.this, message, Toast.LENGTH_SHORT).show();
                	}
                }else{
                    // these codes are treated as a lost session and offer a refresh
                    if (errorCode == 400 || 
                    		errorCode == -2147207307 || 
                    		errorCode == -2147468986)
                    {
                        showErrorDialog(getString(R.string.MSG_SESSIONLOST_OK), true);
                    }
                    else
                    {
                    	// If ErrorHandler has no text for the code, the server's raw message is
                    	// shown.
                    	String errMsg = ErrorHandler.getErrorMessage(errorCode, currentFragment != null ? currentFragment.getDocumentName() : null, DocumentViewerActivity.this);
                    	showErrorDialog(errMsg != null?errMsg:message);
                    }
                }
            }
        });
    }
    
    public void onRequestFailed(final String errMsg, final boolean fromBackend)
    {
        runOnUiThread(new Runnable () 
        {
            @Override
            public void run() 
            {
                if (isFinishing())
                {
                    return;
                }
                
                Commander.enableUserAction(DocumentViewerActivity.this);
                if(!fromBackend)
                {
                	// Blank local errors are dropped silently, after user actions have already
                	// been re-enabled.
                	if(errMsg == null || errMsg.trim().length() == 0) {
                		return;
                	}

                	Toast.makeText(DocumentViewerActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
                else
                {
                	showErrorDialog(errMsg);
                }
            }
        });
    }
    
    
    public void showErrorDialog(String errorMsg)
    {
        showErrorDialog(errorMsg, false);
    }
    
    public void showErrorDialog(String errorMsg, boolean showRefreshButton)
    {
    		android.content.DialogInterface.OnClickListener okClk = null;
    		// Only the session-lost dialog gets a listener. Its OK button runs the current
    		// fragment again as a plain execution with no selector keys. Otherwise OK just
    		// dismisses.
    		if(showRefreshButton)
    		{
    			okClk = new android.content.DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					DocumentViewerActivity.this.executeDocument(currentFragment, false, null);
    				}
    			};
    		}

        ErrorHandler.showErrorDialogWithOKButton(DocumentViewerActivity.this, errorMsg, okClk);
    }
    
    private void handleExecutionStatus(final DocumentFragment docFragment,  final String messageID, int status, final boolean poll, MobileProjectSettings linkProject)
    {
        int resolvedStatus = RequestHelper.resolveStatus(status);
        // any status other than 4 stops the pending poll for this message
        if (resolvedStatus != 4)
        {
            handler.removeMessages(1, messageID);
        }
        // The message ID is stored before dispatching, because pollStatus reads it back from the
        // fragment.
        docFragment.setMessageID(messageID);
        switch (resolvedStatus) 
        {
        case 1:
            showEmptyMessage(emptyView, "Getting results...", true);
            getDocumentResult(docFragment, messageID, linkProject);
            break;
        case 2:
            showEmptyMessage(emptyView, "Getting prompts...", true);
            docFragment.setHasPrompt(true);
            getPrompts(messageID, false, false, docFragment.getPromptShowingType());
            break;
        // Status 3 needs no further action here.
        case 3:
        	break;
        // Statuses other than 1, 2 and 3 are treated as still running. When polling is allowed, a
        // what=1 message carrying the fragment is queued on handler.
        default:
            if (poll)
            {
                Message message = handler.obtainMessage(1);
                message.obj = docFragment;
                handler.sendMessage(message);
            }
            break;
        }
    }
    
    private void pollStatus(final DocumentFragment docFragment)
    {
        try
        {
            currentRequest = RequestHelper.pollResult(myApp, docFragment.getMessageID(), docFragment.getProject(), new RequestTransport.Callback()
            {
                @Override
                public void returnResponse(String iResponse, boolean success)
                {
                    currentRequest = null;
                    try {
                        JSONObject json = new JSONObject(iResponse);
                        if (success) 
                        {
                            // Poll responses pass no project, so a result fetched after polling
                            // gets a null linkProject.
                            handleExecutionStatus(docFragment, docFragment.getMessageID(), json.optInt("status"), true, null);
                        } else {
                            onDocumentExecutionFailed(json.optString("message"), true);
                        }
                    } catch (JSONException e) {
                        String message = getString(R.string.JSON_ERROR);
                        onDocumentExecutionFailed(message, false);
                    }
                }

                @Override
                public void reportProgress(
                        int percentage)
                {
                }
            });
        } catch (MSTRException ex) {
            onDocumentExecutionFailed(ex.getMessage(), false);
        }

    }
    
}
