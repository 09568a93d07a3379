/*
 * Fetches a configuration over HTTP and parses it as JSON, returning null when the request or
 * parsing fails or the wait is interrupted. On the main thread, the request runs in an AsyncTask
 * while the caller blocks on a shared lock until the task clears a flag. On any other thread, it
 * runs directly.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;

import org.json.JSONObject;

public class MobileServerHelper {

  private static final String TAG = "MSTR Android";
  
  //private members to handle async/sync behavior of functions
  private int[] async = new int[0];
  /**
   * Guarded by the monitor of async; true while the background request runs, then cleared and
   * notified by AsyncExecute.
   */
  private boolean executing;
  
  /**
   * Fetches a mobile configuration from the given URL and parses it as JSON.
   *
   */
  public static JSONObject retrieveConfigFromServer(String filePathorURL, Activity activity) {
      
      JSONObject res = null;
      
      HttpReq httpReq = new HttpReq("", filePathorURL, "", "", "");
      httpReq.mIgnoreOfflineMode = true;
      SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, activity);
      
      // Comparing loopers tells whether the caller is on the main thread.
      if (Looper.myLooper() == Looper.getMainLooper()) {
          
          MobileServerHelper helper = new MobileServerHelper();
          MobileServerHelper.AsyncExecute asyncExe = helper.new AsyncExecute();
          
          
          // Set before the task starts; set later, a fast task could clear it first and the wait
          // loop below would never end.
          synchronized (helper.async) {
              
              helper.executing = true;
              
          }
          
          if (OSUtils.executeOnExecutorSupported()) {
              
              asyncExe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, synchronousHttpRequest);
          
          }
          else {
              
              asyncExe.execute(synchronousHttpRequest);
              
          }

          
          try {
              
              Log.d(MobileServerHelper.TAG, "Waiting to fetch new configuration...");

              synchronized (helper.async) {
                  
                  do {
                      
                      // The 500 ms timeout plus the flag recheck means a spurious wakeup only
                      // repeats the wait.
                      helper.async.wait(500);
                      
                  }while (helper.executing);
                  
              }

              // results[0] holds the response of the single request passed to the task.
              res = MobileServerHelper.results2JSON(synchronousHttpRequest, asyncExe.results[0]);

          } catch (InterruptedException e) {
              
              Log.d(MobileServerHelper.TAG, "Interrupted fetching new configuration", e);

          }
      }
      else {
          
          String results = synchronousHttpRequest.execute();
          res = MobileServerHelper.results2JSON(synchronousHttpRequest, results);

      }
      
      
      return res;
      
  }
  
  /**
   * Returns null when the request reports failure or the text is not valid JSON; both cases are
   * logged.
   */
  private static JSONObject results2JSON(SynchronousHttpRequest synchronousHttpRequest, String results) {
      
      String responseJson = results;
      JSONObject res = null;
      
      if ( synchronousHttpRequest.success()){
        
        try{
          res = new JSONObject(responseJson);
        }
        catch(Exception ex){
          Log.e(MobileServerHelper.TAG, "Failed to parse config JSON", ex);
        }
      }else{
        Log.e(MobileServerHelper.TAG, "Call to login to server failed! "+ synchronousHttpRequest.getErrorMessage());
      }
      return res;
    
  }
  
  /**
   * Runs each request in order and stores its response at the same index, then clears the flag and
   * notifies under the same lock, so the waiter reads the results only after they are written.
   */
  class AsyncExecute extends AsyncTask <SynchronousHttpRequest, Void, Void> {

      String[] results;
      
      public AsyncExecute() {}
      
      @Override
      protected Void doInBackground(SynchronousHttpRequest... params) {
          
          this.results = new String[params.length];
          
          for (int i = 0; i < params.length; i++) {
              
              this.results[i] = params[i].execute();
              
          }
          
          synchronized (MobileServerHelper.this.async) {
              
              MobileServerHelper.this.executing = false;
              MobileServerHelper.this.async.notifyAll();
              
              return null;
              
          }
      }
  }
}
