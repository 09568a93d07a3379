/*
 * Reports the running API level and derives capability checks from it.
 */
package com.ralrerix.android.utils;

import android.os.Build;

public class OSUtils {
	
	public static int getCurrentOSVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    public static String getCurrentOSVersionString() {
    	return String.valueOf(getCurrentOSVersion());
    }
        
    public static boolean nfcSupported() {
      return getCurrentOSVersion() >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    /**
     * Chooses between executeOnExecutor and execute for AsyncTask in MobileServerHelper.
     */
    public static boolean executeOnExecutorSupported( ) {
        return getCurrentOSVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }
}
