/*
 * Runs a web sign-on page in a WebView and passes the outcome to AdditionalAuthenticationHelper.
 * It loads the original request URL with JavaScript on, no cache, and WebView cookies cleared,
 * then watches navigations through the MSTRWebViewClient listener callbacks. A later navigation
 * whose path matches the original request counts as completion: its cookies are copied into the
 * shared HTTP client, the result is reported and the activity finishes. Back, completion and
 * destroy all pass through ssoCompleted.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.AdditionalAuthenticationHelper;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.MSTRWebViewClient;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.websdk.R;

import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class SSOHTMLFormActivity extends MSTRNonStartupBaseActivity implements MSTRWebViewClient.MSTRWebViewClientGeneralListener {

    public static final String INTENT_EXTRA_BASE_URL = "baseURL";
    public static final String INTENT_EXTRA_HTML = "html";
    public static final String INTENT_EXTRA_ORIGINAL_REQUEST = "origin";


    private String baseURL;
    private String origin;

    private String html;

    /**
     * Stays false unless addCookie2HttpClient succeeds, and it is the value reported by every
     * ssoCompleted call.
     */
    private boolean authenticated;

    private WebView ssoView;

    /**
     * Cleared after the first URL-loading callback, so that first navigation can never be taken as
     * completion.
     */
    private boolean isFirstLoading = true;

    /**
     * Left empty, so an intent delivered to a running instance is ignored and getIntent keeps
     * returning the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_html_form);
        Intent intent = getIntent();
        baseURL = intent.getStringExtra(INTENT_EXTRA_BASE_URL);
        origin = intent.getStringExtra(INTENT_EXTRA_ORIGINAL_REQUEST);

        ssoView = (WebView) this.findViewById(R.id.mstr_html_auth);
        html = intent.getStringExtra(INTENT_EXTRA_HTML);
        authenticated = false;
        initSSOView();
        // Checked against the shared HTTP client's cookie store, not the WebView's cookies, which
        // initSSOView has just cleared.
        clearHttpClientSessionsIfExpired();
    }

    /**
     * Runs on back, on completion and in onDestroy. Blanking the view, on the UI thread that a
     * WebView needs, stops any further page activity.
     */
    private void ssoCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ssoView.loadUrl("about:blank");
            }
        });
        AdditionalAuthenticationHelper.additionalAuthContinue(authenticated, AdditionalAuthenticationHelper.AdditionalAuthenticationType.SSO);
    }

    @Override
    public void onBackPressed() {
        ssoCompleted();

        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    private void initSSOView() {
        final WebSettings settings = ssoView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Stores the original request on the view under the original_request tag, and the same URL
        // is also passed to the client factory.
        ssoView.setTag(R.id.original_request,origin);
        ssoView.clearFormData();
        ssoView.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createMstrWebViewClient(origin,this, null));
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing WebView cookies before loading makes the page start without any earlier session
        // cookies.
        cookieManager.removeAllCookie();
        ssoView.loadUrl(origin);
    }

    /**
     * A single expired cookie clears the whole store. For example, with three cookies where only
     * one has expired, all three are removed, and the break stops iterating over the list that was
     * just cleared.
     */
    private void clearHttpClientSessionsIfExpired() {
        CookieStore cookieStore = HttpClientManager.getClient().getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();
        if (cookies != null) {
            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();
                if (AdditionalAuthenticationHelper.hasSessionExpired(cookie)) {
                    cookieStore.clear();
                    break;
                }
            }
        }
    }

    public void onSSOAuthenticationComplete(String url) {
        // Called on a background thread from onShouldOverrideUrlLoading. ssoCompleted moves the
        // WebView call onto the UI thread.
        authenticated = AdditionalAuthenticationHelper.addCookie2HttpClient(url);
        ssoCompleted();
        finish();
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
    public boolean onShouldOverrideUrlLoading(WebView view, final String originalRequest, final String url) {
        // URLs containing this custom scheme are handed to another activity. Returning true keeps
        // the WebView from loading them.
        if (url != null && url.contains("uniusher://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            IntentHelper.checkAndStartActivity(this, intent);
            return true;
        }

        // Completion requires a real page rather than the blanking URL, a path that matches the
        // original request, and that this is not the first load.
        if (!"about:blank".equals(url) && AdditionalAuthenticationHelper.matchPath(originalRequest, url) && !isFirstLoading) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    onSSOAuthenticationComplete(url);
                }

            }).start();
        }

        isFirstLoading = false;
        // Returning false lets the WebView load the URL itself, including the one that triggered
        // completion.
        return false;
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
    @Override
    protected void onDestroy() {
        ssoCompleted();
        super.onDestroy();
        
    }
}
