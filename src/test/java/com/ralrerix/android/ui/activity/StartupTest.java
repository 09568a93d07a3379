/*
 * Starts the app through StartExample.Driver, either as a plain launch or from a configuration
 * link served by a stub server, and checks which configuration ends up active and which screen is
 * on top. Each run call waits until its condition holds. Refused links are checked through the
 * messages of the dialogs the driver recorded, while the configuration id stays default.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher to the home screen, and the configuration link. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startReachesHomeScreen() throws Exception {
        StartExample.Driver driver = new StartExample.Driver(false);
        // No link means a plain start, and the run ends once the home screen is on top.
        Activity home = driver.run(null, 60000, () -> driver.top() instanceof FolderBrowseActivity);
        // the default configuration: home screen type 1, no passcode
        assertEquals(FolderBrowseActivity.class, home.getClass());
        assertEquals("default", MstrApplication.getInstance().getConfigObject().id());
    }

    @Test
    public void configLinkAppliesConfiguration() throws Exception {
        StubServer server = new StubServer(0, Paths.get("stubs/server/data"));
        try {
            StartExample.Driver driver = new StartExample.Driver(false);
            // The condition waits for the configuration switch as well as the home screen, so the
            // checks below see the applied configuration.
            Activity home = driver.run(StartExample.configLink(server.port(), "stub-config"), 60000,
                    () -> "stub-config".equals(MstrApplication.getInstance().getConfigObject().id())
                            && driver.top() instanceof FolderBrowseActivity);
            assertEquals("stub-config", MstrApplication.getInstance().getConfigObject().id());
            // The stub's configuration lists exactly one server.
            assertEquals(1, MstrApplication.getInstance().getConfigObject().getServerList().length);
            assertEquals(FolderBrowseActivity.class, home.getClass());

            // an app link whose evt is not a number is a plain start
            String link = home.getString(R.string.external_url_scheme) + "://?evt=abc";
            // The same driver runs again with an app link built from the external_url_scheme
            // string.
            home = driver.run(link, 60000, () -> driver.top() instanceof FolderBrowseActivity);
            assertEquals(FolderBrowseActivity.class, home.getClass());
        } finally {
            server.stop();
        }
    }

    @Test
    public void configLinkRefusesOtherDeviceType() throws Exception {
        // A copy of the stub data whose config.json carries dt set to 4, a device type this app
        // refuses.
        Path data = Files.createTempDirectory("tablet-config");
        for (Path f : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
            Files.copy(f, data.resolve(f.getFileName()));
        }
        Path config = data.resolve("config.json");
        Files.writeString(config, new JSONObject(Files.readString(config)).put("dt", 4).toString());
        StubServer server = new StubServer(0, data);
        try {
            StartExample.Driver driver = new StartExample.Driver(false);
            // Waits for a dialog message as well as the home screen, and the recorded messages
            // then serve as the assertion's failure text.
            Activity home = driver.run(StartExample.configLink(server.port(), "stub-config"), 60000, () -> !driver.dialogMessages.isEmpty()
                    && driver.top() instanceof FolderBrowseActivity);
            String mismatch = MstrApplication.getInstance().getString(R.string.CONFIG_DEVICE_MISMATCH);
            assertTrue(driver.dialogMessages.toString(), driver.dialogMessages.toString().contains(mismatch));
            // The refused configuration leaves the default one in place.
            assertEquals("default", MstrApplication.getInstance().getConfigObject().id());
            assertEquals(FolderBrowseActivity.class, home.getClass());
        } finally {
            server.stop();
        }
    }

    @Test
    public void configLinkRefusesUnknownConfiguration() throws Exception {
        StubServer server = new StubServer(0, Paths.get("stubs/server/data"));
        try {
            StartExample.Driver driver = new StartExample.Driver(false);
            // The stub knows no configuration named unknown.
            Activity home = driver.run(StartExample.configLink(server.port(), "unknown"), 60000, () -> !driver.dialogMessages.isEmpty()
                    && driver.top() instanceof FolderBrowseActivity);
            // the server's not-found error, and the configuration as it was
            assertTrue(driver.dialogMessages.toString(), driver.dialogMessages.toString().contains("Configuration not found: unknown"));
            assertEquals("default", MstrApplication.getInstance().getConfigObject().id());
            assertEquals(FolderBrowseActivity.class, home.getClass());
        } finally {
            server.stop();
        }
    }
}
