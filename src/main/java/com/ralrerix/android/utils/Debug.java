/*
 * Holds static switches that gate debug logging by category, along with helpers that write to the
 * Android debug log only when their switch is on. All switches are initialised to false.
 * logStackTrace also prefixes each message with the calling class, method and line.
 */
package com.ralrerix.android.utils;

import android.util.Log;

public class Debug {

    /**
     * Category switches, each read through the matching accessor below and checked before that
     * category's Log.d call.
     */
    static private boolean sLogHttpRequests = false;
    static private boolean sLogJavaScriptHttpInterface = false;
    static private boolean sLogSQLQueries = false;
    static private boolean sLogSQLResults = false;
    static private boolean sLogConfiguration = false;
    static private boolean sLogJavaScriptInterface = false;
    static private boolean sProfileHttpRequests = false;
    static private boolean sShowDebugMenu = false;
    static private boolean sForceJSMaps = false;
    /**
     * A separate switch that controls only logStackTrace.
     */
    private static boolean logStackTrace = false;
    
    private static final String DEFAULT_LOG_TAG = "MSTR Android";
    /**
     * Fills in the class, method, line number and message, in the same order that logStackTrace
     * passes its arguments.
     */
    private static final String CLASS_METHOD_LINE_FORMAT = "%s.%s() Line:%d---------%s";

    static public boolean logHttpRequests() {
        return sLogHttpRequests;
    }

    static public boolean logJavaScriptHttpInterface() {
        return sLogJavaScriptHttpInterface;
    }

    static public boolean logSQLQueries() {
        return sLogSQLQueries;
    }

    static public boolean logSQLResults() {
        return sLogSQLResults;
    }

    static public boolean logConfiguration() {
        return sLogConfiguration;
    }

    static public boolean logJavaScriptInterface() {
        return sLogJavaScriptInterface;
    }

    static public boolean profileHttpRequests() {
        return sProfileHttpRequests;
    }

    static public boolean showDebugMenu() {
        return sShowDebugMenu;
    }

    static public boolean forceJSMaps() {
        return sForceJSMaps;
    }

    /**
     * Unlike the other helpers, this one logs without checking any switch.
     */
    static public void LogJS(String className, String msg) {
        Log.d(className, msg);
    }

    static public void LogHttpRequests(String className, String msg) {
        if (logHttpRequests()) {
            Log.d(className, msg);
        }
    }

    static public void LogJSHttpInterface(String className, String msg) {
        if (logJavaScriptHttpInterface()) {
            Log.d(className, msg);
        }
    }

    static public void LogSQLQueries(String className, String msg) {
        if (logSQLQueries()) {
            Log.d(className, msg);
        }
    }

    static public void LogSQLResults(String className, String msg) {
        if (logSQLResults()) {
            Log.d(className, msg);
        }
    }

    static public void LogConfiguration(String className, String msg) {
        if (logConfiguration()) {
            Log.d(className, msg);
        }
    }

    static public void LogJSInterface(String className, String msg) {
        if (logJavaScriptInterface()) {
            Log.d(className, msg);
        }
    }

    static public void ProfileHttpRequests(String className, String msg) {
        if (profileHttpRequests()) {
            Log.d(className, msg);
        }
    }

    /**
     * Prefixes the message with the caller's location, for example Foo.bar() Line:42---------text.
     * A null msg is replaced by a fixed placeholder rather than throwing. The fixed frame index
     * assumes a direct call, so calling this through another helper would report that helper's
     * location instead.
     */
    public static void logStackTrace(Object msg) {
    	if (logStackTrace) {
            // Stack frame of the call site being logged
    		StackTraceElement trace = Thread.currentThread().getStackTrace()[3];
    		
    		String className = trace.getClassName();
    		// Keeps only the simple class name, so a.b.Foo becomes Foo. A name without dots is
    		// used as it is.
    		if (className.contains(".")) {
    			className = className.substring(className.lastIndexOf(".") + 1);
    		}
    		
    		String message = "Log object null";
    		if (msg != null) {
    			message = msg.toString();
    		}
    		
    		message = String.format(CLASS_METHOD_LINE_FORMAT, 
    				className,
    				trace.getMethodName(),
    				trace.getLineNumber(),
    				message);
    		
    		Log.d(DEFAULT_LOG_TAG, message);
    	}
    }
}
