/*
 * Builds a native controller from the stored configuration plus device and locale details, routes
 * server requests to it on background tasks, and feeds HTTP responses back into it. The same
 * controller answers cache queries for documents, subscriptions, live caches and WebDAV content.
 * It is held in one field, guarded by a read/write lock. Request, response and cache calls mostly
 * take the read lock. Destroying or replacing the controller takes the write lock. Pending
 * callbacks are kept in an inherited map that is failed and emptied when the controller is torn
 * down. The constructor creates the controller once. After destroyController tears it down,
 * initControllerIfNecessary rebuilds it.
 */
package com.ralrerix.android.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.ralrerix.android.CControllerProxy;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.LiveCacheInfo;
import com.ralrerix.android.db.ResSetCacheStore;
import com.ralrerix.android.infrastructure.DocumentManager;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.JSONUtils;
import com.ralrerix.android.utils.OSUtils;
import com.ralrerix.android.utils.PerformanceLogger;
import com.ralrerix.android.utils.ProcessUtils;
import com.ralrerix.android.utils.RequestStatusMonitor;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request transport backed by a native controller that also acts as the app's result-set cache
 * store.
 */
@SuppressLint({"NewApi"})
public class HttpBinaryRequestTransport
  extends HttpRequestTransport
  implements ResSetCacheStore
{
  // Short keys used both to read the stored configuration's general-settings object and to build
  // the JSON handed to the native factory.
  private static final String ELT_CACHE_REALTIME_DATA = "crd";
  private static final String ELT_DPC_TEST_MODE = "dtm";
  private static final String CLASS_NAME = "HttpBinaryRequestTransport";
  private static final String GENERAL_SETTINGS = "gnl";
  private static final String IS_TABLET = "it";
  
  // Loads the DashboardViewer native library when the class initializes, so the native
  // createControllerInstance can bind. Loading AndroidNativeDebug by name runs its static
  // initializer if that class exists. Any failure there is swallowed, so class initialization
  // still succeeds without it.
  static
  {
    System.loadLibrary( "DashboardViewer" );
    try
    {
      Class.forName("com.ralrerix.android.AndroidNativeDebug");
    }
    catch (Exception e)
    {
      
    }
  }
  
  
  // Keys inside the general-settings object sent to the native factory.
  private static final String MINUS_SIGN = "ms";
  private static final String CLEAR_ON_CLOSE = "cc";
  private static final String MAX_GRID_COLUMNS = "mgc";
  private static final String SOFT_CACHE_PERCENTAGE = "scp";
  private static final String FOLDER_CACHING = "fc";
  private static final String NETWORK_TIMEOUT = "nt";
  private static final String APP_DATA_FOLDER = "adf";
  private static final String REPORT_STORE_FOLDER = "rsf";
  private static final String MAX_RES_SIZE = "mrs";
  private static final String MOBILE_DENSITY = "mdt";
  
  // Keys of the nested locale object sent alongside the general settings.
  private static final String LOCALE_INFO = "li";
  private static final String LANGUAGE_CODE = "lc";
  private static final String COUNTRY_CODE = "cnc";
  private static final String CURRENCY_SYMBOL = "cs";
  private static final String DECIMAL_POINT = "dp";
  private static final String THOUSAND_SEPARATOR = "ts";
  private static final String PERCENT_SIGN = "ps";
  
  private static final String MOBILE_WIDTH = "wid";
  private static final String MOBILE_HEIGHT = "ht";
  private static final String TOP_ACTION_BAR_HEIGHT = "tatbh";
  // Toolbar heights at the 160 dpi baseline; createController scales them by the clamped device
  // dpi.
  private static final int TOP_ACTION_TOOLBAR_HEIGHT_160_DPI = 48; // pixels
  private static final String BOTTOM_ACTION_BAR_HEIGHT = "batbh";
  private static final int BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI = 50; // pixels
  
  // Native-backed proxy, or null after a teardown or a failed creation. Every use checks for null
  // first, since callers may arrive while it is gone.
  protected CControllerProxy controller;
  // Set true only by destroyController's teardown branch. Reset to false only at the end of a
  // createController run that completes without a JSON error.
  private boolean isControllerDestroyed = false;
  protected ReentrantReadWriteLock rwl;
  // Parsed configuration. createController and destroyController read its general settings;
  // onConfigChanged replaces it.
  private JSONObject mConfig;
  // The configuration must be parsed before createController runs, because createController reads
  // mConfig. A parse failure is swallowed and skips lock and controller creation.
  public HttpBinaryRequestTransport(MstrApplication app)
  {
    super(app);
    try
    {
      mConfig = new JSONObject(app.getPreferencesDB().getConfiguration());
      rwl = new ReentrantReadWriteLock();
      createController();
    }
    catch (JSONException e)
    {

    }
  }
  
  // Rebuilds only when the last destroyController call actually tore the controller down. A
  // destroy that only cleared caches leaves the flag false, so this does nothing then.
  public void initControllerIfNecessary()
  {
	  if (isControllerDestroyed)
	  {
		  createController();
	  }
  }
  
  public boolean isControllerDestroyed()
  {
	  return isControllerDestroyed;
  }
  
  // Collects settings, folders, screen and locale data into one JSON string. It then picks an
  // encryption key, calls the native factory and attaches this transport to the result. A
  // JSONException anywhere is logged and leaves the controller field and destroyed flag as they
  // were.
  private void createController()
  {
    try
    {
      JSONObject gnl = mConfig.optJSONObject(GENERAL_SETTINGS);
      
      // Defaults used only when the configuration has no general-settings object. The soft cache
      // percentage is never read from configuration.
      boolean clearOnClose = true;
      int maxGridColumns = 10;
      int softCachePercentage = 50;
      boolean testMode = true;
      boolean folderCaching = true;
      int cacheRealTimeData = 0; // default cache real time data
      int networkTimeout = 60;
      
      // Read the general settings from the configuration
      if (gnl != null)
      {
        // Only the value 2 means clear on close. getInt throws when "cc" or "mgc" is missing,
        // which aborts the whole creation through the catch below.
        clearOnClose = gnl.getInt(CLEAR_ON_CLOSE) == 2;
        maxGridColumns = gnl.getInt(MAX_GRID_COLUMNS);
        testMode = gnl.optBoolean(ELT_DPC_TEST_MODE, true);
        folderCaching = gnl.optBoolean(FOLDER_CACHING, true);
        cacheRealTimeData = gnl.optInt(ELT_CACHE_REALTIME_DATA, 0);
        networkTimeout = gnl.optInt(NETWORK_TIMEOUT, 60);
      }
      
      // set the data folder for the controller to use
      String dataFolder = application.getFilesDir().getAbsolutePath();
      // Reports stay in internal storage unless the app-specific external folder already exists as
      // a directory or can be created.
      String reportStoreFolder = dataFolder;
      // Check that the external storage exists before we use it
      File externalFilesDir = Environment.getExternalStorageDirectory();
      if(externalFilesDir != null) {
    	String packageName = application.getPackageName();
    	// Create the app-specific folder if necessary
    	File folder = new File(externalFilesDir.getAbsolutePath() + 
    			"/Android/data/" + packageName + "/files/");
        // Short-circuit order: mkdirs is attempted only when the folder is not already a
        // directory.
        if ((folder.exists() && folder.isDirectory()) || folder.mkdirs()) {
          reportStoreFolder =  folder.getAbsolutePath();
        } 
      }
  
      // Set the input to describe the factory for the creation of the controller
      JSONObject deviceData = new JSONObject();
      deviceData.put(FOLDER_CACHING, folderCaching);
      deviceData.put(ELT_DPC_TEST_MODE, testMode);
      deviceData.put(CLEAR_ON_CLOSE, clearOnClose);
      deviceData.put(MAX_GRID_COLUMNS, maxGridColumns);
      deviceData.put(SOFT_CACHE_PERCENTAGE, softCachePercentage);
      deviceData.put(APP_DATA_FOLDER, dataFolder);
      deviceData.put(REPORT_STORE_FOLDER, reportStoreFolder);
      deviceData.put(IS_TABLET, application.isTablet());
      deviceData.put(ELT_CACHE_REALTIME_DATA, cacheRealTimeData);
      deviceData.put(NETWORK_TIMEOUT, networkTimeout);
      
      // Limit the result set size: 10% of the memory class, at least 3.2 MB
      long maxSpecSize = (long) Math.max(0.1d * (double) MstrApplication.getMemoryClass() * 1024.0d * 1024.0d, 3.2 * 1024.0 * 1024.0);
      // Worked numbers: a memory class of 64 gives 0.1 × 64 × 1048576 = 6710886 bytes. A memory
      // class of 16 gives 1677721, which is below the 3355443 floor, so the floor is used.
      deviceData.put(MAX_RES_SIZE, (int) maxSpecSize);
      
      // The value is clamped to 160..320 by getDeviceDPI, so the heights below range from 48 to 96
      // and 50 to 100.
      int deviceDpi = getDeviceDPI();
      deviceData.put(MOBILE_DENSITY, deviceDpi);
      
      // deviceDpi * 48 / 160 is integer division, so the value is already truncated before
      // Math.round. For example, 240 dpi gives 72, and 213 dpi gives 10224 / 160 = 63.
      deviceData.put(TOP_ACTION_BAR_HEIGHT, Math.round(deviceDpi * TOP_ACTION_TOOLBAR_HEIGHT_160_DPI / 160));
      // Same scaling for the bottom bar: 240 dpi gives 12000 / 160 = 75, and 320 dpi gives 100.
      deviceData.put(BOTTOM_ACTION_BAR_HEIGHT, Math.round(deviceDpi * BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI / 160));
      
      // get screen resolution info
      Point resolution = getDeviceResolution();
      // Full physical pixel size from getDeviceResolution, not the area left after system bars.
      deviceData.put(MOBILE_WIDTH, resolution.x);
      deviceData.put(MOBILE_HEIGHT, resolution.y);
      
      JSONObject localeInfo = new JSONObject();
      Locale currentLocale = FormatUtils.getCurrentLocale();
      
      DecimalFormatSymbols dfs = new DecimalFormatSymbols(currentLocale);
      // Each separator is a char, turned into a one-character string by appending it to an empty
      // string.
      String ts = new String();
      ts += dfs.getGroupingSeparator();
      
      String dp = new String();
      dp += dfs.getDecimalSeparator();
      
      String cs = dfs.getCurrencySymbol();
      
      String ps = new String();
      // Where DecimalFormatSymbols cannot supply the percent or minus sign, the plain ASCII
      // characters are used instead.
      try
      {
        ps += dfs.getPercent();
      }
      catch (UnsupportedOperationException e)
      {
        ps += '%';
      }
      
      String ms = new String();
      try
      {
        ms += dfs.getMinusSign();
      }
      catch (UnsupportedOperationException e)
      {
        ms += '-';
      }
      
      String languageCode = currentLocale.getLanguage();
      String countryCode = currentLocale.getCountry();
      
      
      localeInfo.put(CURRENCY_SYMBOL, cs);
      localeInfo.put(DECIMAL_POINT, dp);
      localeInfo.put(THOUSAND_SEPARATOR, ts);
      localeInfo.put(PERCENT_SIGN, ps);
      localeInfo.put(MINUS_SIGN, ms);
      localeInfo.put(LANGUAGE_CODE, languageCode);
      localeInfo.put(COUNTRY_CODE, countryCode);
      
      // The final shape is {"gnl": {...device settings...}, "li": {...locale...}}, serialized once
      // for the native call.
      JSONObject factoryParam = new JSONObject();
      factoryParam.put(GENERAL_SETTINGS, deviceData);
      factoryParam.put(LOCALE_INFO, localeInfo);
      // this is the text of the full configuration above to pass through JNI
      String factoryConfig = factoryParam.toString();
      // if a new key has to be generated, the existing caches must be deleted
      boolean forceClear = false;
      
      // Prepare the key array if necessary.  Then create the controller instance
      byte[] aesKey = null;
      // only use a key when not in test mode
      if (!testMode)
      {
        // Without test mode, an existing key is fetched first. Only when none is stored is a new
        // one created, and forceClear is raised. In test mode aesKey stays null.
        aesKey = application.getKeyManager().getKeyBytes("DSSController", false);
        // if we don't currently have any key, create a new one
        if (aesKey == null)
        {
          forceClear = true;
          aesKey = application.getKeyManager().getKeyBytes("DSSController", true);
        }
      }
      if (aesKey != null)
      {
        // The key length is passed separately from the array to the native factory.
        controller = createControllerInstance(factoryConfig, aesKey, aesKey.length, forceClear);
        
      }
      else
      {
        // No key: a null array with length 0.
        controller = createControllerInstance(factoryConfig, null, 0, forceClear);
      }
      // The destroyed flag is cleared only after a controller exists and has this transport
      // attached.
      controller.setTransporter(this);
      isControllerDestroyed = false;
    }
    catch (JSONException e)
    {
      // Bad or missing configuration values end up here; no controller is created or replaced.
      Log.e("MSTR Android", "Error parsing configuration", e);
    }
  }
  
  
  
  /**
   * @return The DPI for this device  
   */
  public int getDeviceDPI()
  {
    // Densities are clamped to 160..320. For example, 480 becomes 320, 120 becomes 160, and 240 is
    // unchanged.
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    display.getMetrics(metrics);
    
    int density = metrics.densityDpi;
    // densities above 320 are treated as 320
    density = Math.min(density, 4 * 4 * 20);
    // for densities under 160 (120, etc), we treat them as 160
    density = Math.max(density, 4 * 4 * 10);
    return density;
  }
  
  /**
   * Retrieve the resolution of the device
   * 
   * @return Point containing coordinates of the mobile device
   */
  public Point getDeviceResolution()
  {
	  WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
	  Display display = wm.getDefaultDisplay();
	  DisplayMetrics metrics = new DisplayMetrics();
	  display.getMetrics(metrics);

	  Point p = new Point();
	  // API 17 and later report the real size directly. Older versions try the
	  // getRawWidth/getRawHeight methods by reflection. If those calls fail, the size falls back
	  // to the display metrics.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		  display.getRealSize(p);
	  }
	  else {
		  try {
			  Method mGetRawH = Display.class.getMethod("getRawHeight");
			  Method mGetRawW = Display.class.getMethod("getRawWidth");
			  p.x = (Integer) mGetRawW.invoke(display);
			  p.y = (Integer) mGetRawH.invoke(display);
		  }
		  catch (Exception e) {
			  DisplayMetrics dm = new DisplayMetrics();
			  display.getMetrics(dm);
			  p.x = dm.widthPixels;
			  p.y = dm.heightPixels;
		  }
	  }
	  return p;
  }
  
  // Decides between clearing caches and a full teardown. With no general settings, clearOnClose
  // counts as true; otherwise "cc" must be 2, defaulting to 1, which is false. A teardown happens
  // only for a configuration change or when ReconcilerService reports the controller is not in
  // use.
  private void destroyController(boolean configurationChanged)
  {
    // check if some thread is using controller
    JSONObject gnl = mConfig.optJSONObject(GENERAL_SETTINGS);
    boolean clearOnClose = gnl == null || (gnl.optInt(CLEAR_ON_CLOSE, 1)) == 2;
    boolean persistent = ReconcilerService.isControllerInUse(clearOnClose);
    
    Log.d("DestroyController", "mPersistent " + persistent);
    // Keeping a controller that is still in use. Its caches are cleared only under the
    // clear-on-close setting.
    if (configurationChanged == false && persistent == true)
    {
    	// Only clean catch if cache clear time is onclose.
    	if (clearOnClose == true)
    	{
    		this.clearCaches();
    	}
    }
    else
    {
        // The write lock waits until every request, response and cache call holding the read lock
        // has finished, so destroy never runs during a native call.
        rwl.writeLock().lock();
        try {
          if (controller != null) {
            controller.destroy(); 
          }
          controller = null;
          isControllerDestroyed = true;
        }
        finally {
          rwl.writeLock().unlock();
        }
        
        // Send error messages to remaining requests
        synchronized (mCallbacks) {
          for(Callback cb : mCallbacks.values())
          {
            // Each waiting request gets an empty failed response exactly once. Clearing the map
            // stops a later path from answering it again.
            cb.returnResponse("", false);
          }
          mCallbacks.clear();
        }
    }
  }
  // Ordinary close path: a full teardown happens only when ReconcilerService reports the
  // controller idle.
  public void destroyController()
  {
    destroyController(false);
  }
  
  // Adds "offline": true to the params when the app is offline, then hands the request to a
  // background task. Any exception here, including a request without a params object, is answered
  // to the request's callback as a failure built by buildResultsFromException.
  @Override
  public void serverRequest(String id, String jobID, String iserverRequest, String callback, String progress)
  {
    // Diagnostics and the status monitor record the job before parsing, so even malformed requests
    // are registered under jobID.
    PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
    pd.performanceRequestBegins(jobID, iserverRequest);
    RequestStatusMonitor.getInstance().add(jobID, iserverRequest);
    
    try
    {
      JSONObject jo = new JSONObject(iserverRequest);
      JSONObject params = jo.optJSONObject("params");
      if (!application.isAppOnline()) {
        params.put("offline", true);
      }
      // Only the params object is forwarded to the controller; other top-level fields of the
      // request are dropped.
      String paramsString = params.toString();
      
      RequestParams reqParams = new RequestParams(id, jobID, paramsString, callback, progress);
      // Requests run in parallel on the shared pool where supported; otherwise a plain execute is
      // used.
      if (OSUtils.executeOnExecutorSupported())
      {
        new RequestProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqParams);
      }
      else
      {
        new RequestProcessingTask().execute(reqParams);
      }
      
      // Performance logging
      if (params.isNull("taskId") == false)
      {
        String taskID = params.getString("taskId");
        if (taskID.equals("folderBrowse"))
        {
          String nodeName = params.isNull("n") ? "N/A" : params.getString("n");
          PerformanceLogger.onExecStart(taskID, nodeName);
        }
        else if (taskID.equals("reportExecute") || taskID.equals("RWExecute")) {
          String documentName = params.isNull("ttl")?"N/A":params.getString("ttl");
          PerformanceLogger.onExecStart(taskID, documentName);
        }
      }            
    }
    catch (Exception e)
    {
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callback, jobID);
    }
    finally
    {
      // Runs on success and failure alike, and lowers the priority of the calling thread, not the
      // task thread.
      ProcessUtils.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
  }
    
  /*
   * Void serverRequest (String id, String jobID, String iServerRequest, String
   * callbackname,String progress, Object obj) creates a RequestProcessingTask
   * carrying the given object and then sets the thread priority to background
   */
  public void serverRequest(String id, String jobID, String iserverRequest,
      String callback, String progress, Object jobject) {
    Process.myTid();

    try {
      JSONObject jo = new JSONObject(iserverRequest);
      JSONObject params = jo.optJSONObject("params");
      if (!application.isAppOnline()) {
        params.put("offline", true);
      }

      if (jobject instanceof Surface) {
        Surface surface = (Surface) jobject;
        surface.isValid();
      }

      String paramsString = params.toString();

      // The extra object travels unchanged to controller.processRequest.
      RequestParams reqParams = new RequestParams(id, jobID, paramsString,
          callback, progress, jobject);
      if (OSUtils.executeOnExecutorSupported()) {
        new RequestProcessingTask().executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, reqParams);
      } else {
        new RequestProcessingTask().execute(reqParams);
      }

      // Performance logging
      if (params.isNull("taskId") == false)
      {
        String taskID = params.getString("taskId");
        if (taskID.equals("folderBrowse")) {
          String nodeName = params.isNull("n") ? "N/A" : params.getString("n");
          PerformanceLogger.onExecStart(taskID, nodeName);
        } else if (taskID.equals("reportExecute")
            || taskID.equals("RWExecute")) {
          String documentName = params.isNull("ttl") ? "N/A" : params
              .getString("ttl");
          PerformanceLogger.onExecStart(taskID, documentName);
        }
      }
    } catch (Exception e) {
      loadResponse(new StringBuilder(buildResultsFromException(e)), false, callback, jobID);
    } finally {
      ProcessUtils.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
  }
  
  // Runs one request on a pool thread while holding the read lock, so the controller cannot be
  // destroyed mid-call. With no controller, the registered callback, if any, gets "{}" as a
  // failure and is removed. Otherwise the miss is only logged.
  private class RequestProcessingTask extends AsyncTask<RequestParams, Void, Void>
  {
    @Override
    protected Void doInBackground(RequestParams... params)
    {
      Process.myTid();

      // FOREGROUND (-2) plus MORE_FAVORABLE (-1) gives priority -3 while the native call runs.
      ProcessUtils.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
      rwl.readLock().lock();

      try
      {
        if (controller != null)
        {
          controller.processRequest(params[0].id, params[0].reqId, params[0].json, params[0].callbackUri, params[0].progressUri, params[0].jobject);
        }
        else
        {
          Callback cb = getCallback(params[0].reqId);
          if (cb != null)
          {
            cb.returnResponse("{}", false);
            removeCallback(params[0].reqId);
          }
          else
          {
            Log.e("MSTR Android", "controller is null, and request " + params[0].reqId + "'s callback is empty");
          }
        }
        
      }
      finally
      {
        rwl.readLock().unlock();
        // Pool threads are reused, so the raised priority is dropped before the thread returns to
        // the pool.
        ProcessUtils.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      }

      return null;
    }
  }

  // Arguments for one request task. The five-argument form leaves jobject null.
  private static class RequestParams
  {
    String id;
    String reqId;
    String json;
    String callbackUri;
    String progressUri;
    Object jobject;

    RequestParams(String id, String reqId, String json, String callbackUri, String progressUri)
    {
      this(id, reqId, json, callbackUri, progressUri, null);
    }

    RequestParams(String id, String reqId, String json, String callbackUri, String progressUri, Object jobject)
    {
      this.id = id;
      this.reqId = reqId;
      this.json = json;
      this.callbackUri = callbackUri;
      this.progressUri = progressUri;
      this.jobject = jobject;
    }
  }
  // The task is registered under jobID before it starts, so cancelRequest can find and cancel it.
  // It runs on the shared AsyncTask pool.
  public void sendRequest(String id, String jobID, String requestUri, String mCbName,String mPgName)
  {
    try
    {
      Debug.LogJSHttpInterface("MSTR Android", "Received http request (BINARY), id='" + jobID + "', uri=" + requestUri + ", cb=" + mCbName);
      HttpReq r = new HttpReq(id, requestUri, jobID, mCbName, mPgName);
      HttpBinaryRequestTask aTask = new HttpBinaryRequestTask(this, r);
      addTask(jobID, aTask);
      aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
    }
    catch(Exception e)
    {
      buildResultsFromException(e);
    }
  }

  public void sendStreamingRequest(String id, String jobID, String requestUri, String mCbName,String mPgName)
  {
    try
    {
      Debug.LogJSHttpInterface("MSTR Android", "Received http request (STREAMING), id='" + jobID + "', uri=" + requestUri + ", cb=" + mCbName);
      HttpReq r = new HttpReq(id, requestUri, jobID, mCbName, mPgName);
      HttpStreamingRequestTask aTask = new HttpStreamingRequestTask(this, r);
      addTask(jobID, aTask);
      // Each streaming request runs on a newly created cached thread pool instead of the shared
      // AsyncTask pool.
      aTask.executeOnExecutor(Executors.newCachedThreadPool(), r); 
    }
    catch(Exception e)
    {
      buildResultsFromException(e);
    }
  }
  
  // Wraps the encoded message in single quotes inside a JSON-like object, giving { 'message':
  // '<encoded text>'}.
  static public String buildResultsFromErrorMessage(String message)
  {
    String msg = "'" + JSONUtils.encode(message) + "'";
    return "{ 'message': " + msg + "}";
  }
  
  // Asks the controller to cancel under the read lock. With no controller this counts as success.
  // Any HTTP task stored under jobID is then removed and cancelled with interruption. The result
  // reflects only the controller's answer, not whether a task was found.
  @Override
  public boolean cancelRequest(String jobID)
  {
    Debug.LogJSHttpInterface("MSTR Android", "Received cancel request for request, id=" + jobID);
    boolean controllerCancelRequest;
    
    rwl.readLock().lock();
    try 
    {
      if (controller != null) {
        controllerCancelRequest = controller.cancelRequest(jobID);
      } else {
        controllerCancelRequest = true;
      }
    } finally 
    {
      rwl.readLock().unlock();
    }
    
    // this will cancel AsyncTask request if there is one associated
    HttpRequestTaskBase task = (HttpRequestTaskBase) removeTask(jobID);
    if (task != null) 
    {
      task.cancel(true);
    }
    
    return controllerCancelRequest;
  }
  
  // Hands a complete response body to a background task, so native processing does not run on the
  // caller's thread.
  public void returnResponse(byte[] results, boolean bSuccess, String callbackName, HttpReq aReq)
  {
    // create params
    ResponseParams param = new ResponseParams(results, bSuccess, callbackName, aReq);
    // do job
    if (OSUtils.executeOnExecutorSupported()) {
      new ResponseProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    } else {
      new ResponseProcessingTask().execute(param);
    }
  }
  
  // Streaming variant: the task reads from the stream and closes it when done.
  public void returnResponse(InputStream aStream, int aLen, boolean bSuccess, String callbackName, HttpReq aReq)
  {
    ResponseParams param = new ResponseParams(aStream, aLen, bSuccess, callbackName, aReq);
    // do job
    if (OSUtils.executeOnExecutorSupported()) 
    {
      new ResponseProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }
    else
    {
      new ResponseProcessingTask().execute(param);
    }
  }
  
  // Feeds one response into the controller under the read lock. If the controller is null, nothing
  // is processed.
  private class ResponseProcessingTask extends AsyncTask<ResponseParams, Void, Void>
  {
    @Override
    protected Void doInBackground(ResponseParams... params)
    {
      int priority = Process.THREAD_PRIORITY_FOREGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE;
      ProcessUtils.setThreadPriority(priority);
      rwl.readLock().lock();
      try
      {
        if (controller != null)
        {
          ResponseParams resParam = params[0];
          // fromStream is computed up front so cleanup still runs if processing throws. Traces:
          // the stream constructor with success false gives processData(null, 0, false, ...) but
          // still closes the stream. The byte constructor with null results and success true takes
          // the stream path with a null stream and length 0.
          boolean fromStream = resParam.stream != null || (resParam.results == null && resParam.success);
          try {
            if (resParam.results == null && resParam.success) {
              controller.processStreamData(resParam.stream, resParam.contentLength, 
                  resParam.success, resParam.request.mReqId, resParam.callback);
            } else {
              controller.processData(resParam.results, resParam.results != null ? resParam.results.length : 0, 
                  resParam.success, resParam.request.mReqId, resParam.callback);
            }
          } finally {
            // Close is nested so onRequestComplete runs even when close throws. Byte-array
            // responses never reach onRequestComplete here.
            if (fromStream) {
              try {
                if (resParam.stream != null) {
                  resParam.stream.close();
                }
              } finally {
                resParam.request.onRequestComplete();
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Processing errors are only logged; the read lock is still released below.
        Log.e("MSTR Android", "controller process data error", e);
      }
      finally
      {
        rwl.readLock().unlock();
      }
      return null;
    }
  }
  
  // Arguments for one response task. The byte-array form leaves stream null and contentLength 0,
  // which is how the task tells the two apart.
  private static class ResponseParams
  {
    byte[] results;
    InputStream stream;
    int contentLength;
    boolean success;
    String callback;
    HttpReq request;
    ResponseParams(byte[] results, boolean bSuccess, String callbackName, HttpReq aReq)
    {
      this.results = results;
      this.success = bSuccess;
      this.callback = callbackName;
      this.request = aReq;
    }
    
    ResponseParams(InputStream aStream, int aLen, boolean bSuccess, String callbackName, HttpReq aReq){
      this.stream = aStream;
      this.contentLength = aLen;
      this.success = bSuccess;
      this.callback = callbackName;
      this.request = aReq;
    }
  } 
  
  @Override
  public void loadResponse(StringBuilder results,  boolean bSuccess, String mCallbackName,String mJobID){ 
    
    // Diagnostics and the status monitor are updated with the full result text before the
    // superclass delivers it.
    PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
    pd.performanceRequestFinishes(mJobID);
    
    RequestStatusMonitor.getInstance().update(mJobID, bSuccess, results.toString());
    
    if (bSuccess && mJobID.contains("Login")) {
      // Login is finished
      try {
        String jResult = results.toString();
        JSONObject jo = new JSONObject(jResult);
        jo.optString("serverversion");
      } catch (JSONException e1) {
        e1.printStackTrace();
      }      
    }
    
    
    if (Debug.logJavaScriptHttpInterface())
    {
      // The logged response is cut to its first 2048 characters.
      String lDebugMsg = "HTTP JS: request " + mJobID + " " + (bSuccess ? "SUCCESSFUL" : "FAILED") + "!" + ", len=" + results.length() + ", resp=" + results.substring(0, Math.min(results.length(), 2048));
      Debug.LogJSHttpInterface("MSTR Android", lDebugMsg);
    }
    
    // call the superclass implementation
    super.loadResponse(results, bSuccess, mCallbackName, mJobID);  
  }
  
  
  // Only the native call is under the read lock; the JSON array it returns is parsed afterwards. A
  // null or empty string yields an empty map. Entries are keyed by cache ID, so a duplicate ID
  // keeps the later entry. A parse error keeps the entries read before it.
  @Override
  public Map<String, LiveCacheInfo> getCacheInfoList(String projectID) {
    Map<String, LiveCacheInfo> res = new HashMap<String, LiveCacheInfo>();
    String s = null;
    rwl.readLock().lock();
    try {
      if (controller != null) {
        s = controller.getCacheInfoList(projectID);
      }
    } finally {
      rwl.readLock().unlock();
    }
    if (s != null && s.length() > 0) {
      try {
        JSONArray list = new JSONArray(s);
        int iSize = list.length();
        for (int i = 0; i<iSize; i++) {
          JSONObject obj = list.getJSONObject(i);
          LiveCacheInfo ci = new LiveCacheInfo(obj);
          res.put(ci.getCacheId(), ci);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } 
    return res;
  }
  
  @Override
  public void removeProjectCaches(String projectID) {
    rwl.readLock().lock();
    try {
      if (controller != null) {
        controller.removeProjectCaches(projectID);
      }
    } finally {
      rwl.readLock().unlock();
    }
  }

  // Each removal takes and releases the read lock separately, so the controller can be torn down
  // partway through the list.
  @Override
  public void removeLiveCaches(String projectID, Collection<LiveCacheInfo> ciList) { 
    for (LiveCacheInfo ci : ciList) {
      removeLiveCache(projectID, ci.getCacheId());
    }
  }
  
  @Override
  public void removeLiveCache(String projectID, String cacheID) {
    rwl.readLock().lock();
    try {
      if (controller != null) {
        controller.removeLiveCache(projectID, cacheID);
      }
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  @Override
  public void clearCaches() {
    rwl.readLock().lock();
    try {
      if (controller != null) {
        controller.clearCaches();
      }
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  // Returns 0 when there is no controller. A null projectID becomes "" for the native call. The
  // offline flag comes from the app's current online state, and the subscription flag is false.
  @Override
  public long getCachedTime(String documentId, int viewMode, String projectID)
  {            
    long cacheTimeInSec = 0;
    rwl.readLock().lock();
    try
    {
      String cID = (controller != null && projectID == null) ? "" : projectID;
      if (controller != null)
      {
        cacheTimeInSec = controller.getCachedTime(cID, documentId, viewMode, !application.isAppOnline(), false);
      }
    }
    finally
    {
      rwl.readLock().unlock();
    }    
    return cacheTimeInSec;
  }
  
  // Caches are cleared first, under the read lock. The controller is then rebuilt under the write
  // lock, so createController picks up the new locale's separators and codes. If rebuilding fails,
  // the controller stays null.
  public void onLocaleChanged()
  {
    clearCaches();
    
    try
    {
      rwl.writeLock().lock();
      if (controller != null)
      {
        controller.destroy();
        controller = null;
      }
      createController();
    }
    finally
    {
      rwl.writeLock().unlock();
    }
  }
  
  // mConfig is replaced first, so any rebuild below reads the new settings. A change of test mode
  // forces a full rebuild, because the encryption key depends on it. Other changes are sent to the
  // live controller as a partial configuration. A missing general-settings object throws a
  // JSONException, which is logged after mConfig has already been replaced.
  @Override
  public void onConfigChanged(JSONObject oldto, JSONObject tod)
  {
    try
    {
      super.onConfigChanged(oldto, tod);

      mConfig = tod;
      JSONObject gnldata = tod.getJSONObject(GENERAL_SETTINGS);

      if (controller != null)
      {
        JSONObject ogeneralData = oldto.getJSONObject(GENERAL_SETTINGS);
        // Both sides default to test mode when the key is absent.
        if (ogeneralData.optBoolean(ELT_DPC_TEST_MODE, true) != gnldata.optBoolean(ELT_DPC_TEST_MODE, true))
        {
          // Passing true skips the in-use check, so the controller is always torn down and pending
          // callbacks are failed before the rebuild.
          destroyController(true);
          try{
            rwl.writeLock().lock();
            createController();
          }finally{
            rwl.writeLock().unlock();
          }
        }
        else
        {
          // this object will contain the same settings as the original standard object
          try
          {
            rwl.readLock().lock();
            JSONObject controllerChangeTOD = new JSONObject();
            JSONObject controllerGeneralData = new JSONObject();
            // set the same settings as in initial controller creation
            controllerGeneralData.put(MAX_GRID_COLUMNS, gnldata.optInt(MAX_GRID_COLUMNS, 10));
            // Same rule as creation: only 2 means clear on close, with 1 as the default.
            controllerGeneralData.put(CLEAR_ON_CLOSE, gnldata.optInt(CLEAR_ON_CLOSE, 1) == 2);
            controllerGeneralData.put(FOLDER_CACHING, gnldata.optBoolean(FOLDER_CACHING, true));
            controllerGeneralData.put(ELT_DPC_TEST_MODE, gnldata.optBoolean(ELT_DPC_TEST_MODE, true));
            // The nested object is stored by reference, so keys added after this put still appear
            // in the serialized string.
            controllerChangeTOD.put(GENERAL_SETTINGS, controllerGeneralData);
            controllerGeneralData.put(ELT_CACHE_REALTIME_DATA, gnldata.optInt(ELT_CACHE_REALTIME_DATA, 0));
            controllerGeneralData.put(NETWORK_TIMEOUT, gnldata.optInt(NETWORK_TIMEOUT, 60));
            String controllerChangeConfig = controllerChangeTOD.toString();
            controller.changeConfig(controllerChangeConfig);
          }finally{
            rwl.readLock().unlock();
          }
        }
      }
    }
    catch (JSONException e)
    {
      Log.e("MSTR Android", "Exception in onConfigChanged.\n" + e.getMessage());
    }
  }
  
  
  // Checks a document against the current online state and never as a subscription. Returns false
  // without a controller.
  @Override
  public boolean isCached(String sProjectID, String sDocumentID, int viewMode)
  {
    rwl.readLock().lock();
    try {
      return controller != null && controller.isCached(sProjectID, sDocumentID, viewMode, !application.isAppOnline(), false);
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  // The current document ID is read before locking. The result is null when there is no
  // controller.
  public String checkLinkTargetsCache(String szJSON, boolean bSubscription)
  {
          int localLibraryDocumentID = DocumentManager.getCurrentDocument();    
          rwl.readLock().lock();
          try {
            return controller != null ? controller.checkLinkTargetsCache(szJSON,  localLibraryDocumentID, bSubscription) : null;
          } finally {
            rwl.readLock().unlock();
          }
  }
  
  // The callback is registered under jobID before dispatch. This lets the null-controller path and
  // destroyController answer it.
  public void serverRequest(String id, String jobID, String iserverRequest, String callback, String progress,Callback cb)
  {
    addCallback(jobID, cb);
    serverRequest(id, jobID, iserverRequest, callback, progress);
  }

  // Same as above, but also passes the extra object through to the controller.
  public void serverRequest(String id, String jobID, String iserverRequest, String callback, String progress, Callback cb, Object paramsJObject) {
    addCallback(jobID, cb);
    serverRequest(id, jobID, iserverRequest, callback, progress, paramsJObject);
  }
  
  // Returns an empty string when there is no controller.
  public String checkWebDavCache(String cacheId, String cacheType)
  {
          rwl.readLock().lock();
          try {
            return controller != null ? controller.checkWebDavCache(cacheId, cacheType) : "";
          } finally {
            rwl.readLock().unlock();
          }
  }
  
  public void clearWebDavCache()
  {
          rwl.readLock().lock();
          try {
            if (controller != null) {
              controller.clearWebDavCache();
            }
          } finally {
            rwl.readLock().unlock();
          }
  }

  // Returns an empty string when there is no controller.
  public String getWebDavCachedContent(String cacheId)
  {
          rwl.readLock().lock();
          try {
            return controller != null ? controller.getWebDavCachedContent(cacheId) : "";
          } finally {
            rwl.readLock().unlock();
          }
  }
  // Returns false when there is no controller, as do the URL-based cache methods below.
  public boolean doneViewingContentForURL(String docURL)
  {
          rwl.readLock().lock();
          try {
            return controller != null && controller.doneViewingContentForURL(docURL);
          } finally {
            rwl.readLock().unlock();
          }
  }

  public boolean setVisistedForCacheItemWithURL(String url) {
    rwl.readLock().lock();
    try {
      return controller != null && controller.setVisitedForCacheItemWithURL(url);
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  public boolean setNewRibbonTimeForCacheWithURL(String url) {
    rwl.readLock().lock();
    try {
      return controller != null && controller.setNewRibbonTimeForCacheWithURL(url);
    } finally {
      rwl.readLock().unlock();
    }
  }
 
  public boolean isCacheItemNewWithURL(String url, String ACLIdentifier) {
          rwl.readLock().lock();
          try {
            return controller != null && controller.isCacheItemNewWithURL(url, ACLIdentifier);
          } finally {
            rwl.readLock().unlock();
          }
  }
  
  // Native factory for the controller, called only from createController.
  public native CControllerProxy createControllerInstance(String factoryConfig , byte[] aesKey, int keyLength, boolean forceClear);

  // Unlike isCached, takes no lock and uses the caller's offline flag instead of the app's online
  // state.
  public boolean isDocumentCached(String projectId, String documentId, int mode, boolean offline) {
    if(controller != null) {
      return controller.isCached(projectId, documentId, mode, offline, false);
    }
    return false;
  }

  // Same check as isDocumentCached, with the subscription flag set.
  public boolean isSubscriptionCached(String projectId, String docID, int mode, boolean offline) {
    if (controller != null) {
      return controller.isCached(projectId, docID, mode, offline, true);
    }
    return false;
  }

  // Returns "{}" when there is no controller.
  public String getSubscriptionListJSON() {
    if (controller != null) {
      return controller.getSubscriptionListJSON();
    }
    return "{}";
  }
}
