/*
 * Manages downloading and opening the media file behind one grid cell, using RequestHelper's
 * WebDAV cache. Callers pass the cell's info map, keyed "media_url", "media_ts", "media_dbrole",
 * "media_suffix" and "media_title", to startDownload, openLocalFile or openMedia. The handler is
 * registered as the RequestTransport callback, so reportProgress and returnResponse receive the
 * download's progress and end. They post view updates to the MultimediaWidgetSyncDelegate on the
 * document viewer's UI thread and tell the controller through endDownloadTask. mDLState and
 * mDLResult are public, so the controller and views can read the download status directly.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MultimediaLocalFileOpenActivity;
import com.ralrerix.android.ui.controller.MultimediaWidgetViewerController;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.util.Map;

// handle the file download, open task
public class MultimediaWidgetDownloadHandler implements RequestTransport.Callback {
	
	// DL state
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOADFREE = 2;	
	
	// open file type
	public static final int FILEOPENTYPEWEBVIEW = 1;
	public static final int FILEOPENTYPEVIDEO = 2;
	public static final int FILEOPENTYPEAUDIO = 3;	
	/**
	 * checkFileOpenType returns one of these four values, and FILEOPENTYPEEXTERNAL is the fallback
	 * for any suffix it does not list.
	 */
	public static final int FILEOPENTYPEEXTERNAL = 4;	
	
	// open file info
	public static final String OPENURL = "openurl";
	/**
	 * These keys name intent extras; openLocalFile fills OPENURL, OPENSUFFIX, OPENLOCALPATH,
	 * OPENTYPE and OPENFILENAME when it launches MultimediaLocalFileOpenActivity.
	 */
	public static final String OPENDBID = "opendbid";
	public static final String OPENTS = "opents";
	public static final String OPENFILENAME = "openname";
	public static final String OPENLOCALPATH = "openlocalpath";
	public static final String OPENSUFFIX = "opensuffix";
	public static final String OPENTYPE = "opentype";
	
	private Context mContext;

	private MultimediaWidgetViewerController mController;
	private MultimediaWidgetSyncDelegate mSyncView;

	private MstrApplication mApp;
	
    /**
     * Static, so every handler in the process shares this one manager; openMedia queues uncached
     * files on it.
     */
    public static MultimediaWidgetDLManager mGlobalManager = new MultimediaWidgetDLManager();
	
    // status info
    public int mDLState = -1;			// DL state: 0 while downloading, 1 once finished
    /**
     * Stays -1 until returnResponse runs, then holds 1 on success or 0 on failure; initStatus puts
     * it back to -1.
     */
    public int mDLResult = -1;			// DL result 
    
    /**
     * Task id returned by downloadWebDavContent; it stays null until a download starts, and
     * cancelDownload needs it to cancel the right request.
     */
    private String mRequestID;
    
    private int mPosition = 0;			// current cell pos on the grid

    public MultimediaWidgetDownloadHandler(MstrApplication oApp,
    				Context oContext, MultimediaWidgetSyncDelegate oSync,
    				MultimediaWidgetViewerController oController, int oPosition) {
    	    	
    	mApp = oApp;
    	mContext = oContext;
    	mSyncView = oSync;
    	mController = oController;
    	mPosition = oPosition;
    }
    
    public int getPostion() {
    	return mPosition;
    }
    
    /**
     * Puts both status fields back to -1 (unknown); startDLOpen calls this before it requests a
     * new download.
     */
    public void initStatus() {
    	mDLState = -1;
    	mDLResult = -1;
    }
    
    // before file dl, check local cache
    public String getLocalEncryptedFilePath(String oURL, String oTS) {
    	// An empty result means "not cached". A thrown MSTRException also yields "", so
    	// startDownload treats a failed lookup as a cache miss and downloads again.
    	String oPath = "";
    	try {
			oPath = RequestHelper.checkWebDavCache(mApp, oURL, oTS);
		} catch (MSTRException e) {
			Log.v("MultimediaWidget", "getLocalEncryptedFilePath failed");
		}
    	return oPath;
    }
    
    // after file dl, check read
    public String getLocalDecryptedFilePath(String oURL, String oTS) {
    	// Callers treat "" as "no readable copy yet". On an MSTRException the method also returns
    	// "" instead of passing the error on.
    	String oPath = "";
    	try {
			oPath = RequestHelper.getWebDavCachedContent(mApp, oURL);
		} catch (MSTRException e) {
			Log.v("MultimediaWidget", "getLocalDecryptedFilePath failed");
		}
    	return oPath;
    }
    
    // check cell has been updated
    public boolean isFileNew(Map<String, String> oInfo) {
    	// Map.get returns null for a missing key, and that null is passed on to RequestHelper
    	// unchanged.
    	String oURL = oInfo.get("media_url");
    	String oTS = oInfo.get("media_ts");
    	
    	boolean hasNewFile = false;
    	try {
    		hasNewFile = RequestHelper.isCacheItemNewWithURL(mApp, oURL, oTS);
		} catch (MSTRException e) {
			Log.v("MultimediaWidget", "isFileNew failed");
		}
		// The ribbon time is stamped only when the item is new. If the check itself fails,
		// hasNewFile stays false, so nothing is stamped.
		if (hasNewFile) {
			try {
				RequestHelper.setNewRibbonTimeForCacheWithURL(mApp, oURL);
			} catch (MSTRException e) {
				Log.v("MultimediaWidget", "setNewRibbonTimeForCacheWithURL failed");
			}
		}
		return hasNewFile;		
    }
    
    // start download
    public void startDownload(Map<String, String> oInfo) {
    	// A missing key leaves its value at "" rather than null, so the later cache and download
    	// calls never receive null from this map.
    	String oURL = "";
    	String oTS = "";
    	String oDBid = "";
    	
    	if (oInfo.containsKey("media_url")) {
    		oURL = oInfo.get("media_url");
    	}
    	
    	if (oInfo.containsKey("media_ts")) {
    		oTS = oInfo.get("media_ts");
    	}
    	
    	if (oInfo.containsKey("media_dbrole")) {
    		oDBid = oInfo.get("media_dbrole");
    	}
    	
    	// need to download
    	if (getLocalEncryptedFilePath(oURL, oTS).isEmpty()) {			
			try {
				String oTaskID = RequestHelper.downloadWebDavContent(mApp, oURL, oTS, oDBid, 
						mController.getRwNode().getRWDocModel().getProject(), this);
				// 0 marks a download in flight, so startDLOpen will not start another. It is set
				// only after downloadWebDavContent returns a task id without throwing.
				mDLState = 0;
				mRequestID = oTaskID;
			} catch (MSTRException e) {
				Log.v("MultimediaWidget", "startDownload failed");
			}
		} else {
			reportProgress(100);
		}
    }

	// DL callback: success/fail stop loading state
	@Override
	public void returnResponse(String message, boolean success) {
		// Views may only be changed on the UI thread, so both branches post their updates with
		// runOnUiThread.
		Log.v("MultimediaWidget", message);
		
		if (true == success) {
			mDLResult = 1;
			if (null != mController) {
				mController.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSyncView.showFinishState();
						mSyncView.showDescription();
					}
				});
				
				// endDownloadTask runs right after the post, so the controller may hear the task
				// ended before the posted view update has run.
				mController.endDownloadTask(this);
			}
		} else {
			mDLResult = 0;
			if (null != mController) {
				mController.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSyncView.showErrorState();
					}
				});
				
				mController.endDownloadTask(this);
			}
		}
		
		// Set to 1 on both success and failure, even when there is no controller to notify.
		mDLState = 1;
	}

	// DL progress report
	@Override
	public void reportProgress(int progress) {
		
		// Copied into a final local so the anonymous Runnable can capture it.
		final int pg = progress;
		// Without a controller there is no activity to post to, and the progress value is dropped.
		if (null != mController) {
			mController.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					mSyncView.showDownloadProgress(pg);
					if (pg == 100) {
					}
				}
			});
		}		
	}
	
	public void updateFileVisited(String oURL) {
		try {
			RequestHelper.setVisistedForCacheItemWithURL(mApp, oURL);
		} catch (MSTRException e) {
			Log.v("MultimediaWidget", "updateFileVisited failed");
		}
	}
	
	// user cancel dl
	public void cancelDownload(Map<String, String> oInfo) {		
		// Cancels only after a download has started and stored its task id.
		if (mRequestID != null && !mRequestID.equals("")) {
			try {
				RequestHelper.cancelWebDavService(mApp, mRequestID);
			} catch (MSTRException e) {
				Log.v("MultimediaWidget", "cancelDownload failed");
			}
		}
	}
	
	// trigger local file open	
	public void openLocalFile(Map<String, String> oInfo) {
		
		try {
			String oURL = "";
			String oTS = "";
			String oSuffix = "";
			String oName = "";
			
			if (oInfo.containsKey("media_url")) {
	    		oURL = oInfo.get("media_url");
	    	}
	    	
	    	if (oInfo.containsKey("media_ts")) {
	    		oTS = oInfo.get("media_ts");
	    	}
			
			if (oInfo.containsKey("media_suffix")) {
				oSuffix = oInfo.get("media_suffix");
	    	}
			
			if (oInfo.containsKey("media_title")) {
				oName = oInfo.get("media_title");
	    	}
			
	    	// An empty path means the file is not cached in readable form yet, so nothing is
	    	// opened.
	    	String oPath = getLocalDecryptedFilePath(oURL, oTS);
	    	
	    	if (!oPath.equals("")) {
		    	Intent oIntent = null;				
				int oFileOpenType = checkFileOpenType(oSuffix);
				// Assumes the cached path ends with the title: that many characters are cut off
				// and the URL-encoded title is appended. For example, "/c/a/My File.pdf" with
				// title "My File.pdf" becomes "/c/a/My%20File.pdf". A title longer than the path
				// makes substring throw, and the outer catch logs it.
				oPath = oPath.substring(0, oPath.length() - oName.length());
				String oNameURLEncode = Uri.encode(oName, "utf-8");
				oPath = oPath + oNameURLEncode;
								
				// app open
				if (FILEOPENTYPEEXTERNAL == oFileOpenType) {
					// Drops the leading dot, so ".pdf" becomes "pdf" for the MIME lookup. An empty
					// suffix makes substring throw, and the outer catch logs it.
					String oExt = oSuffix.substring(1);
					String oMIME = MultimediaMimeUtils.guessMimeTypeFromExtension(oExt);
				    oIntent = new Intent(Intent.ACTION_VIEW);
				    oIntent.setDataAndType(Uri.parse("file://" + oPath), oMIME);
				}
				else if (FILEOPENTYPEVIDEO == oFileOpenType
						|| FILEOPENTYPEAUDIO == oFileOpenType
						|| FILEOPENTYPEWEBVIEW == oFileOpenType) {
					// Web view, audio and video files open inside the app, and the extras tell
					// that activity where the file is and how to show it.
					oIntent = new Intent(mContext, MultimediaLocalFileOpenActivity.class);
					oIntent.putExtra(OPENURL, oURL);
					oIntent.putExtra(OPENSUFFIX, oSuffix);
					oIntent.putExtra(OPENLOCALPATH, "file://" + oPath);
					oIntent.putExtra(OPENTYPE, oFileOpenType);
					oIntent.putExtra(OPENFILENAME, oName);
				}					
				
				if (null != oIntent) {
					try {
						// The controller is told about the file before launch. The result returns
						// to the activity with request code MULTIMEDIA_FILEOPEN_REQUEST, after
						// which doneViewFile is meant to run.
						mController.beforeOpenFileActivity(oURL, oPath, oSuffix);							    
						((Activity) mContext).startActivityForResult(oIntent, DocumentViewerActivity.MULTIMEDIA_FILEOPEN_REQUEST);						
					}
					catch (ActivityNotFoundException e) {
						// Thrown when no installed app can handle the intent, for example an
						// external file whose MIME type has no viewer.
						Toast.makeText(mContext, R.string.NO_APP_OPEN_FILE, Toast.LENGTH_SHORT).show();
					}				
				}
				((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    	}
		} catch (Exception e) {
			Log.v("MultimediaWidget", "openLocalfile failed");
		}
	}
	
	public void openMedia(Map<String, String> oInfo) {
		
		try {
			String oURL = "";
			String oTS = "";
			String oSuffix = "";
			String oDBid = "";
			String oName = "";
			
			if (oInfo.containsKey("media_url")) {
	    		oURL = oInfo.get("media_url");
	    	}
	    	
	    	if (oInfo.containsKey("media_ts")) {
	    		oTS = oInfo.get("media_ts");
	    	}
			
			if (oInfo.containsKey("media_suffix")) {
				oSuffix = oInfo.get("media_suffix");
	    	}
			
			if (oInfo.containsKey("media_dbrole")) {
				oDBid = oInfo.get("media_dbrole");
	    	}
			
			if (oInfo.containsKey("media_title")) {
				oName = oInfo.get("media_title");
	    	}
			
	    	String oPath = getLocalDecryptedFilePath(oURL, oTS);
	    	
	    	// not cached yet: queue a download; otherwise give the cached file its suffix
	    	if (oPath.equals("")) {
	    		mGlobalManager.addNewDLTask(oURL, mSyncView);
	    	}
	    	else {
	    		File oFileOrig = new File(oPath);
	    		File oFileDst = new File(oPath + oSuffix);
	    		// Clears any earlier suffixed copy so the rename leaves the current cached content
	    		// under that name. For example, "/c/x" becomes "/c/x.mp3".
	    		oFileDst.delete();

	    		oFileOrig.renameTo(oFileDst);	    		
	    	}
	    	
	    	openLocalMedia(oURL, oTS, oDBid, oSuffix, oPath, oName);
		}
		catch (Exception e) {			
			Log.v("MultimediaWidget", "openMedia failed");
		}
	}
	
	private void openLocalMedia(String oURL, String oTS, String oDBid, String oSuffix, String oPath, String oName) {		
	}
	
	// get file open method base on suffix
	public int checkFileOpenType(String oSuffix) {
		// Matching is exact and case-sensitive, so ".JPG" or "jpg" falls through to
		// FILEOPENTYPEEXTERNAL.
		int oType = FILEOPENTYPEEXTERNAL;
		
		if (oSuffix.equals(".txt")
				|| oSuffix.equals(".csv")
				|| oSuffix.equals(".xml")
				|| oSuffix.equals(".htm")
				|| oSuffix.equals(".html")
				|| oSuffix.equals(".php")
				|| oSuffix.equals(".png")
				|| oSuffix.equals(".gif")
				|| oSuffix.equals(".bmp")
				|| oSuffix.equals(".jpeg")
				|| oSuffix.equals(".jpg")) {
			oType = FILEOPENTYPEWEBVIEW;
		}
		
		else if (oSuffix.equals(".mp3")
				|| oSuffix.equals(".wav")
				|| oSuffix.equals(".ogg")
				|| oSuffix.equals(".mid")
				|| oSuffix.equals(".midi")
				|| oSuffix.equals(".flac")
				|| oSuffix.equals(".amr")) {
			oType = FILEOPENTYPEAUDIO;
		}
		else if (oSuffix.equals(".m4a")
				|| oSuffix.equals(".3gp")
				|| oSuffix.equals(".mp4")) {
			oType = FILEOPENTYPEVIDEO;
		}
		
		return oType;		
	}
	
	public void doneViewFile(String oURL) {
		// File has been opened and view after file open activity closed
		try {
			RequestHelper.doneViewingContentForURL(mApp, oURL);
		} catch (MSTRException e) {
			Log.v("MultimediaWidget", "doneViewFile failed");
		}		
	}
	
	// start preload the file without open it
	public void startDLOpen(String oURL, String oDbid, String oTS) {
		// While a download is in flight (mDLState 0) nothing happens. From -1 or 1 the status is
		// reset and a new request starts.
		if (mDLState != 0) {
			initStatus();
			try {
				String oTaskID = RequestHelper.downloadWebDavContent(mApp, oURL, oTS, oDbid, 
						mController.getRwNode().getRWDocModel().getProject(), this);
				mRequestID = oTaskID;					
			} catch (MSTRException e) {
				Log.v("MultimediaWidget", "startDLOpen failed");
			}
		}
	}
}
