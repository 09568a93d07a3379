/*
 * Fetches bytes for a URL on a shared pool of five threads, keeping a file cache per project.
 * start submits doStartService, which picks the URL and turns a local path into a server URL. For
 * a "GUID"-prefixed URL it first obtains a session, then runs dataLoadAndCache. That method serves
 * a cache file that is still fresh, or downloads, saves and reports the result. With
 * RequestServiceManager.ENABLE, results go to every registered callback and the manager is told
 * the service is inactive; otherwise they go to the single delegate. cancel sets a flag and aborts
 * the pending HTTP request and task on a separate thread.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base class for specified task service
 */
public class DataService
{
    protected final static int REQUEST_TIMEOUT = 10000;
    /**
     * Cache lifetime in milliseconds, 1,800,000 ms being 30 minutes; getCacheTimeOut returns it,
     * and checkCache treats -1 as no expiry.
     */
    protected final static int CACHE_TIMEOUT = 1800000;
    private static final int DEFAULT_THREAD_POOL = 5;
    /**
     * Fallback project ID when no current project exists; it then also names the cache folder.
     */
    public static final String GUID_NULL = "00000000000000000000000000000000";
    public static final char FOLDER_SEPERATOR = '/';
    protected DataRequest dataRequest;
    protected Future<?> executorTask;
    /**
     * Atomic because cancel sets it on the caller's thread while worker threads read it.
     */
    protected AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Static and shared by all services; cancleAllServices replaces it.
     */
    private static ExecutorService dsExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL);

    protected String url;
    /**
     * The in-flight HTTP request, set by loadDataFromNet and aborted by cancel.
     */
    private SynchronousHttpRequest request;

    private Object notifyLock = new Object(); // decide if has report the callback
    /**
     * Set to true under notifyLock once a result has been reported in RequestServiceManager mode.
     */
    private Boolean hasNotified = false;

    protected DataServiceCallback delegate;

    /**
     * When set, a failed download falls back to the cached file whatever its age.
     */
    protected boolean useCacheOnFail;

    /**
     * Created only by the DataRequest constructor.
     */
    private Vector<DataServiceCallback> callbacks;

    protected String projectID;

    /**
     * Set only while loadDataFromNet runs, so its cache fallback looks up the stable cache key
     * rather than the session-bearing URL.
     */
    private String currentCacheKey;

    DataService (DataRequest request) {
        this.dataRequest = request;
        this.callbacks = new Vector<DataServiceCallback> ();
    }
    
    /**
     * Derives projectID from the current project, or GUID_NULL when there is none, and builds a
     * matching DataRequest.
     */
    public DataService(String url, DataServiceCallback delegate) {
        this.delegate = delegate;
        this.url = url;
        if (this.projectID == null)
        {
            // in case we did not specify the projectID
            if (MstrApplication.getInstance().getCurrentProject() != null)
            {
                this.projectID = MstrApplication.getInstance().getCurrentProject().getID();
            }
            else
            {
                this.projectID = GUID_NULL; //just in case there's no project, avoid NullPointerException
            }
        }
        
        this.dataRequest = new DataRequest(url,this.projectID);
    }
    
    /**
     * Returns null in this class.
     */
    protected DataService createService(DataRequest request) {
        return null;
    }

    /**
     * Ignores a callback that is already registered, so it is notified once per result.
     */
    void addCallback(DataServiceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    void removeCallback(DataServiceCallback callback) {
        callbacks.remove(callback);
    }
    boolean hasCallback() {
        return callbacks.size() > 0;
    }
    DataRequest getDataRequest() {
        return this.dataRequest;
    }
    Object getNotifyLock() {
        return notifyLock;
    }
    boolean hasNotified() {
        return hasNotified;
    }

    public void setProjectID(String projectID)
    {
        this.projectID = projectID;
    }

    public String getUrl() {
        return this.url;
    }
    public boolean isCanceled() {
        return this.isCancelled.get();
    }

    public void setDelegate(DataServiceCallback delegate) {
        this.delegate = delegate;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Clears the cancelled flag first, so a cancelled service can be started again.
     */
    public void start() {
        this.isCancelled.set(false);
        Runnable action = new Runnable() {
            public void run() {
                doStartService();
            }
        };
        executorTask = getExecutor().submit(action);
    }

    public void cancel() {
        if (!isCanceled()) 
        {
            isCancelled.set(true);
            // Snapshots taken now, so the background thread aborts exactly what was in flight at
            // cancel time.
            final SynchronousHttpRequest pendingRequest = request;
            final Future<?> pendingTask = executorTask;
            Runnable cancelAction = new Runnable() {
                public void run() {
                    if (pendingRequest != null)
                        pendingRequest.cancel();
                    if (pendingTask != null)
                        pendingTask.cancel(true);
                }
            };
            // Runs on its own thread so the caller does not wait on the aborts.
            Thread thd = new Thread(cancelAction);
            thd.start();
        }
    }

    protected void doStartService() {

        String finalUrl = null;
        if (RequestServiceManager.ENABLE) {
            finalUrl = (this.dataRequest != null) ? this.dataRequest.getUrl() : null;
        } else {
            finalUrl = this.url;
        }
        
        // An empty or missing URL is reported as a failure and nothing is fetched.
        if (finalUrl == null || finalUrl.length() == 0) {
            String errorMessage = "Invalid resource url";
            reportFailure(errorMessage);
            return;
        }
        
        if (isLocalUrl(finalUrl))
        {
            // Backslashes become slashes before the server base URL is prepended, e.g.
            // "\docs\a.png" becomes base + "/docs/a.png".
            finalUrl = finalUrl.replaceAll("\\\\", "/");
            finalUrl = MstrApplication.getInstance().getServerBaseUrl() + finalUrl;
        }

        if (isEmbeddedImageUrl(finalUrl))
        {
            // Starts from the current server and project, then switches to the project named by
            // dataRequest if the config knows it.
            String serverUrl = MstrApplication.getInstance().getCurrentServer().getServerUrl(false);
            MobileProjectSettings temProjectSettings = MstrApplication.getInstance().getCurrentProject();
            if (dataRequest.getProjectID() != null)
            {
                final MobileProjectSettings projectSettings = MstrApplication.getInstance().getConfigObject().getProject(dataRequest.getProjectID());
                if (projectSettings != null)
                {
                    temProjectSettings = projectSettings;
                }
                if (projectSettings != null)
                    serverUrl = projectSettings.getServerSettings().getServerUrl(false);
            }

            final MobileProjectSettings projectSettings = temProjectSettings;
            
            // Drops the four-character "GUID" prefix, e.g. "GUIDabc" gives "abc".
            String res = finalUrl.substring(4);
            // The cache key leaves out the session state, so the cache file name stays the same
            // across sessions, while imageUrl adds it for the actual fetch.
            final String cacheKey = serverUrl + "?taskId=getRWEmbeddedImage&oid=" + res;
            SessionManager.getInstance()
                    .getSession(projectSettings, null, new SessionManager.GetSessionInfoCallback()
                    {
                        @Override
                        public void returnResponse(Map sessionStateInfo)
                        {
                            String sessionState = (String) sessionStateInfo.get("sessionState");

                            final String imageUrl = cacheKey + "&sessionState=" + sessionState;
                            // The load runs on a new plain thread, outside the executor pool.
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dataLoadAndCache(cacheKey, imageUrl);
                                }
                            }).start();
                            
                        }
                    }, false) ;
        }
        else {
            dataLoadAndCache(finalUrl, finalUrl);
        }
    }
    
    /**
     * Uses the cached file when checkCache finds a fresh one. Otherwise it downloads from url and
     * stores the result under cacheKey. A failed download deletes any stale file and reports
     * failure.
     */
    public void dataLoadAndCache(String cacheKey,String url){
        byte []result = null;
        String tmpFile = checkCache(cacheKey);
        if (tmpFile != null && tmpFile.length() > 0)
            result = getCache(tmpFile);

        if (isCacheFileValid(result))
        {
            reportSuccess(result);
        }
        else {
            this.currentCacheKey = cacheKey;
            result = loadDataFromNet(url);
            this.currentCacheKey = null;
            if (isCacheFileValid (result)) {
                saveCache(cacheKey, result);
                reportSuccess(result);
            }
            else {
                // Delete existing cache as it failed to load fresh image.
                final String cacheFileName = buildCacheFileName(cacheKey);
                File reuslt = new File(cacheFileName);
                if (reuslt.exists()){
                    reuslt.delete();
                }
                String errorMessage = "Download image failed.";
                reportFailure(errorMessage);
            }
        }
    }

    /**
     * Percent-encodes only the characters listed below and leaves everything else unchanged, e.g.
     * "a b#c" becomes "a%20b%23c"; '%' is not touched, so existing escapes survive.
     */
    private String encodeUnsafeCharacter(String url)
    {
        StringBuffer newUrl = new StringBuffer();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            switch (c)
            {
                case ' ':
                    newUrl.append("%20");
                    break;
                case '#':
                    newUrl.append("%23");
                    break;
                case '`':
                    newUrl.append("%60");
                    break;                    
                case '{':
                    newUrl.append("%7b");
                    break;
                case '}':
                   newUrl.append("%7d"); 
                   break;
                case '[':
                    newUrl.append("%5b");
                    break;
                case ']':
                    newUrl.append("%5d");
                    break;
                case '~':
                    newUrl.append("%7e");
                    break; 
                case '^':
                    newUrl.append("%5e");
                    break;
                default:
                    newUrl.append(c);
                    break;
            }
        }
        return newUrl.toString();
    }

    /**
     * Replaces any existing file. Errors are only printed, so a failed save still lets the caller
     * report success.
     */
    protected void saveCache(String url, byte[] data) {
        FileOutputStream fos = null;
        try
        {
            String cacheFileName = buildCacheFileName(url);
            File fileToSave = new File(cacheFileName);
            if (fileToSave.exists())
                fileToSave.delete();
            fos =  new FileOutputStream (fileToSave);
            fos.write(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    protected ExecutorService getExecutor() {
        return dsExecutor;
    }

    /**
     * Returns the path only for an existing non-empty file younger than the timeout. Example: with
     * 1,800,000 ms, a file modified 2,000,000 ms ago yields null.
     */
    protected String checkCache(String cacheKey){
        String cacheFileName = buildCacheFileName(cacheKey);
        File f = new File(cacheFileName);
        if (f.exists() && f.length() > 0) {
            
            if (getCacheTimeOut() != -1)
            {
                if (!(System.currentTimeMillis() - f.lastModified() < getCacheTimeOut()))
                    return null;
            }
                
            return cacheFileName;
        }
        else
            return null;
    }
    
    protected byte[] getCache(String filePath) {
        
        if (filePath.startsWith("file://"))
            filePath = filePath.substring("file://".length());
        File f = new File(filePath);
        
        byte bytes[] = null;
        
        if (f.exists()){
            FileInputStream fis = null;
            try
            {
                int length = 0;
                fis = new FileInputStream (f);
                int bytesSize = 8 * 1024;
                byte[] buffer = new byte[bytesSize];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int)f.length());
                length = fis.read(buffer, 0, bytesSize);
                while (length > 0) {
                    outputStream.write(buffer, 0, length);
                    length = fis.read(buffer, 0, bytesSize);
                }
                bytes = outputStream.toByteArray();
            } catch (Exception e) {
            }
            finally
            {
                try
                {
                    if (fis != null)
                        fis.close();
                }
                catch (IOException e)
                {
                }
            }
            
        }
        
        return bytes;
    }

    /**
     * Maps encoded and plain forms of the same URL to one cache name, e.g. "a&amp;b%20c" becomes
     * "a&b c".
     */
    protected String preProcessCacheFileName(String filename) {
        // the url is html encoded, replace with normal symbols
        // add other processing if needed
        return filename.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("%20", " ");
    }

    protected String buildCacheFileName(String cacheKey){
        String escapeUrl = preProcessCacheFileName(cacheKey);
        
        StringBuffer buffer = new StringBuffer();
        // replace chars that are invalid in file names: \ / : * ? " < > | [ ]
        for (int i = 0;i < escapeUrl.length(); i ++)
        {
          switch (escapeUrl.charAt(i))
            {
                  case '\\':
                  case '/':
                  case ':':
                  case '*':
                  case '?':
                  case '"':
                  case '<':
                  case '>':
                  case '|':
                  case '[':
                  case ']':
                      buffer.append('_');
                      break;

                  default:
                      buffer.append(escapeUrl.charAt(i));
                      break;
                }
        }
        
        String lProjectID;
        // In manager mode the project comes from dataRequest; otherwise projectID is filled in
        // lazily, as in the constructor.
        if (RequestServiceManager.ENABLE) {
            lProjectID = dataRequest.getProjectID();
        }
        else {
            if (this.projectID == null)
            {
                // in case we did not specify the projectID
                if (MstrApplication.getInstance().getCurrentProject() != null)
                {
                    this.projectID = MstrApplication.getInstance().getCurrentProject().getID();
                }
                else
                {
                    this.projectID = GUID_NULL; //just in case there's no project, avoid NullPointerException
                }
            }
            lProjectID = this.projectID;
        }
        String projectFile = constructCacheFolder(getFilePathPrefix(), lProjectID);
        File folder = new File(projectFile);
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        return projectFile + buffer.toString();
    }
    
    /**
     * Yields "<app file path>/<project ID>/"; the trailing separator lets buildCacheFileName
     * append the file name directly.
     */
    protected String constructCacheFolder(String prefix, String lProjectID) {
        //Build the project file folder
        return getFilePathPrefix() + DataService.FOLDER_SEPERATOR + 
                lProjectID + DataService.FOLDER_SEPERATOR;
    }

    protected String getFilePathPrefix() {
        return MstrApplication.getInstance().getAppFilePath();
    }

    /**
     * Encodes the URL and issues a blocking GET. On failure it may fall back to the cache, and
     * otherwise returns null, which dataLoadAndCache treats as a failed download.
     */
    protected byte[] loadDataFromNet(String url) {
        // The fallback lookup uses the cache key when one is set, because the fetched URL may
        // carry session state.
        String lookupKey = (currentCacheKey != null) ? currentCacheKey : url;
        url=encodeUnsafeCharacter(url);

        HttpReq req = new HttpReq("", url, "", "", "");
        req.setRequestType(HttpReq.HttpRequestType.GET);

        // hook with HTTP request.
        request = new SynchronousHttpRequest(req, null);
        byte []result = request.executeBinary();
        if (!request.success()){

            if (this.useCacheOnFail) {
                String tmpFileName = buildCacheFileName(lookupKey);
                byte[] cache = getCache(tmpFileName);
                if (cache != null)
                {
                    return cache;
                }
            }

            String message = "";
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(new String(result));
                    message = json.optString("message");
                } catch (JSONException e) {
                    message = "cannot load data from url " + url;
                }
            }
            result = null;
        }
        
        return result;
    }

    protected int getCacheTimeOut() {
        return CACHE_TIMEOUT;
    }

    /**
     * In manager mode it marks this service inactive and notifies every registered callback unless
     * cancelled. Otherwise it rebuilds dataRequest from the current url and projectID, so the
     * delegate sees values changed by setUrl or setProjectID.
     */
    protected void reportSuccess(byte[] result) {
        if (RequestServiceManager.ENABLE) {
            RequestServiceManager.getInstance().inactive(this);
            synchronized(notifyLock) {
                hasNotified = true;
            }
            for (DataServiceCallback callback : callbacks) {
                if (callback != null && !isCanceled()) {
                    callback.onServiceSuccess(this.dataRequest, result);
                }
            }
        }
        else {
            if (!isCanceled() && delegate != null) {
                this.dataRequest = new DataRequest(this.url, this.projectID);
                delegate.onServiceSuccess(dataRequest, result);
            }
        }
    }
    
    /**
     * Any non-null array counts as valid, including an empty one.
     */
    public boolean isCacheFileValid(byte [] result){
        if(result != null){
            return true;
        }
        return false;
    }
    
    /**
     * Mirrors reportSuccess, with the same manager and delegate paths, but delivers an error
     * message.
     */
    protected void reportFailure(String errorMessage) {
        if (RequestServiceManager.ENABLE) {
            RequestServiceManager.getInstance().inactive(this);
            synchronized(notifyLock) {
                hasNotified = true;
            }
            for (DataServiceCallback callback : callbacks) {
                if (callback != null && !isCanceled()) {
                    callback.onServiceFailure(this.dataRequest, errorMessage);
                }
            }
        }
        else {
            if (!isCanceled() && delegate != null ) {
                this.dataRequest = new DataRequest(this.url, this.projectID); 
                delegate.onServiceFailure(dataRequest, errorMessage);
            }
        }
    }

    public static boolean isLocalUrl(String url) {
        if (url == null || url.length() == 0)
            return false;

        int index = url.indexOf("://");
        // a "://" within the first six characters is taken as a scheme, e.g. "https://",
        // anything else (e.g. "/root/dir") is treated as a local path
        if ((index == -1 || index >= 6) && !isEmbeddedImageUrl(url))
            return true;

        return false;
    }
    
    /**
     * Case-sensitive check for the "GUID" prefix; null and strings shorter than four characters
     * are false.
     */
    public static boolean isEmbeddedImageUrl(String url) {
        if (url == null || url.length() < 4 || ! url.substring(0, 4).equals("GUID"))
            return false;
        
        return true;
    }

    /**
     * Receives the DataRequest together with the loaded bytes or an error message.
     */
    public interface DataServiceCallback
    {
        void onServiceSuccess(DataRequest request, byte[] data);
        void onServiceFailure(DataRequest request, String errorMessage);
    }
    
    /**
     * The pool is swapped before shutdownNow, so services started afterwards use the new pool,
     * while tasks in the old one are interrupted.
     */
    public static void cancleAllServices() {
        ExecutorService tmp = dsExecutor;
        dsExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL);
        tmp.shutdownNow();
    }
    
    /**
     * Deletes the contents depth first so that each directory is empty when its own delete runs;
     * failed deletes are ignored.
     */
    public static void deleteDirectory(File dir)
    {
        if (dir != null)
        {
            if (dir.exists())
            {
                File[] files = dir.listFiles();
                if (files != null)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        if (files[i].isDirectory())
                        {
                            deleteDirectory(files[i]);
                        }
                        else
                        {
                            files[i].delete();
                        }

                    }
                }
            }
            dir.delete();
        }
    }

}
