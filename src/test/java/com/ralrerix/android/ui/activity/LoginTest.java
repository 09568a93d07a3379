/*
 * Drives the app under Robolectric through its sign-in screens against a StubServer that is
 * started before each test and stopped after it. openProject builds a configuration link for the
 * server, runs the app on it until the folder list shows, then taps a project row. submit and
 * submitCertificate fill the visible EditText fields, which are found by a walk over the view
 * tree, and then press OK. await and waitForFolder move the app forward through the shared Driver
 * until a condition holds. Each outcome is checked in the app (dialog messages, screen texts,
 * stored credentials) and on the server (open sessions, stored passwords).
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Log in (wrong and right password), forced password change, log out, and the badge, SSO form and client certificate
 * sign-ins, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Time limit in milliseconds for the waits in await and openProject. The lock threads use
     * their own bound of 10 seconds.
     */
    private static final long WAIT = 60000;

    /** The stand-in server, with a look at its users and sessions. */
    static class Server extends StubServer {
        Server() throws Exception {
            // Port 0 is passed to StubServer, and the tests read the port in use back through
            // port() when they build URLs.
            super(0, Paths.get("stubs/server/data"));
        }

        /**
         * True while the server keeps a session under that state. A closed session, or one never
         * opened, gives false.
         */
        boolean isOpen(String sessionState) {
            return sessions.containsKey(sessionState);
        }

        String password(String user) {
            // The password the server now stores for the user, so a change made through the app
            // can be checked on the server side.
            return users.optJSONObject(user).optString("password");
        }
    }

    private Server server;
    /**
     * Host placed in configuration URLs. ssoFormThenLogin switches it to a name, and JUnit makes a
     * new instance for each test, so the change does not carry over.
     */
    private String host = "127.0.0.1";
    /**
     * One Driver is shared by every helper in the test. Its stack, dialogMessages and outside
     * lists are what the assertions read.
     */
    private final StartExample.Driver driver = new StartExample.Driver(false);

    @Before
    public void startServer() throws Exception {
        server = new Server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordShowsErrorAndRightOneOpensFolder() throws Exception {
        Activity login = openProject(0);
        assertTrue(texts(login).contains("Project login"));

        submit(login, "demo", "wrong");
        // The expected message is LOGIN_FAILED and PASSWORD_INVALID joined by one space, and await
        // matches it against whole entries of dialogMessages.
        String error = login.getString(R.string.LOGIN_FAILED) + " " + login.getString(R.string.PASSWORD_INVALID);
        await(() -> driver.dialogMessages.contains(error));
        // A failed login leaves the same login activity on top, so the right password can be
        // submitted into it.
        assertEquals(LoginActivity.class, driver.top().getClass());

        submit(login, "demo", "demo123");
        Activity folder = waitForFolder("Sales Analysis");
        assertTrue(texts(folder).contains("Regional Sales"));
        // The login opened a live session on the server and saved the right password in the
        // project's credentials.
        assertTrue(server.isOpen(session(0)));
        assertEquals("demo123", project(0).getCredentials().getPassword());

        // login tasks for one project take its lock in turn: one holds it, one waits, and a third that comes
        // after the first let go waits for the second
        SessionManager sessions = SessionManager.getInstance();
        // addLock and unLock are private, so reflection reaches them. unLock takes back the
        // semaphore that addLock returned for the project.
        Method addLock = SessionManager.class.getDeclaredMethod("addLock", MobileProjectSettings.class);
        Method unLock = SessionManager.class.getDeclaredMethod("unLock", MobileProjectSettings.class, Semaphore.class);
        addLock.setAccessible(true);
        unLock.setAccessible(true);
        Semaphore first = (Semaphore) addLock.invoke(sessions, project(0));
        FutureTask<Object> second = new FutureTask<>(() -> addLock.invoke(sessions, project(0)));
        new Thread(second).start();
        // Polls until the second thread is blocked on the first semaphore. If the first lock were
        // released before the second thread queued, the hand-over would not be exercised.
        while (!first.hasQueuedThreads()) {
            Thread.sleep(10);
        }
        unLock.invoke(sessions, project(0), first);
        // The second task can finish only after unLock releases the first lock. The 10-second
        // bound turns a hang into a TimeoutException.
        Object secondLock = second.get(10, TimeUnit.SECONDS);
        FutureTask<Object> third = new FutureTask<>(() -> addLock.invoke(sessions, project(0)));
        new Thread(third).start();
        // A fixed pause gives the third thread time to reach addLock. If it were not queued behind
        // the second lock, it would be done by now.
        Thread.sleep(300);
        assertFalse(third.isDone());
        unLock.invoke(sessions, project(0), secondLock);
        // Releasing the second lock lets the third task return its semaphore, which is then
        // released as well, so the project's lock is left free.
        unLock.invoke(sessions, project(0), third.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void passwordMustChangeLeadsToChangeScreenThenLogsIn() throws Exception {
        Activity login = openProject(1);
        // With newuser's current password, the app shows the change-password screen instead of a
        // folder.
        submit(login, "newuser", "welcome");
        await(() -> texts(driver.top()).contains("Change password"));
        // the change-password screen is for the project the user opened
        assertTrue(texts(driver.top()).contains("Human Resources"));

        // submit fills fields in view order, so on this screen the values go to the old password,
        // the new one and its confirmation.
        submit(driver.top(), "welcome", "secret9", "secret9");
        waitForFolder("Human Resources");
        // The server stores the new password and the app saved it for project 1, so the login that
        // followed used it.
        assertEquals("secret9", server.password("newuser"));
        assertEquals("secret9", project(1).getCredentials().getPassword());
        assertTrue(server.isOpen(session(1)));
    }

    @Test
    public void changePasswordRefusals() throws Exception {
        Activity login = openProject(0);
        submit(login, "newuser", "welcome");
        await(() -> texts(driver.top()).contains("Change password"));
        Activity change = driver.top();

        // dialogMessages keeps every earlier message. Each await therefore looks for text that
        // only the newest refusal contains.
        submit(change, "welcome", "welcome", "welcome");
        await(() -> driver.dialogMessages.toString().contains("different from your previous password"));
        submit(change, "welcome", "secret9", "secret8");
        await(() -> driver.dialogMessages.toString().contains("do not match"));
        // a wrong old password is refused by the server
        submit(change, "nope", "secret9", "secret9");
        String invalid = change.getString(R.string.PASSWORD_INVALID);
        await(() -> driver.dialogMessages.toString().contains(invalid));

        // None of the three refused attempts changed the stored password.
        assertEquals("welcome", server.password("newuser"));

        // cancel leaves the prompt without a session
        change.findViewById(R.id.cancel_button).performClick();
        // After cancel, session(0) reads what SessionManager keeps locally, and it must still be
        // null.
        await(() -> driver.top() instanceof FolderBrowseActivity);
        assertNull(session(0));
    }

    @Test
    public void logoutClosesSessionAndClearsCredentials() throws Exception {
        submit(openProject(0), "demo", "demo123");
        Activity folder = waitForFolder("Sales Analysis");
        // The state is captured while the session is open, so the check on the server after logout
        // looks at that same session.
        String session = session(0);

        shadowOf(folder).clickMenuItem(R.id.action_settings);
        Activity settings = await(() -> driver.top() instanceof SettingActivity);
        assertTrue(shadowOf(settings).getOptionsMenu().findItem(R.id.logout).isVisible());
        shadowOf(settings).clickMenuItem(R.id.logout);
        // The logout confirmation message is expected among the recorded dialog messages once the
        // app is back at its startup activity.
        String confirm = settings.getString(R.string.LOG_OUT_CONFIRM);
        // the app goes back to its start; the session was closed before that (the start closes left ones too)
        await(() -> driver.top() instanceof MstrStartupActivity);
        assertTrue(driver.dialogMessages.contains(confirm));
        assertFalse(server.isOpen(session));
        // Logout empties both the uid and the password to empty strings rather than leaving the
        // old values.
        assertEquals("", project(0).getCredentials().getUid());
        assertEquals("", project(0).getCredentials().getPassword());
    }

    @Test
    public void badgeLoginByQrCodeAndRedirect() throws Exception {
        // the badge app (another app, which this host lacks) takes uniusher: links
        ComponentName badge = new ComponentName("badge.app", "badge.app.Authorize");
        // Registering an activity with this intent filter in the shadow package manager makes an
        // ACTION_VIEW intent for the scheme resolve on this host.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(badge);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("uniusher");
        pm.addIntentFilterForActivity(badge, filter);

        Activity login = openProject("badge", 0, () -> driver.top() instanceof LoginActivity
                && driver.top().findViewById(R.id.login_button) != null);
        login.findViewById(R.id.login_button).performClick();
        // The badge app is not run: its intent is recorded in driver.outside, and the first one
        // carries the authorize URI with the qr and redirect_uri parameters.
        await(() -> !driver.outside.isEmpty());
        Uri authorize = driver.outside.get(0).getData();
        assertEquals("ralrerixusher://", authorize.getQueryParameter("redirect_uri"));

        // the badge app approves the QR code with the server and redirects back into the app
        assertTrue(server.gateway.approve(authorize.getQueryParameter("qr"), "demo"));
        // The redirect URI is delivered as a new intent to the last activity controller in the
        // driver's stack.
        driver.stack.get(driver.stack.size() - 1).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ralrerixusher://")));
        waitForFolder("Sales Analysis");
        assertTrue(server.isOpen(session(0)));
    }

    @Test
    public void ssoFormThenLogin() throws Exception {
        // by name: Robolectric's CookieManager gives an IP host's cookie for the suffix ".1" (a web view does not),
        // and the helper would then scope the cookie to ".1"
        host = "localhost";
        Activity sso = openProject("sso", 0, () -> driver.top() instanceof SSOHTMLFormActivity);
        WebView web = (WebView) sso.findViewById(R.id.mstr_html_auth);
        // The activity's intent carries the original request URL and the gateway HTML, and the web
        // view's last load must be that request.
        String origin = sso.getIntent().getStringExtra(SSOHTMLFormActivity.INTENT_EXTRA_ORIGINAL_REQUEST);
        assertTrue(sso.getIntent().getStringExtra(SSOHTMLFormActivity.INTENT_EXTRA_HTML).contains("<form"));
        assertEquals(origin, shadowOf(web).getLastLoadedUrl());

        // the web view posts the form (the user signs in), keeps the gateway's cookie and is sent back to the request
        String action = "http://localhost:" + server.port() + "/MobileServer/sso";
        // Robolectric's WebView renders nothing and posts no forms, so the post goes over
        // HttpURLConnection. Its Set-Cookie header is then stored in CookieManager for the action
        // URL.
        HttpURLConnection post = (HttpURLConnection) new URL(action).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("taskId=ssoSignIn&userid=demo&password=demo123".getBytes());
        assertEquals(200, post.getResponseCode());
        CookieManager.getInstance().setCookie(action, post.getHeaderField("Set-Cookie"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Replays the navigation a real web view would report, first to the form action and then
        // back to the original request. The second call returns the app to its request with the
        // cookie in place.
        client.shouldOverrideUrlLoading(web, action);
        client.shouldOverrideUrlLoading(web, origin);

        // past the gateway, the server asks for the project's credentials
        Activity login = await(() -> driver.top() instanceof LoginActivity && fields(driver.top()).size() == 2);
        submit(login, "demo", "demo123");
        waitForFolder("Sales Analysis");
        assertTrue(server.isOpen(session(0)));
    }

    @Test
    public void clientCertificateFromCertificateServer() throws Exception {
        Activity cert = openProject("certificate", 0, () -> driver.top() instanceof GetClientCertActivity
                && fields(driver.top()).size() == 2);
        // The certificate screen is ready once its two fields, user and password, are shown.
        assertTrue(texts(cert).contains("Sign in to get a certificate for this device."));
        submitCertificate(cert, "demo", "nope");
        // A wrong password shows the server's WRONG_PASSWORD code followed by the message. The two
        // fields stay for another try, and no device certificate is stored.
        await(() -> texts(cert).contains(StubServer.WRONG_PASSWORD + " Wrong user name or password.") && fields(cert).size() == 2);
        assertFalse(SecureClientHelper.getInstance().hasDeviceCertificate(cert));

        submitCertificate(cert, "demo", "demo123");
        String obtained = cert.getString(R.string.csr_obtained);
        await(() -> texts(cert).contains(obtained));
        // The subject of the issued certificate is CN= followed by the user who signed in.
        assertEquals("CN=demo", SecureClientHelper.getInstance().getCertificate().getSubjectX500Principal().getName());
        // After the certificate is obtained, OK moves on to the project's credential form.
        cert.findViewById(R.id.client_cert_login_ok).performClick();

        Activity login = await(() -> driver.top() instanceof LoginActivity && fields(driver.top()).size() == 2);
        submit(login, "demo", "demo123");
        waitForFolder("Sales Analysis");
    }

    /**
     * Fills the first two visible fields, user then password, and presses this screen's own
     * client_cert_login_ok button rather than ok_button.
     */
    private static void submitCertificate(Activity a, String user, String password) {
        List<EditText> fields = fields(a);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        a.findViewById(R.id.client_cert_login_ok).performClick();
    }

    /** Applies a configuration of the stand-in server from a link and opens one of its projects: the login screen. */
    private Activity openProject(int index) throws Exception {
        // Uses the "login" configuration and waits for a login screen with exactly two visible
        // fields.
        return openProject("login", index, () -> driver.top() instanceof LoginActivity && fields(driver.top()).size() == 2);
    }

    /**
     * Builds the getMobileConfiguration URL for config from host and the server's port,
     * URL-encodes it into a config link on the app's external URL scheme, and runs the app until
     * that configuration id is current and a folder list is on top. It then taps the row at index
     * and waits for until. For example, openProject(0) taps the first project and returns the
     * login activity.
     */
    private Activity openProject(String config, int index, BooleanSupplier until) throws Exception {
        String url = "http://" + host + ":" + server.port() + "/MobileServer/servlet/taskProc?taskId=getMobileConfiguration"
                + "&taskContentType=JSON&configurationID=" + config;
        String link = MstrApplication.getInstance().getString(R.string.external_url_scheme) + "://config?url="
                + URLEncoder.encode(url, "UTF-8");
        BooleanSupplier home = () -> config.equals(MstrApplication.getInstance().getConfigObject().id())
                && driver.top() instanceof FolderBrowseActivity;
        driver.run(link, WAIT, home);
        // Fails here if the folder list for that configuration did not appear within WAIT.
        assertTrue(home.getAsBoolean());
        ListView projects = (ListView) driver.top().findViewById(android.R.id.list);
        // getChildAt counts laid-out rows, so index must be one of the rows shown. Both position
        // and id are passed as index.
        projects.performItemClick(projects.getChildAt(index), index, index);
        return await(until);
    }

    /** Follows the app until the condition holds; fails when it does not within the time limit. */
    private Activity await(BooleanSupplier condition) throws Exception {
        // The activity on top when drive stops is returned, and it is named in the failure
        // message.
        Activity top = driver.drive(WAIT, condition);
        assertTrue("timed out; on " + top, condition.getAsBoolean());
        return top;
    }

    private Activity waitForFolder(String name) throws Exception {
        // A folder screen is matched by its title, so the wait ends only once the named folder is
        // open.
        return await(() -> driver.top() instanceof FolderBrowseActivity && name.equals(driver.top().getTitle()));
    }

    private static MobileProjectSettings project(int index) {
        // The current configuration's projects in list order, so index matches the row tapped in
        // openProject.
        return MstrApplication.getInstance().getConfigObject().getProjects().get(index);
    }

    private static String session(int index) {
        // The session state SessionManager keeps locally for the project. changePasswordRefusals
        // expects null here after a cancel.
        return SessionManager.getInstance().getSessionLocally(project(index));
    }

    /** Types into the screen's fields in order and presses its OK button. */
    private static void submit(Activity a, String... values) {
        // More values than visible fields throws IndexOutOfBoundsException. Fewer values leave the
        // remaining fields untouched.
        List<EditText> fields = fields(a);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        a.findViewById(R.id.ok_button).performClick();
    }

    private static List<EditText> fields(Activity a) {
        List<EditText> out = new ArrayList<>();
        // Only shown EditTexts are collected, in depth-first order, so hidden fields do not shift
        // the indexes that submit uses.
        collect(a.getWindow().getDecorView(), out, EditText.class);
        return out;
    }

    /**
     * Each shown TextView's text is followed by a newline. Buttons and EditTexts are TextViews, so
     * their texts are included too.
     */
    private static String texts(Activity a) {
        List<TextView> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views, TextView.class);
        StringBuilder sb = new StringBuilder();
        for (TextView v : views) {
            sb.append(v.getText()).append('\n');
        }
        return sb.toString();
    }

    private static <T extends View> void collect(View v, List<T> out, Class<T> type) {
        // A view is added before its children. Children of a hidden ViewGroup are still visited,
        // but isShown is false for them, so none are added.
        if (type.isInstance(v) && v.isShown()) {
            out.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out, type);
        }
    }
}
