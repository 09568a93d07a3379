/*
 * Shows a document in a WebView: after setting up the view it loads a blank page, asks
 * RequestHelper to execute the document named by the "did" extra, and when the callback returns a
 * message id it loads a VI web server URL built from that id and the locally stored session
 * cookie. The activity is also the listener for the web view and chrome clients, so page start,
 * finish and progress drive the progress bar, and each shouldInterceptRequest call checks the
 * session. An expired session, found there or reported by page script through the "mstrmobile"
 * bridge, posts a reload to the main thread. reloadPending keeps many concurrent checks from
 * posting more than one reload before it runs.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.VIWebServerSettings;
import com.ralrerix.android.network.InlineBrowseChromeClient;
import com.ralrerix.android.network.MSTRWebViewClient;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.websdk.R;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewVIActivity extends MSTRNonStartupBaseActivity implements MSTRWebViewClient.MSTRWebViewClientGeneralListener, InlineBrowseChromeClient.WebChromeClientListener, MSTRWebViewClient.MSTRWebViewClientCertListener {


    /**
     * Bridge that page script reaches as "mstrmobile". WebView calls such methods on its own
     * background thread, so the reload is posted through loadUrlOnUIThread. This path drops the
     * stored session cookie first and does not use reloadPending, so each call posts its own
     * reload.
     */
    private class MSTRMobile {

        @JavascriptInterface
        public void onSessionExpired() {
            Log.e("MSTRMobile", "onSessionExpired");
            String cookie = SessionManager.getInstance().getSessionLocally(projectSettings);
            SessionManager.getInstance().removeLocalSession(projectSettings, cookie);
            loadUrlOnUIThread();
        }

    }

    @Override
    public boolean onShouldOverrideUrlLoading(WebView view, String origin, String url) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap faviconU) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        checkSessionIfExpired();
        return null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }


    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            X509Certificate[] mCert = new X509Certificate[1];
            PrivateKey mKey = null;
            try {
                mKey = SecureClientHelper.getInstance().getCertificateAndPrivateKey(mCert);
                if (mKey != null && mCert[0] != null) {
                    request.proceed(mKey, mCert);
                    return;
                }

            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            request.cancel();

        } else {
            Log.e("WebViewVI", "receive Client Cert Request, API < 21, cannot handle client certificate");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d("WebViewVI", "SslError " +error.getPrimaryError());
        handler.cancel(); // Android default behavior

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        MobileConfig configObject = MstrApplication.getInstance().getConfigObject();
        if (configObject != null) {
            VIWebServerSettings viWebServerSettings = configObject.getConnectivitySettingsObj().getVIWebServerSettings();
            MobileCredentials mCredential =viWebServerSettings.getCredentials();
            String name = mCredential.getUid();
            String pwd = mCredential.getPassword();

            if (name != null && pwd != null) {
                handler.proceed(name, pwd);
                return;
            }

        }
        handler.cancel();
    }


    ProgressBar progressBar;
    WebView webView;
    MobileProjectSettings projectSettings;
    /**
     * True from the moment checkSessionIfExpired schedules a reload until that reload has run on
     * the main thread.
     */
    private final AtomicBoolean reloadPending = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_inline_browser);
        setActionBarTitle(getIntent().getStringExtra("title"));
        progressBar = (ProgressBar) findViewById(R.id.inline_browser_progress_bar);
        progressBar.bringToFront();

        initWebView();
        loadURL();

    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.inline_browser_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // The bridge is only registered when Utils.hasJellyBeanMR1() returns true; otherwise
        // onSessionExpired can never be called from script.
        if (Utils.hasJellyBeanMR1())
            webView.addJavascriptInterface(new MSTRMobile(), "mstrmobile");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the app's debuggable flag, so it is on only
            // in debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        Utils.removeUnsecureInterface(webView);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // This activity is passed as both the general and the certificate listener, so the
        // overrides above receive those events.
        webView.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createMstrWebViewClient(null, this, this));
        webView.setWebChromeClient(MstrApplication.getInstance().getWebViewManager().createInlineBrowseChromeClient(this));
    }

    private void checkSessionIfExpired() {
        // compareAndSet lets only one caller win. For example, if three requests see a dead
        // session at once, the first flips false to true and posts a reload, and the other two see
        // true and skip.
        if (!SessionManager.getInstance().isSessionAlive(projectSettings) && reloadPending.compareAndSet(false, true)) {
            loadUrlOnUIThread();
        }
    }

    /**
     * The blank page clears the old content while the new URL is built in the callback.
     * projectSettings is reread from the current project on each call. If "did" is missing,
     * documentID is null. An MSTRException is only printed, and the page stays blank.
     */
    private void loadURL() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            Intent intent = getIntent();
            String did = intent.getStringExtra("did");
            projectSettings = MstrApplication.getInstance().getCurrentProject();
            try {
                RequestHelper.ExecuteDocumentParameters parameter = new RequestHelper.ExecuteDocumentParameters();
                parameter.project = projectSettings;
                parameter.documentID =did;
                parameter.callback = callback;
                parameter.currentDocumentPointerId = 0;
                RequestHelper.executeDocument(parameter);
            } catch (MSTRException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress is ignored. A failed request or a response that is not valid JSON leaves the blank
     * page in place. optString returns an empty string when "id" is absent, so the URL is still
     * built in that case.
     */
    RequestTransport.Callback callback = new RequestTransport.Callback() {
        @Override
        public void reportProgress(int progress) {
        }

        @Override
        public void returnResponse(String resultStr, boolean isSuccess) {
            if (isSuccess) {
                JSONObject obj;
                try {
                    obj = new JSONObject(resultStr);
                }catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                String mid = obj.optString("id");
                String cookie = SessionManager.getInstance().getSessionLocally(projectSettings);
                MobileConfig configObject = MstrApplication.getInstance().getConfigObject();
                if (configObject != null) {
                    if(configObject.containsVIWebServer()){
                        VIWebServerSettings viWebServerSettings = configObject.getConnectivitySettingsObj().getVIWebServerSettings();
                        String url = viWebServerSettings.getServerUrl();
                        // With server URL U this gives
                        // U?evt=3140&MSTRSmgr=<cookie>&messageID=<id>&share=1&hiddensections=dockTop.
                        // Cookie and id are inserted exactly as they are.
                        String param = "?evt=3140&MSTRSmgr=" + cookie + "&messageID=" + mid + "&share=1&hiddensections=dockTop";
                        String loadUrl = url + param;
                        webView.loadUrl(loadUrl);
                    }

                }
            }
        }
    };

    /**
     * Posting to the main looper is needed because callers can be on WebView background threads,
     * and both the Toast and loadUrl must run on the UI thread. reloadPending is cleared only
     * after loadURL, so a later expiry can schedule a new reload.
     */
    private void loadUrlOnUIThread() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Session is time out, reloading ", Toast.LENGTH_SHORT).show();
                loadURL();
                reloadPending.set(false);
            }
        });
    }

}
