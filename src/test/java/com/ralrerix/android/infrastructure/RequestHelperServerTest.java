/*
 * Calls RequestHelper's login, subscription and folder-browse methods against a StubServer. It
 * checks the replies, the session SessionManager keeps, and the retry after the server drops that
 * session. setUp copies the server data into a temp folder for each test and starts the app from a
 * configuration link to that server. It then sets the demo credentials on the first server's
 * defaults and selects its first project. Replies collects callback bodies, await idles the main
 * looper until a condition holds, and task sends a raw task URL to check a session on the server
 * directly.
 */
package com.ralrerix.android.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.stub.StubServer;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives RequestHelper against the stand-in server (started in-process on a free port with a copy of
 * stubs/server/data) through the native stand-in, the way the app joins them: login, folder browsing and the
 * re-login after a session-lost reply.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperServerTest {
    private StubServer server;
    private MstrApplication app;
    private MobileProjectSettings project;

    /** The replies a caller's callback gets. */
    private static class Replies implements RequestTransport.Callback {
        /**
         * Written by the callback and read by the polling test thread, hence a copy-on-write list
         * and a volatile flag.
         */
        final List<String> bodies = new CopyOnWriteArrayList<>();
        volatile boolean success;

        @Override
        public void returnResponse(String response, boolean ok) {
            success = ok;
            bodies.add(response);
        }

        @Override
        public void reportProgress(int progress) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own copy of the data, so anything the server writes there stays
        // within one test.
        Path data = Files.createTempDirectory("stub-data");
        // basedir, when set, is the root the stubs path is resolved from; otherwise the working
        // directory is used.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("basedir", "."), "stubs/server/data"))) {
            for (Path f : files) Files.copy(f, data.resolve(f.getFileName()));
        }
        server = new StubServer(0, data);
        // The app starts on a configuration link to the server; its configuration names the server (127.0.0.1 and
        // its port). The demo user becomes the projects' default credentials.
        StartExample.Driver driver = new StartExample.Driver(false);
        // Waits until the app has loaded the "stub-config" configuration and reached the home
        // screen.
        driver.run(StartExample.configLink(server.port(), "stub-config"), 60000,
                () -> "stub-config".equals(MstrApplication.getInstance().getConfigObject().id())
                        && driver.top() instanceof FolderBrowseActivity);
        app = MstrApplication.getInstance();
        MobileServerSettings mobileServer = app.getConfigObject().getServerList()[0];
        mobileServer.getDefaultProjectCreds().setUid("demo");
        mobileServer.getDefaultProjectCreds().setPassword("demo123");
        project = mobileServer.getProjects()[0];
        // Selects that server and project; task builds its URLs on app.getServerUrl.
        app.updateCurrentServerAndProject(mobileServer, project);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper on each pass so posted callbacks run, and
     * fails with "timed out" once past the deadline.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void await(Replies replies) throws InterruptedException {
        await(() -> !replies.bodies.isEmpty());
    }

    /** A task sent straight to the server, as the app's own path-A requests are. */
    private String task(String params) {
        // Only the URL is filled in; the session, when needed, travels in the query string.
        HttpReq req = new HttpReq("", app.getServerUrl() + "?" + params, "", "", "");
        return new SynchronousHttpRequest(req, app).execute();
    }

    @Test
    public void loginGivesTheUserASession() throws Exception {
        Replies replies = new Replies();
        RequestHelper.getProjectSettings(app, project, false, replies);
        await(replies);
        assertTrue(replies.success);
        // A successful login replies with an empty JSON object.
        assertEquals("{}", replies.bodies.get(0));

        String session = SessionManager.getInstance().getSessionLocally(project);
        assertNotNull(session);
        // keepSessionAlive answering "true" shows the server knows the session the app stored.
        assertEquals("true", task("taskId=keepSessionAlive&sessionState=" + session));

        // A task without a project goes without a session; the native adds the server's one: the demo user's.
        Replies subscriptions = new Replies();
        RequestHelper.subsriptionBrowse(app, subscriptions);
        await(subscriptions);
        assertTrue(subscriptions.success);
        assertEquals("Sales Overview", new JSONObject(subscriptions.bodies.get(0)).getJSONArray("items").getJSONObject(0).getString("n"));
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception {
        project.getCredentials().setPassword("wrong");
        Replies replies = new Replies();
        RequestHelper.getProjectSettings(app, project, false, replies);
        await(replies);
        assertFalse(replies.success);
        assertTrue(replies.bodies.get(0), replies.bodies.get(0).contains("wrong user name or password"));
        // A failed login also marks the project's credentials invalid.
        assertTrue(project.isCredentialsInvalid());
    }

    @Test
    public void folderBrowseListsTheRootAndASubFolder() throws Exception {
        Replies root = new Replies();
        // A null folder with the root flag set browses the project's root folder.
        RequestHelper.folderBrowse(app, null, true, false, root);
        await(root);
        assertTrue(root.bodies.get(0), root.success);
        JSONObject rootFolder = new JSONObject(root.bodies.get(0));
        assertEquals("Sales Analysis", rootFolder.getString("n"));
        assertEquals(3, rootFolder.getJSONArray("items").length());
        JSONObject regional = rootFolder.getJSONArray("items").getJSONObject(0);
        assertEquals("Regional Sales", regional.getString("n"));
        assertEquals(8, regional.getInt("t"));

        Replies sub = new Replies();
        RequestHelper.folderBrowse(app, regional, false, false, sub);
        await(sub);
        assertTrue(sub.success);
        JSONObject folder = new JSONObject(sub.bodies.get(0));
        // The sub-folder reply carries the did of the item it was asked for.
        assertEquals(regional.getString("did"), folder.getString("did"));
        assertEquals("Regional Dashboard", folder.getJSONArray("items").getJSONObject(0).getString("n"));
        assertEquals(55, folder.getJSONArray("items").getJSONObject(0).getInt("t"));
    }

    @Test
    public void sessionLostLogsInAgainAndSendsTheSameRequest() throws Exception {
        Replies first = new Replies();
        RequestHelper.folderBrowse(app, null, true, false, first);
        await(first);
        assertTrue(first.success);
        String lost = SessionManager.getInstance().getSessionLocally(project);
        // The server closes the session behind the app's back.
        assertEquals("{}", task("taskId=closeSessions&sessionStates=" + lost));

        JSONObject regional = new JSONObject(first.bodies.get(0)).getJSONArray("items").getJSONObject(0);
        Replies again = new Replies();
        RequestHelper.folderBrowse(app, regional, false, false, again);
        await(again);
        // Waits a little longer and idles again, so that a second reply, if any, arrives before
        // the count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The caller gets exactly one reply, and it is the successful one, not the session-lost
        // answer.
        assertEquals(1, again.bodies.size());
        assertTrue(again.bodies.get(0), again.success);
        assertEquals(regional.getString("did"), new JSONObject(again.bodies.get(0)).getString("did"));
        String renewed = SessionManager.getInstance().getSessionLocally(project);
        // The stored session has changed, and the server accepts the new one.
        assertNotEquals(lost, renewed);
        assertEquals("true", task("taskId=keepSessionAlive&sessionState=" + renewed));
    }
}
