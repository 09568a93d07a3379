/*
 * Logs per-phase timings of one task through static timestamps. Calls run onExecStart,
 * onLoadingStart, onRenderingStart, then onExecEnd, and each phase is measured from the previous
 * mark. A zero CURRENT_TIMESTAMP means no task is being timed, so calls without onExecStart log
 * nothing.
 */
package com.ralrerix.android.utils;

import android.util.Log;

public class PerformanceLogger {
    
    /**
     * Limits server time to one log per task and decides whether onExecEnd logs rendering time.
     */
    private static boolean isLoadingLogged = false;
    
    private static long START_TIMESTAMP;
    private static long CURRENT_TIMESTAMP;
    
    private static String TAG = "MSTR Performance";
    
    public static void onExecStart(String iTaskName, String iTarget) {
        Log.d(TAG, "=====================");
        Log.d(TAG, "Task: " + iTaskName + ", Target: " + iTarget);
        START_TIMESTAMP = CURRENT_TIMESTAMP = DateTime.now();
    }
    
    public static void onLoadingStart() {
        if (CURRENT_TIMESTAMP != 0 && !isLoadingLogged) {
            Log.d(TAG, "Server running time: " + DateTime.elapsedTime(CURRENT_TIMESTAMP) + "ms");
            CURRENT_TIMESTAMP = DateTime.now();
            isLoadingLogged = true;
        }
    }
    
    public static void onRenderingStart() {
        if (CURRENT_TIMESTAMP != 0) {
            // Without a prior onLoadingStart, this span is measured from the start of the task.
            Log.d(TAG, "Network loading time: " + DateTime.elapsedTime(CURRENT_TIMESTAMP) + "ms");
            CURRENT_TIMESTAMP = DateTime.now();
        }
    }
    
    public static void onExecEnd() {
        if (CURRENT_TIMESTAMP != 0) {
            if (isLoadingLogged) {
                Log.d(TAG, "Rendering time: " + DateTime.elapsedTime(CURRENT_TIMESTAMP) + "ms");
            }

            Log.d(TAG, "Total time: "+ DateTime.elapsedTime(START_TIMESTAMP) + "ms");
        }

        // Resets after every end, even when nothing was logged, so the next task starts clean.
        reset();
    }

    private static void reset() {
        CURRENT_TIMESTAMP = 0;
        START_TIMESTAMP = 0;
        isLoadingLogged = false;
    }

}
