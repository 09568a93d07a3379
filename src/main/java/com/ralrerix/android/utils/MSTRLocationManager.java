package com.ralrerix.android.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/* RalreRix Mobile Location Manager
*
* Provides a location services interface for other components of the app to utilize
* in order to access current geographic location.   Once a listener is registered, the
* MSTRLocationManager will continue updating the location sensor's location information
* until a registered inactivity timeout occurs.   This timeout is refreshed each time
* a listening component asks for location information.   When the timeout occurs, the
* MSTRLocationManager unregisters as a listener to conserve battery life.   If/when another component
* requests location information, MSTRLocationManager will again start listening for updated
* location information and re-register for inactivity timeouts
*
*/
public class MSTRLocationManager implements LocationListener {

    /**
     * 300 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_INTERVAL = 300 * 1000L; // 5 minute inactivity interval between location checks before we shut it down
    private boolean isRegisteredAsListener = false;
    private volatile Coordinates lastKnownLocation;
    private long lastUsageTime;
    private TimerTask currentTimerTask;
    private Timer locationTimer;
    private static Context appContext;
    private Looper mainLooper;

    /**
     * Created eagerly. The context is static and comes only from init.
     */
    private static final MSTRLocationManager singleton = new MSTRLocationManager(); 

    public static void init(Context context) {
    	appContext = context;
    	// Registers only when not already listening. A later call still replaces the stored
    	// context.
    	if (getInstance().isRegisteredAsListener == false) {
    		getInstance().registerLocationListener();
    	}
    }

	public boolean isLocationProviderEnabled(Context context)
	{
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public boolean isLocationProviderEnabled(Context context, String providerName)
	{
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(providerName);
	}
    
    // singleton--private constructor
    private MSTRLocationManager() {
        listeners=new CopyOnWriteArrayList<LocationChangeListener>();
        locationTimer = new Timer(true); // "true" makes the timer thread a daemon thread
    }
    
    public static MSTRLocationManager getInstance() {
        return singleton;
    }

    private synchronized void registerLocationListener() {
    	if (getAppContext() != null) {
    		//update lastUsageTime so we won't get immediately de-registered
    		this.lastUsageTime = System.currentTimeMillis();

    		LooperThread looperThread = new LooperThread();
    		LocationManager lm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE); 

    		//register the correct criteria
    		Criteria criteria = new Criteria();
    		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    		criteria.setPowerRequirement(Criteria.POWER_LOW);

    		try {
    			//get location everytime once it is registered
    			String providerName = lm.getBestProvider(criteria, true);
    			// With no enabled provider nothing is registered and the flag stays false.
    			if (providerName != null) {
    				Location l = lm.getLastKnownLocation(providerName);

    				if (l != null) {
    					updateLocationObject(l);
    				} else {
    					//First time if updateLocationObject will not be called so lets call notifyListeners
    					notifyListeners(null);

    				}
    				// Set before the thread starts, so a concurrent call does not start a second
    				// thread.
    				isRegisteredAsListener = true;
    				//start a new looper thread to process this
    				looperThread.lm = lm;
    				looperThread.providerName = providerName;
    				looperThread.start();

    			} 
    		}
    		catch (Exception e)
    		{
    			Log.e("Location",e.getMessage(),e);
    		}
    	}
    }

    private synchronized void setupTimerTask() {
        if (currentTimerTask != null) {
            // stop the previous task if it's still running
            currentTimerTask.cancel();
            currentTimerTask = null;
        }

        if(isRegisteredAsListener) {
            // create new task to check the inactivity timer
            currentTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // if the interval has won out, we shut down the location tracker
                    // else, if there was activity within the interval, wait another interval
                    if ((System.currentTimeMillis() - lastUsageTime) >= INACTIVITY_INTERVAL) {
                        MSTRLocationManager.getInstance().unregisterLocationListener();
                        currentTimerTask = null;
                        return;
                    } else {
                        setupTimerTask();
                    }
                }
            };

            // calculate how much time is left in the interval, and allow at least a 5-second leeway
            long timeInterval = (INACTIVITY_INTERVAL - (System.currentTimeMillis() - lastUsageTime));
            if (timeInterval <= 5000) {
                timeInterval = 5000;
            }

            //check again at the interval
            locationTimer.schedule(currentTimerTask, timeInterval);
        }
    }

    private synchronized void unregisterLocationListener() {
    	if (isRegisteredAsListener) {
    		try
    		{
    			if(mainLooper != null){
    	            try
    	            {
    	            	// Quitting the looper ends LooperThread's loop.
    	            	mainLooper.quit();
    	            }
    	            catch(Throwable t)
    	            {
    	                Log.w("LocationManager", "Looper stop failed", t);
    	            }
    	            mainLooper=null;
    	        }
    			if (getAppContext() != null) {
    				LocationManager lm = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
    				lm.removeUpdates(this);
    			}
    			isRegisteredAsListener = false;
    		}
    		catch(Throwable e)
    		{
    			// The flag is cleared even on failure, so the next getLocation registers again.
    			isRegisteredAsListener = false;
    		}
    	}
    }

    public boolean isActive() {
        return isRegisteredAsListener;
    }

    @Override
	public void finalize() throws Throwable {
    	if (isRegisteredAsListener) {
    		unregisterLocationListener();
    	}
		super.finalize();
	}
    
    private Context getAppContext()
    {
    	return appContext;
    }

    private synchronized void refreshLocationListener() {
    	if(!isRegisteredAsListener) {
    		// we weren't listening yet, register and setup the inactivity detection timer
    		registerLocationListener();
    	} else {
    		// we are already listening, just refresh the last-access time
    		lastUsageTime = System.currentTimeMillis();
    		// if no timer task is running, setup a new one
    		if(currentTimerTask == null) {
    			setupTimerTask();
    		}
    	}
    }

     @Override
    public void onLocationChanged(Location location) {
    	updateLocationObject(location);
    }

     
     private void updateLocationObject(Location l)
     {
         boolean hasChanged=false;
         Coordinates current = lastKnownLocation;

         // The first fix always notifies. Later fixes notify only when latitude or longitude
         // differs. Each change publishes a new Coordinates object.
         if(current == null)
         {
             hasChanged=true;
         }
         else if(current.getLatitude() != l.getLatitude() || current.getLongitude() != l.getLongitude())
         {
             hasChanged=true;
         }
         // if coordinates have changed, notify all the listeners
         if(hasChanged)
         {
             Coordinates updated = new Coordinates();
             updated.setLatitude(l.getLatitude());
             updated.setLongitude(l.getLongitude());
             lastKnownLocation = updated;
             notifyListeners(updated);
         }
     }
     
     private void notifyListeners(Coordinates newLocation)
     {
         for(LocationChangeListener listener:listeners)
         {
             listener.onLocationChanged(newLocation);    
         }
     }

     @Override
    public void onProviderDisabled(String provider) {
        // Listeners hear null only if a location was known. Listening then stops until the next
        // getLocation.
        if(lastKnownLocation != null) {
            notifyListeners(null);
        }
        lastKnownLocation = null;
        unregisterLocationListener();
    }

    @Override
    public void onProviderEnabled(String arg0) {
        // do nothing
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        // do nothing

    }

    public Coordinates getLocation() {
        // refresh the listener as we're accessing the location
        refreshLocationListener();
        // May be null before any fix or after the provider is disabled.
        return lastKnownLocation;
    }

    // location listener list
    private List<LocationChangeListener> listeners;

    //interface for listening to location change
    public interface LocationChangeListener {
        void onLocationChanged(Coordinates newLocation);
    }

    public void registerLocationChangeListener( LocationChangeListener listener)
    {
        listeners.add(listener);
    }
    
    public void unRegisterLocationChangeListener( LocationChangeListener listener)
    {
        listeners.remove(listener);
    }
    public void clearListener(){
        listeners.clear();
    }
    
    //Runs its own looper so location updates are delivered on this thread
    class LooperThread extends Thread{
        public Handler mHandler;
        public String providerName;
        public LocationManager lm;
        
        public void run(){
            try
            {
            	Looper.prepare();
            	mHandler=new Handler();
                mainLooper=Looper.myLooper();

                try
                {
                   // At most one update per 60000 ms and per 100 m of movement, delivered on this
                   // thread's looper.
                   lm.requestLocationUpdates(providerName, 60000, 100.0f,
                		   MSTRLocationManager.getInstance(), mainLooper);
                }
                catch(Throwable t)
                {
                	// With the flag cleared, setupTimerTask schedules nothing.
                	isRegisteredAsListener = false;
                }
                providerName = null;
                lm = null;
                // The timer is armed only after the request, from this thread.
                setupTimerTask();
                Looper.loop();
            }
            catch (Throwable t)
            {
            	Log.w("LocationManager", "Looper stopped", t);
            }
        }
    }
}
