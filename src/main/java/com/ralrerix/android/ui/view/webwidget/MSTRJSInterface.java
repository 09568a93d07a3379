/*
 * Bridges JavaScript running in a WebView to the hosting Activity and app services. Methods marked
 * @JavascriptInterface are called from script; those that touch the WebView or UI post a Runnable
 * through runOnUiThread, while others answer directly from preferences, resources, display
 * metrics, locale or system settings. Results that script waits on, such as location, signature
 * capture or errors, go back by loading a "javascript:" URL that invokes a caller-named callback.
 * Widget-specific queries require the WebView given to the constructor to also implement
 * IWebWidgetViewer. Many bridge methods return fixed values or have empty bodies.
 */
package com.ralrerix.android.ui.view.webwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.transaction.SignatureDialog;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.ErrorHelper;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.JSONUtils;
import com.ralrerix.android.utils.RawAssetReader;

import java.security.cert.X509Certificate;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MSTRJSInterface {

	/**
	 * Hosting activity; used for resources, system services, starting intents and posting work to
	 * the UI thread.
	 */
	protected Activity mMainActivity;
	protected WebView mWebView;
	/**
	 * Empty string means the version has not been looked up yet; getAppVersion fills it lazily.
	 */
	private String mAppVersion = "";
	/**
	 * Set by initInterface to the thread id of the script bridge thread that called it; -1 until
	 * then.
	 */
	private int mWebCoreViewThreadId = -1;
	private int lockedOrientation = 0;
	/**
	 * Log tag given by the creator, so bridge logs are attributed to the owning screen.
	 */
	private String TAG;
	/**
	 * Sentinel compared against the configured map key; when they match, no credential is added to
	 * the map URL.
	 */
	private static String MSTR_GOOGLE_MAPS_KEY = "mstr_no_key";

	public MSTRJSInterface(String TAG, Activity context, WebView webView) {
		this.TAG = TAG;
		this.mMainActivity = context;
		this.mWebView = webView;
	}

    @JavascriptInterface
    public String getWidgetConfiguration() throws JSONException {
        // The cast throws ClassCastException if the WebView passed to the constructor does not
        // implement IWebWidgetViewer.
        IWebWidgetViewer cV = (IWebWidgetViewer) mWebView;
        return cV.getWidgetViewerController().getWidgetConfiguration();
    }
    
    @JavascriptInterface
    public String getVisualizationStyle() {
        IWebWidgetViewer cV = (IWebWidgetViewer) mWebView;
        return cV.getWidgetViewerController().getVisualizationStyle();
    }
    
    @JavascriptInterface
    public String getVisualizationMojoClassName() {
        IWebWidgetViewer cV = (IWebWidgetViewer) mWebView;
        return cV.getWidgetViewerController().getVisualizationMojoClassName();
    }
    
	@JavascriptInterface
	public void initInterface() {
		// Records the id of the thread that script calls run on, then raises that thread to
		// display priority.
		mWebCoreViewThreadId = android.os.Process.myTid();

		// adjust thread priority
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
	}

    @JavascriptInterface
	public void loadURL(String url) {
		Debug.LogJSInterface(TAG, "WebApp asked to load new url: " + url);
		// Copied into a final local so the anonymous Runnable can capture it.
		final String u = url;
		
		// Bridge methods run on a background thread, but WebView methods must run on the UI
		// thread, so loading is posted there and happens after this method returns.
		mMainActivity.runOnUiThread(new Runnable(){ 
	            @Override 
	            public void run() { 
	            	mWebView.loadUrl(u);
	            } 
		    }); 
	}

	@JavascriptInterface
	public String getTextAsset(String resPath) {
		Debug.LogJSInterface(TAG, "WebApp asked to load resource: " + resPath);
		android.content.res.Resources resources = mMainActivity.getResources();
		// resPath is resolved by RawAssetReader against the activity's resources; the text is
		// returned as one string.
		return RawAssetReader.readStringAssetRaw(resources, resPath);
	}

	@JavascriptInterface
	public String getConfiguration() {
		String config = "";
		
		// Configuration is read from the application's preferences database on the calling bridge
		// thread.
		PreferencesDBAdapter db = myApp().getPreferencesDB();
		config = db.getConfiguration();
		
		Debug.LogConfiguration(TAG, "WebApp asked to get configuration: " + config);
		return config;
	}

	@JavascriptInterface
	public int getOrientation() {
		// getLockedOrientation always reports ORIENTATION_UNDEFINED, so the current resource
		// configuration is what decides here.
		int currOrientation = getLockedOrientation();
		if (currOrientation == Configuration.ORIENTATION_UNDEFINED) {
			Configuration config = mMainActivity.getResources().getConfiguration();
			currOrientation = config.orientation;
		}
		
		// Collapses every value to two answers: portrait stays portrait, anything else (landscape,
		// undefined, square) is reported as landscape.
		currOrientation = currOrientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		return currOrientation;
	}

	@JavascriptInterface
	public void reloadDefaultConfiguration() {
		
		Boolean results = false;
		PreferencesDBAdapter db = myApp().getPreferencesDB();
		// The outcome is only logged; script gets no return value and cannot tell success from
		// failure.
		results = db.restoreDefaultConfiguration();
		
		Debug.LogConfiguration(TAG, "WebApp asked to restore the default configuration: results = " + (results ? "success" : "failure"));
	}

	@JavascriptInterface
	private MstrApplication myApp() {
		return (MstrApplication) mMainActivity.getApplication();
	}

	@JavascriptInterface
	public boolean saveConfiguration(String newCfgJSON, boolean silently) {
		
		boolean success = true;
		
		return success;
		
	}

	@JavascriptInterface
	public long getCachedTime(String did, int st, String pid) {
		// Reports the current time rather than any stored cache time; isCached likewise always
		// answers false.
		return System.currentTimeMillis();
	}

	@JavascriptInterface
	public boolean isCached(String projectId, String objectId, int objectType) {
		return false;
	}

	@JavascriptInterface
	public void removeProjectCaches(String projectId) {
		
	}

	@JavascriptInterface
	public void clearWebViewCache(boolean includeDisk) {
		// Copied into a final local so the posted Runnable can use it; true also clears cached
		// files on disk.
		final boolean clearCachedFiles = includeDisk;

		if (mWebView != null) {
			mMainActivity.runOnUiThread(new Runnable(){ 
		            @Override 
		            public void run() { 
		            	mWebView.clearCache(clearCachedFiles);
		            } 
			    }); 
		}
	}
	
	@JavascriptInterface
    public  void  clearCaches  (){
    }

	@JavascriptInterface
	public void goBack() {
		if (mWebView != null) {
			mMainActivity.runOnUiThread(new Runnable(){ 
		            @Override 
		            public void run() { 
		            	// Checked on the UI thread, so the history test and the goBack call see
		            	// the same state.
		            	if (mWebView.canGoBack()) {
							Debug.LogJSInterface(TAG, "JavaScript requested 'Back' action.");
							mWebView.goBack();
						} else {
							Debug.LogJSInterface(TAG, "JavaScript requested 'Back' action; but no history");

							// With no history left, back closes the activity with RESULT_OK
							// instead of navigating.
							mMainActivity.setResult(Activity.RESULT_OK);
							mMainActivity.finish();
						}
		            } 
			    }); 
			
		}
	}

	@JavascriptInterface
    public void setSysMenu(String viewId, String[] actionGroups, String[] labels, String[] actionIds, String[] isChecked, int[] icons) {
    }
    
	@JavascriptInterface
	public void displaySelectBox(String jsCallback, String title, String[] labels, String[] values, long selectedIndex) {
	}

	@JavascriptInterface
	public void setTaskServletName(String taskServletName) {
	}

	@JavascriptInterface
	public void setWaitScreenVisibility(String visible) {
	}
	
	@JavascriptInterface
	public void forceRepaint(){
		// Safe to call from the bridge thread because postInvalidateDelayed schedules the redraw
		// on the UI thread, 100 ms later.
		mWebView.postInvalidateDelayed(100);
	}

	@JavascriptInterface
	public String openLink(String url,String target) {
		String response = "";
		// An empty response means the intent was handed off; any exception while parsing or
		// starting becomes a message naming the URL.
		try {
			Uri u = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(u);
			IntentHelper.checkAndStartActivity(mMainActivity, intent);
		}
		catch (Exception e) {
			response = "Failed to open URL " + url;
		}

		return response;
	}

	@JavascriptInterface
	public String displayHelp() {
		return "Failed to open Help";
	}

	@JavascriptInterface
	public String displayLearnMore() {
		return "Failed to open Learn More";
	}
	
	@JavascriptInterface
	public String getLocaleString(String stringName, String defaultString) {
		Context ctx = mMainActivity.getApplicationContext();
		// Looks up a string resource by name at run time; getIdentifier returns 0 when no string
		// resource of that name exists in this package.
		int id = ctx.getResources().getIdentifier(stringName, "string",
				ctx.getPackageName());
		if (id == 0) {
			return defaultString;
		} else {
			return ctx.getString(id);
		}
		
	}
	
	@JavascriptInterface
	public String getLocaleInfo() {
		StringBuilder sb = new StringBuilder();
		// Builds comma-separated key:value pairs; with locale en_US and time zone Europe/Paris the
		// result is
		// "metadataLocale:en,displayLocale:en,messagesLocale:en,warehouseDataLocale:en,numberLocaleOverride:true,numberLocale:en_US,timeZone:Europe/Paris".
		Locale locale = FormatUtils.getCurrentLocale();
		String lang = locale.getLanguage();
		if (!"".equals(lang)) {
			sb.append("metadataLocale:");
			sb.append(lang);
			sb.append(",displayLocale:");
			sb.append(lang);
			sb.append(",messagesLocale:");
			sb.append(lang);
			sb.append(",warehouseDataLocale:");
			sb.append(lang);
			sb.append(",numberLocaleOverride:true");
			sb.append(",numberLocale:");
			sb.append(lang);
			// Only the number locale carries the country, and only when the locale has one; e.g.
			// language "fr" with no country gives numberLocale:fr.
			if (!"".equals(locale.getCountry())) {
				sb.append("_");
				sb.append(locale.getCountry());
			}
		}
		
		TimeZone tz = TimeZone.getDefault();
		// The comma is written only when locale pairs were written, so an empty language yields
		// just "timeZone:<id>".
		sb.append(!"".equals(lang) ? "," : "");
		sb.append("timeZone:");
		sb.append(tz.getID());
		
		return sb.toString();
	}
	
	@JavascriptInterface
	public void takeScreenShot(String jsCapConfig) {
		
	}
	
	@JavascriptInterface
	private Bitmap createWebViewBitmap(String jsCapConfig) {
		Bitmap bm = null;
		try {
			mWebView.setDrawingCacheBackgroundColor(0xffffff);
			// The script config must carry integer fields "ww" and "wh", used as bitmap width and
			// height in pixels.
			JSONObject jobj = new JSONObject(jsCapConfig);
			bm = Bitmap.createBitmap(jobj.getInt("ww"), jobj.getInt("wh"), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			mWebView.draw(c);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return bm;
	}
	
	@JavascriptInterface
	public void takeScreenShotAndSend(String jsCapConfig, String sendConfig) {
		
	}
	
	@JavascriptInterface
	public String getScreenDimensions() {
		String width = String.valueOf(mWebView.getWidth());
		String height = String.valueOf(mWebView.getHeight());
		
		// Height comes first: a 480 wide, 800 high view gives "800|480".
		return height + "|" + width;
	}
	
	@JavascriptInterface
	public void lockOrientation(String orientation) {
		
	}
	
	@JavascriptInterface
	public void releaseOrientation() {
		
	}
	
	@JavascriptInterface
	public int getLockedOrientation() {
		return Configuration.ORIENTATION_UNDEFINED;
	}
	
	@JavascriptInterface
	public void enterFullScreen() {
	}

	@JavascriptInterface
	public void exitFullScreen() {
	}

	@JavascriptInterface
	public void allowLandscapeOrientation(String value) {
	}

	@JavascriptInterface
	public void enterJavaScriptMethod(long time, String methodName, String cacheName) {
	}

	@JavascriptInterface
	public void exitJavaScriptMethod(long time, String methodName, String cacheName) {
	}

	@JavascriptInterface
	public boolean isTablet() {
		MstrApplication app = (MstrApplication) mMainActivity.getApplication();
		return app.isTablet();
	}

	@JavascriptInterface
	public int getDeviceDPI() {
		DisplayMetrics metrics = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// clamp to 160 ~ 320
		return Math.max( Math.min(metrics.densityDpi, DisplayMetrics.DENSITY_XHIGH), DisplayMetrics.DENSITY_MEDIUM );
	}
	
	@JavascriptInterface
	public int getDeviceDPIX() {
		DisplayMetrics metrics = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Physical dots per inch along x, truncated toward zero; 403.4 becomes 403.
		return (int)metrics.xdpi;
	}
	
	
	@JavascriptInterface
	public int getDeviceDPIY() {
		DisplayMetrics metrics = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return (int)metrics.ydpi;
	}

	
	@JavascriptInterface
	public void removeLiveCache(String did, String pid) {
	}
	
	@JavascriptInterface
	public void getGeoLocation(final String cb)	{
		final LocationManager locationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        LocationListener locationListener = new LocationListener() {
            // Fires once per fix; the callback receives latitude, longitude and altitude as a
            // JavaScript object literal.
            public void onLocationChanged(Location location) {
            	// Called when a new location is found by the network location provider.
            	// js result format: {'coords': {'latitude':10, 'longitude':20, 'altitude':30}}
            	loadURL("javascript:" + cb + "({'coords': {'latitude':"
            			+ location.getLatitude() + ", 'longitude':" + location.getLongitude() + ", 'altitude':" + location.getAltitude() + "}})");
                // Unregisters after the first fix, so each getGeoLocation call delivers at most
                // one position to cb.
                locationManager.removeUpdates(this);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
            
        try {
        	// Zero minimum time and distance ask for updates as soon as the network provider has
        	// them; the listener then stops after the first.
        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        catch(IllegalArgumentException ex) {
        	loadURL("javascript:" + cb + "(" + errorJson(ex) + ")");
        }
        catch(SecurityException ex) {
        	loadURL("javascript:" + cb + "(" + errorJson(ex) + ")");
        }
        catch(RuntimeException ex) {
        	loadURL("javascript:" + cb + "(" + errorJson(ex) + ")");
        }
	}

	@JavascriptInterface
	protected String errorJson(Exception ex) {
		try {
			JSONObject json = new JSONObject();
			// Produces {"success":false,"msg":<exception message>}; the catch returns a fixed
			// literal with msg Undefined if building the JSON fails.
			json.put("success", false);
			json.put("msg", ex.getMessage());
			String info = json.toString();
			return info;
			
		}
		catch (JSONException e) {
			String info = "{success: false, msg: '" + "Undefined" + "'}";
			return info;
		}		
	}	
	
	@JavascriptInterface
	public void setBinaryFormat(boolean value) {
		
	}
	
	@JavascriptInterface
	public boolean useBinaryFormat() {
		return true;
	}
	
	@JavascriptInterface
	public void setDiagnosticMode(boolean value) {
		
	}
	
	@JavascriptInterface
	public boolean getDiagnosticMode() {
		return false;
	}
	
	@JavascriptInterface
	public String getImage(String url) {
		return url;
	}
	
	@JavascriptInterface
	public void readBarcodes(String elemId, String widgetName, String barCodeFilter, String initValue, String displayKeypadView, String jsCallback) {

	}
	
	@JavascriptInterface
	public void uploadPhotos(String params, String jsCallback) {

	}
	
	@JavascriptInterface
	public String getAppVersion() {
		try	{
			// Looks up only while the cached value is empty; if versionName comes back null, the
			// null is kept and returned on later calls without another lookup.
			if (mAppVersion != null && mAppVersion.length() == 0)	{
				Context ctx = mMainActivity.getApplicationContext();
				PackageManager pm = ctx.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
				mAppVersion = packageInfo.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException ex)	{
			// Does not matter
		}
		
		return mAppVersion;
	}
	
	@JavascriptInterface
	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	@JavascriptInterface
	public void putSession(String projectId, String sessionState) {
		
	}
	
	@JavascriptInterface
	public boolean isAirplaneMode() {
		// A missing setting reads as 0, so airplane mode is reported off unless the stored flag is
		// non-zero.
		return android.provider.Settings.System.getInt(mMainActivity.getContentResolver(),
												android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	@JavascriptInterface
	public String getCertificateDetails() {
		try{
			// Any failure here, including a missing certificate, falls to the catch and returns
			// ErrorHelper's result text instead of this JSON.
			X509Certificate certificate = SecureClientHelper.getInstance().getCertificate();
			StringBuilder sb = new StringBuilder();
			// Builds {"prs":{"pr":[...]}} with two name/value entries: "edat" holds the
			// certificate's notAfter date and "issr_n" holds the subject's canonical X.500 name,
			// each JSON-encoded.
			sb.append("{\"prs\": {\"pr\": [{\"n\": \"edat\", \"v\": \"");
			sb.append(JSONUtils.encode(certificate.getNotAfter().toString()));
			sb.append("\"},{\"n\": \"issr_n\", \"v\": \"");
			sb.append(JSONUtils.encode(certificate.getSubjectX500Principal().getName("CANONICAL")));
			sb.append("\"}]}}");
			return sb.toString();
		}
		catch(Exception e){
			return ErrorHelper.buildResultsFromException(TAG, e, mMainActivity);
		}
	}

	@JavascriptInterface
	public boolean hasCertificate() {
		return SecureClientHelper.getInstance().hasDeviceCertificate(mMainActivity.getApplicationContext());
	}
	
	@JavascriptInterface
	public void deleteCertificate() {
		SecureClientHelper.getInstance().deleteDeviceCertificate();
	}
	
	@JavascriptInterface
	public String getTrustedCertificates() {
		return "{}";
	}
	
	@JavascriptInterface
	public boolean isDPCEnabled(){
		// DPC is reported enabled exactly when the password settings are not in test mode.
		return !myApp().getPasswordSettings().isTestMode();
	}
	
	@JavascriptInterface
	public void resetDPC(){
		
	}
	
	@JavascriptInterface
	public boolean isOnline(){
		return true;
	}
	
	@JavascriptInterface
	public void submitOfflineTransactions(final String docs, final String screenDsc, final String jscallback) {
		
	}
	
	@JavascriptInterface
	public String getMapConfig() {
		JSONObject mapCfg = new JSONObject();
		try {
			MobileGeneralSettings gnl = myApp().getConfigObject().getGeneralSettingsObj();
			// With "gme" false or absent the result is just {"gme":false}; the URL is added only
			// when it is true.
			boolean gme = gnl.optBoolean("gme", false);
			mapCfg.put("gme", gme);
			if (gme) {
				boolean gmpk = gnl.optBoolean("gmpk", false);
				String gmk = gnl.optString("gmk", "");
				
				String url = "http://maps.googleapis.com/maps/api/js?v=3.6&sensor=true";
				// A configured key equal to the sentinel adds no credential; otherwise "gmpk"
				// chooses a client parameter (true) or a key parameter (false) carrying gmk.
				if (!MSTR_GOOGLE_MAPS_KEY.equals(gmk)) {
					url = url + (gmpk ? "&client=" : "&key=") + gmk;
				}		

				mapCfg.put("url", url);
			}				
		}
		catch(Exception e) {
			
		}
		
		String cfg = mapCfg.toString();
		return cfg;
	}
	
	@JavascriptInterface
	public void showProgress(String[] labels, boolean autoHide){
	}
	
	@JavascriptInterface
	public void hideProgress() {
		
	}
	
	@JavascriptInterface
	public void restartReconciler(){
		
	}
	
	@JavascriptInterface
	public boolean useNativeMap() {
		return false;
	}
	
	@JavascriptInterface
	public void captureSignature(String params, final String callback) {
		SignatureDialog dialog = new SignatureDialog(mMainActivity);
		dialog.setOnDoneSignatureListener(new SignatureDialog.OnDoneSignatureListener() {

			@Override
			public void onDoneSignature(Dialog dialog, Bitmap signatureBitmap,
					String signatureFilePath) {
				// The listener dismisses the dialog if still open, then passes the saved file path
				// to the named callback as a double-quoted string.
				if (dialog.isShowing())
					dialog.dismiss();
				
				// call js
				String jsResponse = "javascript:" + callback
						+ "(\"" + signatureFilePath + "\");";
				loadURL(jsResponse);
			}
		});
		// Guide line is turned on before show so it is visible on first display.
		dialog.setShowGuideLine(true);
		dialog.show();
	}
	
	@JavascriptInterface
	public void showPopupDialog() {
		
	}
	
	@JavascriptInterface
	public void closePopupDialog() {
		
	}
	
	@JavascriptInterface
	public void getTitleBarHeight(final String callback) {
		
	}
	
	@JavascriptInterface
	public boolean registerMapRendering(String mapName) {
		return false;
	}
	
	@JavascriptInterface
	public void deregisterMapRendering(String mapName) {
	}
	
	@JavascriptInterface
	public void setNetworkMonitoringEnabled(boolean enabled) {
		
	}
	
	@JavascriptInterface
	public void toast(final String message, final String duration) {

		// Toasts must be created on the UI thread, so the work is posted there from the bridge
		// thread.
		mMainActivity.runOnUiThread(new Runnable(){ 
            @Override 
            public void run() { 
            	Toast toast = Toast.makeText(mMainActivity.getApplicationContext(), 
        				message, Integer.parseInt(duration) >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        		toast.show();
            } 
	    }); 
	}
	
	@JavascriptInterface
	public void sendEmail(String address,String subject,String body,String cc) {
		Intent email = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL and EXTRA_CC take String arrays, so each single address is wrapped in a
		// one-element array.
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{ address});
		email.putExtra(Intent.EXTRA_TEXT, body);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_CC, new String[]{ cc});
		
		// The MIME type directs the chooser toward apps that handle mail messages.
		email.setType("message/rfc822");
		IntentHelper.checkAndStartActivity(mMainActivity, email);
	}
	
    @JavascriptInterface
	public static String encode(String s) {
    	StringBuilder sb = new StringBuilder();
		// Walks characters until CharacterIterator.DONE; an empty string stops at once and yields
		// an empty result.
		final StringCharacterIterator iter = new StringCharacterIterator(s);
		for (char c = iter.current(); c != CharacterIterator.DONE; c = iter
				.next()) {
			// Only single quote, backslash, slash and the five control characters listed are
			// escaped; every other character, including double quotes, is copied unchanged.
			// Example: a'b/c becomes a\'b\/c.
			if (c == '\'') {
				sb.append("\\'");
			} else if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '/') {
				sb.append("\\/");
			} else if (c == '\b') {
				sb.append("\\b");
			} else if (c == '\f') {
				sb.append("\\f");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@JavascriptInterface
	public void defaultAction(String handler, String actionJSON) {
		// A toast naming the handler is shown for every call, before the JSON is parsed.
		android.widget.Toast.makeText(mMainActivity, "defaultAction handler=" + handler, Toast.LENGTH_LONG).show();
		
		try {
			JSONObject actionJsonObj = new JSONObject(actionJSON);
			// Only "onLink" is dispatched; "onVisSelector" and other handlers do nothing further,
			// and malformed JSON is only printed.
			if ("onLink".equals(handler)) {
				onLink(actionJsonObj);
			} else if ("onVisSelector".equals(handler)) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @JavascriptInterface
    public String getWidgetKey() {
        IWebWidgetViewer cV = (IWebWidgetViewer) mWebView;
        // Requires the controller to hold a report node; its key identifies this widget to script.
        return cV.getWidgetViewerController().getRwNode().getKey();
    }
    
	@JavascriptInterface
	private void onLink(JSONObject actionJsonObj) {
		String url = actionJsonObj.optString("url");
		// optString returns "" when "url" is absent, so navigation by object type happens only
		// when no URL was given.
		if ("".equals(url)) {
			String docId = actionJsonObj.optString("objectID");
			JSONObject linkInfo = actionJsonObj.optJSONObject("linkInfo");
			JSONObject target = linkInfo != null ? linkInfo.optJSONObject("target") : null;
			// Type defaults to 0 when linkInfo or its target is missing, which matches neither
			// case below, so nothing opens.
			int t= target != null ? target.optInt("t") : 0;

			switch(t) {
			case EnumDSSObjectType.DSSObjectTypeDocumentDefinition:
				Intent intent = new Intent(mMainActivity, DocumentViewerActivity.class);
				// The target document id is passed under the "documentID" extra for
				// DocumentViewerActivity to read.
				intent.putExtra("documentID", docId);
				mMainActivity.startActivity(intent);
				break;
			case EnumDSSObjectType.DSSObjectTypeReportDefinition:
				Toast.makeText(mMainActivity, "Report is not supported now.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@JavascriptInterface
	public String getCurrentProjectId() {
        String currentProjectId = "";
        try {
            // Any exception, including no current project, leaves the empty string as the result.
            currentProjectId = MstrApplication.getInstance().getCurrentProject().getID();
        } catch (Exception e) {
        }
		return currentProjectId;
	}
}
