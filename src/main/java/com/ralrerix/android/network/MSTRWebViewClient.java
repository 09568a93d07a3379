/*
 * Forwards WebView callbacks to two optional listeners and falls back to the default WebViewClient
 * behavior whenever the matching listener is null. Page-load and URL-routing events go to the
 * general listener, while client certificate, SSL error and HTTP auth events go to the cert
 * listener. The origin string given at construction travels with every URL-loading decision. Both
 * listeners are fixed once the client is built.
 */
package com.ralrerix.android.network;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client that wraps and notifies listeners of events received from internal client.
 */
public class MSTRWebViewClient extends WebViewClient {

    /**
     * Interface for listeners to be notified of general {@code WebViewClient} events.
     */
    public interface MSTRWebViewClientGeneralListener {

        /**
         * Returning a response serves that URL from the listener, while returning null lets the
         * WebView load it over the network.
         */
        WebResourceResponse shouldInterceptRequest(WebView view, String url);

        /**
         * org receives the origin passed to the client's constructor. Returning true stops the
         * WebView from loading the URL itself.
         */
        boolean onShouldOverrideUrlLoading(WebView view, String org, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    /**
     * Interface for listeners to be notified of client certificate events.
     */
    public interface MSTRWebViewClientCertListener {

        /**
         * Notify the client that the WebView has received a request for client certificates.
         *
         * @param view the WebView requesting
         * @param request the client certificate request to be handled
         */
        void onReceivedClientCertRequest(WebView view, ClientCertRequest request);

        /**
         * This is called instead of the default handling, which cancels the load, so the
         * implementation must call proceed or cancel on the handler itself.
         */
        void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

        void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                       String realm);
    }

    private MSTRWebViewClientGeneralListener generalListener;

    private MSTRWebViewClientCertListener certListener;

    private String origin;

    public MSTRWebViewClient(String origin,
                             MSTRWebViewClientGeneralListener genListener,
                             MSTRWebViewClientCertListener certListener) {
        this.origin = origin;
        generalListener = genListener;
        this.certListener = certListener;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // When a listener exists, its result is returned as is, null included, and the default
        // implementation is never consulted.
        return generalListener != null ?
                generalListener.shouldInterceptRequest(view, url) :
                super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The stored origin is added here, so listeners can judge each URL against the page the
        // client was created for.
        return generalListener != null ?
                generalListener.onShouldOverrideUrlLoading(view, origin, url) :
                super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The base class is notified before the listener in both page callbacks.
        super.onPageStarted(view, url, favicon);
        if (generalListener != null) {
            generalListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (generalListener != null) {
            generalListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // A set cert listener fully replaces the default handling, so it must itself answer the
        // request by proceeding, ignoring or cancelling it.
        if (certListener != null) {
            certListener.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (certListener != null) {
            certListener.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                          String realm) {
        if (certListener != null) {
            certListener.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
}
