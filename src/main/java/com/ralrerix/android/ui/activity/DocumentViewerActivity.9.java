package com.ralrerix.android.ui.activity;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.TransactionActionManipulation;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.utils.GCMUtils;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements PromptSummaryHelper.PromptDelegate, DocumentFragment.FragmentChangeListener, PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener, 
    StabilityGuard.StabilityDelegate, FragmentManager.OnBackStackChangedListener, Commander.DisableUserActionDelegate {
	
    private ArrayList<DocumentFragment> documentFragments = new ArrayList<DocumentFragment>(1);
    private DocumentFragment currentFragment;

    /**
     * The viewer and model are destroyed before the fragment leaves the list. Its info ID is then
     * reset to 0.
     */
    private void removeFragment(DocumentFragment frag) {
        if (frag != null) {
            frag.destroyViewerAndModel();
            documentFragments.remove(frag);
            frag.setDocumentInfoID(0);
        }
    }
    
    /**
     * Returns the entry just before frag, or null when frag is first or not in the list.
     */
    private DocumentFragment getPreviousDocumentFragment(DocumentFragment frag) {
    	int index = documentFragments.indexOf(frag);
    	if (index != -1 && index - 1 >= 0) {
    		return documentFragments.get(index - 1);
    	}
    	return null;
    }

    /** Interface for fragment activity state changed due to fragment, for example pause or resume */
    public  interface OnActivityStateChangedListener {
        public void onActivityPause(Activity pausedactivity);
        public void onActivityResume(Activity resuumeactivity);
    }
    
	/**
	 * ActivityEntryDelegate is able to retrieve Activity's message and respond.
	 */
	public interface ActivityEntryDelegate {
		public void onActivityDidReturn(String message);
	}    

    public void disableCacheCheck() {
    }
    public void enableCacheCheck() {
    }
 
    /**
     * The current fragment needs a model with cache info before a check is made.
     */
    public void checkServerCache() {
	    if (!MstrApplication.getInstance().isAppOnline()) {
	    	// if we're offline, don't check cache (because cache will always be invalid)
	    	return;
	    }
	    if (currentFragment != null 
		    && currentFragment.getDocModel() != null 
		    && currentFragment.getDocModel().getCacheInfo() != null) {
	        checkCacheWithoutDialog(currentFragment.getDocModel().getCacheInfo());
	    }
    }

    /*
     * Enum to denote the different stages in the lifecycle of an auto refresh report
     */
    private enum AutoRefreshStatus {
    	ATRFSTNil, // Auto refresh is not set up for the current report.
    	ATRFSTIdle, // Refresh timer is running but not triggering a refresh at the moment.
    	ATRFSTRunning,  // Refresh request sent and waiting for a response from server.
    	ATRFSTTerminated
    }
    private AutoRefreshStatus atrfStatus;
    private String atrfReportID;
    private String atrfReportSubscriptionID;
    private Timer atrfTimer;
    private boolean needCheckDocAndDeviceOrientation = false;
    private String rfCurrentMessageID;
	private boolean atrfStartWithoutMessageID;
	private boolean shouldDisplayAutoRefreshProgressBar;
	private boolean atrfDisableCacheCheck;

    private void setNeedCheckDocAndDeviceOrientation(boolean _need) {
    	needCheckDocAndDeviceOrientation = _need;
    }
    private boolean needCheckDocAndDeviceOrientation() {
    	return needCheckDocAndDeviceOrientation;
    }

    /* Interface for notification when the document bitmap is available
     */
    public  interface OnDocumentBitmapAvailableListener {
        public void onDocumentBitmapAvailable(Bitmap bitmap);
    }
    
    public enum RefreshDocumentEventOption {
    	RefreshDocumentEventOptionAgainstIServerCache,
    	RefreshDocumentEventOptionAgainstWarehouse,
    	RefreshDocumentEventOptionWebServerSetting
    }
    
    /*
    * Enum to denote the different stages in the lifecycle of an report loading and refresh, may it come from user action like click
    * prompt or document link or internal action like auto refresh, which is exposed to the public through SDK
    */
    public enum DocRefreshStatus {
    	RFSTNil,
    	RFSTRefreshRunning,
    	RFSTMessageIDRefreshTaskRunning,
    	RFSTPromptAnswerSavingTaskRunning,
    	RFSTPromptAnswerSavePollingTaskRunning,
    	RFSTCacheCheckTaskRunning, 
    	RFSTClientManipulationSaveTaskRunning,
    	RFSTDocumentRefreshTaskRunning,
    	RFSTPollStatusTaskRunning,
    	RFSTCacnelPreviousDownloadTaskRunning,
    	RFSTDownloadTaskRunning,
    	RFSTRenderTaskRunning
    }
    
	private Runnable atrfDispatchNextRefreshRunnable = new Runnable() {
		public void run() {
			atrfDispatchNextRefresh();
		}
	};
    
    /*
    * Returns the time interval(in seconds) at which the document should refresh.
    */
    public int atrfLoadRefreshFrequency(RWDocModel iDocModel) {
    	if (iDocModel == null) {
    		return -1;
    	}
    	return iDocModel.getCheckCacheFrequency();
    }	
    
    private int atrfRefreshFrequecy;
    

    public void atrfInit(){
        shouldDisplayAutoRefreshProgressBar = false;
    	setAtrfStatus(AutoRefreshStatus.ATRFSTNil);
    	atrfRefreshFrequecy = -1;
    	atrfDisableCacheCheck = false;
    	atrfStartWithoutMessageID = false;
    }
    
    public void atrfDealloc(){
    }
    
    /**
     * This also records whether the progress bar should show. It returns false while offline, even
     * when the frequency is positive.
     */
    public boolean atrfShouldEnableAutoRefresh(int refreshFreq) {
        shouldDisplayAutoRefreshProgressBar = refreshFreq > 0 && MstrApplication.getInstance().isAppOnline();
    	return shouldDisplayAutoRefreshProgressBar;
    }

    public void atrfStartAutoRefresh() {
        RWDocModel docModel = currentFragment.getDocModel();
        // Returns while a stop is pending or before the fragment has a model.
        if(this.getAtrfStatus() == AutoRefreshStatus.ATRFSTTerminated || docModel==null){
            return;
        } 
    	synchronized (this) {
	        // A running loop that belongs to a different document is torn down first, so the Nil
	        // branch below starts over with the current document's ID and frequency. atrfReportID
	        // is assigned before the status leaves Nil here, so it is set whenever this comparison
	        // runs.
	        if (atrfStatus != AutoRefreshStatus.ATRFSTNil && !atrfReportID.equals(docModel.getDocID())) {
	        	atrfStopAutoRefreshInternal();
	        }
	        if (atrfStatus == AutoRefreshStatus.ATRFSTNil) { // stopped or not started
	            atrfReportID = docModel.getDocID();
	            atrfRefreshFrequecy = this.atrfLoadRefreshFrequency(docModel);
	            if(this.atrfShouldEnableAutoRefresh(atrfRefreshFrequecy)){
	                DocumentViewerActivity.this.getWindow().addFlags(
	                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                setAtrfStatus(AutoRefreshStatus.ATRFSTIdle);
	                // The first round goes through the handler after one full interval. For
	                // example, a frequency of 30 gives 30000 ms.
	                this.handler.postDelayed(atrfDispatchNextRefreshRunnable, atrfRefreshFrequecy * 1000);
	            }
	        }
    	}
    }
    
    /**
     * Setting Terminated first means the internal stop always runs its cleanup, even when the loop
     * was Nil. That cleanup ends by setting Nil.
     */
    public void atrfStopAutoRefresh() {
        this.setAtrfStatus(AutoRefreshStatus.ATRFSTTerminated);
        atrfStopAutoRefreshInternal();
    }

    public void atrfStopAutoRefreshInternal() {
    	synchronized (this) {
	        // Cleanup runs only when a loop was set up or a stop was requested.
	        if (atrfStatus != AutoRefreshStatus.ATRFSTNil) {
	        	this.rfCurrentMessageID = null;
	            DocumentViewerActivity.this.getWindow().clearFlags(
	                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            // This removes a pending first-round dispatch. The Timer below carries the
	            // periodic rounds.
	            this.handler.removeCallbacks(atrfDispatchNextRefreshRunnable);
	            if (atrfTimer != null) {
	            	atrfTimer.cancel();
	            	atrfTimer.purge();
	            	atrfTimer = null;
	            }
	            atrfReportID = null;
	            atrfReportSubscriptionID = null;
	            atrfRefreshFrequecy = 0;
	            setAtrfStatus(AutoRefreshStatus.ATRFSTNil);
	        }
    	}
    }

    public void setAtrfStatus(AutoRefreshStatus status) {
    	synchronized (this) {
    		atrfStatus = status;
    	}
    }

    public AutoRefreshStatus getAtrfStatus() {
		synchronized (this) {
			AutoRefreshStatus status = atrfStatus;
			return status;
		}
	}
    
    public boolean atrfIsAutoRefreshRunning() {
    	return this.getAtrfStatus() == AutoRefreshStatus.ATRFSTRunning;
    }

    
    /**
     * Runs on the handler for the first round and on the Timer thread afterwards. The synchronized
     * block keeps those callers from interleaving. A round goes ahead only from Idle while the app
     * is online, and it holds Running for its duration.
     */
    public void atrfDispatchNextRefresh() {
    	synchronized (this) {
	        if(this.getAtrfStatus() != AutoRefreshStatus.ATRFSTIdle || !MstrApplication.getInstance().isAppOnline()){
	            return;
	        }
	        setAtrfStatus(AutoRefreshStatus.ATRFSTRunning);
	        RWDocModel docModel = currentFragment.getDocModel();
	        String reportCurrentMessageID = docModel.getMessageID();
	        int lAtrfRefreshFrequecy = atrfLoadRefreshFrequency(docModel);
	        if(StringUtils.isNotEmpty(rfCurrentMessageID) && StringUtils.isEmpty(reportCurrentMessageID)){
	            // The report lost its message ID; skip this round and stay idle.
	        	setAtrfStatus(AutoRefreshStatus.ATRFSTIdle);
	            return;
	        } else if(StringUtils.isNotEmpty(rfCurrentMessageID) && lAtrfRefreshFrequecy == atrfRefreshFrequecy){
	            if(!rfCurrentMessageID.equals(reportCurrentMessageID)){
	            	rfCurrentMessageID = reportCurrentMessageID;
	            }
	        } else {
			    // This is the first round or the frequency has changed, so the periodic Timer is
			    // rebuilt. A start without a message ID is allowed once; the flag is cleared so
			    // later rounds need a real ID.
			    if((StringUtils.isNotEmpty(reportCurrentMessageID) || atrfStartWithoutMessageID)){
			        if(StringUtils.isNotEmpty(reportCurrentMessageID)){
			            rfCurrentMessageID = reportCurrentMessageID;
			        } else{
			            rfCurrentMessageID = null;
			            atrfStartWithoutMessageID = false;
			        }
		            // The old Timer is cancelled before it is replaced, so only one periodic task
		            // ever dispatches rounds.
		            if (atrfTimer != null) {
		            	atrfTimer.cancel();
		            	atrfTimer.purge();
		            }
		            atrfRefreshFrequecy = lAtrfRefreshFrequecy;
		            atrfTimer = new Timer();
		            atrfTimer.schedule(new TimerTask() {
		                @Override
		                public void run() {
		                    atrfDispatchNextRefresh();
		                }
		            }, atrfRefreshFrequecy * 1000, atrfRefreshFrequecy * 1000);
			    } else {
		            this.handler.postDelayed(atrfDispatchNextRefreshRunnable, 1000); // keep checking for messageID
		            // Back to Idle so that the retry posted above passes the Idle check at the top
		            // of the next round.
		            setAtrfStatus(AutoRefreshStatus.ATRFSTIdle);
		            return;
			    }
			}
			// Cache checks are skipped while a user manipulation is running or queued. Resetting
			// to Idle lets the next tick try again.
			boolean lIsManipulationRunning = false;
			if (this.currentFragment != null && this.currentFragment.getCommander() != null && this.currentFragment.getCommander().hasManipulationRunningOrWaiting()) {
				lIsManipulationRunning = true;
			}
			if (!lIsManipulationRunning) {
			    // The status stays Running here. atrfUpdateRefreshStatus returns it to Idle when
			    // an RFSTRefreshRunning update reaches progress 1.0.
			    this.checkServerCache();
			} else{
			    this.atrfResetCurrentLoop();
			    	
		    	MLog.w("MSTR Android Library", "auto refresh will be ignored when user manipulation is executing");
			}
    	}
    }
    
    public void atrfUpdateStatus(AutoRefreshStatus status) {
        setAtrfStatus(status);
    }
    
    /**
     * Progress 0 marks the loop Running. Only completion (1.0) of RFSTRefreshRunning moves it back
     * to Idle. Other statuses and intermediate progress leave it unchanged.
     */
    public void atrfUpdateRefreshStatus(DocRefreshStatus status, float progress) {
    	synchronized (this) {
	        if (progress == 0) {
	            atrfUpdateStatus(AutoRefreshStatus.ATRFSTRunning);
	        } else if (progress == 1.0f && status == DocRefreshStatus.RFSTRefreshRunning) {			
	            atrfUpdateStatus(AutoRefreshStatus.ATRFSTIdle);
	        }
    	}
    }
    
    /**
     * Only a Running loop drops to Idle. Nil and Terminated are left untouched.
     */
    public void atrfResetCurrentLoop() {
    	if (this.atrfIsAutoRefreshRunning()) {
    		setAtrfStatus(AutoRefreshStatus.ATRFSTIdle);
    	}
    }	
    
	private String currentRequest;

    private GridActionPopoverController mGridActionPopoverController;

    private View rfLayout;
    private ProgressBar rfProgressBar;

    private void setProgressBarVisibility(int value) {
    	this.setProgressBarVisibility(value, true);
    }
    
    /**
     * With enableUserInteraction set, showing the bar disables user actions and hiding it enables
     * them again. View changes are posted to the handler, so this may be called off the UI thread.
     */
    private void setProgressBarVisibility(final int value, boolean enableUserInteraction) {
    	if (enableUserInteraction) {
    		if (value == View.VISIBLE) {
    			if (this.currentFragment != null && this.currentFragment.getCommander() != null) {
    				Commander.disableUserAction(this, Commander.EnumDocumentDisableActionType.EnumDisableTypeNone);
    			}
    		} else {
    			if (this.currentFragment != null && this.currentFragment.getCommander() != null) {
    				this.currentFragment.getCommander().enableUserAction();
    			}
    		}
    	}
    	
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				rfLayout.setVisibility(value);
			}
		});
    }
    
    private void setProgressBarProgress(final int p) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				rfProgressBar.setProgress(p);
			}
		});
    }
    
	private void setRefreshProgressBarIndeterminate(final Boolean b) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				rfProgressBar.setIndeterminate(b);
			}
		});
	}
	
    /**
     * With no current project, sharing is not allowed.
     */
    private boolean canShare() {
	    MobileProjectSettings obj = myApp.getCurrentProject();
	    if(obj != null) {
	        return obj.canShare();
	    }
	    return false;
		}

	/**
	 * With no current project, annotating is not allowed.
	 */
	private boolean canAnnotate() {
	    MobileProjectSettings obj = myApp.getCurrentProject();
	    if (obj != null) {
	        return obj.canAnnotate();
	    }
	    return false;
	}
	
	public void setGridActionMenuShowing(GridActionPopoverController _actionMenuController) {
		mGridActionPopoverController = _actionMenuController;
	}
	
	protected void showEmptyMessage(View emptyView, String message, boolean hasSpinner) {
		TextView tvEmptyText = (TextView) emptyView.findViewById(R.id.empty_text);
		View progressBar = emptyView.findViewById(R.id.empty_spinner);
		if(tvEmptyText != null) {
			tvEmptyText.setText(message);
			tvEmptyText.setVisibility(View.GONE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}	
	
	private RWLinkParameter getInitialLinkParameter(Intent intent) {
		String urlString = intent.getStringExtra("com.ralrerix.android.webapp.ExternalUrl");
    	// initialize report link when external url exists
    	RWLinkParameter initialLinkParameter = null;
    	// A link parameter is built only when the intent carries an external URL; otherwise null
    	// is returned.
    	if(urlString != null){
    	    initialLinkParameter = new RWLinkParameter();
    	    initialLinkParameter.populate(urlString);
    	}
    	return initialLinkParameter;
	}

	private boolean checkUserIfExisting(MobileProjectSettings targetProjectSettings, String currentProjectName){
		boolean result = true;
		String destinationUserId = getIntent().getStringExtra("userID");
    	// This finishes the activity when the intent names a user that differs, ignoring case,
    	// from the project's user and the server version check passes.
    	if(destinationUserId != null && targetProjectSettings != null
    			&& !targetProjectSettings.getUserID().equalsIgnoreCase(destinationUserId)
    			&& GCMUtils.isVersion107OrAbove(targetProjectSettings.getServerVersion())) {
    		Toast.makeText(this, R.string.DOCUMENT_NOT_MATCH_LOGIN_USER, Toast.LENGTH_SHORT).show();
    		finish();
    		result = false;
    	}
    	return result;
	}

	/*
	 * Handles a partial update response: the JSON is applied to the pending manipulation
	 * on a worker thread, then the commander is notified on the UI thread.
	 */
	public class PartialUpdateCallback implements RequestTransport.Callback {
		private Runnable mRunAfterUpdateModel;
		private Manipulation manipulation;
		private HashMap<String, Object> payload;
		private int mMessage = -1;
		private boolean isDataRecevied = false;
		private DocumentFragment fragment;

		public PartialUpdateCallback(int msg, DocumentFragment documentFragment) {
			mMessage = msg;
			fragment = documentFragment;
		}

		public void setRunnableAterUpdateModel(Runnable runnable) {
			mRunAfterUpdateModel = runnable;
		}

		@Override
		public void returnResponse(final String response, final boolean success) {
			// The request is cleared at once, before the response is processed on the worker
			// thread.
			currentRequest = null;
			Runnable action = new Runnable() {
				@Override
				public void run() {
					// This return happens before the try block, so the commander is not notified
					// in this case.
					if (manipulation == null || !Commander.isUsingManipulations) {
						return;
					}
					try {
						// A response is applied only to the fragment that is still current, and
						// only while the activity is not finishing. Otherwise the manipulation is
						// failed as a fast back.
						if (fragment == currentFragment && !isFinishing()) {
							JSONObject json = new JSONObject(response);
							manipulation.setJsonObjectFromBackend(json);
							if (success) {
								// An empty JSON object counts as no data from the backend.
								if (json != null && json.length() != 0) {
									manipulation.setHasDataFromBackend(true);
									if (manipulation.needPartialUpdateDocModel()) {
										fragment.getDocModel().partialUpdate(json);
									}
								} else {
									manipulation.setHasDataFromBackend(false);
								}
							} else {
								manipulation.setFailedWithExceptionReason(true,
										new MSTRException(String.format("manipulation status is %b", Boolean.valueOf(success))),
										Manipulation.EnumManipulationFailReason.ManipulationFailReasonCallBackFail);
								// Transaction manipulations are marked failed without the
								// document-level failure call.
								if (!(manipulation instanceof TransactionActionManipulation)) {
									int errorCode = json.optInt("code");
									onDocumentExecutionFailed(json.optString("message"), errorCode, true);
								}
							}
						} else if (manipulation != null) {
							manipulation.setFailedWithExceptionReason(true,
									new MSTRException("cancelled for fast back"),
									Manipulation.EnumManipulationFailReason.ManipulationFailReasonFastBack);
						}
					} catch (JSONException e) {
						Commander.enableUserAction(DocumentViewerActivity.this);
						onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
						manipulation.setFailedWithExceptionReason(true, new MSTRException(e),
								Manipulation.EnumManipulationFailReason.ManipulationFailReasonJsonError);
						e.printStackTrace();
					} finally {
						// This always runs, after success, failure or a JSON error, so the
						// commander hears about every manipulation that reached the try block. It
						// runs on the UI thread.
						Utils.runOnUiThread(DocumentViewerActivity.this, new Runnable() {
							@Override
							public void run() {
								if (manipulation.getCommander() != null) {
									manipulation.getCommander().manipulationBackendReady(manipulation);
								} else {
									Commander.manipulationBackendReadyStatic(manipulation);
								}
							}
						});
					}
				}
			};
			// Parsing and the partial model update run on a new thread for each response, off the
			// caller's thread.
			new Thread(action).start();
		}

		@Override
		public void reportProgress(int progress) {
		}

		public HashMap<String, Object> getPayload() {
			return payload;
		}

		public void setPayload(HashMap<String, Object> payload) {
			this.payload = payload;
		}

		public void setMessageId(int message) {
			mMessage = message;
		}

		public boolean isDataReceived() {
			return isDataRecevied;
		}

		public Manipulation getManipulation() {
			return manipulation;
		}

		public void setManipulation(Manipulation manipulation) {
			this.manipulation = manipulation;
		}
	}
}
