/*
 * Native test hooks. The static block loads the DashboardViewer library before any native call can
 * bind.
 */
package com.ralrerix.android.utils;

public class IntegrationTestHelper {
    public static native void setMode(int mode);

    public static native void startTask(String taskName);

    public static native void endTask(String taskName);

    static {
        System.loadLibrary("DashboardViewer");
    }
}
