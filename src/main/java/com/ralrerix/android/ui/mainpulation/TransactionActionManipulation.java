/*
 * Runs a transaction action control. execute sends an apply-transaction-action request for
 * selectors of the transaction-action control type and tracks submit actions. When the backend
 * answers, manipulationBackendReady picks the path. A successful offline reply warns that the
 * transaction is pending and reloads the offline transaction definition. A successful online reply
 * applies the subsequent-action bits of the selector definition, and a failure is handled by its
 * error code. The showRequiredFailed flag set during failure handling is later passed on to
 * controllers through beforeUpdateControllers.
 */
package com.ralrerix.android.ui.mainpulation;

import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.LiveCacheInfo;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.model.rw.EnumDSSXMLRWControlType;
import com.ralrerix.android.model.transaction.EnumRWControlActionType;
import com.ralrerix.android.model.transaction.EnumRWControlSubsequentAction;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.FieldGroupViewerController;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.TemplateViewerController;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActionManipulation extends Manipulation {
    /**
     * Both codes are compared against the code field of a failed backend response in
     * handleTransactionFailure.
     */
    public final static int ERROR_TRANSACTION_NO_CHANGE = -2147212060;
    public final static int ERROR_TRANSACTION_REQUIRED_MISSING = -2147212061;
    
    private RWSelector mSelector;
    
    /**
     * Set only in the generic failure branch; it makes beforeUpdateControllers add a
     * showRequiredFailed key, whose presence, not its null value, is the signal.
     */
    private boolean showRequiredFailed;
    
    public TransactionActionManipulation(RWSelector iSelector, HashMap<String, Object> iEventInfo, IViewerController iSendingController, Runnable iCompletionRunnable ){
        super( EnumManipulationType.ManipulationTransactionAction, iEventInfo, iSendingController, iCompletionRunnable );
        mSelector = iSelector;
    }

    @Override
    public void execute() {
        super.execute();
        
        RWSelectorDef lSelectorDef = (RWSelectorDef)mSelector.getNodeDef();
        // The partial-update callback is created before the control type is checked, so it exists
        // even when no request is sent.
        DocumentViewerActivity.PartialUpdateCallback callback = createAndSetPartialUpdateCallback();
        try {
            // Only the transaction action control type sends a request; for other types execute() sends nothing.
            switch (lSelectorDef.getControlType()) {
            case EnumDSSXMLRWControlType.DssXmlRWControlTypeTransactionAction:
                // submit action
                if (lSelectorDef.getActionType() == EnumRWControlActionType.SUBMIT) {
                    addSubmitActionToTrackData();
                }
                // The request carries the activity's message ID, the fragment's offline
                // transaction timestamp, the control key context and the action type; the returned
                // request is recorded on the activity.
                String currentRequest = RequestHelper.applyTransactionAction(getDocumentViewerActivity().getMessageID(), getCurrentDocFragment().getOfflineTransactionTimestamp(),
                        getApplication(), lSelectorDef.getControlKeyContext(), lSelectorDef.getActionType(), getDocumentViewerActivity().getProject(), callback);
                getDocumentViewerActivity().setCurrentRequest( currentRequest );
                break;
            default:
                break;
            }
        } catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed( e.getMessage(), false );
        }
    }
    
    /**
     * Records one tracking event (category Transaction, label Submit Action, value 1) for the
     * selector within its parent layout, and only if a commander exists.
     */
    private void addSubmitActionToTrackData() {
            if(this.getCommander() != null) {
                String category = "Transaction";
                String label = "Submit Action";
                this.getCommander().addTrackEventData(this.mSelector.getParentLayoutKey(), this.mSelector.getKey(), category, null, label, 1L, true);
            }
    }
    
    @Override
    public void manipulationBackendReady(){
        super.manipulationBackendReady();
        if( !isFailed() ){
            //Proceed transaction action
            if( jsonObjectFromBackend != null ){
                // A missing offln field reads as false and takes the online path; a successful
                // result with no JSON does nothing at all.
                boolean isoffline = jsonObjectFromBackend.optBoolean("offln");
                if ( isoffline ){
                    handleTranstionOffline();
                } else {
                    handleTransactionSubsequentActions();
                }
            }
        } else { 
            handleTransactionFailure(jsonObjectFromBackend);
        }
        
        
    }
    
    /**
     * Adds the flag to the map handed in only after a required-field failure; the map must not be
     * null then.
     */
    @Override
    public void beforeUpdateControllers( HashMap<String, Object> eventInfo ){
        super.beforeUpdateControllers( eventInfo );
        if( showRequiredFailed ){
            eventInfo.put( "showRequiredFailed", null );
        }
    }

    public RWSelector getSelector() {
        return mSelector;
    }

    public void setSelector(RWSelector selector) {
        this.mSelector = selector;
    }
    
    public RWSelectorDef getSelectorDef() {
        return (RWSelectorDef)mSelector.getNodeDef();
    }
    
    public int getActionType() {
        RWSelectorDef lSelectorDef = (RWSelectorDef) mSelector.getNodeDef();
        return lSelectorDef.getActionType();
    }
    
    public int getSubsequentAction() {
        RWSelectorDef lSelectorDef = (RWSelectorDef) mSelector.getNodeDef();
        return lSelectorDef.getSubsequentAction();
    }
   
    private void handleTransactionSubsequentActions() {
        DocumentViewerActivity lActivity = getDocumentViewerActivity();
        DocumentFragment lFragment = this.getCurrentDocFragment();
        MstrApplication lApp = this.getApplication();
        int actionType = this.getActionType();
        int subsequentActions = this.getSubsequentAction();

        // Flags are tested by masking, so each bit counts no matter which other bits are set.
        // Example: a SUBMIT whose flags lack REEXECUTE_DOCUMENT sets needsRefresh, and controllers
        // update even without REFRESH_GRID.
        boolean needsRefresh = false;
        // a submit without reloading view and prompts still needs a refresh
        if( (actionType == EnumRWControlActionType.SUBMIT)
            &&((subsequentActions & EnumRWControlSubsequentAction.REEXECUTE_DOCUMENT) != EnumRWControlSubsequentAction.REEXECUTE_DOCUMENT)
          ){
            needsRefresh = true;
        }

        // A toast shows the selector's message when it is non-empty, a default string otherwise.
        if ((subsequentActions & EnumRWControlSubsequentAction.DISPLAY_MESSAGE) == EnumRWControlSubsequentAction.DISPLAY_MESSAGE) {
            if (getSelectorDef().getMessage().isEmpty())
                Toast.makeText(lActivity, R.string.TRANSACTION_SUBMIT_SUCCESS, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(lActivity, getSelectorDef().getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Removes every live cache of the current project.
        if ((subsequentActions & EnumRWControlSubsequentAction.INVALIDATE_CLIENT_CACHE) == EnumRWControlSubsequentAction.INVALIDATE_CLIENT_CACHE) {
            String projectId = lActivity.getProject().getID();
            // The project's cache map from the binary transport is fetched and all its values are
            // passed for removal.
            Map<String, LiveCacheInfo> caches = lApp.getBinaryTransport().getCacheInfoList(projectId);
            lApp.getBinaryTransport().removeLiveCaches(projectId, caches.values());
        }        
        // Controllers are updated only when a refresh is needed (a submit without re-execution)
        // or when the grid is to be refreshed.
        if( !needsRefresh && ((subsequentActions & EnumRWControlSubsequentAction.REFRESH_GRID) != EnumRWControlSubsequentAction.REFRESH_GRID) ){
            // Example: a non-submit action whose flags carry only DISPLAY_MESSAGE reaches this
            // line, so controllers are not updated.
            setNeedUpdateViewerControllers( false );
        }
        // User actions are enabled before executing.
        if ((subsequentActions & EnumRWControlSubsequentAction.REEXECUTE_DOCUMENT) == EnumRWControlSubsequentAction.REEXECUTE_DOCUMENT) {
            Commander.enableUserAction(lActivity);
            lActivity.executeDocument(lFragment, false, null);
            // Marks that the current document is being executed again; if EXECUTE_NEW_OBJECT is
            // also set, the next block still runs after this one.
            setWillReExecuteCurrentDocument( true );
        }
        // The force-execution bit chooses the from-history option.
        if ((subsequentActions & EnumRWControlSubsequentAction.EXECUTE_NEW_OBJECT) == EnumRWControlSubsequentAction.EXECUTE_NEW_OBJECT) {
            // The result set id and type come from the selector definition, and
            // setWillExecuteOtherDocument marks that another document will be opened.
            boolean bFromHistory = (subsequentActions & EnumRWControlSubsequentAction.FORCE_EXECUTION) == EnumRWControlSubsequentAction.FORCE_EXECUTION;
            boolean bPassPromptAnswer = (subsequentActions & EnumRWControlSubsequentAction.PASS_PROMPT_ANSWER) == EnumRWControlSubsequentAction.PASS_PROMPT_ANSWER;
            Commander.enableUserAction(lActivity);
            lActivity.executeNewObject(bFromHistory, bPassPromptAnswer, getSelectorDef().getResultSetId(), getSelectorDef().getResultSetType());
            setWillExecuteOtherDocument( true );
        }
    }
    
    /**
     * Shows the pending-transaction warning first, then reloads the offline transaction definition
     * from the backend.
     */
    private void handleTranstionOffline(){
        Toast.makeText(getApplication(), R.string.OFFLINE_TRANSACTION_PENDING_WARNING, Toast.LENGTH_SHORT).show();
        updateTransDef();
    }
    
    private void updateTransDef() {
        try {
            // Only a successful, non-empty response updates the singleton RWOfflineTransactionDef
            // and rebuilds the options menu; a failure or empty response is ignored, and bad JSON
            // is reported with the JSON_ERROR string.
            RequestHelper.getOfflineTransaction(getApplication(), new RequestTransport.Callback() {
                public void returnResponse(String response, boolean success) {
                    if (success && response.length() > 0) {
                        RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();
                        try {
                            JSONObject transaction = new JSONObject(response);

                            def.populate(transaction);
                            getDocumentViewerActivity().invalidateOptionsMenu();
                        } catch (JSONException e) {
                            DocumentViewerActivity activity = getDocumentViewerActivity();
                            activity.onDocumentExecutionFailed(activity.getString(R.string.JSON_ERROR), false);
                            e.printStackTrace();
                        }

                    }
                }

                public void reportProgress(int progress) {
                }
            });
        } catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
            e.printStackTrace();
        }
    }
    
    /**
     * Branches on the response code. No change re-enables user actions and shows a toast on the UI
     * thread, missing required fields mark the affected rows and fields, and any other code shows
     * an error dialog and updates the target keys.
     */
    private void handleTransactionFailure(JSONObject  errorMsg){

        int errorCode = errorMsg.optInt("code");
        final DocumentViewerActivity lActivity = getDocumentViewerActivity();
        if(errorCode == ERROR_TRANSACTION_NO_CHANGE){
            lActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Commander.enableUserAction(lActivity);
                    Toast.makeText(getApplication(), R.string.NO_PENDING_TRANSACTIONS, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(errorCode == ERROR_TRANSACTION_REQUIRED_MISSING){
            // Example: frs [{tk:"K1", rows:[{row:3},{row:5}]}] marks rows 3 and 5 on each template
            // grid of K1 and shows the required icon on every transaction controller of each field
            // group of K1.
            JSONArray frs = errorMsg.optJSONArray("frs");
            for(int i=0; i<frs.length(); i++){
                JSONObject oneRow = frs.optJSONObject(i);
                String targetKey = oneRow.optString("tk");
                JSONArray jsonArray = oneRow.optJSONArray("rows");
                List<Integer> requiredFailedRows = new ArrayList<Integer>();
                for (int j = 0; j < jsonArray.length(); j++){
                    requiredFailedRows.add(Integer.valueOf(jsonArray.optJSONObject(j).optInt("row")));
                }
                HashMap<String, Object> eventInfo = new HashMap<String, Object>();
                eventInfo.put("requiredFailedRows", requiredFailedRows);
                List<IViewerController> iControllers = this.getCommander().getControllersForKey(targetKey); 
                for( IViewerController iViewerController : iControllers ){
                    if( iViewerController instanceof TemplateViewerController ){
                        ((TemplateViewerController)iViewerController).getGridGraphViewerController().getGridViewerController().showRequiredFailedRows(requiredFailedRows);
                    }
                    else if( iViewerController instanceof FieldGroupViewerController ){
                        for(TransactionViewerController t : ((FieldGroupViewerController)iViewerController).getTransactionViewerControllers()){
                            t.showRequiredIcon(true);
                        }
                    }
                }
            }
        }
        else{
            String tkJson = errorMsg.optString("tks");
            List<String> targetKeys = null;
            if(tkJson != null){
                targetKeys = Arrays.asList(tkJson.split("\u001e"));
            }
            if(targetKeys != null){
                showRequiredFailed = true;
                
                getDocumentViewerActivity().showErrorDialog(errorMsg.optString("message"));
                setAddtionalKeysToUpdate(targetKeys);
            }
        }
    }


    @Override
    public Commander.EnumDocumentDisableActionType getDisableActionType() {
        return Commander.EnumDocumentDisableActionType.EnumDisableTypeSubmitTransaction;
    }


}
