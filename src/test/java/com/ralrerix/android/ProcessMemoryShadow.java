package com.ralrerix.android;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host stand-in (registered in robolectric.properties): Robolectric's ActivityManager answers
 * getProcessMemoryInfo with null, where a device gives one Debug.MemoryInfo per pid. This gives an empty one per pid
 * (nothing in use), so the app's memory checks before caching layouts and panels find room.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) infos[i] = new Debug.MemoryInfo();
        return infos;
    }
}
