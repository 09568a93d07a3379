/*
 * Shows outside web content in a WebView that fills this layout, created through the application's
 * web view manager with JavaScript turned on and cross-file access turned off. The constructor
 * wires up four things: a client, a chrome client, a download listener that hands files to the
 * system DownloadManager, and a layout listener that picks a hardware or software layer from the
 * view's size. Callers send content through loadUrl or loadData, forward activity pause and
 * resume, and call destroyViewer at the end; once destroyed, the WebView must not be used again.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.MSTRWebViewClient;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.websdk.R;

/**
 * HTMLViewer enables the display of outside HTML content. For instance, web pages, tutorials, images.
 * 
 * 
 */
public class HTMLViewer extends RelativeLayout implements IViewer, DocumentViewerActivity.OnActivityStateChangedListener, MSTRWebViewClient.MSTRWebViewClientGeneralListener
{
	WebView webview;

	public HTMLViewer(Context context)
	{
		super(context);
		
		webview = MstrApplication.getInstance().getWebViewManager().createWebViewWithContext(context);
		
		webview.setInitialScale(100);
		
		LayoutParams layoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		webview.setLayoutParams(layoutParams);
		// The layout behind shows through blank page areas.
		webview.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// setAllowFileAccess lets the WebView load file URLs, while the next two calls stop
		// scripts in file pages from reading other files or other origins.
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		addView(webview);
		// Registers this view as the general listener, so page loads and link clicks come back to
		// the callbacks at the end of this class.
		webview.setWebViewClient(MstrApplication.getInstance().getWebViewManager().createMstrWebViewClient(null, this, null));
		webview.setWebChromeClient(MstrApplication.getInstance().getWebViewManager().createDefaultWebChromeClient());
		DownloadListener lister = new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
				String destinationDir =Environment.DIRECTORY_DOWNLOADS;
				// guessFileName may return no usable name; the fixed fallback keeps
				// setDestinationInExternalPublicDir from getting an empty file name.
				if(fileName == null || fileName.length() == 0)
				{
					 fileName="downLoad";
				}
				request.setDestinationInExternalPublicDir(destinationDir, fileName);
				DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
				Toast.makeText(getContext(), R.string.VIDEO_DOWNLOADING, Toast.LENGTH_SHORT).show();
			}
		};
		webview.setDownloadListener(lister);
		addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				
				int viewWidth = right - left;
				int viewHeight = bottom - top;
				int maxHardwareWidth = MstrApplication.getInstance().maxHardwareBitmapWidth;
				int maxHardwareHeight = MstrApplication.getInstance().maxHardwareBitmapHeight;
				
				// Four bytes per pixel, as for an ARGB_8888 bitmap; a 1000 by 800 view gives
				// 3,200,000 bytes.
				long viewByteCount = viewWidth * viewHeight * 4;
				long drawingCacheByteCount = ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize();
				
				// Use a hardware layer if the view exceeds the drawing cache but fits the hardware bitmap limits; otherwise use software.
				if (viewByteCount > drawingCacheByteCount && maxHardwareWidth > 0 && viewWidth < maxHardwareWidth && maxHardwareHeight > 0
						&& viewHeight < maxHardwareHeight)
				{
					// A hardware limit of zero or less always leads to the software branch.
					// Example: a 3,200,000-byte view with a 2,000,000-byte cache limit and
					// hardware limits of 4096 is under 4096 on both sides, so it gets a hardware
					// layer; the same view with a 4,000,000-byte cache limit gets a software
					// layer.
					setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
				else
				{
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		});
	}

	@Override
	public void destroyViewer()
	{
		if (webview != null)
		{
			// Stopping first ends any load in progress before destroy releases the WebView.
			webview.stopLoading();
			webview.destroy();
		}
	}

	public void loadUrl(String url)
	{
		webview.loadUrl(url);
	}
	
	public void loadData(String data, String mimeType, String encoding)
	{
		// With a null base URL the WebView uses about:blank, so relative links in the data have no
		// base to resolve against.
		webview.loadDataWithBaseURL(null, data, mimeType, encoding, null);
	}
	
	@Override
	public void onActivityResume(Activity activity)
	{
		if (webview != null)
		{
			// Forwards the activity lifecycle so the WebView resumes the work that onPause
			// suspended.
			webview.onResume();
		}
	}
	
	@Override
	public void onActivityPause(Activity activity)
	{
		if (webview != null)
		{
			webview.onPause();
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
	}

	@Override
	public boolean onShouldOverrideUrlLoading(WebView view, String origin, String url)
	{
		// Loads every clicked link in this same WebView and returns true to mark the request as
		// handled, so no outside browser is opened.
		view.loadUrl(url);
		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		 // Returning null lets the WebView fetch every resource itself.
		 return null;
	}
}
