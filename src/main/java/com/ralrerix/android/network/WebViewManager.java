package com.ralrerix.android.network;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.view.webwidget.IWebWidgetViewer;
import com.ralrerix.android.ui.view.webwidget.WebWidgetViewer;

/**
 * Factory for web views and their clients. Creation goes through overridable methods so that tests
 * can substitute them.
 */
public class WebViewManager {
	
	//We hold an instance of WebViewManager because several different classes interface with it.
	private static WebViewManager sharedInstance = null;
	
	/**
	 * Initializes the WebViewManager.
	 */
	public void initializeWebViewManager() {
		// Registers this instance as the shared one; a later call replaces it.
		WebViewManager.sharedInstance = this;
	}
	
	/**
	 * Creates and instantiates a WebViewManager.
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public WebViewManager createWebViewManager() {
		// The new instance is not registered; call initializeWebViewManager on it to make it
		// shared.
		return new WebViewManager();
	}
	
	/*
	 * Gets the shared instance of the WebViewManager that is created upon initialization.
	 */
	public static WebViewManager sharedManager() {
		// Null until some instance has called initializeWebViewManager.
		return sharedInstance;
	}
	
	/**
	 * Creates and returns a WebView object with the passed context
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public WebView createWebViewWithContext(Context context) {
		return new WebView(context);
	}
	
	public IWebWidgetViewer createWebWidgetViewer(Context context) {
		// Creates the viewer without a WidgetViewerController.
		return createWebWidgetViewer(context,null);
	}
	
	/**
	 * Creates and returns an IWebWidgetViewer object with the passed parameters.
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public IWebWidgetViewer createWebWidgetViewer(Context context,WidgetViewerController widgetViewerController) {
		return new WebWidgetViewer(context,widgetViewerController);
	}
	
	/*
	 * Return a WebViewClient.
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public WebViewClient createMstrWebViewClient(String authCookie, MSTRWebViewClient.MSTRWebViewClientGeneralListener listener,
			MSTRWebViewClient.MSTRWebViewClientCertListener certListener) {
		return new MSTRWebViewClient(authCookie, listener,certListener);
	}
	
	/**
	 * Creates and returns a WebChromeClient object.
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public WebChromeClient createDefaultWebChromeClient()	{
		return new WebChromeClient();
	}
	
	/**
	 * Creates and returns a LoggingChromeClient object.
	 * Exists primarily so it can be stubbed for unit tests.
	 */
	public WebChromeClient createLoggingChromeClient(Activity mainActivity,String applicationTag,boolean writeToFile)
	{
		return new LoggingChromeClient(mainActivity, applicationTag, writeToFile);
	}
	
	
	public WebChromeClient createInlineBrowseChromeClient(InlineBrowseChromeClient.WebChromeClientListener listener){
		return new InlineBrowseChromeClient(listener);
	}


}
