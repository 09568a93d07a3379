/*
 * Lets JavaScript running in a widget WebView call into the app: network requests go through the
 * shared binary transport, and user actions and lifecycle events go to the viewer passed in at
 * construction. A server request first fetches a session for the current project, then adds that
 * session and the server URL to the request JSON before sending it. Results come back by running
 * mstrApp.serverProxy[callback](reqId, success, body) in the WebView on the UI thread. The
 * lifecycle methods report each phase's end to the viewer's controller; the matching start events
 * are raised by the Java side.
 */
package com.ralrerix.android.ui.view.webwidget;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.utils.Debug;

import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to provide interface for javascript to access transport layer
 */
public class TransportJSInterface {

    private static final String CLASS_NAME = "HttpJavaScriptInterface";

    /**
     * Target of every forwarded call; it is also cast to WebView to run result scripts, so it must
     * be a WebView subclass.
     */
    private IWebWidgetViewer webView;
    private HttpBinaryRequestTransport transport;
    private String TAG;
    private Activity activity;

    public TransportJSInterface(Activity activity, String webviewTag, IWebWidgetViewer webView) {
        this.TAG = webviewTag;
        this.webView = webView;
        // Fetched once from the application; serverRequest and cancelRequest both use this same
        // transport, so a reqId sent through one can be cancelled through the other.
        transport = MstrApplication.getInstance().getBinaryTransport();
        this.activity = activity;
    }

    @JavascriptInterface
    public void serverRequest(final String id, final String reqId, final String uri, final String responseCallback, final String progCallback) {
        MobileProjectSettings currentProject = MstrApplication.getInstance().getCurrentProject();
        SessionManager.getInstance().getSession(currentProject, null, new SessionManager.GetSessionInfoCallback() {
            @Override
            public void returnResponse(Map resultMap) {
                String sessionState = (String) resultMap.get("sessionState");
                if (sessionState != null) {
                    postGetSession(sessionState, id, reqId, uri, responseCallback, progCallback);
                } else if (webView != null && activity != null) {
                    // A missing sessionState fails the request without contacting the server; for
                    // callback "cb" and reqId "7" this runs mstrApp.serverProxy["cb"]( "7", false,
                    // { });.
                    final String failStr = "javascript:" + "mstrApp.serverProxy[" + JSONObject.quote(String.valueOf(responseCallback)) + "]( " + JSONObject.quote(String.valueOf(reqId)) + ", false, { });";
                    // loadUrl must run on the UI thread, and neither the session callback nor the
                    // JavaScript bridge thread is guaranteed to be it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebView view = (WebView) webView;
                            view.loadUrl(failStr);
                        }
                    });
                }
            }
        }, false);
    }

    /**
     * Rewrites the request JSON in uri: params gains sessionState and hostUrl, and a "url" field
     * is rebuilt from hostUrl, taskId, coordinatesFile and sessionState. If "params", "taskId" or
     * "coordinatesFile" is missing or uri is not JSON, the JSONException leaves uri as it was, and
     * the unmodified request is still sent.
     */
    private void postGetSession(String sessionState, final String id, final String reqId, String uri, final String responseCallback, final String progCallback) {
        android.os.Process.myTid();
        MstrApplication app = MstrApplication.getInstance();
        try {
            JSONObject json = new JSONObject(uri);
            JSONObject params = (JSONObject) json.get("params");
            params.put("sessionState", sessionState);
            params.put("hostUrl", app.getServerUrl());
            json.put("params", params);
            URIBuilder builder = new URIBuilder();
            builder.setHost(params.get("hostUrl").toString()).
                    addParameter("taskId", params.get("taskId").toString()).
                    addParameter("coordinatesFile", params.get("coordinatesFile").toString()).
                    addParameter("sessionState", params.get("sessionState").toString());
            json.put("url", builder.toString());
            uri = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Debug.LogJSHttpInterface(TAG, "serverRequest: id=" + reqId + ", cb=" + responseCallback + ", prog_cb=" + progCallback);
        transport.serverRequest(id, reqId, uri, responseCallback, progCallback, new RequestTransport.Callback() {
            public void returnResponse(String response, boolean isSuccessful) {
                // The response is wrapped as a script call; with callback "cb", reqId "7", success
                // and body {"a":1} it becomes javascript:mstrApp.serverProxy["cb"]( "7", true,
                // {"a":1});. An empty body becomes "{ }" so the call stays valid JavaScript.
                StringBuilder builder = new StringBuilder(response);

                if (builder.length() == 0) {
                    builder.append("{ }");
                }

                final String jsResponse = "javascript:" + "mstrApp.serverProxy[" + JSONObject.quote(String.valueOf(responseCallback)) + "]( " + JSONObject.quote(String.valueOf(reqId)) + ", " + (isSuccessful ? "true" : "false") + ", ";
                builder.insert(0, jsResponse);
                builder.append(");");
                if (webView != null && activity != null) {
                    final String responseStr = builder.toString();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebView view = (WebView) webView;
                            view.loadUrl(responseStr);
                        }
                    });
                }
            }

            // Progress updates are ignored, so progCallback is never invoked from here.
            public void reportProgress(int progress) {

            }
        });
    }

    @JavascriptInterface
    public void applySorts(String sourceName, int iSortType, String sessionHang, String id, boolean isAscending, int sortKeyIdx, int currSortOrder, int xOffset, int yOffset) {
        if (webView != null) {
            webView.applySorts(sourceName, iSortType, sessionHang, id, isAscending, sortKeyIdx, currSortOrder, xOffset, yOffset);
        }
    }

    @JavascriptInterface
    public void applyTransactionDataChange(String keyStr, int sliceId, String array, boolean autoRefresh) {
        if (webView != null) {
            webView.applyTransactionDataChange(keyStr, sliceId, array, autoRefresh);
        }
    }

    @JavascriptInterface
    public void applyTransactionMarkRow(String nodeKey, int sliceID, int rowOrdinal, int actionType) {
        if (webView != null) {
            webView.applyTransactionMarkRow(nodeKey, sliceID, rowOrdinal, actionType);
        }
    }

    @JavascriptInterface
    public void applyMultiDocSelection(String sessionHang, boolean isSelected, String jsonObj, String anchorRect) {
        if (webView != null) {
            webView.applyMultiDocSelection(isSelected, jsonObj, anchorRect);
        }
    }

    @JavascriptInterface
    public void applyDocSelection(String keyStr, String version, String typeDesc, String elementsPath, String anchorRect) {
        if (webView != null) {
            webView.applyDocSelection(keyStr, version, typeDesc, elementsPath, anchorRect);
        }
    }

    @JavascriptInterface
    public void hanlderLinkDrilling(String linkJson, String elementID, String stringValue) throws MSTRException {
        if (webView != null) {
            webView.hanlderLinkDrilling(linkJson, elementID, stringValue);
        }
    }

    @JavascriptInterface
    public void handleDrill(int drillPathindex, String drillPathKey, boolean isWithin, String drillElemArrayStr, String key) throws MSTRException {
        if (webView != null) {
            webView.handleDrill(drillPathindex, drillPathKey, isWithin, drillElemArrayStr, key);
        }
    }

    @JavascriptInterface
    public void registerForBlankSpaceTaps() {
        if (webView != null) {
            webView.getWidgetViewerController().getTemplateViewerController().registerForBlankSpaceTaps();
        }
    }

    @JavascriptInterface
    public void unregisterForBlankSpaceTaps() {
        if (webView != null) {
            webView.getWidgetViewerController().getTemplateViewerController().unregisterForBlankSpaceTaps();
        }
    }

    @JavascriptInterface
    public void webViewInitStart() {

    }

    @JavascriptInterface
    public void webViewInitComplete() {
        if (webView != null) {
            webView.getWidgetViewerController().onWebViewInitEnd();
        }
    }

    @JavascriptInterface
    public void loadModelStart() {

    }

    @JavascriptInterface
    public void loadModelComplete() {
        if (webView != null) {
            webView.getWidgetViewerController().onLoadModelEnd();
        }
    }

    @JavascriptInterface
    public void beforeRenderStart() {
    }

    @JavascriptInterface
    public void onRenderComplete() {
        if (webView != null) {
            webView.getWidgetViewerController().onWidgetRenderEnd();
        }
    }

    @JavascriptInterface
    public boolean cancelRequest(String reqId) {
        Log.d(TAG, "cancelRequest invoked by javascript , reqId=" + reqId);
        return transport.cancelRequest(reqId);
    }

    @JavascriptInterface
    public void onDestroy() {
        Log.d(TAG, "onDestroy invoked by javascript ");
    }
}
