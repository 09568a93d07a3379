/*
 * Runs the app against a StubServer from its configuration link through login, then drives the
 * background work that follows. This covers subscription download and its notification, the
 * alarm-started sync that drops and refreshes caches, reuse of a cached subscription, a push
 * message that opens a document, the configuration auto-update and the connection-lost toast. Each
 * test gets a fresh server and a StartExample.Driver that advances the app until a condition
 * holds. Between steps, tests edit the server's subscription list or configuration JSON in place
 * to change what the app sees next. setUp and tearDown reset and await ReconcilerService's private
 * static isRunning flag by reflection.
 */
package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.infrastructure.gcm.MstrGcmListenerService;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.utils.GCMUtils;
import com.ralrerix.android.utils.logging.DBLogLevel;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Background work after login: subscription download, cache reconciling, push notifications, the network monitor. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Project IDs (SALES, HR), document IDs (OVERVIEW, DASHBOARD, HEADCOUNT) and subscription IDs
     * (S1 to S3), as the tests pass them to the transport, the push extras and sub().
     */
    private static final String SALES = "A1B2C3D4E5F60718293A4B5C6D7E8F90", HR = "B1B2C3D4E5F60718293A4B5C6D7E8F90",
            OVERVIEW = "D0000000000000000000000000000001", DASHBOARD = "D0000000000000000000000000000002",
            HEADCOUNT = "D0000000000000000000000000000003", S1 = "S0000000000000000000000000000001",
            S2 = "S0000000000000000000000000000002", S3 = "S0000000000000000000000000000003";

    /** The stand-in server with the demo user's subscriptions at hand. */
    private static class Server extends StubServer {
        Server() throws Exception {
            // Port 0 leaves the choice of port to the server; tests read the port back through
            // port().
            super(0, Paths.get("stubs/server/data"));
        }

        /**
         * Returns the array held under "demo" itself, so puts and removes on it change what later
         * subscription requests get from the server.
         */
        JSONArray subs() throws Exception {
            return subscriptions.getJSONArray("demo");
        }

        /**
         * The "background" configuration, which login's configuration link also names; edits made
         * before a fetch reach the app.
         */
        JSONObject configuration() throws Exception {
            return configs.getJSONObject("background");
        }
    }

    private Server server;
    private StartExample.Driver driver;

    @Before
    public void setUp() throws Exception {
        // a reconciler run started by an earlier test of this sandbox and never run leaves the flag set
        running().set(null, false);
        server = new Server();
        // tearDown waits for the reconciler only while this flag is true, so tests that set it
        // false skip that wait.
        driver = new StartExample.Driver(false);
        driver.services = true;
    }

    /** Lets a reconciler run end: a login still under way when the test's looper goes would keep its project locked. */
    @After
    public void tearDown() throws Exception {
        if (driver.services) {
            // Advances the app for up to 60 seconds until isRunning is false; the lambda wraps the
            // checked reflection exception because it cannot throw it.
            driver.drive(60000, () -> {
                try {
                    return !(Boolean) running().get(null);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        }
        // Runs only after the wait, so a reconciler run still going finishes before its server is
        // stopped.
        MstrApplication.getInstance().cancelReconciler();
        server.stop();
    }

    /**
     * isRunning is static, so the get and set calls on this Field take null as their target.
     */
    private static Field running() throws NoSuchFieldException {
        Field running = ReconcilerService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        return running;
    }

    @Test
    public void syncAfterLoginDownloadsSubscription() throws Exception {
        login();
        HttpBinaryRequestTransport transport = MstrApplication.getInstance().getBinaryTransport();
        // Waits for the notification posted once the subscription is downloaded; its inbox lines
        // hold one entry for the new document.
        driver.drive(60000, () -> notification("New subscription") != null);
        Notification n = notification("New subscription");
        assertEquals(Arrays.asList("Sales Overview"), lines(n));
        assertEquals("1 unread", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // S1 is cached for SALES and OVERVIEW has a positive cache time, so the download wrote
        // both the subscription and its document.
        assertTrue(transport.isSubscriptionCached(SALES, S1, 14081, false));
        assertTrue(transport.getCachedTime(OVERVIEW, -1, SALES) > 0);
        assertTrue(transport.getSubscriptionListJSON().contains(OVERVIEW));
    }

    @Test
    public void backgroundSyncRemovesStaleCachesAndFetchesNewerOnes() throws Exception {
        // Adds two more subscriptions before login, one on the HR project, so the first sync
        // announces three in one notification.
        server.subs().put(sub(S2, DASHBOARD, SALES)).put(sub(S3, HEADCOUNT, HR));
        login();
        HttpBinaryRequestTransport transport = MstrApplication.getInstance().getBinaryTransport();
        driver.drive(60000, () -> notification("3 new subscriptions") != null);
        // Cache times from the first sync, kept to compare with the results of the second.
        long dashboard = transport.getCachedTime(DASHBOARD, -1, SALES), headcount = transport.getCachedTime(HEADCOUNT, -1, HR);
        assertTrue(dashboard > 0 && headcount > 0 && transport.isSubscriptionCached(SALES, S1, 14081, false));
        // Server-side changes for the next sync: the first entry, S1, is removed, and the entry
        // that is now first (S2, on DASHBOARD) gets a utm one minute past its cache time.
        server.subs().remove(0);
        server.subs().getJSONObject(0).put("utm", dashboard + 60000);
        // Clears the earlier notifications and the server's delivered list, so the checks below
        // see only the second sync.
        notifications().cancelAll();
        server.background.delivered.clear();

        // the user leaves the app: background sync is set for the settings' interval; its alarm goes off
        driver.stack.get(driver.stack.size() - 1).pause().stop();
        // Finds the repeating alarm with the four-hour interval and fires its PendingIntent at
        // once instead of waiting for it.
        alarm(4 * AlarmManager.INTERVAL_HOUR).operation.send();
        driver.drive(60000, () -> notification("New subscription") != null);

        assertEquals(Arrays.asList("Regional Dashboard"), lines(notification("New subscription")));
        // Only S2 was fetched again; S3, which is unchanged on the server, was not downloaded a
        // second time.
        assertEquals(Arrays.asList(S2), server.background.delivered);
        // The removed S1 loses its cache, DASHBOARD takes the server's newer utm, and HEADCOUNT
        // keeps its old cache time.
        assertFalse(transport.isSubscriptionCached(SALES, S1, 14081, false));
        assertEquals(dashboard + 60000, transport.getCachedTime(DASHBOARD, -1, SALES));
        assertEquals(headcount, transport.getCachedTime(HEADCOUNT, -1, HR));
    }

    /** A cached subscription opens from the cache while the server has nothing newer; once it has, the app runs it again. */
    @Test
    public void cachedSubscriptionRunsAgainOnlyWhenTheServerHasNewerData() throws Exception {
        FolderBrowseActivity home = login();
        HttpBinaryRequestTransport transport = MstrApplication.getInstance().getBinaryTransport();
        // Waits until the reconciler has cached S1 before any browsing.
        driver.drive(60000, () -> transport.isSubscriptionCached(SALES, S1, 14081, false));
        // the subscriptions are listed from the server of a project the user has opened
        list(home).performItemClick(list(home).getChildAt(0), 0, 0);
        driver.drive(60000, () -> "Sales Analysis".equals(String.valueOf(home.getTitle())) && list(home).getCount() == 3);
        driver.back(60000);
        // OVERVIEW's cache time, read after returning to the home screen, to compare with what the
        // viewer reports.
        long cached = transport.getCachedTime(OVERVIEW, -1, SALES);

        DocumentViewerActivity doc = openSubscription(home);
        // The message ID must be the same after driving the app: the document was not run again
        // while the server's utm equals the cached one.
        String run = model(doc).getMessageID();
        driver.drive(60000);
        assertTrue(model(doc).isFromCache());
        assertEquals(cached, model(doc).getCacheInfo().getUtm());
        assertEquals(run, model(doc).getMessageID());
        driver.back(60000);

        // Moving the server's utm a minute past the cache makes the next open fetch fresh data,
        // and its cache info then carries the new utm.
        server.subs().getJSONObject(0).put("utm", cached + 60000);
        DocumentViewerActivity again = openSubscription(home);
        driver.drive(60000, () -> model(again) != null && !model(again).isFromCache());
        assertEquals(cached + 60000, model(again).getCacheInfo().getUtm());
    }

    @Test
    public void pushMessageNotifiesAndOpensDocument() throws Exception {
        login();
        MstrApplication app = MstrApplication.getInstance();
        // Waits until the default preferences mark the GCM token as sent for SALES and the demo
        // user.
        driver.drive(60000, () -> PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(GCMUtils.getTokenSentKey(SALES, "demo"), false));
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // The server keys push registrations by the token, "_" and the project ID, and the demo
        // user must be registered under that key.
        assertEquals("demo", server.background.addresses.get(token + "_" + SALES));

        // Delivers a push as the GCM receive action straight to the listener service, with the
        // project, user, document and subscription the message points at.
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MstrGcmListenerService.class)
                .putExtra("projectID", SALES).putExtra("userID", "demo").putExtra("documentID", OVERVIEW)
                .putExtra("documentName", "Sales Overview").putExtra("evt", "2048001")
                .putExtra(MstrGcmListenerService.SUBSCRIPTION_ID, S1)
                .putExtra("subject", "Revenue alert").putExtra("message", "Revenue is below target"));
        driver.drive(60000, () -> notification("Revenue alert") != null);
        Notification n = notification("Revenue alert");
        assertEquals("Revenue is below target", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One alert event is counted in preferences until the notification is opened.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(MstrGcmListenerService.ALERT_EVENTS_COUNT, 0));

        // opening it shows the document on top of the home screen and clears the alert's events and badge
        n.contentIntent.send();
        driver.drive(60000);
        // The top activity's toString is the failure message, so a wrong screen names itself.
        assertTrue(driver.top().toString(), driver.top() instanceof DocumentViewerActivity);
        // The home screen must sit directly under the viewer, second from the top of the driver's
        // stack.
        assertTrue(driver.stack.get(driver.stack.size() - 2).get() instanceof FolderBrowseActivity);
        assertEquals(OVERVIEW, driver.top().getIntent().getStringExtra("documentID"));
        assertEquals(SALES, driver.top().getIntent().getStringExtra("projectID"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt(MstrGcmListenerService.ALERT_EVENTS_COUNT, 0));
    }

    @Test
    public void autoUpdateAppliesNewerConfiguration() throws Exception {
        // With services off, tearDown skips the reconciler wait.
        driver.services = false;
        FolderBrowseActivity home = login();
        MstrApplication app = MstrApplication.getInstance();
        // the linked configuration's network timeout is in force, the monitor runs
        assertEquals(60000, HttpConnectionParams.getSoTimeout(HttpClientManager.getClient().getParams()));
        assertNotNull(app.getNetworkManager());
        // A higher cntr marks the configuration as newer (version 2 below). In gnl, nt, ll and mns
        // come back as a 30-second timeout, the ERROR log level and no network monitor.
        server.configuration().put("cntr", 2).put("n", "Updated configuration");
        server.configuration().getJSONObject("gnl").put("nt", 30).put("ll", DBLogLevel.ERROR.getValue()).put("mns", false);
        // Fires the repeating 60000 ms alarm; the app then fetches the edited configuration.
        alarm(60000).operation.send();
        // the newer configuration is saved and the home screen starts again from it
        driver.drive(60000, () -> driver.top() instanceof FolderBrowseActivity && driver.top() != home);
        assertEquals(2, app.getConfigObject().version());
        assertEquals("Updated configuration", app.getPreferencesDB().getConfigObject().name());
        // and its settings are in force, as after leaving the settings
        HttpParams params = HttpClientManager.getClient().getParams();
        // nt 30 became 30000 ms for both the socket timeout and the connection timeout.
        assertEquals(30000, HttpConnectionParams.getSoTimeout(params));
        assertEquals(30000, HttpConnectionParams.getConnectionTimeout(params));
        assertEquals(DBLogLevel.ERROR, MLog.getLevel());
        assertNull(app.getNetworkManager());
    }

    @Test
    public void lostNetworkShowsConnectionToast() throws Exception {
        // a ping count the monitor cannot use turns ping off for the server: it checks latency with the checkLatency task
        server.configuration().getJSONObject("gnl").put("pc", "");
        driver.services = false;
        FolderBrowseActivity home = login();
        list(home).performItemClick(list(home).getChildAt(0), 0, 0);
        // Opening the first folder makes the app reach the server once before the network goes.
        driver.drive(60000, () -> "Sales Analysis".equals(String.valueOf(home.getTitle())) && list(home).getCount() == 3);
        // the network goes: the server's address takes a connection and never answers, then takes no more
        int port = server.port();
        server.stop();
        // Reuse lets the new socket bind the port the server has just released, even if it is
        // still in TIME_WAIT.
        ServerSocket hole = new ServerSocket();
        hole.setReuseAddress(true);
        hole.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // A one-element array lets the accept thread hand the connection back to be closed.
        Socket[] held = new Socket[1];
        // Accepts one connection, holds it open without replying, then closes the listener so
        // later connects are refused.
        new Thread(() -> {
            try {
                held[0] = hole.accept();
                hole.close();
            } catch (Exception ignored) {
            }
        }).start();
        try {
            // The refresh menu item makes the app contact the server, which now stalls.
            shadowOf(home).clickMenuItem(R.id.action_refresh);
            String lost = home.getString(R.string.CONNECTION_LOST_MSG);
            driver.drive(60000, () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                    && lost.equals(text(ShadowToast.getLatestToast(), R.id.toast_text_big)));
            Toast toast = ShadowToast.getLatestToast();
            assertEquals(lost, text(toast, R.id.toast_text_big));
            assertEquals(home.getString(R.string.CONNECTION_CHECK_MSG), text(toast, R.id.toast_text_small));
        } finally {
            // Runs even if the wait fails, freeing the port and closing the held connection if one
            // was accepted.
            hole.close();
            if (held[0] != null) {
                held[0].close();
            }
        }
        // The test ends only once the latest dialog is no longer showing.
        driver.drive(60000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts from the configuration link, allows notifications, and logs in to the home screen. */
    private FolderBrowseActivity login() throws Exception {
        // Runs the "background" configuration link until the permission dialog's positive button
        // is showing, then taps it.
        driver.run(StartExample.configLink(server.port(), "background"), 60000, () -> permissionButton() != null);
        permissionButton().performClick();
        return (FolderBrowseActivity) driver.drive(60000, () -> driver.top() instanceof FolderBrowseActivity);
    }

    /** Taps the first subscription of the home screen's subscription list; waits for its document's grid. */
    private DocumentViewerActivity openSubscription(FolderBrowseActivity home) throws Exception {
        ((Spinner) home.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner)).setSelection(1);
        // Looked up after the spinner's selection 1 switches the home screen to subscriptions; the
        // wait needs this list shown with at least one item before item 0 is tapped.
        View subscriptions = home.findViewById(R.id.subscription_list);
        driver.drive(60000, () -> subscriptions.isShown() && subscriptions.findViewById(android.R.id.list) != null
                && ((ListView) subscriptions.findViewById(android.R.id.list)).getCount() > 0);
        ((ListView) subscriptions.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Done once the viewer's grid contains the $128,400 cell.
        return (DocumentViewerActivity) driver.drive(60000, () -> driver.top() instanceof DocumentViewerActivity
                && StartExample.cells(driver.top()).contains("$128,400"));
    }

    private static RWDocModel model(DocumentViewerActivity doc) {
        return doc.getCurrentFragment().getDocModel();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.object_list).findViewById(android.R.id.list);
    }

    private static android.view.View permissionButton() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null while no dialog is showing, so login's wait keeps polling until one appears.
        return d != null && d.isShowing() ? d.findViewById(R.id.positive_button) : null;
    }

    /** The alarm set to repeat at this interval (none: fails). */
    private static ShadowAlarmManager.ScheduledAlarm alarm(long interval) {
        AlarmManager alarms = (AlarmManager) MstrApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Matches the alarm by repeat interval; get() throws if no scheduled alarm has that
        // interval.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == interval).findFirst().get();
    }

    private static JSONObject sub(String id, String did, String pid) throws Exception {
        // One subscription entry in the shape the server's list uses: sub_id, did, pid and an
        // unread flag set to false.
        return new JSONObject().put("sub_id", id).put("did", did).put("pid", pid).put("unread", false);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) MstrApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(String title) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Matches on the title text and returns null when no notification has it, which the
            // drive conditions poll for.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private static List<String> lines(Notification n) {
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Copies the inbox lines to Strings so they compare equal to an Arrays.asList of Strings.
        return Arrays.asList(Arrays.stream(lines).map(String::valueOf).toArray(String[]::new));
    }

    private static String text(Toast toast, int id) {
        // Reads one TextView of the toast's custom view; the connection toast has separate big and
        // small text views.
        return String.valueOf(((TextView) toast.getView().findViewById(id)).getText());
    }
}
