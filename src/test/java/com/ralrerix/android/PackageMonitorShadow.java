package com.ralrerix.android;

import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host stand-in (registered in robolectric.properties): Robolectric's package manager service refuses
 * registerPackageMonitorCallback, which a share menu's ShareActionProvider reaches when it is given its intent. A device
 * registers the callback and reports package changes through it; this host has none to report, so nothing is kept.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageMonitorShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
    }
}
