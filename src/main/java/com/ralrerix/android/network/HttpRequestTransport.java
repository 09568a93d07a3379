/*
 * Runs string-result HTTP requests as background tasks and routes each result to a callback keyed
 * by its request id. serverRequest registers a task under reqId and starts it; the response comes
 * back through returnResponse and loadResponse, which deliver it to the callback and then drop the
 * task, and normally the callback too. Two maps share that key: running tasks, guarded by this
 * object's monitor, and callbacks, guarded by the callback map itself. synchronousServerRequest
 * wraps the same path so that a caller thread can block until the answer arrives.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.JSONUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class HttpRequestTransport implements RequestTransport {
    protected static final String TAG = "MSTR Android";
    /**
     * Counter appended to generated ids, so two synchronous requests with the same id in the same
     * millisecond still get distinct keys.
     */
    private long requestCount;
    // All tasks (requests) are stored in this map.
    // It is synchronized and only allows access to the tasks through get and
    // put methods.
    private LinkedHashMap<String, Object> mRunningTasks = new LinkedHashMap<String, Object>();
    // All callback are stored here
    protected HashMap<String, RequestTransport.Callback> mCallbacks = new HashMap<String, Callback>();

    protected static final String TASK_ENVELOPE = "taskEnv";
    protected static final String TASK_CONTENT_TYPE = "taskContentType";
    protected static final String XHR_TIME_STAMP = "xts";
    protected static final boolean DEBUG = false;
    protected static final String RECONCILE_TAG = "HttpRequestTransport";

    protected MstrApplication application;

    public HttpRequestTransport(MstrApplication application) {
        this.application = application;
    }

    
    /**
     * Blocks the calling thread until the callback fires or ten minutes pass, then returns the
     * Result as it stands; on timeout success and response keep whatever defaults Result has.
     */
    public Result synchronousServerRequest(String id, String paramStr)
        throws InterruptedException {
        final Result res = new Result();
        // Single-element array so the anonymous callback can set a flag that the waiting code
        // reads; it is written and read under res's lock.
        final boolean[] receivedResponce = new boolean[1];
        RequestTransport.Callback callback = new RequestTransport.Callback() {
            public void returnResponse(String response, boolean success) {
                res.success = success;
                res.response = response;
                // The fields are set first, then the flag is set and notify is issued inside the
                // lock, so the waiter cannot check the flag between them and miss the signal.
                synchronized (res) {
                    receivedResponce[0] = true;
                    res.notify();
                }
            }

            public void reportProgress(int progress) {}
        };

        // Holding res's lock across serverRequest means a callback from another thread blocks on
        // synchronized(res) until wait releases the lock, so an early response is not lost.
        synchronized (res) {
            String reqId;
            synchronized (this) {
                // E.g. time 1000, id "getX" and count 5 give "1000getX5"; the monitor on this
                // keeps the increment and the callback registration together.
                reqId = System.currentTimeMillis() + id + requestCount++;
                addCallback(reqId, callback);
            }
            serverRequest(id, reqId, paramStr, "", "");
            // The deadline is fixed once, so each wakeup waits only for the time that remains.
            long deadline = System.currentTimeMillis() + 10 * 60 * 1000;// 10 minutes
            while (!receivedResponce[0]) {
                long waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0) {
                    break;
                }
                // wait can return early or spuriously; the loop rechecks both the flag and the
                // remaining time.
                res.wait(waitTime);// 10 minutes
            }
            return res;
        }

    }
    
    @Override
    public void serverRequest(String id, String reqId, String paramStr, String callbackUri, String progressUri) {
        try {
            if (Debug.logJavaScriptHttpInterface()) {
                Debug.LogJSHttpInterface(TAG, "Received http request, id='" + reqId
                        + "', uri=" + paramStr + ", cb=" + callbackUri);
            }
            HttpReq r = new HttpReq(id, paramStr, reqId, callbackUri, progressUri);
            HttpRequestTask aTask = new HttpRequestTask(this, r);
            // The task is registered before execute, so cancelRequest and loadResponse can find it
            // as soon as it runs.
            addTask(reqId, aTask);
            aTask.execute(new HttpReq[]{r});
        } catch (Exception e) {
            // If creating or starting the task throws, the error goes through the same callback
            // path as a failed response, and then the task and callback are dropped.
            loadResponse(new StringBuilder(buildResultsFromException(e)), false, callbackUri, reqId);
            removeTask(reqId);

        }

    }

    public String buildResultsFromException(Exception e) {
        // E.g. an IOException with message "x" encodes "class java.io.IOException:x", because
        // concatenating a Class adds the "class " prefix.
        String s = "'" + JSONUtils.encode(e.getClass() + ":" + e.getMessage()) + "'";
        return "{ 'message': " + s + "}";
    }

    @Override
    public boolean cancelRequest(String reqId) {
        boolean cancelledAll = true;
        if (Debug.logJavaScriptHttpInterface()) {
            Debug.LogJSHttpInterface(TAG, "Received cancel request for request, id=" + reqId);
        }

        // Now cancel calls a method in the AsyncTask to cancel the in
        // progress task
        // or when it the task is over, to fill the message properly instead of
        // calling returnResponse here.
        HttpRequestTask task =  (HttpRequestTask)removeTaskInternally(reqId);
        // Only the task is removed, so the callback stays registered for the task's own cancel
        // handling to answer through.
        if(task != null){
            task.cancel(true);
         } else{
            // False when no running task has this id, e.g. it already finished or was never
            // started.
            cancelledAll = false;
         }
        return cancelledAll;
    }

    public void returnResponse(String response, boolean success, String callback, String requestId) {
        if (Debug.logJavaScriptHttpInterface()) {
            Debug.LogJSHttpInterface("MSTR Android", "HTTP JS: request " + requestId + " "
                    + (success ? "SUCCESSFUL!" : "FAILED!") + ", len=" + response.length()
                    + ", resp=" + response);
        }
        // Ids ending in getRWGraphImage get the response wrapped in single quotes before it
        // reaches the callback.
        String s = requestId.endsWith("getRWGraphImage") ? "'" + response + "'" : response;
        loadResponse(new StringBuilder(s), success, callback, requestId);
    }

    void loadResponse(StringBuilder response, boolean success, String callbackUri, String requestId) {
        // With no callback the response is discarded, but the task entry is still removed below.
        RequestTransport.Callback cb = getCallback(requestId);
        if (cb != null) {
            try {
                // Call the user call back to pass the result back to the caller
                cb.returnResponse(response.toString(), success);
            } catch (Throwable e) {
            // Cleanup before rethrowing: a callback that is resending keeps its registration so
            // the resend can reuse it; for any other callback both the task and the callback go.
            if(cb instanceof RequestHelper.RequestResponse && ((RequestHelper.RequestResponse)cb).isResendingRequest()){
                removeTaskInternally(requestId);
            } else{
                removeTask(requestId);
            }
                throw e;
            }
        }
        //After finished, remove the requestId from api cancel map
        if(cb instanceof RequestHelper.RequestResponse && ((RequestHelper.RequestResponse)cb).isResendingRequest()){
            removeTaskInternally(requestId);
        } else{
        removeTask(requestId);
        }
    }

    @Override
    public void reportProgress(int progress, HttpReq r) {
        // The request's own progress hook runs only while an application is attached; the callback
        // is told in either case.
        if (application != null) {
            r.onReportProgress();
        }
        RequestTransport.Callback cb = getCallback(r.mReqId);
        if (cb != null) {
            cb.reportProgress(progress);
        }
    }

    @Override
    public String getImage(String url) {
        // The url is returned unchanged
        return url;
    }

    // For those callers of the interface, who don't care about that config
    // change.
    @Override
    public void onConfigChanged(JSONObject oldConfig, JSONObject newConfig) {
        // do nothing
    }

    synchronized void addTask(String reqId, Object aTask) {
        // An existing entry with the same id is replaced.
        mRunningTasks.put(reqId, aTask);
    }

    synchronized Object removeTask(String reqId) {
        // Dropping the callback too means any later response for this id is discarded.
        removeCallback(reqId);
        return mRunningTasks.remove(reqId);
    }
    
    synchronized Object removeTaskInternally(String reqId) {
        // Leaves the callback registered, unlike removeTask.
        return mRunningTasks.remove(reqId);
    }

    synchronized Object getTask(String reqId) {
        return mRunningTasks.get(reqId);
    }

    public RequestTransport.Callback getCallback(String requestId) {
        synchronized (mCallbacks) {
            return mCallbacks.get(requestId);
        }
    }

    // this method can be override by subclass
    public MstrApplication getMyApp() {
        return this.application;
    }

    public void addCallback(String reqId, Callback callback) {
        // A null callback is ignored, so getCallback returns null for that id and its responses
        // are dropped.
        if (callback == null) {
            return;
        }

        synchronized (mCallbacks) {
            mCallbacks.put(reqId, callback);
        }
    }

    public void removeCallback(String requestId) {

        synchronized (mCallbacks) {
            mCallbacks.remove(requestId);
        }
    }
}
