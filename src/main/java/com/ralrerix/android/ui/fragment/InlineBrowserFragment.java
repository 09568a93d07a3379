package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.InlineBrowseChromeClient;
import com.ralrerix.android.network.WebViewManager;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.websdk.R;

/**
 * In-app browser: shows a web page, and the links followed from it, inside the app with a loading progress bar.
 */
public class InlineBrowserFragment extends Fragment implements InlineBrowseChromeClient.WebChromeClientListener {

    protected WebView webView;
    private ProgressBar progressBar;
    private String url;

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inline_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.inline_browser_progress_bar);
        setWebView();
        webView.loadUrl(url);
    }

    /**
     * Finds the web view and sets it up; subclasses may change it after calling this.
     */
    protected void setWebView() {
        webView = (WebView) getView().findViewById(R.id.inline_browser_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        Utils.removeUnsecureInterface(webView);
        WebViewManager manager = MstrApplication.getInstance().getWebViewManager();
        // A web view client keeps followed links inside this web view instead of an outside browser.
        webView.setWebViewClient(manager.createMstrWebViewClient(null, null, null));
        webView.setWebChromeClient(manager.createInlineBrowseChromeClient(this));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
