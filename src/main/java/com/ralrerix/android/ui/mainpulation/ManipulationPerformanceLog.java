/*
 * Times one manipulation by wall clock. ManipulationBegin records a start stamp, and
 * ManipulationEnd records an end stamp, then logs the manipulation type with the difference in
 * milliseconds at debug level.
 */
package com.ralrerix.android.ui.mainpulation;

import android.util.Log;

public class ManipulationPerformanceLog {
    private static final String TAG = "ManipulationPerformance";
    
    private long startTime;
    private long endTime;
    private EnumManipulationType manipulationType;
    /**
     * One shared instance holds a single start stamp, so a second ManipulationBegin before
     * ManipulationEnd overwrites the first start time.
     */
    private static final ManipulationPerformanceLog instance = new ManipulationPerformanceLog();
    
    public static ManipulationPerformanceLog getInstance() {
        return instance;
    }
    
    public void start() {
        startTime = System.currentTimeMillis();

    }
    
    public void end() {
        endTime = System.currentTimeMillis();

    }
    
    public void ManipulationBegin() {
            start();
    }
    
    public void ManipulationEnd(EnumManipulationType mt) {
            manipulationType = mt;
            end();
            Log.d(TAG, "*********** Manipulation Performance ***********");
            Log.d(TAG, manipulationType + " Time: " + (endTime - startTime) + " ms.");
    }
}
