/*
 * Drives the app through its settings pages with Robolectric and a stub server, then checks what
 * the pages show and what the configuration object saved. Each test starts at the home screen and
 * opens settings through openSettings. It moves between pages with tap and d.back, and edits
 * widgets through type and spinner, which reach into the current page found by top and page.
 * restart reruns the application's onCreate so that a later start reads the saved files, with
 * MstrApplication's configuration object as the state shared across it. texts flattens visible
 * text into a '|'-joined string that many assertions match by prefix or substring.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment;
import com.ralrerix.android.ui.fragment.LogSettingFragment;
import com.ralrerix.android.ui.fragment.ProjectSettingFragment;
import com.ralrerix.android.ui.fragment.ServerSettingFragment;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.utils.logging.DBLogLevel;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import mirko.android.datetimepicker.time.RadialPickerLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: the pages opened from the home screen's menu, what they save and a later start reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Timeout in milliseconds handed to every run, drive and back call, so each wait gets up to a
     * minute.
     */
    private static final long WAIT = 60000;

    @Test
    public void addServerAndProjectFromSettings() throws Exception {
        // Port 0 is passed and the real port is read back through server.port() wherever the app
        // is pointed at the stub.
        StubServer server = new StubServer(0, Paths.get("stubs/server/data"));
        try {
            StartExample.Driver d = new StartExample.Driver(false);
            Activity a = openSettings(d, d.run(null, WAIT));
            // the default configuration's network timeout (90 s) and monitor (on)
            assertTrue(texts(page(a)).contains(a.getString(R.string.NETWORK_TIMEOUT) + "|90|"));
            // The setting row holds its switch as the second child, the same layout that spinner
            // relies on.
            assertTrue(((CompoundButton) ((ViewGroup) page(a).findViewById(R.id.network_monitor)).getChildAt(1)).isChecked());
            ViewGroup servers = (ViewGroup) page(a).findViewById(R.id.setting_server_list);
            // The list's last row opens a ServerSettingFragment for a server not yet listed, and
            // the three fields below give it the stub's host, port and path.
            a = tap(d, servers.getChildAt(servers.getChildCount() - 1), ServerSettingFragment.class);
            type(a, R.id.server_name, "127.0.0.1");
            type(a, R.id.server_port, String.valueOf(server.port()));
            type(a, R.id.path, "MobileServer");
            ViewGroup projects = (ViewGroup) page(a).findViewById(R.id.project_list);
            // the checkLatency probe must succeed before the project page opens; it then lists the getProjects reply
            a = tap(d, projects.getChildAt(projects.getChildCount() - 1), ProjectSettingFragment.class);
            final Spinner projectNames = spinner(page(a).findViewById(R.id.project_name));
            // The spinner fills asynchronously, so the app is driven until both of the stub's
            // projects are listed before any of them is read.
            a = d.drive(WAIT, () -> projectNames.getCount() == 2);
            assertEquals("BISERVER", spinner(page(a).findViewById(R.id.i_server)).getSelectedItem().toString());
            assertEquals("Sales Analysis", projectNames.getItemAtPosition(0).toString());
            // Picking the second project and waiting until the selection holds is what makes Human
            // Resources the project checked on the next pages and after restart.
            projectNames.setSelection(1);
            a = d.drive(WAIT, () -> projectNames.getSelectedItemPosition() == 1);

            // Each Back unwinds one page: the project page to the server page, the server page to
            // the overview, and the overview to the home screen.
            a = d.back(WAIT);
            assertTrue(texts(page(a)).contains("Human Resources"));
            a = d.back(WAIT);
            assertTrue(texts(page(a).findViewById(R.id.setting_server_list)).startsWith("127.0.0.1"));
            a = d.back(WAIT);
            assertEquals(FolderBrowseActivity.class, a.getClass());
            // the home screen's project list is refreshed with the settings' result
            assertTrue(texts(a.getWindow().getDecorView()).startsWith("Human Resources|BISERVER|"));

            // A fresh Driver after restart shows that the server and project come from the saved
            // files rather than from the first run's screens.
            restart();
            a = new StartExample.Driver(false).run(null, WAIT);
            assertTrue(texts(a.getWindow().getDecorView()).startsWith("Human Resources|BISERVER|"));
            MobileServerSettings[] saved = MstrApplication.getInstance().getConfigObject().getConnectivitySettingsObj().getServerList();
            assertEquals(1, saved.length);
            assertEquals(server.port(), saved[0].getPort());
            assertEquals("http://127.0.0.1:" + server.port() + "/MobileServer/servlet/taskProc", saved[0].getServerUrl(false));
            assertEquals("Human Resources", saved[0].getProjects()[0].getStringSetting("pn").getValue());
            assertEquals("B1B2C3D4E5F60718293A4B5C6D7E8F90", saved[0].getProjects()[0].getID());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableOrUnnamedServerAddsNothing() throws Exception {
        // Binding to port 0 makes the system pick a free port, and closing the socket at the end
        // of the try leaves a port that nothing is expected to listen on.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        StartExample.Driver d = new StartExample.Driver(false);
        Activity a = openSettings(d, d.run(null, WAIT));
        ViewGroup servers = (ViewGroup) page(a).findViewById(R.id.setting_server_list);
        a = tap(d, servers.getChildAt(servers.getChildCount() - 1), ServerSettingFragment.class);
        type(a, R.id.server_name, "127.0.0.1");
        type(a, R.id.server_port, String.valueOf(closedPort));
        ViewGroup projects = (ViewGroup) page(a).findViewById(R.id.project_list);
        // A plain click instead of tap, because tap would wait for a project page that is expected
        // never to open.
        projects.getChildAt(projects.getChildCount() - 1).performClick();
        final TextView error = (TextView) page(a).findViewById(R.id.error_message);
        a = d.drive(WAIT, () -> error.getText().length() > 0);
        assertEquals(a.getString(R.string.MOBILE_SERVER_NOT_REACHABLE, "127.0.0.1"), error.getText().toString());
        assertTrue(top(a) instanceof ServerSettingFragment);
        // The new server is already in the list while its page is open, but it holds no projects
        // because it could not be reached.
        assertEquals(0, MstrApplication.getInstance().getConfigObject().getConnectivitySettingsObj().getServerList()[0].getProjects().length);

        // a new server whose name is cleared is dropped again on Back
        type(a, R.id.server_name, "");
        a = d.back(WAIT);
        assertTrue(top(a) instanceof SettingOverviewFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.ADD_SERVER_ERROR_MESSAGE)));
        assertEquals(0, MstrApplication.getInstance().getConfigObject().getConnectivitySettingsObj().getServerList().length);
    }

    @Test
    public void syncLogAndTimeoutSettingsAreReadOnNextStart() throws Exception {
        // The stub serves a copy of its configuration with usl set to true in the general settings
        // (see server()).
        StubServer server = server("{\"usl\":true}");
        try {
            StartExample.Driver d = new StartExample.Driver(false);
            // Starting through the configuration link applies the stub's configuration before
            // settings open.
            Activity a = openSettings(d, d.run(StartExample.configLink(server.port(), "stub-config"), WAIT));
            type(a, R.id.network_timeout, "45");

            a = tap(d, page(a).findViewById(R.id.background_syncing_overview), BackgroundSyncingSettingFragment.class);
            View interval = page(a).findViewById(R.id.update_interval);
            // The interval row stays disabled until the action bar's switch turns background
            // syncing on, which later reads back as ebs true.
            assertFalse(interval.isEnabled());
            a.getActionBar().getCustomView().performClick();
            assertTrue(interval.isEnabled());
            // The over_wifi row is turned on here and later reads back as wo true.
            page(a).findViewById(R.id.over_wifi).performClick();
            // "pick your own": a daily sync at the time set in the picker
            spinner(interval).setSelection(4);
            // Idling the main looper lets the time picker dialog opened by the selection show
            // before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            RadialPickerLayout picker = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadialPickerLayout.class);
            // The time 9:30 is later read back as tod 570, which is 9 × 60 + 30.
            picker.setTime(9, 30);
            a = d.drive(WAIT);
            assertEquals("Every day at 09:30:00", ((TextView) spinner(interval).getSelectedView()).getText().toString());
            a = d.back(WAIT);

            a = tap(d, page(a).findViewById(R.id.log_overview), LogSettingFragment.class);
            // Position 3 of the level spinner is the Errors level, which the next start applies as
            // DBLogLevel.ERROR.
            spinner(page(a).findViewById(R.id.log_level)).setSelection(3);
            type(a, R.id.log_size, "200");
            a = d.back(WAIT);
            // Two Backs: the log page to the overview, then the overview to the home screen.
            a = d.back(WAIT);
            assertEquals(FolderBrowseActivity.class, a.getClass());

            // Setting the level to ALL first means the ERROR seen after restart must have been
            // read again on the new start.
            MLog.setLevel(DBLogLevel.ALL);
            restart();
            d = new StartExample.Driver(false);
            a = openSettings(d, d.run(null, WAIT));
            assertEquals(DBLogLevel.ERROR, MLog.getLevel());
            JSONObject gnl = MstrApplication.getInstance().getConfigObject().getGeneralSettingsObj().getJson();
            assertEquals(45, gnl.getInt("nt"));
            assertEquals(200, gnl.getInt("mls"));
            JSONObject bss = gnl.getJSONObject("bss");
            // optBoolean gives false when co is absent, 24 goes with the daily interval and 570 is
            // the 09:30 time.
            assertEquals("[true, true, false, 24, 570]", java.util.Arrays.asList(bss.getBoolean("ebs"), bss.getBoolean("wo"),
                    bss.optBoolean("co"), bss.getInt("ui"), bss.getInt("tod")).toString());
            assertEquals("45", ((SettingEditText) page(a).findViewById(R.id.network_timeout)).getText());

            a = tap(d, page(a).findViewById(R.id.background_syncing_overview), BackgroundSyncingSettingFragment.class);
            assertTrue(texts(page(a)).startsWith(a.getString(R.string.UPDATE_INTERVAL) + "|Every day at 09:30:00"));
            a = d.back(WAIT);
            a = tap(d, page(a).findViewById(R.id.log_overview), LogSettingFragment.class);
            assertTrue(texts(page(a)).startsWith(a.getString(R.string.LEVEL) + "|" + a.getString(R.string.ERRORS) + "|"));
            assertEquals("200", ((SettingEditText) page(a).findViewById(R.id.log_size)).getText());
        } finally {
            server.stop();
        }
    }

    /**
     * Clicks the settings menu item and waits until SettingActivity is on top showing the overview
     * page.
     */
    private static Activity openSettings(StartExample.Driver d, Activity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        return d.drive(WAIT, () -> d.top() instanceof SettingActivity && top(d.top()) instanceof SettingOverviewFragment);
    }

    /** Taps a row and follows the app until the page it opens is on top. */
    private static Activity tap(StartExample.Driver d, View row, Class<? extends Fragment> opens) throws Exception {
        row.performClick();
        // Waiting for getView() as well matters because page() dereferences it right after.
        return d.drive(WAIT, () -> opens.isInstance(top(d.top())) && top(d.top()).getView() != null);
    }

    private static Fragment top(Activity a) {
        // The settings page in the setting_fragment container, which is null when no page is
        // attached there and then makes page() fail.
        return a.getFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    private static View page(Activity a) {
        return top(a).getView();
    }

    private static void type(Activity a, int id, String text) {
        ((SettingEditText) page(a).findViewById(id)).setText(text);
    }

    private static Spinner spinner(View settingSpinner) {
        // A setting spinner row holds the Spinner as its second child.
        return (Spinner) ((ViewGroup) settingSpinner).getChildAt(1);
    }

    private static <T extends View> T findView(View v, Class<T> type) {
        // Depth-first search in pre-order, checking the view itself and then each child in order;
        // the first match wins and null means none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = findView(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown in a view, joined with "|". */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only shown TextViews with text count, so hidden rows and empty fields leave no gap; a
        // page showing Level and Errors yields Level|Errors|, with every entry ending in '|'.
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A later start: a new process runs the application's onCreate over the same files. */
    private static void restart() {
        MstrApplication app = MstrApplication.getInstance();
        // Each call pops one pending start intent, so the empty loop drains them and the new
        // Driver sees none left from the first run.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Clearing the flag lets onCreate treat the disk objects as not yet set up, as a new
        // process would.
        app.setDiskObjectsInitialized(false);
        app.onCreate();
    }

    private static StubServer server(String gnl) throws Exception {
        Path data = Files.createTempDirectory("settings-config");
        // Copies the stub data into a fresh temporary folder so that the edit below leaves the
        // shared stubs as they are.
        for (Path f : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
            Files.copy(f, data.resolve(f.getFileName()));
        }
        Path config = data.resolve("config.json");
        JSONObject c = new JSONObject(Files.readString(config));
        JSONObject g = new JSONObject(gnl);
        // Each key of gnl is put into config.json's gnl object and replaces any value already
        // there, so {"usl":true} adds or overrides only usl.
        for (Iterator<String> k = g.keys(); k.hasNext(); ) {
            String key = k.next();
            c.getJSONObject("gnl").put(key, g.get(key));
        }
        Files.writeString(config, c.toString());
        return new StubServer(0, data);
    }
}
