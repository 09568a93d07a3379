/*
 * Runs a background reconcile pass over every configured server and project, then asks the server
 * to preload subscriptions and live reports for offline use. Static entry points start the pass,
 * schedule or cancel the repeating background-sync alarm, and record whether the shared transport
 * should be torn down afterwards. For each intent, the worker first runs a counting pass that
 * sizes a progress notification. A second pass then opens a session per project. With it, the pass
 * refreshes project settings, compares local live caches against server update times and deletes
 * stale ones, optionally submits offline transactions, and requests the preloads. Static fields
 * carry the running flag, the destroy request and the progress counters between these callers and
 * the worker thread. Registered listeners hear when a pass ends.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.LiveCacheInfo;
import com.ralrerix.android.model.config.BackgroundSyncSettings;
import com.ralrerix.android.model.config.CustomHomeScreenSettings;
import com.ralrerix.android.model.config.HomeScreenButtonSettings;
import com.ralrerix.android.model.config.HomeScreenSupportObject;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileHomeScreenSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.websdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * IntentService delivers intents one at a time on a single worker thread, so onHandleIntent and
 * everything it calls run serially off the main thread. The static fields are how other threads
 * see and steer a run.
 */
public class ReconcilerService extends IntentService {
	
	/**
	 * Extra set only by getBGPendingIntent, so it marks runs fired by the background-sync alarm;
	 * only those runs are held back by the charge-only and Wi-Fi-only settings.
	 */
	private static final String EXTRA_DATA_NAME_BACKGROUND_SYNC = "com.ralrerix.android.webapp.BackgroundSync";
	/**
	 * Intent extra holding RECONCILE_ALL or RECONCILE_SUBSCRIPTIONS; a missing extra means
	 * RECONCILE_ALL.
	 */
	public static final String SCOPE_TAG = "reconcileScope";
	/**
	 * Optional intent extra with a link that is opened in MstrStartupActivity after the reconcile
	 * part finishes.
	 */
	public static final String TARGET_SUBSCRIPTION = "targetSubscription";
	
	/**
	 * RECONCILE_ALL refreshes settings, reconciles caches and preloads live reports;
	 * RECONCILE_SUBSCRIPTIONS skips those steps and still requests the subscription preload. Both
	 * scopes request the subscription preload, the first only when preload decides subscriptions
	 * are wanted.
	 */
	public static final int RECONCILE_ALL = 1;
	public static final int RECONCILE_SUBSCRIPTIONS = 2;
	private int reconcileScope = RECONCILE_ALL;
	
	private static final String TAG = "ReconcilerService";
	
	private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;
	
	/**
	 * Separate ids let the ongoing progress notification be cancelled without removing the
	 * new-subscriptions notification posted afterwards.
	 */
	private static final int NOTIFICATION_ID_ONGOING = 1;
	private static final int NOTIFICATION_ID_SUBS = 2;
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_PRELOAD = false;
	
	/**
	 * Keys inside the per-project JSON built by getPreloadInfo and read back by preload and
	 * getPreloadItems.
	 */
	private static final String PRELOAD_SUBSCRIPTIONS = "pls";
	private static final String PRELOAD_UNITS = "plus";
	private static final boolean DEBUG_PROGRESS = false;
	
	public interface ReconcileListener {
		void onReconcileEnd();
	}
	
	/**
	 * Set by startService before the service starts and cleared on every exit path of
	 * onHandleIntent; while true, further startService calls do nothing.
	 */
	private static Boolean isRunning = false;
	/**
	 * Raised by isControllerInUse when the app closes during a run with background sync off; the
	 * end of onHandleIntent then destroys the transport.
	 */
	private static Boolean shouldDestroy = false;
	private static final Object shouldDestroyLock = new Object();
	private boolean isBackgroundSync;
	private MstrApplication mApp;
	private ConnectivityManager mConnectivityMgr;
	private NotificationManager mNotificationMgr;
	private MobileConfig mConfig;
	
	protected HttpBinaryRequestTransport transport;
	
	/**
	 * Progress state is static so the static updateNotificationProgress can reach it from the
	 * transport's download code; a null builder means no progress notification is showing.
	 */
	private static NotificationCompat.Builder ongoingNotificationBuilder;
	private static int lastPercentage;
	private static int lastTotalPercentage;
	private static int totalFiles;
	private static int currentFileCount;
	/**
	 * Filled during the counting pass by preload and read by updateProgressAsComplete for the
	 * summary notification.
	 */
	private int totalUnreadSubscriptionCount;

	private List<String> newSubscriptionsList;
	
	/**
	 * Weak references keep a registered listener from holding its owner in memory; add and remove
	 * build a new list and drop cleared references on the way.
	 */
	private static ArrayList<WeakReference<ReconcileListener>> reconcileListeners = new ArrayList<WeakReference<ReconcileListener>>();
	
	/**
	 * Server URLs listed here are skipped by the counting pass, the reconcile pass and
	 * addProjectsConfig; a weak-keyed synchronized map so it can be cleared from the observer
	 * thread.
	 */
	private static Map<String, String> clientCertDisabled = Collections.synchronizedMap(new WeakHashMap<String, String>());
	static {
		// Registered once when the class loads, so a new or deleted device certificate clears the
		// blocked-server list for every later run.
		SecureClientHelper.SecureClientObserver secureClientObserver = new SecureClientHelper.SecureClientObserver()
	        {
	            @Override
	            public void update(SecureClientHelper.SecureClientEvent evt)
	            {
	                switch (evt)
	                {
	                    case DEVICE_CERTIFICATE_NEW:
	                    case DEVICE_CERTIFICATE_DELETED:
							try
							{
								clientCertDisabled.clear();
							} catch (Exception ex)
							{
			                    Log.e(TAG, ex.getMessage(), ex);
							}
	                        break;

	                    default:
	                        break;
	                }
	            }
	        }; 
		SecureClientHelper.getInstance().addObserver(secureClientObserver);
	}


	/**
	 * The name is given to the IntentService worker thread.
	 */
	public ReconcilerService() {
		super("Reconciler");
	}
	
	/**
	 * The connectivity and notification managers are cached here for isWifi and the notification
	 * calls made during onHandleIntent.
	 */
	public void onCreate() {
		super.onCreate();
		
		mConnectivityMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mApp = (MstrApplication)getApplication();
		
		logDebug("Reconciler.onCreate this=" + this);		

	}
	
	public void onDestroy() {
		super.onDestroy();
		logDebug("Reconciler.onDestroy");
	}
	
	private static void logDebug(String output) {
		if (DEBUG) {
			Log.d(TAG, output);
		}
	}
	
	private static void logDebugProgress(String output) {
		if (DEBUG_PROGRESS) {
			Log.d(TAG, output);
		}
	}

	/**
	 * Starts a reconcile only if none is running and a context is given. The flag is set before
	 * the service starts, so repeated calls in quick succession queue only one intent.
	 */
	public static void startService(Context context, int reconcileScope) {
		logDebug("StartService: isRunning=" + isRunning);
		
		synchronized (isRunning) {
			if (!isRunning && context != null) {
				isRunning = true;
				
				Intent newIntent = new Intent(context, ReconcilerService.class);
				newIntent.putExtra(SCOPE_TAG, reconcileScope);
				context.startService(newIntent);
			}
		}
		
	}

	/**
	 * Returns true when background sync is enabled, or when a run is active and the caller is not
	 * clearing on close. In that second case it also sets shouldDestroy so the run destroys the
	 * transport when it ends. Example: sync off, clear-on-close false, running → shouldDestroy
	 * true, returns true; sync off and idle → shouldDestroy false, returns false.
	 */
	public static boolean isControllerInUse(boolean isClearOnClose) {
		boolean isBGEnabled = MstrApplication.getInstance().getConfigObject().isBackgroundSyncEnabled();
		
		synchronized(shouldDestroyLock) {
			shouldDestroy = !isBGEnabled && !isClearOnClose && isRunning;
			return isBGEnabled || shouldDestroy;
		}
	}

	/**
	 * Cancels a pending destroy request so the transport survives the end of the current run.
	 */
	public static void keepBackgroundTransport() {
		synchronized(shouldDestroyLock) {
			shouldDestroy = false;
		}
	}

	/**
	 * Clears any destroy request, then cancels the repeating alarm. getBGPendingIntent rebuilds a
	 * PendingIntent that matches the one passed to setRepeating, which is what AlarmManager.cancel
	 * needs to find it.
	 */
	public static void bringToForeground(MstrApplication application) {
		
		keepBackgroundTransport();
		
		if ( application.getConfigObject().isBackgroundSyncEnabled() ) {
			PendingIntent intent = getBGPendingIntent(application);
			if ( intent != null) {
				AlarmManager alarmManager = (AlarmManager) application.getSystemService(ALARM_SERVICE);
				alarmManager.cancel(intent);
			}
		}
	}
	
	/**
	 * Schedules the repeating background-sync alarm when sync is enabled, using an interval given
	 * in hours. Example: an interval of 4 gives 60000 × 60 × 4 = 14,400,000 ms, first firing four
	 * hours from now. With an interval of 24 the first firing is pinned to a time of day instead.
	 */
	public static void pushToBackground(MstrApplication application) {
		BackgroundSyncSettings bss = application.getConfigObject().getGeneralSettingsObj().getBackgroundSyncSettings();
		if (bss.isEnabled()) {
			long alarmInterval = MILLISECONDS_PER_MINUTE * 60 * bss.getUpdateInterval();
			AlarmManager mgr = (AlarmManager) application.getSystemService(ALARM_SERVICE);
			PendingIntent svc = getBGPendingIntent(application);
			long timerTime;
			
			if ( bss.getUpdateInterval() == 24 ) {
				Calendar startOfDay = Calendar.getInstance();
				
				startOfDay.set (Calendar.HOUR_OF_DAY, 0);
				startOfDay.set (Calendar.MINUTE, 0);
				startOfDay.set (Calendar.SECOND, 0);
				startOfDay.set (Calendar.MILLISECOND, 0);
				long timeOfDay = bss.getTimeOfDay();
				// Values under one minute are read as minutes since midnight and scaled to
				// milliseconds. Example: 510 becomes 30,600,000 ms, i.e. 08:30. Larger values are
				// already milliseconds.
				if (timeOfDay < MILLISECONDS_PER_MINUTE) {
					timeOfDay *= MILLISECONDS_PER_MINUTE;
				}
				// If today's slot is now or already past, the first alarm moves to the same time
				// tomorrow.
				if (startOfDay.getTimeInMillis() + timeOfDay <= System.currentTimeMillis()) {
					startOfDay.add(Calendar.DAY_OF_MONTH, 1);
				}
				timerTime = startOfDay.getTimeInMillis() + timeOfDay;
			}
			else {
				timerTime = System.currentTimeMillis() + alarmInterval;
			}
			
			logDebug("Setting timer for " + new Date(timerTime));
			// RTC_WAKEUP fires at wall-clock time and wakes the device; later firings repeat at
			// alarmInterval from the first.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, timerTime, alarmInterval, svc);
		}
	}
	
	/**
	 * Turns the percentage of the file being downloaded into overall progress across totalFiles. A
	 * drop in percentage, or a previous value of 100, means a new file started. The total is
	 * currentFileCount × 100 + percentage against a maximum of totalFiles × 100. Example:
	 * totalFiles 3, last 80, now 10 → file count 1, total 110 of 300. Only strictly larger totals
	 * are posted, so repeated or smaller values cause no notification update.
	 */
	public static void updateNotificationProgress (Context context, int currentFilePercentage) {
		
		logDebugProgress(String.format("%03d:%03d::%d", currentFilePercentage, currentFileCount, lastTotalPercentage));
		
		if (ongoingNotificationBuilder != null) {
			if( lastPercentage > currentFilePercentage || lastPercentage == 100) {
				currentFileCount++;
			}
			lastPercentage = currentFilePercentage;

			int currentTotalPercentage = currentFileCount * 100 + currentFilePercentage;
			
			if (currentTotalPercentage > lastTotalPercentage) {
				lastTotalPercentage = currentTotalPercentage;
				
				NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
				mNotificationMgr.notify(NOTIFICATION_ID_ONGOING, ongoingNotificationBuilder.setProgress(totalFiles * 100, currentTotalPercentage, false).build());
			}
		}
	}

	
	
	/**
	 * Order matters: bail out if config is not loaded, check power and network for alarm runs,
	 * post the foreground notification, reconcile, then open any target link and decide on
	 * transport teardown.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		logDebug("Reconciler.onHandleIntent");
		logDebug(String.format("Charging = %s Wifi = %s", String.valueOf(isCharging()), String.valueOf(isWifi())));
		
		mApp = (MstrApplication)getApplication();
		mConfig = mApp.getConfigObject();
		
		// Check application is initialized
		if ( mConfig == null || mConfig.getGeneralSettingsObj() == null ) {
			// Every early return must clear isRunning, or startService would refuse all later
			// runs.
			isRunning = false;
			return;
		}
		
		BackgroundSyncSettings bss = mConfig.getGeneralSettingsObj().getBackgroundSyncSettings();
		
		transport = mApp.getBinaryTransport();
		// Without a live transport the reconcile is skipped, but the target link and the teardown
		// check below still run.
		if ( transport != null && !transport.isControllerDestroyed() ) {
			reconcileScope = intent.getIntExtra(SCOPE_TAG, RECONCILE_ALL);
			isBackgroundSync = intent.getBooleanExtra(EXTRA_DATA_NAME_BACKGROUND_SYNC, false);
			
			// Check charging and WiFi requirement
			if (isBackgroundSync && ((bss.isChargeOnly() && !isCharging()) || (bss.isWiFiOnly() && !isWifi()))) {
				// Alarm runs that miss the charging or Wi-Fi requirement end here without
				// contacting any server.
				isRunning = false;
				return;
			}
			
			// Besides building the notification, this resets the counters and runs the whole
			// counting pass. It returns null when nothing is to be downloaded, and then the
			// service stays in the background.
			Notification notification = getDownloadNotification();
			if (notification != null) {
				// Foreground state keeps the process at a high priority for the length of the
				// synchronous reconcile below.
				startForeground(NOTIFICATION_ID_ONGOING, notification);
				mNotificationMgr.notify(NOTIFICATION_ID_ONGOING, notification);
			}
			reconcile();
			if (notification != null) {
				// false leaves notifications in place; updateProgressAsComplete inside reconcile
				// handles cancelling the progress one and posting the summary.
				stopForeground(false);
			}
		}

		String subscriptionLink = intent.getStringExtra(TARGET_SUBSCRIPTION);
		if (subscriptionLink != null) {
			Intent startIntent = new Intent(this, MstrStartupActivity.class);
			startIntent.setData(Uri.parse(subscriptionLink));
			// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK starts it
			// in a fresh task.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(startIntent);
		}
		
		
		// isRunning is cleared before the teardown check, so a startService call from here on can
		// begin a new run.
		isRunning = false;
		synchronized (shouldDestroyLock) {
			// Teardown needs both a close request made during the run and background sync being
			// off at the end of the run.
			if(shouldDestroy && !bss.isEnabled()) {
				destroyTransport();
			}
		}
		logDebug("Reconciler.onHandleIntent finished this=" + this);

	}

	/**
	 * Asks the transport to destroy its controller and clears the pending request, so it happens
	 * at most once per request.
	 */
	protected void destroyTransport() {
		if (transport != null) {
			transport.destroyController();
		}
		shouldDestroy = false;
	}

	/**
	 * The binder carries no methods, so binding gives a client a connection only.
	 */
	private final IBinder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder ;
	}
	
	private class LocalBinder extends Binder {
	}
	
	/**
	 * Registering a null receiver for the sticky battery broadcast returns the last battery intent
	 * without keeping a registration. Any nonzero EXTRA_PLUGGED value counts as charging.
	 */
	private boolean isCharging() {
		IntentFilter batteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStateIntent = registerReceiver(null, batteryChanged);
		boolean isCharging = false;
		
		if (batteryStateIntent != null) {
			int batteryState = batteryStateIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			
			isCharging = batteryState > 0;
		}
		
		return isCharging;
	}
	

	/**
	 * Requires a connected Wi-Fi network and the application reporting itself online.
	 */
	private boolean isWifi() {
		NetworkInfo wifi = mConnectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (
			wifi != null && 
			wifi.getState() == NetworkInfo.State.CONNECTED &&
			MstrApplication.getInstance().isAppOnline()
			);
	}

	/**
	 * Request code 0, the same component and the same extra each time produce matching
	 * PendingIntents. pushToBackground and bringToForeground therefore address one alarm, and
	 * FLAG_UPDATE_CURRENT reuses the existing one.
	 */
	private static PendingIntent getBGPendingIntent(Context context) {
		Intent intent = new Intent(context, ReconcilerService.class);
		intent.putExtra(EXTRA_DATA_NAME_BACKGROUND_SYNC, true);
		PendingIntent svc = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return svc;
	}
	
	
	/**
	 * Resets the per-run counters and subscription list before counting, because getFileCount
	 * fills them through preload's counting branch.
	 */
	@SuppressWarnings("deprecation")
	private Notification getDownloadNotification() {
		Notification notification = null;
		
		totalUnreadSubscriptionCount = 0;
		currentFileCount = 0;
		newSubscriptionsList = new ArrayList<String>();
		
		totalFiles = getFileCount();
		// There is no any file to download now
		if (totalFiles == 0) {
			return notification;
		}
		
		logDebug("Showing download notification for " + totalFiles + " files");
		
		ongoingNotificationBuilder =  new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.mstr_notification_icon)
			.setContentTitle(getText(R.string.bs_progress_title))
			.setContentIntent(getNotificationIntent(this, false))
			.setProgress(totalFiles * 100, 0, false)
			.setOngoing(true);
		
		notification = ongoingNotificationBuilder.build();

		return notification;
	}

	/**
	 * Builds a tap target from the application's main intent; the subscription variant adds an
	 * external URL extra to the intent.
	 */
	private PendingIntent getNotificationIntent(Context context, boolean isSubscription) {
		Intent intent = mApp.getMainIntent(context);
		
		if (isSubscription) {
			intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", "mstr://?evt=3997");
		}
		
		// FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent. The subscription
		// notification uses its own request code, so the progress notification does not replace
		// its tap target.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, isSubscription ? NOTIFICATION_ID_SUBS : 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	/**
	 * Counting pass: calls reconcileProject with isCounting true for every project of each
	 * reachable server not blocked by a client-certificate problem, summing the files each would
	 * download. It also fills newSubscriptionsList and the unread total as a side effect.
	 */
	private int getFileCount() {
		logDebug("Estimating file count");
		int fileCount = 0;

		// get preload units info
		JSONObject preloadInfo = getPreloadInfo(mConfig); 

		MobileServerSettings[] mobileServers = mConfig.getConnectivitySettingsObj().getServerList();
		if ( mobileServers != null ) {
			for ( MobileServerSettings server : mobileServers ) {
				try {
					final String serverUrl = server.getServerUrl(false);
					MobileProjectSettings[] projects = server.getProjects();
					
					if ( projects == null || projects.length <= 0 ) {
						continue;
					}
					
					// Check if client cert issue exists before
					if ( !clientCertDisabled.containsKey(serverUrl) ) {
						// Check the connectivity
					    if (!RequestHelper.canConnectToWebServer(mApp, server)) {
					        continue;
					    }
					} else {
						continue;
					}
					

					for ( MobileProjectSettings project : projects ) {
							logDebug("getting files for project: " + project.getName());
							// The project's preload info may be absent from the map;
							// reconcileProject and preload accept null.
							fileCount += reconcileProject (server, serverUrl, project, preloadInfo.optJSONObject(project.getID()), true);
					}
				} catch (Exception ex) {
					// servers that fail are left out of the count
				}
			}
		}
		
		return fileCount;
	}
	
	/**
	 * On a custom home screen, smartphones show the notification only if some button's action has
	 * the reports supporting-object type; tablets follow the "vw.rpt" format setting. Other
	 * home-screen types always show it.
	 */
	private boolean needToShowSubscriptionNotification() {
		// Default related to display setting for smartphones.
		boolean showSubscriptionNotification = true;
		
		MobileHomeScreenSettings hss = mApp.getConfigObject().getHomescreenSettings(); 
		if (hss.getType() == MobileHomeScreenSettings.HOMESCREEN_TYPE_CUSTOM) {
			if (!mApp.isTablet()) {
				// Checking smartphones
				CustomHomeScreenSettings customSettings = hss.getCustomSettings();
				List<HomeScreenButtonSettings> buttons = customSettings.getButtons();
				int index = 0;
				for (HomeScreenButtonSettings button : buttons) {
					HomeScreenSupportObject action = button.getAction();
					// subscription object type
					if (action.getSupportingObjectType().getValue().intValue() == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_REPORTS) {
						break;
					}
					index++;
				}
				// index reaches the list size only when no button has the reports supporting type,
				// including when there are no buttons. In that case the notification is
				// suppressed.
				if (index == buttons.size()) {
					showSubscriptionNotification = false;
				}
			} else {
				// Checking tablet
				boolean showReports = hss.getCustomSettings().getFormatSettings().getBooleanSetting("vw.rpt").getValue();
				showSubscriptionNotification = showReports;
			}
		}
		
		return showSubscriptionNotification;
	}
	
	/**
	 * Ends the progress display and, when the counting pass found new subscriptions, posts one
	 * summary notification listing their names. It then resets the static counters so the next run
	 * starts from zero.
	 */
	@SuppressWarnings("deprecation")
	private void updateProgressAsComplete() {
		mNotificationMgr.cancel(NOTIFICATION_ID_ONGOING);
		ongoingNotificationBuilder = null;
		
		if ( newSubscriptionsList != null ) {
			int newSubscriptionsCount = newSubscriptionsList.size();
	
			if ( newSubscriptionsCount > 0 )
			{
				CharSequence contentTitle;
				// One subscription uses a fixed title; more put the count into a formatted title.
				if ( newSubscriptionsCount == 1 )
				{
					contentTitle = getText(R.string.SUBSCRIPTION_TITLE);
				}
				else
				{
					contentTitle = String.format(getString(R.string.MULTI_SUBSCRIPTIONS_TITLE), newSubscriptionsCount);				
				}
	
				// The "##" placeholder in the resource string is replaced with the unread total
				// gathered during counting.
				String contentInfo = String.valueOf(getString(R.string.msg_unread_count).replace("##", String.valueOf(totalUnreadSubscriptionCount)));
			
				CharSequence contentText = getText(R.string.bs_subscription_text);			
	
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(contentTitle);
				inboxStyle.setSummaryText(contentText);
				
				for (String name: newSubscriptionsList) {
					inboxStyle.addLine(name);
				}
	
				// Auto-cancel removes the summary when tapped; its tap target uses the
				// subscription request code so it is not replaced by the progress intent.
				NotificationCompat.Builder s = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.mstr_notification_icon)
					.setContentTitle(contentTitle)
					.setContentInfo(contentInfo)
					.setContentText(contentText)
					.setContentIntent(getNotificationIntent(this, true))
					.setAutoCancel(true)
					.setStyle(inboxStyle);
				
				mNotificationMgr.notify(NOTIFICATION_ID_SUBS, s.build());
			}
		}
		
		lastPercentage = 0;
		lastTotalPercentage = 0;
		totalUnreadSubscriptionCount = 0;
		totalFiles = 0;
		currentFileCount = 0;
	}

	/**
	 * Working pass over the same servers and projects as the counting pass, this time with
	 * isCounting false so requests actually download.
	 */
	private void reconcile() {
		try {
			logDebug("Reconciler.reconcile start this=" + this);
			JSONObject preloadInfo = getPreloadInfo(mConfig); 
			
			MobileServerSettings[] mobileServers = mConfig.getConnectivitySettingsObj().getServerList();
			if ( mobileServers != null ) {
	
				for ( MobileServerSettings server : mobileServers ) {
							final String serverUrl = server.getServerUrl(false);
					MobileProjectSettings[] projects = server.getProjects();
					
					if ( projects == null || projects.length <= 0 ) {
						continue;
						}
					
					// Check the connectivity
				if ( !RequestHelper.canConnectToWebServer(mApp, server) ) {
					Log.d(TAG, "Skipping web server " + server.getName() + ": no credentials to connect");
					continue;
				}

					int jSize = projects.length;
					for ( int j = 0; j < jSize; j++) {
						// skip projects of a server with a client cert issue
						if ( !clientCertDisabled.containsKey(serverUrl) ) {
						MobileProjectSettings project = projects[j];
							// Projects that CredentialsHelper reports as needing credentials are
							// skipped before any session request.
							if (CredentialsHelper.projectNeedsCredentials(
									project, server)) {
								continue;
							}
							try {
								logDebug("reconciling files for project: " + project.getName());
								reconcileProject (server, serverUrl, project, preloadInfo.optJSONObject(project.getID()), false);
							} catch (Exception ex) {
								Log.e(TAG, "Exception during project reconciliation", ex);
							}
						}
					}
				}
			}
			// Only reached when the server loop finishes; an exception escaping it skips the
			// summary and goes to the catch.
			updateProgressAsComplete();
			logDebug("Reconciler.reconcile ended this=" + this);
		} catch (Exception ex) {
			Log.e(TAG, "Exception during reconcile", ex);
		} finally {
			// In finally so listeners are told the run ended even after a failure; they are called
			// on this worker thread.
			notifyReconcileEnd();
		}
	}

	/**
	 * Gets a session for the project, then, in full scope on the working pass, refreshes settings,
	 * reconciles caches and may submit offline transactions, and finally calls preload. The
	 * session, settings and transaction calls report through callbacks, so one semaphore starting
	 * at zero is released once per callback and acquired once per call to wait for each in turn.
	 * Returns the file count from preload, or 0 when no session is obtained or a step fails.
	 */
	protected int reconcileProject(MobileServerSettings server, String serverUrl, 
	        MobileProjectSettings project, JSONObject preloadInfo, boolean isCounting) 
				throws Exception{
			
	 	// get session state
		final HashMap<String, String> map = new HashMap<String, String>();
		final Semaphore waitObject = new Semaphore(0);
		// prompt for login only if there are live units to preload for this project
		boolean shouldPromptUserIfLoginFailed = preloadInfo != null && preloadInfo.has(PRELOAD_UNITS) && preloadInfo.optJSONObject(PRELOAD_UNITS).length() > 0;
		// Offline, no session is requested, so the method returns 0 without contacting the server.
		if (mApp.isAppOnline()) {
		    SessionManager.getInstance().getSession(project, null, new SessionManager.GetSessionInfoCallback() {
		        @Override
		        public void returnResponse(Map response) {
		            String sessionState = (String)response.get("sessionState"); 
		            if (sessionState != null && sessionState.length() > 0)
		                map.put("session", sessionState);
		            waitObject.release();
		        }
		    }, shouldPromptUserIfLoginFailed);
		    // Blocks the worker thread until the session callback releases the permit.
		    waitObject.acquire();
		}

		String sessionState = map.get("session");
		// Without a session state nothing else can be sent for this project.
		if ( sessionState == null || sessionState.length() <= 0) {
			return 0;
		}

	

		String pid = project.getID();
		try {
			// Settings refresh, cache reconciliation and offline transactions run only in full
			// scope and never during the counting pass.
			if ( reconcileScope == RECONCILE_ALL && !isCounting ) {
				// 1 reconcile caches and offline transactions
				// Ensure project settings are up to date.
					RequestHelper.getProjectSettings(mApp, project, false, new RequestTransport.Callback() {
						@Override
						public void reportProgress(int progressRate) {
							
						}

						@Override
						public void returnResponse(String result, boolean success) {
							waitObject.release();
						}
					});
					// Waits for the settings response before reconciling caches; the result itself
					// is not inspected.
					waitObject.acquire();
				reconcileCaches(serverUrl, sessionState, pid);
				// submit offline transactions only when running as background sync
				if (isBackgroundSync) {
						RequestHelper.submitOfflineTransaction(mApp, pid, new RequestTransport.Callback() {
                            @Override
                            public void returnResponse(String result, boolean success) {
                                waitObject.release();
                            }

                            @Override
                            public void reportProgress(int progressRate) {
                            }
                        });
                        waitObject.acquire();
				}
			}
			
			// 2. preload files per config and return file count if requested
			return preload(project, serverUrl, sessionState, pid, preloadInfo, isCounting);
			
		} catch (Exception ex) {
			// Any failure after the session is obtained counts as zero files for this project.
			Log.e(TAG, "Exception during project reconciliation", ex);
			return 0;
		}		
	}
	
	/**
	 * Builds a map from project id to {"pls": boolean, "plus": {did: unit}}. Every project on an
	 * unblocked server starts with "pls" true; home-screen units then add live units per project.
	 * A JSON error is logged and the map built so far is returned. Example: a custom button whose
	 * "act" holds an "rs" with "pcc" true and pid P adds that unit under P's "plus".
	 */
	protected JSONObject getPreloadInfo(MobileConfig config) {

		JSONObject res = new JSONObject();
		
		try {
			JSONObject gnl = config.getJson().getJSONObject("gnl");
			
			// this value is not used now
			boolean plc =  (gnl.optInt("plc", 0) == 1);
					
			JSONObject hsc = config.getJson().getJSONObject("hsc");
			int tp = hsc.getInt("tp");
			
			// Baseline: every project of an unblocked server gets "pls" true before home-screen
			// units are added.
			addProjectsConfig (res, true);
			
			// A custom home screen walks the custom buttons and skips any "act" that is not an
			// object. A result-set one walks "sobs" under "rs". A folder one reads hsc itself.
			// Other types keep only the per-project baseline.
			switch (tp) {
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_CUSTOM: {
				JSONArray btns = hsc.getJSONObject("cst").getJSONArray("btns");
				int size = btns.length();
				for (int i=0; i<size; i++) {
					JSONObject btn = btns.getJSONObject(i);
					Object actOb = btn.get("act");
					if (actOb instanceof JSONObject) {
						JSONObject act = (JSONObject)actOb; 
						handleConfigUnit(res, act, plc);						
					}
				}
				
				break;
			}
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET:  {
				JSONObject rs = hsc.getJSONObject("rs");
				JSONArray sobs = rs.optJSONArray("sobs");
				if (sobs != null) {
					int iSize = sobs.length();
					for (int i=0; i<iSize ; i++) {
						JSONObject sob = sobs.getJSONObject(i);
						handleConfigUnit(res, sob, plc);
					}
				}
				break;
			}
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_FOLDER:  {
				handleConfigUnit(res, hsc, plc);
				break;
			}
			}
						
		} catch (JSONException ex) {
			Log.e(TAG, "Wrong config JSON format. \n" + ex.getMessage());
		}
	
		return res;
	}

	/**
	 * Marks each project of every server not in clientCertDisabled with the given subscription
	 * flag. Errors for one server are ignored so the others are still added.
	 */
	private void addProjectsConfig(JSONObject res, boolean preloadSubscriptions) {
		MobileServerSettings[] mobileServers = mConfig.getConnectivitySettingsObj().getServerList();
		if ( mobileServers != null ) {
			for ( MobileServerSettings server : mobileServers ) {
				try {
					final String serverUrl = server.getServerUrl(false);
					MobileProjectSettings[] projects = server.getProjects();
					
					if ( projects == null || projects.length <= 0 ) {
						continue;
					}
					
					// Check if client cert issue exists before
					if ( !clientCertDisabled.containsKey(serverUrl) ) {
						for ( MobileProjectSettings project : projects ) {
							getOrCreateObject(res, project.getID()).put(PRELOAD_SUBSCRIPTIONS, preloadSubscriptions);
						}
					}

				} catch (Exception ex) {
				}
			}
		}
		
	}

	/**
	 * Looks for "fd" and "rs" sub-objects. A "pcf" under "rs" is always added as a live unit
	 * without the subscription flag.
	 */
	private void handleConfigUnit(JSONObject res,
			JSONObject configUnit, boolean plc) throws JSONException {
		JSONObject fd = configUnit.optJSONObject("fd");
		if (fd != null) {
			addPreloadUnit(res, fd, plc);
		}
		
		JSONObject rs = configUnit.optJSONObject("rs");
		
		if (rs != null) {
			addPreloadUnit(res, rs, plc);
			JSONObject pcf = rs.optJSONObject("pcf");
			if (pcf != null) {
				addPreloadUnit(res, pcf, true, false);
			}			
		}
			
	}

	/**
	 * Reads the "csp" and "pcc" flags, uses the "oi" child when present or the object itself, and
	 * adds the unit only when at least one flag is set.
	 */
	private void addPreloadUnit(JSONObject res,
			JSONObject obj, boolean plc) throws JSONException {
		boolean preloadSubscriptions = obj.optBoolean("csp", false);
		boolean preloadLive =  obj.optBoolean("pcc");
		
		JSONObject oi = obj.optJSONObject("oi");
		if (oi == null) {
			oi = obj;
		}
		
		if ((preloadLive || preloadSubscriptions) && 
				oi != null) {
			addPreloadUnit(res, oi, preloadLive, preloadSubscriptions);
		}
	}

	/**
	 * Units without a "pid" are dropped. "pls" is only ever set to true here, never cleared. Live
	 * units are stored under "plus" keyed by "did", so a later unit with the same "did" replaces
	 * the earlier one. A missing "did" throws JSONException to the caller.
	 */
	private void addPreloadUnit (JSONObject res, JSONObject oi, boolean preloadLive, boolean preloadSubscriptions) throws JSONException {
		String pid = oi.optString("pid", null);
		if (pid != null) {
			JSONObject proj = getOrCreateObject(res, pid);
			if (preloadSubscriptions) {
				proj.put(PRELOAD_SUBSCRIPTIONS, preloadSubscriptions);
			}
			if (preloadLive) {
				JSONObject objects = getOrCreateObject(proj, PRELOAD_UNITS);
				objects.put(oi.getString("did"), oi);
			}			
		}
	}


	/**
	 * Decides whether to request the subscription preload and the live-report preload for one
	 * project, and on the counting pass returns how many files they would download. The "plc"
	 * setting decides whether subscriptions are downloaded rather than only listed.
	 */
	protected int preload(MobileProjectSettings project, String serverUrl, String sessionState, String pid, JSONObject preloadInfo, boolean isCounting) throws Exception {
		logDebug("isCounting: " + isCounting);
		int fileCount = 0;
		
		boolean callPreloadSubscriptions = false;
		boolean preloadSubscriptions = false;
		
		JSONObject conf = mConfig.getJson();
		JSONObject hsc = conf.getJSONObject("hsc");
		
		int hscType = hsc.getInt("tp");
		JSONObject gnlJson = conf.getJSONObject("gnl"); 
		
		if (gnlJson != null) {
			if (gnlJson.optInt("plc", 0) == 1) {
				preloadSubscriptions = true;
			} else {
				preloadSubscriptions = false;
			}
		}



		// The default home screen, or a custom one with reports shown, always requests
		// subscriptions. Otherwise the project's "pls" flag decides.
		if (hscType == MobileHomeScreenSettings.HOMESCREEN_TYPE_DEFAULT || (
			hscType == MobileHomeScreenSettings.HOMESCREEN_TYPE_CUSTOM &&
			hsc.getJSONObject("cst").getJSONObject("fmt").getJSONObject("vw").getBoolean("rpt"))) {
			callPreloadSubscriptions = true;
			if (conf.getJSONObject("gnl").optInt("plc", 0) == 1) {
				preloadSubscriptions = true;
			} else {
				preloadSubscriptions = false;
			}
		}
		else { 
			if (preloadInfo != null && preloadInfo.optBoolean(PRELOAD_SUBSCRIPTIONS)) {
				callPreloadSubscriptions = true;
			}						
		}

		// Even when requested, subscriptions are asked for only if
		// needToShowSubscriptionNotification agrees.
		if (callPreloadSubscriptions
			&& needToShowSubscriptionNotification()) {
				callPreloadSubscriptions = true;
			} else {
				callPreloadSubscriptions = false;
			}
		
		if (reconcileScope == RECONCILE_ALL || reconcileScope == RECONCILE_SUBSCRIPTIONS) {
		} else {
			
		}
		
		// RECONCILE_SUBSCRIPTIONS requests the subscription preload even when the checks above
		// said no.
		if ((reconcileScope == RECONCILE_SUBSCRIPTIONS || callPreloadSubscriptions)) {
			PreloadResults counts = preloadSubscriptions(project, serverUrl, sessionState, pid, 
					(preloadSubscriptions && !isCounting));
			// Names and unread counts are collected on every counting call; files count only when
			// subscriptions will be downloaded.
			if (isCounting ) {
				newSubscriptionsList.addAll(counts.subscriptionNames);
				totalUnreadSubscriptionCount += counts.countUnread;
				if (preloadSubscriptions) {
					fileCount += counts.countToBeDownloaded;
				}
			}
		}
		
		// Live reports are preloaded only in full scope and only when the project has preload info
		// with at least one unit.
		if (reconcileScope == RECONCILE_ALL &&
			preloadInfo != null) {
			JSONArray pItems = getPreloadItems(serverUrl, sessionState, preloadInfo);
			if (pItems != null && pItems.length() > 0 ) {
				// The same item list is sent on both passes; only the working pass sets the
				// preload flag.
				PreloadResults count = preloadLiveReports(project, pItems, serverUrl, sessionState, pid, !isCounting);
				if (isCounting) {
					fileCount += count.countToBeDownloaded;
				}
			}
		}
		return fileCount;
	}

	/**
	 * Sends one synchronous "preloadSubscription" task for the project and converts the reply; a
	 * failed or empty reply gives zero counts and no names.
	 */
	private PreloadResults preloadSubscriptions(MobileProjectSettings project, String serverUrl, String sessionState, String pid, boolean preloadFlag) throws JSONException, InterruptedException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskId", "preloadSubscription");
		params.put("projectID", pid);
		params.put("sessionState", sessionState);
		params.put("hostUrl", serverUrl);
		params.put("preload", preloadFlag);
		params.put("imageNameSuffixForDPI", Utils.getImageNameSuffixForDPI());
		
		RequestTransport.Result r;
		try {
			r = RequestHelper.synchronousServerRequest(mApp, "preloadSubscription", params, project, true);
			
			PreloadResults ret = getPreloadCount(r);
			return ret;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Sends the deduplicated live-unit items in one synchronous request; the reply is parsed like
	 * the subscription one.
	 */
	private PreloadResults preloadLiveReports(MobileProjectSettings project, JSONArray items, String serverUrl, String sessionState, String pid, boolean preloadFlag) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskId", "preloadReport");
		params.put("projectID", pid);
		params.put("sessionState", sessionState);
		params.put("hostUrl", serverUrl);
		params.put("preload", preloadFlag);
		params.put("items", items);
		params.put("imageNameSuffixForDPI", Utils.getImageNameSuffixForDPI());
		RequestTransport.Result r;
		try {
			r = RequestHelper.synchronousServerRequest(mApp, "preloadLiveReports", params, project, true);
			return getPreloadCount(r);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Parses only a successful result with a body; anything else yields an all-zero
	 * PreloadResults.
	 */
	private PreloadResults getPreloadCount(RequestTransport.Result result) {
		PreloadResults ret;
		if (result != null && result.success &&
			result.response != null) {
			ret = new PreloadResults(result.response);
			logDebug("PreloadResults=" + result.response + " obj.count=" +
					ret.countToBeDownloaded + " obj.unread=" + ret.countUnread);
		} else {
			ret = new PreloadResults();
		}
		return ret;
	}

	/**
	 * Reduces each live unit to its "t", "st" and "did" fields and returns them as an array, or
	 * null when there are no units. A "did" already seen is skipped, so each report is sent once.
	 * Item order follows HashMap iteration.
	 */
	protected JSONArray getPreloadItems(String serverUrl,
			String sessionState, JSONObject preloadInfo) throws JSONException, UnsupportedEncodingException {
		JSONArray pItems = null;

		JSONObject preloadUnits = preloadInfo.optJSONObject(PRELOAD_UNITS);
		
		if (preloadUnits != null) {
			//Add all to report map, duplicate reports are skipped
			Map<String, JSONObject> reports = new HashMap<String, JSONObject>();
			Iterator<String> i = preloadUnits.keys();
			while(i.hasNext()) {
				JSONObject oi = preloadUnits.getJSONObject(i.next());
				
				int t = oi.getInt("t");
				
				String did = oi.getString("did");
				if (!reports.containsKey(did)) {
					//Add 3 critical items
					JSONObject item = new JSONObject();
				
					item.put("t", t);
					item.put("st", oi.getInt("st"));
					item.put("did", did);
					reports.put(did, item);					
				}
			}
			
			//Convert reports to JSONArray format
			if (reports.size() != 0) {
				pItems = new JSONArray();
				for (JSONObject item: reports.values()) {
					pItems.put(item);
				}
			}		
		}
		return pItems;
	}


	/**
	 * Sends a synchronous folder-browse request with blocking for additional authentication turned
	 * off. Returns the parsed JSON, or null when the request fails.
	 */
	protected JSONObject loadFolder(String folderId, String serverUrl,
			String sessionState) throws UnsupportedEncodingException, JSONException {
		JSONObject res = null;
		
		HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
		
		httpReq.addParam("taskId", "folderBrowse");
		httpReq.addParam("sessionState", sessionState);
		httpReq.addParam("styleName", "MojoFolderStyle");
		httpReq.addParam("objectType", "3,55");
		httpReq.addParam("dereferenceShortcuts", "true");
		httpReq.addParam("folderID", folderId);
		
		SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, this);
		synchronousHttpRequest.setEnableBlockForAdditionalAuth(false);
		String response = synchronousHttpRequest.execute();
		String json = null;
		if (synchronousHttpRequest.success()) {
			json = response;
		} else {
			Log.e(TAG, "Call to retrieve cache times FAILED!");
		}

		if (json != null) {
			res = new JSONObject(json);
		}

		return res;
	}


	/**
	 * Returns the child object under key, adding an empty one to host first if none exists, so
	 * callers can write into it directly.
	 */
	private static JSONObject getOrCreateObject (JSONObject host, String key) throws JSONException {
		JSONObject res = host.optJSONObject(key);
		if (res == null) {
			res = new JSONObject();
			host.put(key, res);
		}
		return res;
	}
	

	

	/**
	 * Holds one preload reply: files to download, unread count and new subscription names. The
	 * empty constructor leaves all zero with an empty list.
	 */
	private static class PreloadResults {
		private static String COUNT_KEY = "count";
		private static String UNREAD_KEY = "unread";
		private static String SUB_KEY = "newReports";
		private static String NAME_KEY = "n";

		private int countToBeDownloaded;
		private int countUnread;
		private List<String> subscriptionNames = new ArrayList<String>();
		
		private PreloadResults () {
			
		}
		
		/**
		 * Reads "count", "unread" and the "n" of each "newReports" entry. On a JSON error the
		 * fields read before it keep their values, e.g. counts stay set while the name list is
		 * partial.
		 */
		private PreloadResults (String countString) {
			try {
				JSONObject json = new JSONObject(countString);
				countToBeDownloaded = json.optInt(COUNT_KEY, 0);
				countUnread = json.optInt(UNREAD_KEY, 0);
				subscriptionNames = new ArrayList<String>();
				if (json.has(SUB_KEY)) {
					JSONArray array = json.getJSONArray(SUB_KEY);
					for (int i=0; i<array.length(); i++) {
						JSONObject sub = array.getJSONObject(i);
						subscriptionNames.add(sub.getString(NAME_KEY));
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "JSONException while parsing preload results", e);
			}
		}
	}

	/**
	 * Deletes local live caches for the project unless the server confirms they are current.
	 * Caches confirmed current are removed from the map by reconcileWithServer, and whatever
	 * remains is deleted. If no tuples could be built or the server call failed, nothing is
	 * confirmed and every cache is deleted.
	 */
	protected void reconcileCaches(String serverUrl,
			String sessionState, String pid)
			throws UnsupportedEncodingException, JSONException {
		
		if (sessionState != null && pid != null) {
			
			String cacheTimesXml = null;
		
			Map<String, LiveCacheInfo> cacheInfos = transport.getCacheInfoList(pid);
			if(cacheInfos.size() == 0) {
				logDebug("Project " + pid + " has no client caches.");
			}
			else {
				logDebug("Project " + pid + " has client caches.");
				
				String tuples = getCacheTuples(cacheInfos);
				if(tuples.length() == 0) {
					logDebug("Project " + pid + " has no tuples.");
				} else {
					logDebug("Project " + pid + " has tuples: " + tuples);
					
					cacheTimesXml = getServerTimes(serverUrl, sessionState, tuples);
					logDebug("Project " + pid + ". Cache times: " + cacheTimesXml);
				}
				
				if (cacheTimesXml != null) {
					try {
						reconcileWithServer(cacheTimesXml, cacheInfos);
					} catch (Exception ex) {
						// on a parse failure the caches still listed are deleted below
					}
					// An empty map after parsing means every cache was confirmed current, so there
					// is nothing to delete.
					if (cacheInfos.size() == 0) {
						logDebug("Project " + pid + ". All caches were retained.");
						return;
					}
				} 
				
				transport.removeLiveCaches(pid, cacheInfos.values());
			} 
		}
	}

	/**
	 * Streams the XML through ServerResponseHandler, which removes confirmed entries from
	 * cacheInfos in place. Returns whether at least one cache was kept.
	 */
	private boolean reconcileWithServer(String xml, Map<String, LiveCacheInfo> cacheInfos)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		StringReader sr = new StringReader(xml);
		BufferedReader br = new BufferedReader(sr);
		InputSource is = new InputSource(br);
		XMLReader reader = parser.getXMLReader();
		// never resolve external entities from the server response
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		ServerResponseHandler handler = new ServerResponseHandler(cacheInfos);
		reader.setContentHandler(handler);
		reader.parse(is);
		return handler.retained;
	}
	
	/**
	 * SAX handler whose only active callback is startElement; it mutates the shared map as
	 * elements arrive.
	 */
	private static class ServerResponseHandler implements ContentHandler 
	{
		boolean retained = false;
		Map<String, LiveCacheInfo> cacheInfos;
		
		ServerResponseHandler(Map<String, LiveCacheInfo> _cacheInfos)
		{
			cacheInfos = _cacheInfos;
		}
		
		public void startElement(String uri, String local, String qName,
				Attributes attrs) throws SAXException {
			// check that cache has not expired (or absent).
			if("ci".equals(qName) && attrs.getValue("en") == null) {
				
				// Only "ci" elements without an "en" attribute are considered. A cache is kept
				// when its local time is at least the server's "utm". Example: local 1500, server
				// 1200 → kept; server 1600 → left in the map and deleted. A missing or zero "utm"
				// leaves it for deletion, and a non-numeric one throws and stops the parse.
				String cacheId = attrs.getValue("cid");
				String utm = attrs.getValue("utm");
				logDebug("     cid: " + cacheId + " time: " + utm);
				long serverCacheTime;
				
				if(utm != null) {
					serverCacheTime = Long.parseLong(utm);
					if(serverCacheTime != 0) {
						LiveCacheInfo cacheInfo = cacheInfos.get(cacheId);
						if(cacheInfo != null) {
							if(cacheInfo.getCacheTyme() >= serverCacheTime) {
								// cache is STILL GOOD.
								cacheInfos.remove(cacheId);
								retained = true;
							}
						}
					}
				}
			}
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {/* not used */}
		public void characters(char[] ch, int start, int length) throws SAXException {/* not used */}
		
		public void setDocumentLocator(Locator locator) {/* not used */}
		public void startDocument() throws SAXException {/* not used */}
		public void endDocument() throws SAXException {/* not used */}
		public void startPrefixMapping(String prefix, String uri) throws SAXException {/* not used */}
		public void endPrefixMapping(String prefix) throws SAXException {/* not used */}
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {/* not used */}
		public void processingInstruction(String target, String data) throws SAXException {/* not used */}
		public void skippedEntity(String name) throws SAXException {/* not used */}
	}

	/**
	 * Joins "cacheId~cacheType" pairs with commas, e.g. caches a of type 1 and b of type 2 give
	 * "a~1,b~2". Entries with a null id are skipped, so the result can be empty even for a
	 * non-empty map.
	 */
	private String getCacheTuples(Map<String, LiveCacheInfo> cacheInfos) {
		StringBuilder tuples = new StringBuilder();
		String cacheId;
		LiveCacheInfo cacheInfo;
		Iterator<LiveCacheInfo> i = cacheInfos.values().iterator();
		while(i.hasNext()) {
			cacheInfo = i.next();
			cacheId = cacheInfo.getCacheId();
			if(cacheId != null) {
				if(tuples.length() > 0)
					tuples.append(",");
				tuples.append(cacheId);
				tuples.append("~");
				tuples.append(cacheInfo.getCacheType());
			}
		}
		return tuples.toString();
	}

	/**
	 * Sends the tuple string in a synchronous "getCachesUpdateTimes" request. Returns the raw
	 * response body, which reconcileWithServer parses as XML, or null on failure.
	 */
	private String getServerTimes(String serverUrl, String sessionState, String tuples) throws UnsupportedEncodingException, JSONException {
		String res = null;
		
		HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
		
		httpReq.addParam("taskId", "getCachesUpdateTimes");
		httpReq.addParam("sessionState", sessionState);
		httpReq.addParam("tupleString", tuples);
		httpReq.addParam("flags", "0");
		
		SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, this);
		synchronousHttpRequest.setEnableBlockForAdditionalAuth(false);
		String response = synchronousHttpRequest.execute();
		String json = null;
		if (synchronousHttpRequest.success()) {
			json = response;

		} else {
			Log.e(TAG, "Call to retrieve cache times FAILED!");
		}

		if (json != null) {
			res = json;
		}

		return res;
	}
	
	/**
	 * Rebuilds the list without cleared references and appends the listener unless it is already
	 * present. A null listener is ignored.
	 */
	public static void addReconcileListener(ReconcileListener iListener) {
		
		synchronized (reconcileListeners) 
		{
			if ( iListener == null || iListener == null ) return;
		
			ArrayList<WeakReference<ReconcileListener>> effectList = new ArrayList<WeakReference<ReconcileListener>>();
			ReconcileListener listener;
			boolean alreadyAdded = false;
			
			for (WeakReference<ReconcileListener> weakListener : reconcileListeners) {
				listener = weakListener.get(); 
				if (listener != null) effectList.add(weakListener);
				// check if listener is already added by any chance
				if (listener == iListener) alreadyAdded = true;
			}
			
			if (!alreadyAdded) {
				effectList.add(new WeakReference<ReconcileListener>(iListener));
			}
			reconcileListeners = effectList;
		}
	}
	
	/**
	 * Rebuilds the list without the given listener and without any cleared references.
	 */
	public static void removeReconcileListener( ReconcileListener iListener ) {

		synchronized (reconcileListeners) 
		{
			ArrayList<WeakReference<ReconcileListener>> effectList = new ArrayList<WeakReference<ReconcileListener>>();
			ReconcileListener listener;
			
			for (WeakReference<ReconcileListener> weakListener : reconcileListeners) {
				listener = weakListener.get(); 
				if (listener != null && listener != iListener) effectList.add(weakListener);
			}
			reconcileListeners = effectList;
		}

	}

	
	/**
	 * Calls each live listener while holding the list lock, on the caller's thread; from reconcile
	 * that is the service worker thread.
	 */
	protected static void notifyReconcileEnd () {
		
		synchronized (reconcileListeners) {
			
			ReconcileListener listener;
			
			for (WeakReference<ReconcileListener> weakListener : reconcileListeners) {
				listener = weakListener.get(); 
				if (listener != null) listener.onReconcileEnd();
			}
		}
	}

}
