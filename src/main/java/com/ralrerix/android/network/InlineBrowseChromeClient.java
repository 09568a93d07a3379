/*
 * Forwards each page loading progress update from the WebView's chrome client to the listener
 * given at construction, after the default handling has run.
 */
package com.ralrerix.android.network;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the page loading progress of an in-app browser to its listener.
 */
public class InlineBrowseChromeClient extends WebChromeClient {

    public interface WebChromeClientListener {
        void onProgressChanged(WebView view, int newProgress);
    }

    private WebChromeClientListener listener;

    public InlineBrowseChromeClient(WebChromeClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The listener is called without a null check, so it must be non-null whenever progress
        // arrives.
        listener.onProgressChanged(view, newProgress);
    }
}
