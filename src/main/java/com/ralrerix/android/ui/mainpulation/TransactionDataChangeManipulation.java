/*
 * Sends edits to transaction cells to the backend. execute passes the node key, the cells, the
 * auto-refresh flag, the update changes and the slice id to RequestHelper, and records the
 * returned request on the activity. A partial-update callback is created only with auto-refresh,
 * and the same flag decides whether a backend response is awaited. When that response succeeds,
 * manipulationBackendReady calls handleSubsequentActions, which does nothing.
 */
package com.ralrerix.android.ui.mainpulation;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.IViewerController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TransactionDataChangeManipulation extends Manipulation {
     private String mNodeKey;  
     private ArrayList<JSONObject> mCells;
     /**
      * Without auto-refresh, no callback is created and no backend response is awaited, so the
      * edit is only sent.
      */
     private boolean mAutoRefresh;
     private String mUpdateChanges;
     private int mSliceId;
        
    public TransactionDataChangeManipulation( String iNodeKey, ArrayList<JSONObject> iCells, boolean iAutoRefresh, String iUpdateChanges, 
                                              int iSliceId, HashMap<String, Object> iEventInfo, IViewerController iSendingController, 
                                              Runnable iCompletionRunnable ){
        super( EnumManipulationType.ManipulationTransactionDataChange, iEventInfo, iSendingController, iCompletionRunnable );
        mNodeKey = iNodeKey;
        mCells = iCells;
        mAutoRefresh = iAutoRefresh;
        mUpdateChanges = iUpdateChanges;
        mSliceId = iSliceId;
    }

    @Override
    public void execute() {
        super.execute();
        
        // Stays null without auto-refresh, and RequestHelper receives the null callback.
        DocumentViewerActivity.PartialUpdateCallback callback = null;
        if (mAutoRefresh) {
            callback = createAndSetPartialUpdateCallback();
        }
        try {
            String currentRequest = RequestHelper.applyTransactionDataChange( getApplication(), mNodeKey, mCells, mAutoRefresh, mUpdateChanges, mSliceId, callback );
            getDocumentViewerActivity().setCurrentRequest( currentRequest );
        } catch (MSTRException e) {
            getDocumentViewerActivity().onDocumentExecutionFailed(e.getMessage(), false);
        }
        // Set after the send attempt, so it follows the auto-refresh flag even when the request
        // threw an MSTRException.
        this.setNeedBackFromBackend(mAutoRefresh);
    }

    public String getNodeKey() {
        return mNodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.mNodeKey = nodeKey;
    }

    public ArrayList<JSONObject> getCells() {
        return mCells;
    }

    public void setCells(ArrayList<JSONObject> cells) {
        this.mCells = cells;
    }

    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.mAutoRefresh = autoRefresh;
    }

    public String getUpdateChanges() {
        return mUpdateChanges;
    }

    public void setUpdateChanges(String updateChanges) {
        this.mUpdateChanges = updateChanges;
    }

    public int getSliceId() {
        return mSliceId;
    }

    public void setSliceId(int sliceId) {
        this.mSliceId = sliceId;
    }
    
    @Override
    public void manipulationBackendReady(){
        super.manipulationBackendReady();
        if( !isFailed() ){
            //Proceed transaction action
            handleSubsequentActions();
        }
    }
    
    // No subsequent actions are handled for data changes
    private void handleSubsequentActions(){
        
    }
}
