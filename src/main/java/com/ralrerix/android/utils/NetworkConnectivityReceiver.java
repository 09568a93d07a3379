/*
 * Receives connectivity broadcasts and passes them on to listeners registered with the application
 * singleton.
 */
package com.ralrerix.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

/**
 * The broadcast receiver which notifies all registered listeners of network connectivity
 * changes.
 *
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "Network Connectivity Receiver";
    
    /**
     * Implemented by components that want connectivity changes; connected reports the new state.
     */
    public interface NetworkConnectivityListener {
        void onNetworkConnectivityChanged(boolean connected);
    }
    
    /**
     * Logs the intent without inspecting it further; the notification itself is delegated to the
     * application.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(NetworkConnectivityReceiver.TAG, "onReceive: intent=" + intent);
        MstrApplication.getInstance().notifyNetworkConnectivityListeners();
    }
}
