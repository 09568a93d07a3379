/*
 * Hosts a web-based widget inside a document page: the WebView is configured, exposes two
 * JavaScript bridges, loads a widget loader page, then drives it by running global page functions
 * such as loadModel and renderWidget. User actions coming back from the page are parsed from JSON
 * into manipulation objects and run through the widget controller's commander. The controller must
 * be set before initWebView, because nearly every method goes through it to reach the activity,
 * the template controller and the commander. The class also acts as its own WebViewClient
 * listener, answering client certificate requests with the key from SecureClientHelper and
 * resizing by reloading and re-rendering.
 */
package com.ralrerix.android.ui.view.webwidget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.network.MSTRWebViewClient;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.WebViewManager;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.mainpulation.DrillDownManipulation;
import com.ralrerix.android.ui.mainpulation.GridSelectionManipulation;
import com.ralrerix.android.ui.mainpulation.MultiDocSelectionManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionDataChangeManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionMarkRowManipulation;
import com.ralrerix.android.ui.mainpulation.VizSortManipulation;
import com.ralrerix.android.ui.view.IViewer;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebWidgetViewer is the Viewer for WebWidget
 */

public class WebWidgetViewer extends WebView implements IViewer, IWebWidgetViewer, MSTRWebViewClient.MSTRWebViewClientCertListener, MSTRWebViewClient.MSTRWebViewClientGeneralListener {
    private final String TAG = "WidgetViewer";
    /**
     * Marker put in front of a signature cell's value so the transaction layer can tell it holds
     * an image path.
     */
    private final String FLAG_SIGNATURE_PATH = "##mstr_signature_image_path##";
    private final Integer SIGNATURE_TYPE = EnumControlType.CT_SIGNATURE;
    /**
     * The bridge objects are kept in fields so they stay referenced for the lifetime of the
     * viewer.
     */
    private MSTRJSInterface mstrInterface;
    private TransportJSInterface transportInterface;
    private WebChromeClient mChromeClient = null;
    private WebViewClient mClientCert = null;
    private Context mContext = null;

    /**
     * The one-argument constructor leaves this null; setWidgetViewerController must then be called
     * before initWebView or any action method.
     */
    WidgetViewerController widgetViewerController;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("D3 WebWigdet", "receive Client Cert Request, API >= 21");
            X509Certificate[] mCert = new X509Certificate[1];
            PrivateKey mKey = null;
            try {
                mKey = SecureClientHelper.getInstance().getCertificateAndPrivateKey(mCert);
                clientCertRequest.proceed(mKey, mCert);
            } catch (KeyStoreException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            } catch (CertificateException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            } catch (IOException e) {
                e.printStackTrace();
                clientCertRequest.cancel();
            }
        } else {
            Log.e("D3 WebWigdet", "receive Client Cert Request, API < 21, cannot handle client certificate");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e("D3 WebWigdet", "onReceivedSslError");
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.e("D3 WebWigdet", "onReceivedHttpAuthRequest");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    @Override
    public boolean onShouldOverrideUrlLoading(WebView view, String origin, String url) {
        return url.startsWith("mailto:");
    }

    @SuppressLint("ClickableViewAccessibility")
    public WebWidgetViewer(Context context, WidgetViewerController pageByWidgetViewerController) {
        super(context);
        widgetViewerController = pageByWidgetViewerController;
        this.mContext = context;

        // On touch down the parent is told not to intercept, so a scrolling container cannot take
        // the gesture from the widget; on touch up it may intercept again.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is passed straight to onTouchEvent and reported as consumed, so the
                // WebView sees every touch.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    public WebWidgetViewer(Context context) {
        this(context, null);
    }

    @Override
    public void destroyViewer() {
        mChromeClient = null;
        setWebChromeClient(null);
        mClientCert = null;
        this.setWebViewClient(null);
        removeAllViews();
    }

    @Override
    public WidgetViewerController getWidgetViewerController() {
        return this.widgetViewerController;
    }

    @Override
    public void setWidgetViewerController(WidgetViewerController widgetViewerController) {
        this.widgetViewerController = widgetViewerController;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void initWebView() {
        getWidgetViewerController().onWebViewInitStart();
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);

        // D3 widgets are always loaded without using the cache
        if (this.getWidgetViewerController().getTemplateViewerController().isSupportedD3Widget()) {
            // D3 widgets are loaded from the server, so turning the cache off fetches the widget
            // code fresh each time.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        DocumentViewerActivity documentViewerActivity = this.widgetViewerController.getCommander().getDocumentViewerActivity();
        // The bridges are registered only from API 17, where just the methods marked
        // @JavascriptInterface are visible to the page.
        if (Utils.hasJellyBeanMR1()) {
            mstrInterface = new MSTRJSInterface("WebWidget", documentViewerActivity, this);
            addJavascriptInterface(mstrInterface, "mstrMobileApp");
            transportInterface = new TransportJSInterface(documentViewerActivity, "WidgetViewer", this);
            addJavascriptInterface(transportInterface, "mstrMobileTransport");
        }

        Utils.removeUnsecureInterface(this);

        mChromeClient = MstrApplication.getInstance().getWebViewManager().createLoggingChromeClient(documentViewerActivity, "WidgetViewer", false);
        setWebChromeClient(mChromeClient);

        // This viewer is passed as both listeners, so the certificate, SSL, auth and URL callbacks
        // above are routed here.
        mClientCert = WebViewManager.sharedManager().createMstrWebViewClient(null, this, this);
        this.setWebViewClient((mClientCert));

        loadIndexUrl();

        setContentDescription("WidgetViewer");
        setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.getWidgetViewerController().getVisualizationStyle().equals("TimeSeriesAjaxVisualizationStyle")) {
            }
        }

        // The image map style is drawn with a software layer rather than hardware acceleration.
        if (this.getWidgetViewerController().getVisualizationStyle().equals("AndroidImageMapStyle")) {
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    public void loadModel() {
        getWidgetViewerController().onLoadModelStart();
        Utils.runOnUiThread(this.widgetViewerController.getCommander().getDocumentViewerActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript: loadModel();");
                    }
                });
    }

    /**
     * Copies the layout size into the page body; a width of 300 runs document.body.style.width =
     * 300 + 'px';, giving "300px".
     */
    private void setDimensionForWebView() {
        ViewGroup.LayoutParams layout = getLayoutParams();

        loadUrl("javascript:document.body.style.width = " + layout.width + " + 'px';");
        loadUrl("javascript:document.body.style.height = " + layout.height + " + 'px';");
    }

    @Override
    public void renderWidget() {
        getWidgetViewerController().onWidgetRenderStart();
        Utils.runOnUiThread(this.widgetViewerController.getCommander().getDocumentViewerActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        setDimensionForWebView();
                        loadUrl("javascript: renderWidget();");
                    }
                });
    }

    @Override
    public void loadModelAndRenderWidget() {
        Utils.runOnUiThread(this.widgetViewerController.getCommander().getDocumentViewerActivity(),
                new Runnable() {
                    @Override
                    public void run() {
                        setDimensionForWebView();
                        loadUrl("javascript: loadModelAndRenderWidget();");
                    }
                });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout, from 0x0 to 300x200, is skipped because no widget has been rendered
        // yet; a later change from 300x200 to 400x200 reloads the model and re-renders at the new
        // size.
        if ((w != oldw || h != oldh) && (oldw != 0 || oldh != 0)) {
            this.loadModelAndRenderWidget();
        }
    }

    @Override
    public void applyTransactionDataChange(String keyStr, int sliceId, String array, boolean autoRefresh) {

        try {
            JSONArray dataChangeCellsJSONArray = new JSONArray(array);
            ArrayList<JSONObject> dataChangeList = new ArrayList<>();

            for (int i = 0, count = dataChangeCellsJSONArray.length(); i < count; i++) {
                JSONObject obj = dataChangeCellsJSONArray.getJSONObject(i);

                int transactionType = obj.getInt("transactionType");
                // A signature value "a.png" becomes "##mstr_signature_image_path##a.png"; other
                // transaction types pass through unchanged.
                if (transactionType == SIGNATURE_TYPE) {
                    obj.putOpt("newValue", FLAG_SIGNATURE_PATH + obj.getString("newValue"));
                }

                dataChangeList.add(obj);
            }

            // Widget transactions carry an empty instance ID here, both for data changes and for
            // row marks.
            String instanceID = "";
            TransactionDataChangeManipulation manipulation = new TransactionDataChangeManipulation(keyStr, dataChangeList, autoRefresh,
                    instanceID, sliceId, null, widgetViewerController.getTemplateViewerController(), null);
            widgetViewerController.getCommander().execute(manipulation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyTransactionMarkRow(String keyStr, int sliceID, int markRowOrdinal, int markRowOperation) {
        String instanceID = "";
        TransactionMarkRowManipulation manipulation = new TransactionMarkRowManipulation(keyStr, markRowOrdinal,
                markRowOperation, instanceID, sliceID, null, widgetViewerController.getTemplateViewerController(), null);
        widgetViewerController.getCommander().execute(manipulation);
    }

    @Override
    public void applySorts(String source, int sortType, String sessionHang, String id, boolean ascending, int sortKeyIdx, int currSortOrder, int xOffset, int yOffset) {

        HashMap<String, Object> extraInfoMap = new HashMap<>();
        JSONObject sortInfoMap = new JSONObject();
        try {
            sortInfoMap.put("handler", "toggleSortOrderAndArrow");
            sortInfoMap.put("sortKeyIdx", sortKeyIdx);
            sortInfoMap.put("currSortOrder", currSortOrder);
            sortInfoMap.put("xOffset", xOffset);
            sortInfoMap.put("yOffset", yOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        extraInfoMap.put("JS_CALLBACK_PARAM", sortInfoMap);

        VizSortManipulation manipulation = new VizSortManipulation(source, sortType, sessionHang, id, ascending,
                extraInfoMap, widgetViewerController.getTemplateViewerController(), null);
        widgetViewerController.getCommander().execute(manipulation);

    }

    @Override
    public void applyMultiDocSelection(boolean isSelected, String jsonObj, String anchorRect) {
        HashMap<String, Object> parameters = new HashMap<>();
        try {
            JSONObject rect_obj;
            rect_obj = new JSONObject(anchorRect);

            int x = rect_obj.optInt("x");
            int y = rect_obj.optInt("y");
            int w = rect_obj.optInt("w");
            int h = rect_obj.optInt("h");
            Rect lRect = new Rect(x, y, x + w, y + h);
            parameters.put("POPUP_ANCHOR_RECT", lRect);
            parameters.put("POPUP_ANCHOR_VIEW", WebWidgetViewer.this);
            parameters.put("VIEWER_CONTROLLER", widgetViewerController.getTemplateViewerController());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultiDocSelectionManipulation manipulation = new MultiDocSelectionManipulation(isSelected, jsonObj, parameters, widgetViewerController.getTemplateViewerController(), null);
        widgetViewerController.getCommander().execute(manipulation);
    }

    @Override
    public void applyDocSelection(final String keyStr, final String version, final String typeDesc, final String elementsPath, final String anchorRect) {
        HashMap<String, Object> parameters = new HashMap<>();
        try {
            JSONObject rect_obj;
            rect_obj = new JSONObject(anchorRect);

            int x = rect_obj.optInt("x");
            int y = rect_obj.optInt("y");
            int w = rect_obj.optInt("w");
            int h = rect_obj.optInt("h");
            Rect lRect = new Rect(x, y, x + w, y + h);
            parameters.put("POPUP_ANCHOR_RECT", lRect);
            parameters.put("POPUP_ANCHOR_VIEW", WebWidgetViewer.this);
            parameters.put("VIEWER_CONTROLLER", widgetViewerController.getTemplateViewerController());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        GridSelectionManipulation manipulation = new GridSelectionManipulation(keyStr, version, typeDesc, elementsPath, parameters, widgetViewerController.getTemplateViewerController(), null);
        widgetViewerController.getCommander().execute(manipulation);
    }

    @Override
    public void hanlderLinkDrilling(String linkJson, String elementID, final String stringValue) throws MSTRException {
        try {
            JSONObject json = new JSONObject(linkJson);
            final RWLinkParameter linkParameter = new RWLinkParameter();
            linkParameter.populate(json);

            Map<String, String> lElementMap = new HashMap<>();
            lElementMap.put(elementID, stringValue);
            RWLinkParameter.linkdrillAnswerBuilder(linkParameter, lElementMap,
                    widgetViewerController.getCommander().getDocumentViewerActivity().getMessageID());

            // Posted to the main looper because this is reached from the JavaScript bridge thread,
            // and the drill changes the UI.
            Handler mainHandler = new Handler(mContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    widgetViewerController.getCommander().handleLinkDrill(linkParameter);
                }
            };
            mainHandler.post(myRunnable);
        } catch (Exception e) {
            throw new MSTRException(e.getMessage());
        }
    }

    @Override
    public void handleDrill(int drillPathIndex, String drillPathKey, boolean isWithin, String drillElementsString, String key) throws MSTRException {
        RWDrillPath drillPath = new RWDrillPath();
        drillPath.setDrillPathIndex(drillPathIndex);
        drillPath.setDrillPathKey(drillPathKey);
        drillPath.setIsWithin(isWithin);

        ArrayList<String> drillElements = new ArrayList<>();
        try {
            JSONArray drillElementsArray = new JSONArray(drillElementsString);
            for (int i = 0, count = drillElementsArray.length(); i < count; i++) {
                String drillElement = drillElementsArray.getString(i);
                drillElements.add(drillElement);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrillDownManipulation manipulation = new DrillDownManipulation(drillPath, drillElements, key, null, widgetViewerController.getTemplateViewerController(), null);
        widgetViewerController.getCommander().execute(manipulation);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * D3 widgets load the loader page from the current server; all other widgets use the copy
     * bundled in the app's assets.
     */
    private void loadIndexUrl(){
        if (this.getWidgetViewerController().getTemplateViewerController().isSupportedD3Widget()) {
            MobileServerSettings serverSettings = MstrApplication.getInstance().getCurrentServer();
            String[] requestType = new String[]{"http", "https"};
            final String widgetLoaderURL = String.format("%s://%s:%s/%s/plugins/MobileBase/widgetLoader.html",
                    requestType[serverSettings.getRequestType()],
                    serverSettings.getName(),
                    serverSettings.getPort(),
                    serverSettings.getPath());

            Utils.runOnUiThread(this.widgetViewerController.getCommander().getDocumentViewerActivity(), new Runnable() {
                @Override
                public void run() {
                    loadUrl(widgetLoaderURL);
                }
            });
        } else {
            Utils.runOnUiThread(this.widgetViewerController.getCommander().getDocumentViewerActivity(), new Runnable() {
                @Override
                public void run() {
                    loadUrl("file:///android_asset/html/widgetLoader.html");
                }
            });
        }
    }
}
