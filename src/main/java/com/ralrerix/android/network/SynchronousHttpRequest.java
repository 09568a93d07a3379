/*
 * Runs one HTTP request synchronously through a shared Apache DefaultHttpClient and returns the
 * result as a string, as bytes, or as a stream that reports progress. Each execute method first
 * calls loadUrl, which handles offline and no-network cases, proxy setup, redirects, broken-pipe
 * retries and a follow-up additional-authentication check. Inside loadUrl, processHttpResponse
 * sets mSuccess and mErrorMessage from the status code. The body is then read by loadResponse or
 * MyInputStream, while ProgressReporter forwards percentages to the ProgressListener. Instance
 * fields (mResponse, mUriReq, mSuccess, mErrorMessage) carry state between these steps, so loadUrl
 * must run before any body is read, and entities are released through endEntityViaReflection once
 * read or rejected.
 */
package com.ralrerix.android.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.EnumErrorCodes;
import com.ralrerix.android.infrastructure.SessionService;
import com.ralrerix.android.ui.URLHelper;
import com.ralrerix.android.utils.DateTime;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.ErrorHelper;
import com.ralrerix.android.utils.JSONUtils;
import com.ralrerix.android.utils.OSUtils;
import com.ralrerix.android.utils.ProcessUtils;
import com.ralrerix.android.utils.SynchronousRequestUtils;
import com.ralrerix.android.websdk.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronousHttpRequest {
    /**
     * Values of mSuccess and getResultCode; execute returns null for LOADURL_CANCELLED and the
     * error message for LOADURL_ERROR.
     */
    public static final int LOADURL_CANCELLED = -1;
    public static final int LOADURL_ERROR = 0;
    public static final int LOADURL_SUCCESS = 1;

    private final static String TOTAL_LENGTH_NAME = "total-length";
    protected static final int IO_BUFFER_SIZE = 8 * 1024;
    public static final String RESULT_IS_TOO_LONG = "The requested document is too large to be rendered.";
    protected static final int MAX_REDIRECTS = 5;
    private static final String CLASS_NAME = "SynchronousHttpRequest";
    /**
     * Initial buffer capacity used by MyByteArrayOutputStream when the expected response length is
     * zero or negative.
     */
    private static int DEFAULT_CONTENT_LENGTH = 4000;

    /**
     * Attribute key set to the string TRUE on the per-host HttpContext after the first response
     * that is not a 401, marking that context as connected.
     */
    public static final String HTTP_CONTEXT_CONNECTED = "MSTR_CONNECTED";

    /**
     * One fifth of the app's memory class in bytes, computed once when the class loads; with a
     * memory class of 64 this is (int)(0.2 * 64 * 1024 * 1024) = 13421772 bytes. getResponseLength
     * throws for any longer response.
     */
    public static int MAX_RES_SIZE = (int) (0.2 * MstrApplication.getMemoryClass() * 1024 * 1024);

    protected final String TAG = "MSTR Android";
    /**
     * Broken pipe or ECONNRESET failures are retried at most this many times per loadUrl call
     * before being reported as errors.
     */
    protected final int MAX_BROKEN_PIPE_RETRIES = 2;
    protected HttpReq mRequest = null;
    /**
     * Starts as LOADURL_ERROR, so a request that never gets a 200 or 304 stays failed unless
     * cancel or the additional-authentication check changes it.
     */
    protected int mSuccess = LOADURL_ERROR;
    /**
     * Never reset, so redirects count across every loadUrl call on the same instance, including
     * the reload after additional authentication.
     */
    protected int mNumRedirects = 0;
    protected String mErrorMessage;
    protected ProgressListener mTask = null;
    /**
     * Kind of follow-up authentication handed to AdditionalAuthenticationHelper. It is switched to
     * CLIENT_CERTIFICATE when a device certificate is required or when an IIS server answers 403.
     */
    protected AdditionalAuthenticationHelper.AdditionalAuthenticationType mAdditionalAuthType = AdditionalAuthenticationHelper.AdditionalAuthenticationType.SSO;
    protected Context context;
    protected static MstrApplication mApp = null;
    protected HttpResponse mResponse = null;
    /**
     * The Apache request currently being sent. It is rebuilt on each pass of loadUrl's loop,
     * retargeted in place by handleRedirectRequest, and aborted by cancel.
     */
    private HttpUriRequest mUriReq;
    /**
     * When false, loadUrl skips the additional-authentication check entirely.
     */
    private boolean mAdditionalAuthAllowed = true;
    /**
     * Set before loadUrl calls itself to reload after authentication, so that the nested call
     * skips a second check; the nested call clears it again.
     */
    private boolean mAdditionalAuthReloading = false;
    private final AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Lazily filled hex form of the installation ID. It is shared by all instances and is also the
     * lock that guards its first fill.
     */
    private static StringBuilder mDeviceID = new StringBuilder();

    private static StringBuilder getDeviceID() {
        synchronized (mDeviceID) {
            // Fills the cache only once and only when mApp is known; if mApp is still null, the
            // empty builder is returned and the next call tries again.
            if (mDeviceID.length() == 0 && mApp != null) {
                byte[] installationId = mApp.getKeyManager().getKeyBytes("installationID", true);
                for (byte b : installationId) {
                    // Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give
                    // "0aff" and the text is twice the key length in characters.
                    mDeviceID.append(String.format("%02x", b));
                }
            }

            // The shared builder itself is returned, so callers convert it with toString right
            // away, as the constructor does.
            return mDeviceID;
        }
    }

    /**
     * The flag is set before aborting so the catch blocks in loadUrl rethrow instead of retrying.
     * The abort runs on its own thread, so this returns
     * without waiting for it.
     */
    public void cancel() {
        isCancelled.set(true);
        mSuccess = LOADURL_CANCELLED;
        // If no Apache request exists yet, there is nothing to abort and only the flag and the
        // result code change.
        if (mUriReq != null) {
            Thread cancelThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The field is read when the thread runs, so this aborts whatever request
                    // loadUrl holds at that moment.
                    mUriReq.abort();
                }
            });

            cancelThread.start();
        }
    }

    public SynchronousHttpRequest(ProgressListener task, HttpReq req,
            Context context) {
        mRequest = req;
        mTask = task;
        // A null context falls back to the application instance, so later getString and settings
        // lookups always have a context.
        if (context != null) {
            this.context = context;
        } else {
            this.context = MstrApplication.getInstance();
        }
        // mApp is static: the first instance sets it and every later one reuses it.
        if (mApp == null) {
            mApp = MstrApplication.getInstance();
        }
        if (mApp != null) {
            try {
                // Parses the request URL's query parameters; only the first taskId parameter is
                // examined, and only a login task gets the deviceID parameter added. A URL that
                // cannot be parsed as a URI just skips this step, and the request is still built.
                List<NameValuePair> params = URLEncodedUtils.parse(
                        new URI(req.toString()), "UTF8");
                for (NameValuePair pair : params) {
                    if (pair.getName().equals("taskId")) {
                        if (SessionService.isLoginTask(pair.getValue())) {
                            // Add user installation ID
                            req.addParam("deviceID", getDeviceID().toString());
                        }
                        break;
                    }
                }
            } catch (URISyntaxException e) {
            }
        }
    }

    public SynchronousHttpRequest(HttpReq req, Context context) {
        this(null, req, context);
    }

    /**
     * Passing false turns off the additional-authentication check at the end of loadUrl for this
     * instance.
     */
    public void setEnableBlockForAdditionalAuth(boolean check) {
        mAdditionalAuthAllowed = check;
    }

    /**
     * Runs loadUrl on the calling thread and maps the outcome to a string: the error message for
     * LOADURL_ERROR, the whole body for LOADURL_SUCCESS, null for LOADURL_CANCELLED. Any
     * throwable, including a too-large body reported by loadResponse, becomes a message from
     * getErrorMessage and sets LOADURL_ERROR.
     */
    public String execute() {
        String results = null;
        try {
            long startTm = new Date().getTime();

            loadUrl();

            switch (mSuccess) {
            case LOADURL_ERROR:
                results = mErrorMessage;
                break;

            case LOADURL_SUCCESS:
                MyByteArrayOutputStream dataStream = loadResponse();

                // ByteArrayOutputStream.toString decodes the body with the platform default
                // charset.
                results = dataStream.toString();
                break;

            case LOADURL_CANCELLED:
                results = null;
                break;
            }

            if (Debug.profileHttpRequests()) {
                Debug.ProfileHttpRequests(TAG, "SYNC TASK, total time="
                        + (new Date().getTime() - startTm) + "ms");
            }
        } catch (Throwable ex) {
            mSuccess = LOADURL_ERROR;
            results = getErrorMessage(ex);
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Completion is reported on every path, including errors and cancellation.
            mRequest.onRequestComplete();
        }

        return results;
    }

    /**
     * Same flow as execute, but returns raw bytes; an error result is the message's bytes in the
     * default charset, or null when no message was recorded.
     */
    public byte[] executeBinary() {
        byte[] results = null;
        try {
            long startTm = new Date().getTime();

            loadUrl();

            switch (mSuccess) {
            case LOADURL_ERROR:
                if (mErrorMessage != null) {
                    results = mErrorMessage.getBytes();
                }
                break;

            case LOADURL_SUCCESS:
                MyByteArrayOutputStream dataStream = loadResponse();

                results = dataStream.toByteArray();
                break;

            case LOADURL_CANCELLED:
                results = null;
                break;
            }

            if (Debug.profileHttpRequests()) {
                Debug.ProfileHttpRequests(TAG, "SYNC TASK, total time="
                        + (new Date().getTime() - startTm) + "ms");
            }
        } catch (Throwable ex) {
            mSuccess = LOADURL_ERROR;
            results = getErrorMessage(ex).getBytes();
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            mRequest.onRequestComplete();
        }

        return results;
    }

    /**
     * Returns a stream over the live response entity instead of buffering it. On error or
     * cancellation it returns null, and the message stays in mErrorMessage for getErrorMessage().
     */
    public InputStream executeStreaming() {
        InputStream results = null;
        try {
            long startTm = new Date().getTime();

            loadUrl();

            if (mSuccess == LOADURL_SUCCESS) {
                // The caller owns the returned stream; closing it consumes the entity through
                // endEntityViaReflectionQuietly.
                results = new MyInputStream(mResponse, mTask,
                        getResponseLength());
            }

            if (Debug.profileHttpRequests()) {
                Debug.ProfileHttpRequests(TAG, "SYNC TASK, total time="
                        + (new Date().getTime() - startTm) + "ms");
            }
        } catch (Throwable ex) {
            mSuccess = LOADURL_ERROR;
            mErrorMessage = getErrorMessage(ex);
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Completion is reported here only when no stream is handed out; on success the
            // response is left open for the caller to read.
            if (mSuccess != LOADURL_SUCCESS) {
                mRequest.onRequestComplete();
            }
        }

        return results;
    }

    /**
     * Runs execute on a new thread and discards both its result and anything it throws; logout
     * uses this.
     */
    public void executeSilently() {
        new Thread() {
            public void run() {
                try {
                    execute();
                } catch (Throwable ex) {
                    // Ignore
                }
            }
        }.start();
    }

    /**
     * Buffers the whole entity in memory while reporting progress. getResponseLength may throw
     * before anything is read when the body exceeds MAX_RES_SIZE.
     */
    MyByteArrayOutputStream loadResponse() throws IOException {
        MyByteArrayOutputStream dataStream = new MyByteArrayOutputStream(
                mTask, getResponseLength());

        try {
            HttpEntity entity = mResponse.getEntity();
            entity.writeTo(dataStream);
        } finally {
            // The entity is consumed even when writeTo fails, so its connection is released.
            if (mResponse != null) {
                endEntityViaReflectionQuietly(mResponse.getEntity());
            }
        }

        return dataStream;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Returns a fixed airplane-mode message when the device setting is on; otherwise ErrorHelper
     * builds the message from the exception. A missing setting reads as 0, which means off.
     */
    protected String getErrorMessage(Throwable ex) {
        String resStr = null;
        int airMode = 0;
        if (context != null) {
            airMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        }
        if (airMode != 0 && context != null) {
            // Wrapped in a JSON object with a message key, the same shape as the offline and
            // no-network messages in loadUrl.
            JSONObject msg = new JSONObject();
            try {
                msg.put("message", context
                        .getString(R.string.err_ex_airplane_mode));
                resStr = msg.toString();
            } catch (JSONException jsonE) {
                resStr = ErrorHelper.buildResultsFromException(TAG, ex, context);
            }
        } else {
            resStr = ErrorHelper.buildResultsFromException(TAG, ex, context);
        }

        return resStr;
    }

    public HttpResponse response() {
        return mResponse;
    }

    /**
     * Performs the request and leaves the outcome in mResponse, mSuccess and mErrorMessage instead
     * of returning it. Offline mode (unless the request ignores it) and a missing network
     * connection each produce a JSON error message without any network call. Otherwise the loop
     * below runs until a response is processed or an error is final, and then the
     * additional-authentication check may cancel or reload the result.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void loadUrl() {
        if (!mRequest.mIgnoreOfflineMode && mApp.isOfflineMode()) {
            mResponse = null;
            mErrorMessage = "{\"message\":\""
                    + context.getString(R.string.APPLICATION_OFFLINE_ERROR)
                    + "\"}";
        } else if (mApp.isNetworkConnected()) {
            try {
                URI uri = mRequest.getURI();
                HttpContext httpContext = null;
                int httpBrokenPipeRetryCount = 0;
                boolean httpCallComplete = false;
                DefaultHttpClient httpClient = HttpClientManager.getClient();

                // Each pass rebuilds the HttpContext and the Apache request, so a broken-pipe
                // retry starts with a fresh request object and a context fetched after
                // forgetHttpContext.
                while (!httpCallComplete) {
                    httpContext = SynchronousRequestUtils.getHttpContext(uri);

                    if (mRequest.getRequestType() == HttpReq.HttpRequestType.POST) {
                        mUriReq = HttpClientManager.createHttpPost(mRequest);
                    } else {
                        mUriReq = HttpClientManager.createHttpGet(mRequest);
                    }

                    // When the client has a user agent set, it is also sent as an X-RT header.
                    if (httpClient.getParams() != null
                            && httpClient.getParams().getParameter(
                                    CoreProtocolPNames.USER_AGENT) != null) {
                        mUriReq.addHeader(
                                "X-RT",
                                httpClient
                                        .getParams()
                                        .getParameter(CoreProtocolPNames.USER_AGENT)
                                        .toString());
                    }

                    long startTm;

                    startTm = DateTime.now();

                    try {
                        SynchronousRequestUtils.setCredentials(uri, httpClient,
                                httpContext);

                        String host;
                        int port;
                        // From Ice Cream Sandwich on, the proxy comes from the http.proxyHost and
                        // http.proxyPort system properties, with port -1 when no port is set;
                        // older versions ask android.net.Proxy.
                        if (OSUtils.getCurrentOSVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            host = System.getProperty("http.proxyHost");
                            String portStr = System.getProperty("http.proxyPort");
                            if (portStr == null) {
                                portStr = "-1";
                            }
                            port = Integer.parseInt(portStr);
                        } else {
                            host = Proxy.getHost(context);
                            port = Proxy.getPort(context);
                        }

                        // With a third-party proxy enabled, the client's proxy parameter is left
                        // alone. Otherwise it is set or cleared on every attempt, because the
                        // client is shared and would otherwise keep a proxy from an earlier
                        // request.
                        if (!MstrApplication.getInstance()
                                .isThirdPartyProxyEnabled()) {
                            if (host != null && host.length() > 0) {
                                HttpHost proxy = new HttpHost(host, port);
                                httpClient.getParams().setParameter(
                                        ConnRoutePNames.DEFAULT_PROXY, proxy);
                            } else
                                httpClient.getParams().setParameter(
                                        ConnRoutePNames.DEFAULT_PROXY, null);
                        }
                        httpClient.getConnectionManager()
                                .closeExpiredConnections();

                        mRequest.onRequestStart();

                        try {
                            // The do-while re-sends mUriReq after handleRedirectRequest points it
                            // at the redirect target, and stops at the first response that is not
                            // a followed redirect.
                            do {
                                mResponse = httpClient.execute(mUriReq,
                                        httpContext);
                            } while (handleRedirectRequest());
                        } catch (Exception execute) {
                            Log.e(TAG, execute.getMessage(), execute);

                            // if the httpcall failed because of timeout, throw
                            // it.
                            if (execute instanceof ConnectTimeoutException
                                    || execute instanceof SocketTimeoutException
                                    || isCancelled()) {
                                // The rethrown exception is caught by the Throwable handler of the
                                // surrounding try, which records the error message.
                                throw execute;
                            }
                            // Any other failure gets one more attempt with the same request,
                            // without redirect handling; an exception here also goes to the
                            // Throwable handler below, where it may still be retried as a broken
                            // pipe.
                            mResponse = httpClient.execute(mUriReq, httpContext);
                        }

                        if (Debug.profileHttpRequests()) {
                            Debug.ProfileHttpRequests(TAG,
                                    "HTTP GET,  network:  time="
                                            + DateTime.elapsedTime(startTm)
                                            + "ms, reqID=" + mRequest.mReqId);
                        }

                        // A null response skips processing and leaves mSuccess unchanged, but
                        // still ends the loop.
                        if (mResponse != null) {
                            startTm = DateTime.now();

                            processHttpResponse();

                            if (Debug.profileHttpRequests()) {
                                Debug.ProfileHttpRequests(TAG,
                                        "HTTP GET,  response: time="
                                                + DateTime.elapsedTime(startTm)
                                                + "ms, reqID=" + mRequest.mReqId);
                            }

                            if (mResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            }

                            // After any request, indicate that the context is
                            // "connected".
                            // If one of the requests results in a 401, we'll
                            // have a
                            // context with no attributes that will generate a
                            // new
                            // connectionID
                            if (mResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED
                                    && httpContext
                                            .getAttribute(HTTP_CONTEXT_CONNECTED) == null) {
                                httpContext.setAttribute(HTTP_CONTEXT_CONNECTED,
                                        "TRUE");
                                Debug.LogHttpRequests(TAG, "Connected to "
                                        + uri.getHost());
                            }

                            // check if server is IIS and client certificate
                            // server url
                            // is available, then indicate to using client
                            // certificate
                            // authentication
                            if (mResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN
                                    && isIIS()
                                    && SecureClientHelper.getInstance()
                                            .hasCertificateServerURL()) {
                                mAdditionalAuthType = AdditionalAuthenticationHelper.AdditionalAuthenticationType.CLIENT_CERTIFICATE;
                            }
                        }
                        // Reached only when no exception occurred, and it ends the loop.
                        httpCallComplete = true;
                    } catch (Throwable ex1) {
                        // certificate verification failed, clear the caches
                        if (ex1 instanceof SSLPeerUnverifiedException) {
                            mApp.clearCaches();
                        }

                        // unexpected errors (not ClientProtocolException,
                        // SocketTimeoutException, UnknownHostException or
                        // IOException) are logged and abort the request
                        if (!(ex1 instanceof ClientProtocolException)
                                && !(ex1 instanceof SocketTimeoutException)
                                && !(ex1 instanceof UnknownHostException)
                                && !(ex1 instanceof IOException)
                                && !isCancelled()) {
                            Log.e(TAG, "SynchronousHttpRequest loadURL", ex1);
                            mUriReq.abort();
                        }

                        // If we get a "broken pipe" or "connection reset"
                        // exception then forget the http context and retry
                        if (ex1 instanceof SocketException
                                && (ex1.getMessage()
                                        .toLowerCase(Locale.US)
                                        .contains("broken pipe") || ex1
                                        .getMessage()
                                        .toUpperCase(Locale.US)
                                        .contains("ECONNRESET"))
                                && ++httpBrokenPipeRetryCount <= MAX_BROKEN_PIPE_RETRIES) {
                            // Reached only while the pre-incremented counter is within the limit:
                            // with a limit of 2, the first and second such failures retry here and
                            // a third falls through to the else branch. Forgetting the host's
                            // context makes the next pass obtain a new one.
                            SynchronousRequestUtils.forgetHttpContext(uri
                                    .getHost());

                            Debug.LogHttpRequests(TAG,
                                    "Broken pipe error, retrying; uri="
                                            + mRequest.toString());
                        } else {
                            // a required client certificate leads to additional
                            // authentication instead of an error message
                            if (SecureClientHelper.getInstance()
                                    .requireDeviceCertificate(ex1)) {
                                mAdditionalAuthType = AdditionalAuthenticationHelper.AdditionalAuthenticationType.CLIENT_CERTIFICATE;
                                // Leaves the loop without recording an error message, so the
                                // result is left to the additional-authentication check below,
                                // which receives this instance.
                                break;
                            } else {
                                mErrorMessage = getErrorMessage(ex1);
                                httpCallComplete = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches failures outside the inner try, such as getURI, getHttpContext or
                // building the request, as well as anything thrown while handling an earlier
                // failure.
                Log.e(TAG, ex.getMessage(), ex);
                mErrorMessage = getErrorMessage(ex);
            }
            // The check runs after every network attempt, whether it succeeded or failed, unless
            // it was disabled through setEnableBlockForAdditionalAuth.
            if (mAdditionalAuthAllowed) {
                // A nested reload call clears the flag and skips the check, so each check triggers
                // at most one reload.
                if (mAdditionalAuthReloading) {
                    mAdditionalAuthReloading = false;
                } else {
                    try {
                        int result = AdditionalAuthenticationHelper
                                .checkAdditionalAuth(this);
                        switch (result) {
                        case AdditionalAuthenticationHelper.CHECK_ADDITIONAL_AUTH_STATUS_CANCELLED:
                            mSuccess = LOADURL_CANCELLED;
                            if (mResponse != null) {
                                // A cancelled check consumes the pending entity so its connection
                                // is released before the result is dropped.
                                endEntityViaReflectionQuietly(mResponse
                                        .getEntity());
                            }
                            break;
                        case AdditionalAuthenticationHelper.CHECK_ADDITIONAL_AUTH_STATUS_RELOAD:
                            mAdditionalAuthReloading = true;
                            Debug.LogHttpRequests(TAG,
                                    CLASS_NAME + ".loadURL SSO reloading");
                            // Recursion re-sends the whole request; the flag set above makes the
                            // nested call skip this check.
                            loadUrl();
                            break;
                        }
                    } catch (Exception e) {
                        // After a failing check the flag stays set, so the next loadUrl on this
                        // instance skips the check once.
                        mAdditionalAuthReloading = true;
                        Log.e(TAG, CLASS_NAME
                                + ".loadURL SSO Authentication error", e);
                    }
                }
            }
        } else {
            // No network: fails immediately with a socket-error message and no response.
            mResponse = null;
            mErrorMessage = "{\"message\":\""
                    + context.getString(R.string.err_ex_socket_exception)
                    + "\"}";
        }
    }

    private boolean isCancelled() {
        return isCancelled.get();
    }

    /**
     * Releases an entity's stream. For an HttpEntityWrapper it finds the wrappedEntity field by
     * reflection and consumes that inner entity first, then consumes the wrapper itself; a null
     * entity is ignored. If the field lookup fails, wrapped stays equal to the entity, so that
     * entity is consumed twice.
     */
    public static void endEntityViaReflection(HttpEntity entity)
            throws IOException {
        // Consume both the wrapped entity (looked up via reflection) and the
        // entity itself so that the underlying stream is released
        if (entity instanceof HttpEntityWrapper) {
            HttpEntity wrapped = entity;
            try {
                Field wrappedField = null;
                Field[] fields = HttpEntityWrapper.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getName().equals("wrappedEntity")) {
                        wrappedField = field;
                        break;
                    }
                }
                if (wrappedField != null) {
                    wrappedField.setAccessible(true);
                    wrapped = (HttpEntity) wrappedField.get(entity);
                }
            } catch (Throwable t) {
                Log.e(CLASS_NAME, "wrappedEntity consume", t);
            }
            if (wrapped != null) {
                wrapped.consumeContent();
            }
        }

        if (entity != null) {
            entity.consumeContent();
        }
    }

    /**
     * Follows one 301 or 302 per call while this instance has followed fewer than MAX_REDIRECTS,
     * and returns true so that loadUrl's do-while re-executes mUriReq. A redirect without a
     * Location header, or past the limit, returns false, and the 3xx response goes on to
     * processHttpResponse.
     */
    private boolean handleRedirectRequest() {
        boolean redirected = false;
        int statusCode = mResponse.getStatusLine().getStatusCode();

        if (((statusCode == HttpURLConnection.HTTP_MOVED_TEMP) || (statusCode == HttpURLConnection.HTTP_MOVED_PERM))
                && mNumRedirects < MAX_REDIRECTS) {
            // The old body is consumed before the request is reused, so its connection is
            // released.
            endEntityViaReflectionQuietly(mResponse.getEntity());

            // Handle a redirect automatically
            if (mUriReq instanceof HttpRequestBase) {
                Header locationHeader = mResponse.getFirstHeader("Location");
                if (locationHeader != null) {
                    String location = locationHeader.getValue();
                    if (location.startsWith("/")) {
                        // relative location, we need to insure its the same
                        // domain
                        URI uri = mUriReq.getURI();
                        location = uri.getScheme() + "://" + uri.getHost();
                        if (uri.getPort() != -1) {
                            location += ":" + uri.getPort();
                        }
                        location += locationHeader.getValue();
                    }

                    // Update to use new location after redirect
                    URI redirectURI = URI.create(URLHelper
                            .trimDefaultPort(location));
                    ((HttpRequestBase) mUriReq).setURI(redirectURI);

                    redirected = true;
                    mNumRedirects++;
                }
            }
        }

        return redirected;
    }

    /**
     * Sends a separate request with this instance's context and ignores its result; the new
     * instance has its own redirect counter and state.
     */
    protected void redirect(HttpReq req) {
        SynchronousHttpRequest sreq = new SynchronousHttpRequest(req, context);
        sreq.execute();
    }

    /**
     * Raises the thread priority while handling the status, then sets background priority in
     * finally, whatever priority the thread had before. Only 200 and 304 set LOADURL_SUCCESS;
     * every other code consumes the entity first and records a failure message built from the
     * headers alone.
     */
    protected void processHttpResponse() throws Exception {
        ProcessUtils.setThreadPriority(-3);

        HttpEntity entity = mResponse.getEntity();

        try {
            try {
                // Called only to enforce MAX_RES_SIZE: an oversized response aborts the request,
                // and the IOException propagates to loadUrl's Throwable handler.
                getResponseLength();
            } catch (IOException e) {
                mUriReq.abort();
                throw e;
            }

            int responseCode = mResponse.getStatusLine().getStatusCode();
            if (Debug.logHttpRequests()) {
                Debug.LogHttpRequests(TAG, "HTTP Response: " + responseCode);
            }
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                mSuccess = LOADURL_SUCCESS;
                break;
            case EnumErrorCodes.HTTP_400:
                endEntityViaReflection(entity);
                // A null entity keeps the body out of the message, since it was already consumed
                // on the line above.
                mErrorMessage = buildFailureResponse(mResponse, null);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                mSuccess = LOADURL_ERROR;
                endEntityViaReflection(entity);
                mErrorMessage = buildFailureResponse(mResponse, null);
                break;
            default:
                if (Debug.logHttpRequests()) {
                    Debug.LogHttpRequests(TAG, "Unknown HTTP response code: "
                            + responseCode);
                }
                endEntityViaReflection(entity);
                mErrorMessage = buildFailureResponse(mResponse, null);
                break;
            }
        } finally {
            // Restore background thread priority
            ProcessUtils.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    /**
     * Only the first Server header is checked; a value containing microsoft-iis, in any letter
     * case, counts as IIS.
     */
    private boolean isIIS() {
        boolean isIIS = false;

        if (mResponse != null) {
            Header[] headers = mResponse.getHeaders("server");

            if (headers != null && headers.length > 0) {
                String value = headers[0].getValue();

                if (value != null) {
                    isIIS = value.toLowerCase().contains("microsoft-iis");
                }
            }
        }

        return isIIS;
    }

    /**
     * Uses the entity's Content-Length, and when that is negative, meaning unknown, falls back to
     * the first total-length header. It returns 0 when there is no response, and a negative value
     * when neither length is known, which MyByteArrayOutputStream treats as unknown. A length
     * above MAX_RES_SIZE throws instead of returning.
     */
    protected int getResponseLength() throws IOException {
        int len = (mResponse != null) ? (int) mResponse.getEntity()
                .getContentLength() : 0;

        if (len < 0) {
            // unknown content length, fall back to the "total-length" header
            Header[] headers = mResponse.getHeaders(TOTAL_LENGTH_NAME);
            if (headers.length > 0) {
                String headerVal = headers[0].getValue();
                // A non-numeric header value throws NumberFormatException, which is not an
                // IOException, so it escapes processHttpResponse's catch and reaches loadUrl's
                // Throwable handler.
                len = Integer.valueOf(headerVal);
            }
        }

        if (len > MAX_RES_SIZE) {
            // if len is larger than MAX size, throw IOException instead of returning the huge data
            throw new IOException(RESULT_IS_TOO_LONG);
        }

        return len;
    }

    /**
     * Builds a JavaScript-style object with single-quoted strings, for example { 'message':
     * 'HTTP/1.1 404 Not Found','status': 404,'headers' : [...] }. A task-failure header, when
     * present, replaces the status line as the message with its MIME-decoded text, and may add an
     * unquoted code. Any entity text is appended raw after the headers.
     */
    protected String buildFailureResponse(HttpResponse res, HttpEntity entity)
            throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append("{ ");

        Header taskFailHdr = res.getFirstHeader("X-MSTR-TaskFailureMsg");

        if (taskFailHdr != null) {
            // TASK failure.
            String v = SynchronousRequestUtils.mimeDecode(taskFailHdr.getValue());
            sb.append("'message': '" + JSONUtils.encode(v) + "',");

            // get error code
            Header taskFailErrorCode = res.getFirstHeader("X-MSTR-TaskErrorCode");
            if (taskFailErrorCode != null) {
                sb.append("'code': " + JSONUtils.encode(taskFailErrorCode.getValue()) + ",");
            }
        } else {
            // HTTP failure
            sb.append("'message': '"
                    + JSONUtils.encode(res.getStatusLine().toString()) + "',");
        }
        sb.append("'status': " + res.getStatusLine().getStatusCode() + ",");
        sb.append(getResponseHeadersJSON(res));

        if (entity != null) {
            // Get the text of the error without cataloging the progress
            sb.append(EntityUtils.toString(entity));
        }

        sb.append(" }");

        if (Debug.logHttpRequests()) {
            Debug.LogHttpRequests(TAG, "XHR failure: " + sb.toString());
        }

        return sb.toString();
    }

    public boolean success() {
        return (mSuccess == LOADURL_SUCCESS);
    }

    public int getResultCode() {
        return mSuccess;
    }

    /**
     * Writes the string in the platform default charset and flushes; an IOException is only
     * logged, so callers cannot tell that the write failed.
     */
    protected void writeToStream(String s, OutputStream out) {
        try {
            out.write(s.getBytes());
            out.flush();
        } catch (IOException e) {
            Debug.LogHttpRequests(TAG, "IOException: " + e.toString());
        }
    }

    /**
     * Get the headers for the response into a JSON string
     *
     * @param res
     *            HttpResponse
     * @return JSON string
     */
    protected String getResponseHeadersJSON(HttpResponse res) {
        StringBuilder sb;
        HeaderIterator iter = res.headerIterator();
        sb = new StringBuilder("'headers' : [");
        int i = 0;
        while (iter.hasNext()) {
            Header h = iter.nextHeader();
            // i++ != 0 puts a comma before every header except the first, so two headers give [{
            // 'A' : '1' },{ 'B' : '2' }].
            if (i++ != 0) {
                sb.append(",");
            }
            sb.append("{ '" + JSONUtils.encode(h.getName()) + "' : '"
                    + JSONUtils.encode(h.getValue()) + "' }");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Same as endEntityViaReflection, but prints any exception instead of throwing, for use in
     * finally blocks and in close.
     */
    public static void endEntityViaReflectionQuietly(HttpEntity entity) {
        try {
            endEntityViaReflection(entity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ProgressReporter class checks progress based on the number of bytes
     * copied within the stream and then invokes the progress updating callback
     * methods in the task whenever the percentage changes
     */
    static class ProgressReporter {
        private static final String PROGRESS_TAG = "progress";
        private static final boolean DEBUG = false;
        private ProgressListener progressListener;
        private long estimatedTotal;
        private long start;
        private long previousProgress;
        private long count;

        /**
         * Creating a reporter signals onResponseStart on the listener's request, so each stream
         * wrapper marks the start of its response.
         */
        public ProgressReporter(ProgressListener progressListener, int total) {
            this.progressListener = progressListener;
            estimatedTotal = total;
            previousProgress = 0L;
            start = System.currentTimeMillis();
            if (progressListener != null) {
                progressListener.getRequest().onResponseStart();
            }
        }

        /**
         * Percent is count / estimatedTotal * 100, truncated, and the listener hears only when
         * that value changes. onReceiveData gets only the chunk that caused the change: with a
         * total of 1000, a 5-byte chunk gives 0% and is not reported, and the next 5 bytes give 1%
         * and report 5. Lengths of zero or less, such as -1 at end of stream, are ignored.
         */
        private void updateProgress(int length) {
            if (length > 0) {
                count += length;
                int progress = (int) ((((double) count / estimatedTotal) * 100));
                if (progress != previousProgress) {
                    previousProgress = progress;
                    if (progressListener != null) {
                        // With a total of 0 the division yields infinity, cast to
                        // Integer.MAX_VALUE, so only the first chunk changes progress, and this
                        // test skips the percentage update for it.
                        if (estimatedTotal > 0)
                            progressListener
                                    .updateProgress((int) ((((double) count / estimatedTotal) * 100)));
                        progressListener.getRequest().onReceiveData(length);
                    }
                }
            }
        }
    }

    /**
     * Buffers a response body in memory and reports writes to a ProgressReporter; the initial
     * capacity is the expected length, or DEFAULT_CONTENT_LENGTH when that is zero or negative.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        ProgressReporter reporter;

        public MyByteArrayOutputStream(ProgressListener progressListener,
                int total) {
            super(total > 0 ? total : DEFAULT_CONTENT_LENGTH);
            reporter = new ProgressReporter(progressListener, total);
        }

        public void write(int oneByte) {
            super.write(oneByte);

            reporter.updateProgress(1);
        }

        public void write(byte[] buffer) throws IOException {
            int i = buffer != null ? buffer.length : 0;

            super.write(buffer);

            reporter.updateProgress(i);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            super.write(buffer, offset, length);

            reporter.updateProgress(length);
        }
    }

    /**
     * Streams the entity content through a BufferedInputStream, reports the bytes read, and
     * consumes the entity on close.
     */
    static class MyInputStream extends BufferedInputStream {
        HttpEntity httpEntity;

        ProgressReporter reporter;

        public MyInputStream(HttpResponse response,
                ProgressListener progressListener, int total)
                throws IllegalStateException, IOException {
            super(response.getEntity().getContent());

            httpEntity = response.getEntity();

            reporter = new ProgressReporter(progressListener, total);
        }

        @Override
        public synchronized int read() throws IOException {
            int read = super.read();

            // -1 marks the end of the stream and is not counted.
            if (read != -1) {
                reporter.updateProgress(1);
            }

            return read;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Calls the superclass three-argument read directly, so these bytes are not counted a
            // second time by this class's own three-argument override.
            int read = super.read(buffer, 0, buffer.length);

            reporter.updateProgress(read);

            return read;
        }

        @Override
        public synchronized int read(byte[] buffer, int byteOffset,
                int byteCount) throws IOException {
            int read = super.read(buffer, byteOffset, byteCount);

            reporter.updateProgress(read);

            return read;
        }

        @Override
        public void close() throws IOException {
            super.close();
            SynchronousHttpRequest.endEntityViaReflectionQuietly(httpEntity);
        }
    }

    /**
     * Sends a logout task with the given session state to the server URL on a background thread,
     * without waiting for or reporting the result. The null context makes the constructor fall
     * back to the application instance.
     */
    public static void logout(MstrApplication myApp, String sessionState,
            String serverUrl, String TAG) {
        HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
        httpReq.addParam("taskId", "logout");
        httpReq.addParam("sessionState", sessionState);
        SynchronousHttpRequest shr = new SynchronousHttpRequest(httpReq, null);
        shr.executeSilently();
    }
}
