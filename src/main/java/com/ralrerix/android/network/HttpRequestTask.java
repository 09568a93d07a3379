/*
 * Runs one HttpReq as an async task. The background step executes a SynchronousHttpRequest and
 * records its success flag, and onPostExecute passes the result, that flag and the request's
 * callback and id to the transport's returnResponse. Cancellation reports the cancelled message
 * with success false instead.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.DateTime;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.ErrorHelper;

public class HttpRequestTask extends HttpRequestTaskBase<String>
{
	private static final String CLASS_NAME = "HttpRequestTask";
	static final String TAG = "MSTR Android";

	public HttpRequestTask(HttpRequestTransport impl, HttpReq r)
	{
		super(impl, r);
	}

	@Override
	protected String doInBackground(HttpReq... reqs)
	{
		String retVal;
		try
		{
			mBackgroundStart = DateTime.now();
			if (Debug.logHttpRequests())
				Debug.LogHttpRequests(TAG, "ASYNC TASK: uri=" + reqs[0].toString());

			// create the sync request and execute, get results
			mSynchReq = new SynchronousHttpRequest(this, reqs[0], mTransport.getMyApp());
			// Only reqs[0] is run; mSynchReq keeps the request so it stays reachable after this
			// call.
			retVal = mSynchReq.execute();
			mSuccess = mSynchReq.success();
			
			mBackgroundEnd = DateTime.now();
			if (Debug.profileHttpRequests())
				Debug.ProfileHttpRequests(TAG, "ASYNC TASK: tm=" + DateTime.elapsedTime(mBackgroundStart) + ", success=" + (mSuccess ? "true" : "false"));
		}
		catch (Exception e)
		{
			if (Debug.logHttpRequests())
				Debug.LogHttpRequests(TAG, "EXCEPTION executing background task: " + e.toString());
			// Any exception, from building or running the request, becomes an error string from
			// ErrorHelper that is returned as a normal result with mSuccess false, so
			// returnResponse still reports it.
			retVal = ErrorHelper.buildResultsFromException(TAG, e, mTransport.getMyApp());
			mSuccess = false;
		}
		return retVal;
	}

	@Override
	protected void onCancelled()
	{		
		mTransport.returnResponse(getCancelledMessage(), false, mReq.mCallback, mReq.mReqId);
		
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result)
	{
		// This runs on the UI thread, so it should finish quickly.
		try
		{
			mPostExecuteStart = DateTime.now();
			if (Debug.profileHttpRequests())
				Debug.ProfileHttpRequests(TAG, "ASYNC TASK: wait tm=" + DateTime.elapsedTime(mBackgroundEnd) + "ms, result=" + result);
				
			mTransport.returnResponse(result, mSuccess, mReq.mCallback, mReq.mReqId);
			if (Debug.profileHttpRequests())
				Debug.ProfileHttpRequests(TAG, "ASYNC TASK: post-execute time=" + DateTime.elapsedTime(mPostExecuteStart) + "ms, TOTAL=" + DateTime.elapsedTime(mBackgroundStart));

		}
		catch (Exception e)
		{
			if (Debug.logHttpRequests())
				Debug.LogHttpRequests(TAG, "EXCEPTION executing background task: " + e.toString());

			// A failure while delivering is only logged and marked unsuccessful; the result is not
			// sent again.
			mSuccess = false;
		}
	}
}
