package com.ralrerix.android.network;

import android.net.TrafficStats;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.URLHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// represents an HTTP request with its callbacks and bandwidth tracking
public class HttpReq
{
	private static final String TASK_ENVELOPE = "taskEnv";
	private static final String TASK_CONTENT_TYPE = "taskContentType";
	private static final String XHR_TIME_STAMP = "xts";
	
	// @formatter:off
	public long mStartTime;
	public long mLastTime;
	public long mTotalBytes;
	public String mReqId;
	public String mProgCallback;
	public String mCallback;

	/**
	 * Stays -1 until onResponseStart records the device byte counter.
	 */
	public long mStartBytes = -1;
	public long mLastBytes = -1;
	public boolean mIgnoreLatency;
	public boolean mIgnoreOfflineMode;
	
	// The uri is built in a string builder whose append marks the cached URI as dirty.
	// The string is produced as late as possible and cached until the builder changes.
    private HttpReqStringBuilder mUriBuf;
	private String mUriString;

	/**
	 * Decides whether addParam prefixes "?" or "&".
	 */
	private boolean mHasParams;
	private URI mURI;
	private Map<String, File> files;
    
    public static enum HttpRequestType {
    	GET,
    	POST
    }
    
    private HttpRequestType mReqType = HttpRequestType.POST;
	
	// @formatter:on

	public static final long BANDWIDTH_REQUEST_MIN_TIME = 5 * 1000;

	// called when a request starts/completes so the network manager can show activity
	public void onRequestStart()
	{
		MstrNetworkManager mgr = MstrApplication.getInstance().getNetworkManager();
		if (mgr != null)
			mgr.onRequestStart(this);
	}

	public void onRequestComplete()
	{
		MstrNetworkManager mgr = MstrApplication.getInstance().getNetworkManager();
		if (mgr != null)
			mgr.onRequestComplete(this);
	}

	public void onReportProgress()
	{
		MstrNetworkManager mgr = MstrApplication.getInstance().getNetworkManager();
		if (mgr != null)
			mgr.onReportProgress(this);
	}

	// when the network response starts, init internal state
	public void onResponseStart()
	{
		mLastTime = System.currentTimeMillis();
		mStartTime = mLastTime;
		// TrafficStats counts bytes for the whole device, not just this request.
		mLastBytes = TrafficStats.getTotalRxBytes();
		mStartBytes = mLastBytes;
	}

	// when receiving data on the response, we track the total for bandwidth measurements
	// we also need to record the time of the last reset if it passed the threshold
	public void onReceiveData(int length)
	{
		mTotalBytes += length;

		mLastTime = System.currentTimeMillis();
		
		// mLastBytes is refreshed only once five seconds have passed since the response started.
		// Until then it keeps the start value.
		if ( satisfiesBandwidthFilter() )
		{
			mLastBytes = TrafficStats.getTotalRxBytes();
		}
	}
	
	public boolean satisfiesBandwidthFilter()
	{
		// For example, with start 1000 ms and last 6000 ms, 5000 >= 5000 gives true.
		return ( mLastTime - mStartTime ) >= BANDWIDTH_REQUEST_MIN_TIME;
	}

	public HttpReq( String jsIntfName,
					String uri,
					String reqId,
					String callback,
					String progCallback )
	{
		createUriBuf(uri);
		mReqId = reqId;
		// For example, jsIntfName "net" and callback "done" give "mstrmojo.all.net.done".
		mCallback = "mstrmojo.all." + jsIntfName + "." + callback;
		mProgCallback = "mstrmojo.all." + jsIntfName + "." + progCallback;
	}
	
	private void createUriBuf(String uri) {
		mUriBuf = new HttpReqStringBuilder(uri);
		// A '?' at index 0 is not counted as a query.
		if (uri.indexOf('?') > 0)
			mHasParams = true;
	}
	
	/**
	 * Files, request type, flags and byte counters are not copied. Calling req.toString() may
	 * first add the default parameters to the source request.
	 */
	public HttpReq(HttpReq req) {
		// CopyConstructor
		createUriBuf(req.toString());
		mUriString = null;
		mHasParams = req.mHasParams;
		
		// Copy the request id and callbacks into new strings.
		mReqId = new String(req.mReqId);
		mCallback = new String(req.mCallback);
		mProgCallback = new String(req.mProgCallback);
	}

	public void addParam( String key, String val )
	{
		try {
			// Null values are skipped. Keys are appended as given, and values are UTF-8 encoded.
			if (val != null) {
				mUriBuf.append(mHasParams ? "&" : "?").append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
				mHasParams = true;
				mUriString = null;
			}
		} catch ( UnsupportedEncodingException uee ) {
			// Should never get this exception if we really support "UTF-8"
		}
	}
	
	/**
	 * Defaults are added only when the URI already has parameters. xts is fixed on the first call
	 * and stays cached until the builder changes.
	 */
	public String toString(){
		if (mUriString == null) {
			if (mHasParams) {
				addIfMissing(TASK_ENVELOPE, "xhr");
				addIfMissing(TASK_CONTENT_TYPE, "json");
				addIfMissing(XHR_TIME_STAMP, String.valueOf(new Date().getTime()));
			}
			mUriString = mUriBuf.toString();
		}
		return mUriString;
	}
	
	private void addIfMissing(String key, String value) {
		// This is a substring match, so a key appearing anywhere in the URI, even inside a value,
		// counts as present.
		if (mUriBuf.indexOf(key) == -1) {
			addParam(key, value);
		}
	}

	public void setUri(String uri) {
		createUriBuf(uri);
		mUriString = null;
	}

    // Class used to create the URI that contains a dirty flag to decide when to generate the
    // cached URI.
    private class HttpReqStringBuilder {
    	StringBuilder mBuilder;
    	
    	public HttpReqStringBuilder(String uri) {
    		this.mBuilder = new StringBuilder(uri);

			isCachedURIDirty = true;
    	}
    	
    	public HttpReqStringBuilder append(String str) {
    		isCachedURIDirty = true;
    		    		
    		mBuilder.append(str);
    		
    		return this;
    	}
    	
    	public int indexOf(String str) {
    		return mBuilder.indexOf(str);
    	}
    	
    	@Override
    	public String toString() {
    		return mBuilder.toString();
    	}
    }


	/**
	 * Shared with the inner builder: any new builder or append sets it, and only getURI clears it.
	 */
	private boolean isCachedURIDirty = false;
    /**
     * Method adds a file as a parameter
     */
	public void addFile(String key, File file) {
		if (files == null)
			files = new HashMap<String, File>();
		files.put(key, file);
	}

	public Map<String, File> getFiles() {
		// Returns null when no file was added, which makes createHttpPost choose a form body.
		return files == null ? null : Collections.unmodifiableMap(files);
	}
	
	public URI getURI() throws URISyntaxException {
		if ( mURI == null || isCachedURIDirty ) {
			// Remove the port 80 and port 443 if it exists.
			mUriBuf = new HttpReqStringBuilder(URLHelper.trimDefaultPort(mUriBuf.toString()));
			mUriString = null;
			mURI = new URI(toString());
		}
		isCachedURIDirty = false;
		return mURI;
	}
	
	public void setRequestType(HttpRequestType reqType) {
		this.mReqType = reqType;
	}
	
	public HttpRequestType getRequestType() {
		return this.mReqType;
	}
}
