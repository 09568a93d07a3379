/*
 * Shows a location pin with a shadow beneath it and runs a short locating session that ends in a
 * place name. handleClick starts a session. It prefers the fused location client and otherwise
 * uses the platform LocationManager. The last known position is fed in at MEDIUM priority and a
 * fresh reading at HIGH. Each accepted position is reverse-geocoded, either from an in-memory
 * cache or by an AsyncTask that uses the platform Geocoder or the public HTTP geocoding service.
 * Results come back on the UI thread, where priority rules pick the address, the callback is
 * notified and a HIGH result ends the session. The updating flag, counters and priorities are
 * shared under updatingLock, a two-minute Handler message ends a session that never gets a HIGH
 * result, and releaseLocationUpdateResources must be called to stop updates and unregister the
 * network listener.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.Coordinates;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.GooglePlayServicesUtils;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.websdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleGeoView extends RelativeLayout implements GoogleApiClient.OnConnectionFailedListener, NetworkConnectivityReceiver.NetworkConnectivityListener {


    /**
     * At the top of each jump the shadow shrinks to 90% of its width and height, as if the pin
     * were farther from the ground.
     */
    private static final float SHADOW_SCALE_RATIO = 0.9f;
    /**
     * Length in ms of one upward half of the jump; REVERSE repeat mode makes a full up-and-down
     * cycle last 1000 ms.
     */
    private static final int JUMP_ANIMATION_DURATION = 500;
    /**
     * Length in ms of the animation that drops the pin back to rest and restores the shadow to
     * full size once a session ends.
     */
    private static final int RECOVER_ANIMATION_DURATION = 100;
    /**
     * Handler message code for the session timeout; it is posted when updates start and removed
     * when the session stops.
     */
    private static final int STOP_UPDATE_LOCATION = 1;
    /**
     * Evaluates to 120000 ms, the longest a locating session may run before the timeout message
     * ends it.
     */
    private static final int TWO_MINUTES =  1000 * 60 * 2; 
    
    
    /**
     * The pin; it is cast to ImageView wherever its drawable is swapped, so the layout must give
     * this id an ImageView.
     */
    private View locationView;
    private View shadowView;
    /**
     * The most recent status passed to updateDrawableState; it lets repeated calls with the same
     * status skip the redraw, and handleClick saves it as the status to restore on cancel.
     */
    private SimpleGeoView.EnumGeoIconStatus lastStatus = EnumGeoIconStatus.GEO_ICON_DEFAULT;
    /**
     * Holds at most one geocoding task per priority; starting another at the same priority cancels
     * the earlier task first, and entries are never removed, only cancelled.
     */
    private Map<EnumLocationPriority, BaseGeoCoderAsyncTask> geoCoderAsyncTasks = new HashMap<EnumLocationPriority, BaseGeoCoderAsyncTask>();
    /**
     * Address cache keyed by exact latitude, then exact longitude. handleAddressChanged always
     * stores a new one-entry inner map, so caching a second longitude at the same latitude
     * replaces the first.
     */
    private final HashMap<Double, HashMap<Double, String>> addressMap = new HashMap<Double, HashMap<Double,String>>();

    /**
     * Built lazily on first use and reused afterwards, so repeated errors never stack several
     * dialogs.
     */
    private AlertDialog alertNoProviderDialog;
    private AlertDialog alertNoNetworkDialog;
    
    /**
     * Priority of currentAddress. Outside the first address of a session, a new address replaces
     * it only at equal or higher priority.
     */
    private EnumLocationPriority currentAddressPriority = EnumLocationPriority.LOCATION_PRIORITY_MIN;
    /**
     * Priority of currentCoordinates; it is not reset between sessions.
     */
    private EnumLocationPriority currentLocationPriority = EnumLocationPriority.LOCATION_PRIORITY_MIN;
    private Coordinates currentCoordinates = null;
    private String currentAddress = null;
    /**
     * True from a successful start until stopUpdateLocation; read and written only while holding
     * updatingLock.
     */
    private Boolean updating = false;
    /**
     * Guards updating, the counters and the current priorities against callbacks from the network
     * receiver, the location backends and posted UI runnables.
     */
    private final Object updatingLock = new Object();
    /**
     * Number of positions accepted in this session; while it is zero the next position is accepted
     * whatever its priority.
     */
    private int locationNumbers = 0;
    /**
     * Number of addresses delivered in this session; while it is zero the next address is accepted
     * whatever its priority.
     */
    private int addressNumbers = 0;
    /**
     * When set, a null address is kept from the callback, sessions refuse to start offline and
     * losing the network mid-session ends the session.
     */
    private boolean forceReturnValidAddress = false;
    private EnumLocationPriority foundPriority = EnumLocationPriority.LOCATION_PRIORITY_LOW;
    /**
     * Handed to every geocoding task to choose which part of the address is returned.
     */
    private com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType addressType;
    private OnAddressChangedCallback onAddressChangedCallback;
    /**
     * Status that a user cancel falls back to: the icon state before the session, or FOUND if an
     * address already arrived.
     */
    private EnumGeoIconStatus previousTerminateStatus;
    
    private EasyLocationManager locationManager;
    private EasyLocationClient locationClient;

    /**
     * One callback instance shared by both backends, so both route readings into
     * handleLocationChanged the same way.
     */
    private IEasyLocationService.OnLocationChangedCallback locationChangedCallback;
    /**
     * Backend running the current session, or null when idle; resetLocationUpdate stops whichever
     * one this holds.
     */
    private IEasyLocationService currentEasyUpdate;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the timeout runs
     * on the UI thread when the view is built there.
     */
    private Handler handler;
    private SimpleGeoView.OnLocatingStopListener locatingStopListener;
    /**
     * Created on first use by getJumpAnimation and reused for every later session.
     */
    private AnimatorSet jumpAnimation;
    /**
     * Reads lastStatus when it runs, not when it is posted, so a burst of status changes draws
     * only the latest one.
     */
    private Runnable updateDrawableRunnable;
	
    
    /**
     * Told the final status each time a status other than JUMP is applied, including a repeat of
     * the current status.
     */
    public interface OnLocatingStopListener {
        void onLocatingStop(EnumGeoIconStatus locationStatus);
    }
    
    public interface OnAddressChangedCallback {
        void onAddressChanged(double lLatitude, double lLongitude, String address, EnumLocationPriority addressPriority);
    }
    
    /**
     * Rank of a position or address. getValue gives the order that comparisons use: a last known
     * position is MEDIUM and a fresh reading is HIGH.
     */
    public enum EnumLocationPriority {
        
        LOCATION_PRIORITY_MIN(0), LOCATION_PRIORITY_LOW(1), LOCATION_PRIORITY_MEDIUM(2), LOCATION_PRIORITY_HIGH(3);
        
        private int value;
        
        private EnumLocationPriority(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        /**
         * Linear search over the constants; a value with no match, such as 4, returns null.
         */
        public static EnumLocationPriority getEnumViaValue(int value) {
            EnumLocationPriority[] values = values();
            for (int i = 0; values != null && i < values.length; ++i) {
                if (values[i].getValue() == value) {
                    return values[i];
                }
            }
            return null;
        }

    }
    
    public enum EnumGeoIconStatus {
        GEO_ICON_DEFAULT, GEO_ICON_JUMP, GEO_ICON_FOUND, GEO_ICON_NOT_FOUND
    }
    
    /**
     * Builds the whole view at construction, so network listening and the fused client's
     * connection begin as soon as the view is inflated.
     */
    public SimpleGeoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView();

    }
    
    /**
     * Order matters: locationChangedCallback and the handler must exist before the backends are
     * built, since initIEasyLocationService hands the callback to each one.
     */
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.dynamic_list_item_geo_icon, this, true);
        
        MstrApplication.getInstance().registerNetworkConnectivityListener(this);

        locationView = findViewById(R.id.dynamic_list_geo_locating);
        shadowView = findViewById(R.id.dynamic_list_geo_shadow);
        
        // Both backends ask for a single reading. Stopping the backend first keeps a session to
        // one reading, and a null reading ends the session as NOT_FOUND.
        locationChangedCallback = new IEasyLocationService.OnLocationChangedCallback() {

            @Override
            public void onLocationChanged(Location location) {
                resetLocationUpdate();
                
                if (location != null) {
                    handleLocationChanged(location.getLatitude(), location.getLongitude(), EnumLocationPriority.LOCATION_PRIORITY_HIGH);
                } else {
                    stopUpdateLocation(false, EnumGeoIconStatus.GEO_ICON_NOT_FOUND);
                }

            }
        };
    
        handler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STOP_UPDATE_LOCATION:
                        // Runs on the handler's looper two minutes after
                        // startUpdateLocation(service) unless stopUpdateLocation removed the
                        // message first.
                        stopLocationUpWhenTimeOut();
                        break;
                    default:   
                }
            }
            
        };
        
        locationManager = new EasyLocationManager(getContext());
        initIEasyLocationService(locationManager);
        
        // This view is passed as the connection-failure listener, so a failed fused connection
        // falls back to the platform manager through onConnectionFailed.
        locationClient = new EasyLocationClient(getContext(), null, this);
        initIEasyLocationService(locationClient);
        
        updateDrawableRunnable = new Runnable() {
            
            @Override
            public void run() {
                executeUpdateDrawableState(lastStatus);
            }
        };
    }

    @Override
    public void onNetworkConnectivityChanged(boolean online) {
        // Acts only on losing the network during a session that requires a valid address, since
        // geocoding could not then produce one.
        synchronized (updatingLock) {
            if (!online && updating && forceReturnValidAddress) {
                stopUpdateLocation(false, EnumGeoIconStatus.GEO_ICON_NOT_FOUND);
                showNoNetworkConnectionDialog();

            }
        }
        
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Stops the fused client, then restarts the session on the platform manager, but only if a
        // session is still running.
        resetLocationUpdate();
        synchronized(updatingLock) {
            if (updating) {
                startUpdateLocation(locationManager);
            }
        }
    }
    
    /**
     * Toggles the session. A tap while updating cancels it, showing FOUND if an address already
     * arrived and otherwise the pre-session status. A tap while idle saves the current status and
     * starts.
     */
    public void handleClick() {
        synchronized (updatingLock) {
            if (updating) {
                if (currentAddress != null) {
                    previousTerminateStatus = EnumGeoIconStatus.GEO_ICON_FOUND;
                }
                stopUpdateLocation(false, previousTerminateStatus);
            } else {
                previousTerminateStatus = lastStatus;
                
                startUpdateLocation();
            }
        }
    }
    
    public void setAddressType(BaseGeoCoderAsyncTask.EnumAddressType addressType) {
        this.addressType = addressType;
    }
    
    public BaseGeoCoderAsyncTask.EnumAddressType getAddressType() {
        return this.addressType;
    }
    
    public void setLeastFoundLocationPriority(EnumLocationPriority priority) {
        this.foundPriority = priority;
    }
    
    public Coordinates getCurrentCoordiates() {
        return currentCoordinates;
    }
    
    public String getCurrentAddress() {
        return currentAddress;
    }
    
    public EnumLocationPriority getCurrentLocationPriority() {
        return currentLocationPriority;
    }
    
    public EnumLocationPriority getCurrentAddressPriority() {
        return currentAddressPriority;
    }
    
    /**
     * Removes the pending timeout, stops the backend, cancels geocoding tasks, disconnects the
     * fused client and unregisters from network changes; the view should not start a session
     * afterwards.
     */
    public void releaseLocationUpdateResources() {
        handler.removeMessages(STOP_UPDATE_LOCATION);
        
        resetLocationUpdate();
        
        stopGeoCoderAsyncTask();
        locationManager.releaseResources();
        locationClient.releaseResources();
        
        MstrApplication.getInstance().unRegisterNetworkConnectivityListener(this);
    }
    
    public void setOnAddressChangedCallback(OnAddressChangedCallback callback) {
        this.onAddressChangedCallback = callback;
    }
    
    public void setForceReturnValidAddress(boolean forceReturnValidAddress) {
        this.forceReturnValidAddress = forceReturnValidAddress;
    }
    
    /**
     * A cache hit needs both coordinates to match exactly as doubles and is reported at once; a
     * miss starts an asynchronous lookup at the given priority.
     */
    public void resolveAddressAtLocation(double lLatitude, double lLongitude, EnumLocationPriority priority) {
        String address;
        if ((address = getCachedLocationAddress(lLatitude, lLongitude)) != null) {
            handleAddressChanged(lLatitude, lLongitude, address, priority);
        } else {
            startAddressAsyncTask(lLatitude, lLongitude, priority);
        }
    }
    
    /**
     * lastStatus changes at once, but the drawable changes later on the view's message queue. The
     * stop listener is notified even when the status is unchanged.
     */
    public void updateDrawableState(EnumGeoIconStatus status) {
        if (lastStatus != status) {
            lastStatus = status;
            
            // To avoid being updated to quickly
            locationView.removeCallbacks(updateDrawableRunnable);
            locationView.post(updateDrawableRunnable);
        }
        
        // JUMP marks a session in progress, so only the other, final statuses count as locating
        // having stopped.
        if (status != EnumGeoIconStatus.GEO_ICON_JUMP) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (locatingStopListener != null)
                    {
                    	locatingStopListener.onLocatingStop(status);
                    }
                }
            });
        }
        
    }
    
    public void setOnLocatingStopListener(SimpleGeoView.OnLocatingStopListener listener) {
        locatingStopListener = listener;
    }
    
    /**
     * Shows the localized update error before ending the session as NOT_FOUND.
     */
    private void stopLocationUpWhenTimeOut() {
        String prompt = getResources().getString(R.string.ERR_LOCATION_UPDATE);
        Toast.makeText(getContext(), prompt, Toast.LENGTH_SHORT).show();
        stopUpdateLocation(false, EnumGeoIconStatus.GEO_ICON_NOT_FOUND);

    }
    
    /**
     * Cancels a task still running at the same priority, so only the newest request at that rank
     * can report. The platform Geocoder is used when the device has one and the HTTP service
     * otherwise.
     */
    private void startAddressAsyncTask(double lLatitude, double lLongitude, EnumLocationPriority priority) {
        if (geoCoderAsyncTasks != null && geoCoderAsyncTasks.containsKey(priority)) {
            BaseGeoCoderAsyncTask geoCoderAsyncTask = geoCoderAsyncTasks.get(priority);
            if (!geoCoderAsyncTask.isCancelled()) {
                geoCoderAsyncTask.cancel(true);
            }
        }
        
        BaseGeoCoderAsyncTask geoCoderAsyncTask;
        if (NativeGeoCoderAsyncTask.isPresent()) {
            geoCoderAsyncTask = new NativeGeoCoderAsyncTask();
        } else {
            geoCoderAsyncTask = new GoogleMapGeoCoderAsyncTask();
        }
        
        Coordinates coordinates = new Coordinates();
        coordinates.setLatitude(lLatitude);
        coordinates.setLongitude(lLongitude);
        geoCoderAsyncTask.setAddressType(addressType);
        geoCoderAsyncTask.setAddressPriority(priority);
        // Must come before execute: the native task builds its Geocoder from the delegate's
        // context inside setDelegate.
        geoCoderAsyncTask.setDelegate(this);
        geoCoderAsyncTask.execute(coordinates);
        // Registered after execute, so stopGeoCoderAsyncTask can later find and cancel it.
        geoCoderAsyncTasks.put(priority, geoCoderAsyncTask);
    }
    
    
    private void initIEasyLocationService(IEasyLocationService service) {
        // The callback is set before init so that no reading arriving once the backend starts is
        // lost.
        service.setOnLocationChangedCallback(locationChangedCallback);
        service.init();
    }

    /**
     * Checks the platform manager's availability first, so with no enabled provider the session
     * fails even if the fused client could run. Otherwise it starts JUMP and prefers the fused
     * client.
     */
    private void startUpdateLocation() {
        synchronized (updatingLock) {
            
            resetLocationUpdate();
            
            if (!locationManager.isServiceAvailable()) {
                updating = false;
                updateDrawableState(EnumGeoIconStatus.GEO_ICON_NOT_FOUND);

                // With the location feature allowed, the user can fix things in system settings,
                // so a dialog opens there; otherwise only a toast is shown.
                if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.LocationServices)) {
                    showNoProviderErrorDialog();
                } else {
                    Toast.makeText(getContext(), R.string.title_location_service_disabled, Toast.LENGTH_SHORT).show();
                }
    
            } else if (forceReturnValidAddress && !MstrApplication.getInstance().isAppOnline()) {
                updating = false;
                updateDrawableState(EnumGeoIconStatus.GEO_ICON_NOT_FOUND);
                showNoNetworkConnectionDialog();

            } else {
                updating = true;
                // Clearing both counters lets the first position and the first address of the new
                // session be accepted whatever their priority.
                addressNumbers = 0;
                locationNumbers = 0;
                updateDrawableState(EnumGeoIconStatus.GEO_ICON_JUMP);
                
    			if (locationClient.isServiceAvailable()) {
    				startUpdateLocation(locationClient);
    			} else {
    				startUpdateLocation(locationManager);
    			}
            }
        }
    }
    
	/**
	 * Reports the backend's last known position at MEDIUM before any fresh reading, so an address
	 * can appear quickly. The timeout is queued before startEasyUpdate, so even a backend that
	 * never replies ends the session.
	 */
	private void startUpdateLocation(IEasyLocationService service) {

		currentEasyUpdate = service;

		// Update the address for last known location first.
		Location location = service.getLastKnownLocation();
		if (location != null) {
			handleLocationChanged(location.getLatitude(), location.getLongitude(), EnumLocationPriority.LOCATION_PRIORITY_MEDIUM);
		}

		// The timeout message is removed in stopUpdateLocation, so it only fires if no HIGH
		// address ends the session within 120000 ms.
		// If timeout, we will stop the location update.
		handler.sendEmptyMessageDelayed(STOP_UPDATE_LOCATION, TWO_MINUTES);
		currentEasyUpdate.startEasyUpdate();

	}
    
	/**
	 * The timeout is removed first so it cannot fire after the stop. resetLocationUpdate runs
	 * before currentEasyUpdate is cleared, because it stops whatever that field holds.
	 */
	private void stopUpdateLocation(boolean found, EnumGeoIconStatus geoStatus) {
		synchronized (updatingLock) {
			
			handler.removeMessages(STOP_UPDATE_LOCATION);
			
			resetLocationUpdate();
			// Cancelled AsyncTasks get onCancelled rather than onPostExecute, so no address from
			// this session arrives after it stops.
			stopGeoCoderAsyncTask();
			
			addressNumbers = 0;
			locationNumbers = 0;
			updating = false;
			currentEasyUpdate = null;
			
			if (found) {
				updateDrawableState(geoStatus);
			} else {
				updateDrawableState(geoStatus);
			}
		}

    }

	private void resetLocationUpdate() {
		if (currentEasyUpdate != null) {
			currentEasyUpdate.stopEasyUpdate();
		}
	}
    
    /**
     * Walks every priority rather than the map, cancelling each task that is not already
     * cancelled; the entries stay in the map.
     */
    private void stopGeoCoderAsyncTask() {
    	if ( null == geoCoderAsyncTasks ) return;
    	
        for (EnumLocationPriority enumLocationPriority : EnumLocationPriority.values()) {
            if (geoCoderAsyncTasks.containsKey(enumLocationPriority)) {
            	BaseGeoCoderAsyncTask geoCoderAsyncTask = geoCoderAsyncTasks.get(enumLocationPriority);
                if (null != geoCoderAsyncTask && !geoCoderAsyncTask.isCancelled()) {
                    geoCoderAsyncTask.cancel(true);
                }
            }
        }
        
    }
	
    private void handleLocationChanged(double latitude, double longitude, EnumLocationPriority priority) {
        synchronized (updatingLock) {
            // Reads as (updating && locationNumbers == 0) || currentLocationPriority < priority.
            // For example, at session start a MEDIUM last known position is taken (count 0 to 1).
            // A HIGH reading then passes because 2 < 3, while a second MEDIUM fails because 2 < 2
            // is false.
            if (updating && locationNumbers == 0 || currentLocationPriority.getValue() < priority.getValue()) {
                currentLocationPriority = priority;
                currentCoordinates = new Coordinates();
                currentCoordinates.setLatitude(latitude);
                currentCoordinates.setLongitude(longitude);
                // The count grows only inside a session, so positions reported while idle never
                // affect the first-position rule of a later session.
                if (updating) {
                    ++locationNumbers;
                }
                resolveAddressAtLocation(latitude, longitude, priority);
            }
        }
    }

    /**
     * Called from a geocoding task's onPostExecute, or directly from resolveAddressAtLocation
     * while updatingLock is held. The state change is therefore posted to the UI queue instead of
     * being made inline.
     */
    private void handleAddressChanged(final double latitude, final double longitude, final String address, final EnumLocationPriority priority) {
        // Only non-null, not yet cached addresses are stored, so a failed lookup is retried the
        // next time those coordinates resolve.
        if (address != null && getCachedLocationAddress(latitude, longitude) == null) {
            HashMap<Double, String> longitudeMap = new HashMap<Double, String>(1);
            longitudeMap.put(longitude, address);
            synchronized (addressMap) {
                addressMap.put(latitude, longitudeMap);
            }
        }
        
        post(new Runnable() {
            
            @Override
            public void run() {
                synchronized (updatingLock) {
                    // First address of a session, or one at equal or higher priority. Unlike
                    // positions, an equal priority replaces the current address, so a later MEDIUM
                    // address overrides an earlier MEDIUM one.
                    if ((updating && addressNumbers == 0) || priority.getValue() >= currentAddressPriority.getValue()) {
                        currentAddressPriority = priority;
                        currentAddress = address;


                        boolean canChanged = true;
                        // currentAddress is still overwritten with null here; only the callback is
                        // held back when a valid address is required.
                        if (address == null && forceReturnValidAddress) {
                            canChanged = false;
                        }
                        
                        // A HIGH address comes from a fresh reading and ends the session: FOUND
                        // when it resolved, NOT_FOUND when the lookup gave null.
                        if (priority.equals(EnumLocationPriority.LOCATION_PRIORITY_HIGH)) {
                            stopUpdateLocation(address != null ? true : false, address == null ? EnumGeoIconStatus.GEO_ICON_NOT_FOUND : EnumGeoIconStatus.GEO_ICON_FOUND);
                        }
                        if (canChanged && onAddressChangedCallback != null) {
                            onAddressChangedCallback.onAddressChanged(latitude, longitude, currentAddress, priority);
                        }
                    }
                    
                    // stopUpdateLocation has already cleared updating when the session just ended,
                    // so the final HIGH address is not counted.
                    if (updating) {
                        ++addressNumbers;
                    }
                }
            }
        });
    }
    
    /**
     * Both keys must match exactly, so coordinates that differ in any digit miss the cache.
     */
    private String getCachedLocationAddress(double lLatitude, double lLongitude) {
        String address = null;
        synchronized (addressMap) {
            if (addressMap.containsKey(lLatitude) && addressMap.get(lLatitude).containsKey(lLongitude)) {
                address = addressMap.get(lLatitude).get(lLongitude);
            }
        }
        
        return address;
    }
    
    
    /**
     * Offers the system location-source settings; the dialog is cancelable and is shown only if
     * not already visible.
     */
    private void showNoProviderErrorDialog() {
        if (alertNoProviderDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            alertNoProviderDialog = builder.create();
            alertNoProviderDialog.setTitle(getResources().getString(R.string.TITLE_LOCATION_SERVICES));
            alertNoProviderDialog.setMessage(getResources().getString(R.string.MSG_NO_PROVIDER));
            alertNoProviderDialog.setCancelable(true);
            alertNoProviderDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.SETTINGS),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertNoProviderDialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            IntentHelper.checkAndStartActivity(getContext(), intent);
                        }
                    });
            alertNoProviderDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertNoProviderDialog.dismiss();
                        }
                    });
        }
        
        if (!alertNoProviderDialog.isShowing()) {
            alertNoProviderDialog.show();
        }
    }
    
    /**
     * Offers Wi-Fi settings through startNetworkSettingActivity; like the provider dialog it is
     * built once and never shown twice at the same time.
     */
    private void showNoNetworkConnectionDialog() {
        if (alertNoNetworkDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            alertNoNetworkDialog = builder.create();
            alertNoNetworkDialog.setTitle(getResources().getString(R.string.NETWORK_SERVICES));
            alertNoNetworkDialog.setMessage(getResources().getString(R.string.MSG_NO_NETWORK));
            alertNoNetworkDialog.setCancelable(true);
            alertNoNetworkDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.SETTINGS),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                            startNetworkSettingActivity();
                        }
                    });
            alertNoNetworkDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        
        if (!alertNoNetworkDialog.isShowing()) {
            alertNoNetworkDialog.show();
        }
    }

    private void startNetworkSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        IntentHelper.checkAndStartActivity(getContext(), intent);
    }
    
    /**
     * JUMP starts the looping jump unless it is already running. Any other status cancels the
     * jump, drops the pin to translationY 0 over 100 ms and restores the shadow. imageSrcId stays
     * 0 only for JUMP, which never uses it.
     */
    private void executeUpdateDrawableState(EnumGeoIconStatus lStatus) {
        int imageSrcId = 0;
        if (lStatus == EnumGeoIconStatus.GEO_ICON_DEFAULT) {
            imageSrcId = R.drawable.mstr_geo_locating;
        } else if (lStatus == EnumGeoIconStatus.GEO_ICON_FOUND) {
            imageSrcId = R.drawable.mstr_geo_success;
        } else if (lStatus == EnumGeoIconStatus.GEO_ICON_NOT_FOUND) {
            imageSrcId = R.drawable.mstr_geo_disabled;
        } else if (lStatus == EnumGeoIconStatus.GEO_ICON_JUMP && !getJumpAnimation().isRunning()) {
            getJumpAnimation().start();
        } 
        
        // getJumpAnimation resets the pin to the locating drawable each time it is called, so the
        // final drawable is applied in the listener once the drop animation ends or is cancelled.
        if (lStatus != EnumGeoIconStatus.GEO_ICON_JUMP) {
            if (getJumpAnimation().isRunning()) {
                getJumpAnimation().cancel();
            }
            
            final int imageSrcIdFinal = imageSrcId;
            locationView.animate().translationY(0.0f).setDuration(RECOVER_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                
                @Override
                public void onAnimationStart(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ImageView)locationView).setImageResource(imageSrcIdFinal);
                    
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    ((ImageView)locationView).setImageResource(imageSrcIdFinal);
                    
                }
            }).start();
            shadowView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(RECOVER_ANIMATION_DURATION).start();
        }
    }
    
    /**
     * The pin rises by the jump-height dimension while the shadow shrinks to SHADOW_SCALE_RATIO.
     * All three animators repeat forever in REVERSE, 500 ms each way, so the set runs until
     * cancelled.
     */
    private AnimatorSet getJumpAnimation() {
        ((ImageView)locationView).setImageResource(R.drawable.mstr_geo_locating);
        
        if (jumpAnimation == null) {
            ObjectAnimator locationTranslationY = ObjectAnimator.ofFloat(locationView, "translationY", 0, -getResources().getDimensionPixelSize(R.dimen.prompt_geo_jump_animation_height));
            ObjectAnimator shadowScaleX = ObjectAnimator.ofFloat(shadowView, "scaleX", 1.0f, SHADOW_SCALE_RATIO);
            ObjectAnimator shadowScaleY = ObjectAnimator.ofFloat(shadowView, "scaleY", 1.0f, SHADOW_SCALE_RATIO);
            locationTranslationY.setDuration(JUMP_ANIMATION_DURATION);
            locationTranslationY.setRepeatCount(ValueAnimator.INFINITE);
            locationTranslationY.setRepeatMode(ValueAnimator.REVERSE);
            locationTranslationY.setInterpolator(new AccelerateDecelerateInterpolator());
            shadowScaleX.setDuration(JUMP_ANIMATION_DURATION);
            shadowScaleX.setRepeatCount(ValueAnimator.INFINITE);
            shadowScaleX.setRepeatMode(ValueAnimator.REVERSE);
            shadowScaleX.setInterpolator(new AccelerateDecelerateInterpolator());
            shadowScaleY.setDuration(JUMP_ANIMATION_DURATION);
            shadowScaleY.setRepeatCount(ValueAnimator.INFINITE);
            shadowScaleY.setRepeatMode(ValueAnimator.REVERSE);
            shadowScaleY.setInterpolator(new AccelerateDecelerateInterpolator());
    
            jumpAnimation = new AnimatorSet();
            jumpAnimation.playTogether(locationTranslationY, shadowScaleX, shadowScaleY);
        }
            
        return jumpAnimation;
        
    }
    
    /**
     * Base for reverse-geocoding tasks; on its own doInBackground yields no list and so a null
     * address. Subclasses set coordinates from the last parameter in doInBackground, and
     * onPostExecute returns the result to the delegate on the UI thread.
     */
    public static class BaseGeoCoderAsyncTask extends AsyncTask<Coordinates, Integer, List<Address>> {
        
        /**
         * %1$f and %2$f take latitude and longitude, and the request ends at language= so a
         * language code can be appended.
         */
        public static final String REQUESTAPIFORMAT_STRING = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=";
        SimpleGeoView delegate = null;
        String address = null;
        EnumLocationPriority addressPriority;
        EnumAddressType addressType;
        Coordinates coordinates;
        
        public enum EnumAddressType {
            ADDRESS_COUNTRY, ADDRESS_STATE, ADDRESS_CITY, ADDRESS_ZIPCODE
        }
        
        public void setDelegate(SimpleGeoView delegate) {
            this.delegate = delegate;
        }
        
        public void setAddressType(com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType addressType) {
            this.addressType = addressType;
        }
        
        public void setAddressPriority(EnumLocationPriority addressPriority) {
            this.addressPriority = addressPriority;
        }
        
        /**
         * Returns the address only when the given coordinates exactly match this task's own
         * coordinates and a result exists.
         */
        public String getAddress(double lLatitude, double lLongitude) {
            return isGettingAddressAt(lLatitude, lLongitude) && address != null ? address : null; 
        }
        
        public boolean isGettingAddressAt(double lLatitude, double lLongitude) {
            return coordinates != null && coordinates.getLatitude() == lLatitude && coordinates.getLongitude() == lLongitude;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // Cleared first so a cancelled task or an empty result reports null rather than an
            // older value.
            address = null;
            if (coordinates != null && !isCancelled() && result != null) {
                address = getAddressString(result);
            }
            if (delegate != null) {
                delegate.handleAddressChanged(coordinates.getLatitude(), coordinates.getLongitude(), address, addressPriority);
            }
        }

        @Override
        protected List<Address> doInBackground(Coordinates... params) {
            return null;
        }   
        
        protected String getAddressString(List<Address> lAddresses) {
            String nativeAddress = null;
            if ( lAddresses != null && !lAddresses.isEmpty() ) {
                Address addr = lAddresses.get(0);
                if (addr != null) {
                    if (addressType != null) {
                        if (addressType == EnumAddressType.ADDRESS_CITY) {
                            return addr.getLocality();
                        } else if (addressType == EnumAddressType.ADDRESS_COUNTRY) {
                            return addr.getCountryName();
                        } else if (addressType == EnumAddressType.ADDRESS_STATE) {
                            return addr.getAdminArea();
                        } else if (addressType == EnumAddressType.ADDRESS_ZIPCODE) {
                            return getPostalCode(addr);
                        }
                    }

                    nativeAddress = addr.getLocality() != null ? addr.getLocality() : addr.getAddressLine(0);
                }
                
            }
            
            return nativeAddress;
        }
        
        private String getPostalCode(Address lAddress) {
            if (lAddress == null) {
                return null;
            }

            if (lAddress.getPostalCode() != null) {
                return lAddress.getPostalCode();
            } else if (lAddress.getMaxAddressLineIndex() > 0) {
                String postalCode = lAddress.getAddressLine(lAddress.getMaxAddressLineIndex() - 1);
                try {
                    Integer.parseInt(postalCode);
                    return postalCode;
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }
    
    /**
     * Reverse-geocodes on the background thread with the platform Geocoder, asking for at most one
     * result. IOException and IllegalArgumentException are logged and give a null list, which
     * becomes a null address.
     */
    public static class NativeGeoCoderAsyncTask extends BaseGeoCoderAsyncTask {
        
        Geocoder geocoder;
        
        @Override
        public void setDelegate(SimpleGeoView lDelegate) {
            super.setDelegate(lDelegate);
            geocoder = new Geocoder(lDelegate.getContext());
        }
        
        public static boolean isPresent() {
            return Geocoder.isPresent();
        }
        
        @Override
        protected List<Address> doInBackground(Coordinates... params) {
            List<Address> addresses = null;
            if (params != null && params.length != 0) {
                coordinates = params[params.length - 1];
                double latitude = coordinates.getLatitude();
                double longitude = coordinates.getLongitude();
                
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(IllegalArgumentException e) {
                    Log.e("SimpleGeoView", e.getMessage());
                }
                
            }

            return addresses;
        }
        
    }
    
    /**
     * Fetches the public HTTP geocoding service, reads the body one character at a time as UTF-8
     * and parses the JSON. Any exception gives a null list, and the client's connection manager is
     * shut down in all cases.
     */
    public static class GoogleMapGeoCoderAsyncTask extends BaseGeoCoderAsyncTask {
        
        public static boolean isPresent() {
            return true;
        }
        
        @Override
        protected List<Address> doInBackground(Coordinates... params) {
            List<Address> addresses = null;
            if (params != null && params.length != 0) {
                coordinates = params[params.length - 1];
                double latitude = coordinates.getLatitude();
                double longitude = coordinates.getLongitude();
                
                String url = getApiUrl(latitude, longitude);
                HttpGet httpGet = new HttpGet(url);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();
        
                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                    int b;
                    while ((b = reader.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                    reader.close();
                    
                    String strJSON = stringBuilder.toString();
                    addresses = parseReponse(strJSON);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
                
            }

            return addresses;
        }

        /**
         * The %f placeholders write each coordinate with six decimals. The language code of the
         * current locale is appended as the language parameter.
         */
        private String getApiUrl(double latitude, double longitude) {
            // Locale.US keeps the decimal separator a dot, so a device locale that uses commas
            // cannot corrupt the latlng parameter.
            return String.format(Locale.US, REQUESTAPIFORMAT_STRING, latitude, longitude)
                    + FormatUtils.getCurrentLocale().getLanguage();

        }
        
    
        /**
         * Any status other than OK gives an empty list, which getAddressString turns into null. A
         * missing status or results field throws JSONException, which doInBackground catches.
         */
        private List<Address> parseReponse(String strJSON) throws JSONException {
            JSONObject json = new JSONObject(strJSON);
            List<Address> addresses = new ArrayList<Address>();

            // equalsIgnoreCase on a literal receiver also copes with a null status string without
            // throwing.
            if ("OK".equalsIgnoreCase(json.getString("status"))) {
                JSONArray results = json.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject geometry = result.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    // When a result has no lat or lng, the requested coordinates fill in; 0 is
                    // used only if this task has no coordinates.
                    double defaultLatitude = coordinates != null ? coordinates.getLatitude() : 0;
                    double defaultlongitude = coordinates != null ? coordinates.getLongitude() : 0;
                    double latitude = location.optDouble("lat", defaultLatitude);
                    double longitude = location.optDouble("lng", defaultlongitude);

                    JSONArray array = result.getJSONArray("address_components");
                    String address = result.getString("formatted_address");

                    Address addr = new Address(FormatUtils.getCurrentLocale());
                    addr.setLatitude(latitude);
                    addr.setLongitude(longitude);
                    addr.setAddressLine(0, address);

                    for (int j = 0; j < array.length(); j++) {
                        JSONObject type = array.getJSONObject(j);
                        String long_name = type.getString("long_name");
                        // An empty long_name falls back to short_name, so a component always
                        // contributes a non-empty name where the service supplies one.
                        if (long_name == null || long_name.isEmpty())
                            long_name = type.getString("short_name");

                        JSONArray typesArray = type.getJSONArray("types");
                        for (int k = 0; k < typesArray.length(); k++) {

                            // Only locality, country, administrative_area_level_1 and sublocality
                            // are copied; other component types are ignored.
                            String typesString = typesArray.getString(k);
                            if (typesString.equals("locality")) {
                                addr.setLocality(long_name);
                                addresses.add(addr);
                            } else if (typesString.equals("country")) {
                                addr.setCountryName(long_name);
                            } else if (typesString.equals("administrative_area_level_1")) {
                                addr.setAdminArea(long_name);
                            } else if (typesString.equals("sublocality")) {
                                addr.setSubLocality(long_name);
                            }
                        }
                    }
                    addresses.add(addr);
                }
            }

            return addresses;
        }


    }
    
    /**
     * Contract for a location backend: set the callback, call init, then startEasyUpdate delivers
     * readings through the callback until stopEasyUpdate; releaseResources ends its lifetime.
     */
    public interface IEasyLocationService {
        
        interface OnLocationChangedCallback {
            void onLocationChanged(Location location);
        }
        
        boolean isServiceAvailable();
        void init();
        void startEasyUpdate();
        void stopEasyUpdate();
        void releaseResources();
        Location getLastKnownLocation();
        void setOnLocationChangedCallback(OnLocationChangedCallback callback);
        
    }
    
    /**
     * Fused-location backend over GoogleApiClient. Connecting is asynchronous, so a start before
     * the connection exists sets updateLocation and onConnected makes the request.
     */
    public static class EasyLocationClient implements IEasyLocationService, GoogleApiClient.ConnectionCallbacks {

        
        private Context context;
        private GoogleApiClient client;
        private LocationRequest locationRequest;
        private OnLocationChangedCallback onLocationChangedCallback;
        private LocationListener locationListener;
        private boolean updateLocation = false;
        private Location lastKownLocation;

        public EasyLocationClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            
            this.context = context;
            client = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API) 
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(onConnectionFailedListener)
            .build();
            
            locationRequest = LocationRequest.create();
            // Low power, a 500 ms interval and a 100 ms fastest interval, but setNumUpdates(1)
            // makes each request deliver one reading and then expire.
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(500);
            locationRequest.setFastestInterval(100);
            locationRequest.setNumUpdates(1);
            
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    notifyOnLocationChangedCallback(location);
                }
            };
        }
        
        @Override
        public boolean isServiceAvailable() {
            // Requires both the location feature and a passing Play Services check; either failing
            // makes the view use the platform manager.
            return MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.LocationServices) && GooglePlayServicesUtils.checkPlayServices(context);
        }
        
        @Override
        public void init() {
            // Connects early so onConnected can record a last known location before the first
            // session asks for it.
            updateLocation = false;
            if (isServiceAvailable()) {
                client.connect();
            }
        }

        @Override
        public void startEasyUpdate() {
            if (isServiceAvailable()) {
                updateLocation = true;
                // When not connected, the request waits for onConnected, which sends it because
                // updateLocation is now true.
                if (!client.isConnected()) {
                    client.connect();
                } else {
                    LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener);
                }
            }
        }

        @Override
        public void stopEasyUpdate() {
            // Clearing the flag first keeps a connection that completes later from starting
            // updates nobody wants.
            updateLocation = false;
            if (client.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
            }

        }

        @Override
        public void releaseResources() {
            updateLocation = false;
            client.disconnect();
        }

        @Override
        public void setOnLocationChangedCallback(OnLocationChangedCallback callback) {
            onLocationChangedCallback = callback;
        }

        @Override
        public Location getLastKnownLocation() {
            // Whatever onConnected or the latest reading stored; null before either has happened.
            return lastKownLocation;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Recorded on every connection and may be null when the fused provider has no position
            // yet.
            lastKownLocation = LocationServices.FusedLocationApi.getLastLocation(client);
            if (updateLocation) {
                LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener);
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Drops the listener while the connection is suspended; a later onConnected asks again
            // only if updateLocation is still set.
            LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
        }
        

        private void notifyOnLocationChangedCallback(Location location) {
            // Stored first so getLastKnownLocation returns this reading on the next session.
            lastKownLocation = location;
            if (onLocationChangedCallback != null) {
                onLocationChangedCallback.onLocationChanged(location);
            }
        }


    }
    
    /**
     * Platform LocationManager backend that requests one reading at a time on the main looper,
     * preferring the network provider while the app is online and GPS otherwise.
     */
    public static class EasyLocationManager implements IEasyLocationService {
        
        /**
         * Age gap in ms, 120000, beyond which one stored reading counts as clearly newer or older
         * than another in isBetterLocation.
         */
        private static final int TWO_MINUTES = 120000; 

        private Context context;
        private LocationManager locationManager;
        private android.location.LocationListener locationListener;
        private OnLocationChangedCallback onLocationChangedCallback;
        
       /** Determines whether one Location reading is better than the current Location fix
         * @param location  The new Location that you want to evaluate
         * @param currentBestLocation  The current Location fix, to which you want to compare the new one
         */
        public static boolean isBetterLocation(Location location, Location currentBestLocation) {
            
            // Example: a reading 30 s newer with accuracy 50 m against 20 m gives accuracyDelta
            // 30, so it is less accurate but not by more than 200. It wins only when it comes from
            // the same provider.
            boolean isBetter = false;
            if (currentBestLocation == null) {
                // A new location is always better than no location
                isBetter = true;
            } else {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;
    
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                if (isSignificantlyNewer) {
                    isBetter = true;
                    // If the new location is more than two minutes older, it must be worse
                } else if (isSignificantlyOlder) {
                    isBetter = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    // Accuracy is in meters and truncated to int, so a gap of 0.5 m becomes 0 and
                    // counts as neither more nor less accurate.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // More than 200 m worse rules a newer reading out even from the same provider;
                    // 180 m worse from the same provider still wins.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    
                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(),
                            currentBestLocation.getProvider());
                    
                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        isBetter = true;
                    } else if (isNewer && !isLessAccurate) {
                        // Newer and at least as accurate wins whatever the provider.
                        isBetter = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        isBetter = true;
                    }
                }
            }

            
            return isBetter;
        }
        
        /** Checks whether two providers are the same */
        public static boolean isSameProvider(String provider1, String provider2) {
            // Two null providers count as the same; one null and one named do not.
            if (provider1 == null) {
              return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        public EasyLocationManager(Context context) {
            this.context = context;
            locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
            
            // Only new readings matter here; provider status, enable and disable events are
            // ignored.
            locationListener = new android.location.LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    notifyOnLocationChangedCallback(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    
                }

                @Override
                public void onProviderEnabled(String provider) {
                    
                }

                @Override
                public void onProviderDisabled(String provider) {
                    
                }
            };
        }

        @Override
        public boolean isServiceAvailable() {
            // Requires the location feature, plus an enabled GPS provider or an enabled network
            // provider while the app is online.
            return MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.LocationServices)
                    && (hasWorkGpsProvider() || hasWorkNetworkProvider());
        }

        @Override
        public void init() {
            // Nothing to do.
        }

        @Override
        public void startEasyUpdate() {
            if (isServiceAvailable()) {
                // If neither provider qualifies, nothing is requested and no callback comes, so
                // the session ends through the two-minute timeout.
                if (hasWorkNetworkProvider()) {
                    startUpdateByNetworkProvider();
                } else if (hasWorkGpsProvider()) {
                    startUpdateByGpsProvider();
                }
            }
        }

        @Override
        public void stopEasyUpdate() {
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void releaseResources() {
            // Nothing to do.
        }

        @Override
        public void setOnLocationChangedCallback(OnLocationChangedCallback callback) {
            onLocationChangedCallback = callback;
        }

        @Override
        public Location getLastKnownLocation() {
            // Only enabled providers are checked. A provider that throws, for example when
            // location permission is missing, is skipped, and with no readings at all the result
            // is null.
            List<String> providersList = locationManager.getProviders(true);
            Location bestLocation = null;
            for (String provider : providersList) {
                try {
                    Location tmpLocation = locationManager.getLastKnownLocation(provider);
                    if (tmpLocation != null) {
                        if (bestLocation == null) {
                            bestLocation = tmpLocation;
                        } else if (isBetterLocation(tmpLocation, bestLocation)) {
                            bestLocation = tmpLocation;
                        }
                    }
                    
                } catch (Exception e) {
                    
                }
            }

            return bestLocation;
        }
        
        private boolean hasWorkGpsProvider() {
            return hasWorkProvider(LocationManager.GPS_PROVIDER);
        }
        
        /**
         * The network provider counts as working only while the app reports being online, since it
         * depends on connectivity.
         */
        private boolean hasWorkNetworkProvider() {
            return hasWorkProvider(LocationManager.NETWORK_PROVIDER) && MstrApplication.getInstance().isAppOnline();
        }
        
        private void startUpdateByGpsProvider() {
            try {
                // The main looper delivers the reading on the UI thread. A failed request reports
                // null, which ends the session as NOT_FOUND through locationChangedCallback.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                notifyOnLocationChangedCallback(null);
            }
        }
        
        private void startUpdateByNetworkProvider() {
            try {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                notifyOnLocationChangedCallback(null);
            }
        }
        
        private boolean hasWorkProvider(final String lprovider) {
            // A null provider name is treated as not enabled rather than passed to
            // LocationManager.
            return lprovider == null ? false : locationManager.isProviderEnabled(lprovider);
        }
        
        private void notifyOnLocationChangedCallback(Location location) {
            if (onLocationChangedCallback != null) {
                onLocationChangedCallback.onLocationChanged(location);
            }
        }


    }
    
}
