/*
 * Reports whether Google Play services can be used on this device, treating any result other than
 * SUCCESS as unavailable.
 */
package com.ralrerix.android.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrerix.android.utils.logging.MLog;

public class GooglePlayServicesUtils {
    /**
     * Check if Google Play Services is available.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean isAvailable;
        // Every non-success code, such as missing, outdated or disabled, gets the same logged
        // error.
        if (resultCode != ConnectionResult.SUCCESS) {
            MLog.e("GooglePlayServicesUtils", "Google play service is not available.");
            isAvailable = false;
        } else {
            isAvailable = true;
        }
        return isAvailable;
    }
}
