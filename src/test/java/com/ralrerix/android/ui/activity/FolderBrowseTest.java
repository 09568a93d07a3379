/*
 * Exercises the folder browser and the screens it leads to, each test against a fresh StubServer
 * created in @Before and stopped in @After. start launches the app from a configuration link and
 * waits for the project list. The tap helpers click list rows and take the Intent they started
 * from the Robolectric shadow application, so a test checks the target class and extras directly;
 * other steps wait through driver.drive until the expected activity or list is showing. names and
 * texts read rows by asking each list's adapter for every position's view, so they see all items
 * regardless of what is laid out on screen. Toasts, menu clicks and WebView URLs and history are
 * checked through Robolectric shadows.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.adapter.CustomFolderButtonListAdapter;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Folder browsing, subscriptions, the shared library, help and learn more, the custom home screen. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowseTest {
    /**
     * Project ID that a subscription's started Intent must carry as "projectID".
     */
    private static final String SALES = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
    private static final long WAIT = 60000;
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps data changed by one test from reaching the next.
        server = new StubServer(0, Paths.get("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void browsesIntoFoldersAndBackAndRefreshes() throws Exception {
        FolderBrowseActivity home = start("browse");
        assertEquals(Arrays.asList("Sales Analysis", "Human Resources"), names(home, R.id.object_list));
        // the "Home" spinner text is light on the dark action bar
        assertEquals(0xffffffff, ((TextView) home.actionBarSpinner.getSelectedView()).getCurrentTextColor());

        open(home, 0, "Sales Analysis");
        assertEquals(Arrays.asList("Regional Sales", "Archive", "Sales Overview"), names(home, R.id.object_list));
        open(home, 0, "Regional Sales");
        assertEquals(Arrays.asList("Regional Dashboard", "Top Customers"), names(home, R.id.object_list));

        // Row 1 of Regional Sales is Top Customers; the viewer Intent carries its ID as
        // "documentID" and true for "isReport".
        Intent report = tap(home, R.id.object_list, 1);
        assertEquals(DocumentViewerActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("C0000000000000000000000000000001", report.getStringExtra("documentID"));
        assertTrue(report.getBooleanExtra("isReport", false));

        // Back from a subfolder returns to its parent within the same activity, with the parent's
        // title and items.
        driver.back(WAIT);
        assertEquals("Sales Analysis", home.getTitle().toString());
        assertEquals(Arrays.asList("Regional Sales", "Archive", "Sales Overview"), names(home, R.id.object_list));

        // The toast count before refreshing, so the wait ends on the toast the refresh shows.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        driver.drive(WAIT, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(home.getString(R.string.FB_REFRESHED), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Regional Sales", "Archive", "Sales Overview"), names(home, R.id.object_list));

        driver.back(WAIT);
        assertEquals(Arrays.asList("Sales Analysis", "Human Resources"), names(home, R.id.object_list));
        // Back at the top level the spinner is visible again.
        assertEquals(View.VISIBLE, home.actionBarSpinner.getVisibility());
    }

    @Test
    public void listsSubscriptionsAndOpensOne() throws Exception {
        FolderBrowseActivity home = start("browse");
        open(home, 0, "Sales Analysis"); // logs in to the project's server, which holds the subscriptions
        driver.back(WAIT);

        // Spinner position 1 switches the screen to the subscriptions list, and position 0
        // switches it back to the object list.
        home.actionBarSpinner.setSelection(1);
        driver.drive(WAIT, () -> home.findViewById(R.id.subscription_list).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Sales Overview"), names(home, R.id.subscription_list));
        // A subscription row's detail line shows its project's name.
        assertEquals("Sales Analysis", text(home, R.id.subscription_list, 0, R.id.item_detail));

        Intent doc = tap(home, R.id.subscription_list, 0);
        assertEquals("D0000000000000000000000000000001", doc.getStringExtra("documentID"));
        assertEquals(SALES, doc.getStringExtra("projectID"));
        // "sub" holds the subscription as a JSON string whose "sub_id" names it.
        assertEquals("S0000000000000000000000000000001", new JSONObject(doc.getStringExtra("sub")).getString("sub_id"));
        assertTrue(doc.getBooleanExtra("checkSubscriptionCache", false));

        home.actionBarSpinner.setSelection(0);
        driver.drive(WAIT, () -> home.findViewById(R.id.object_list).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Sales Analysis", "Human Resources"), names(home, R.id.object_list));
    }

    @Test
    public void opensDocumentsInTheViewerAndWebDossiersInTheVIWebView() throws Exception {
        FolderBrowseActivity home = start("browse");
        open(home, 1, "Human Resources");
        Intent doc = tap(home, R.id.object_list, 0);
        assertEquals(DocumentViewerActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("D0000000000000000000000000000003", doc.getStringExtra("documentID"));

        // Row 1, Staff Insight, starts WebViewVIActivity with "did" and "title" extras instead of
        // the viewer's "documentID".
        Intent vi = tap(home, R.id.object_list, 1);
        assertEquals(WebViewVIActivity.class.getName(), vi.getComponent().getClassName());
        assertEquals("D0000000000000000000000000000004", vi.getStringExtra("did"));
        assertEquals("Staff Insight", vi.getStringExtra("title"));

        // followed, the VI web view runs the dossier on the server and loads its message from the VI web server
        ((AbsListView) home.findViewById(R.id.object_list).findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // The wait ends once the web view has loaded a URL carrying a messageID that starts with
        // M.
        Activity web = driver.drive(WAIT, () -> driver.top() instanceof WebViewVIActivity
                && String.valueOf(shadowOf((WebView) driver.top().findViewById(R.id.inline_browser_web_view)).getLastLoadedUrl()).contains("messageID=M"));
        String url = shadowOf((WebView) web.findViewById(R.id.inline_browser_web_view)).getLastLoadedUrl();
        // Passing the URL as the message shows what was loaded if the prefix or messageID check
        // fails.
        assertTrue(url, url.startsWith("http://localhost/vi?evt=3140&") && url.contains("&messageID=M"));
    }

    @Test
    public void helpAndLearnMoreOpenInTheInAppBrowser() throws Exception {
        FolderBrowseActivity home = start("browse");
        shadowOf(home).clickMenuItem(R.id.action_help);
        Activity help = driver.drive(WAIT, () -> driver.top() instanceof HelpActivity);
        assertEquals(help.getString(R.string.HELP), help.getTitle().toString());
        WebView web = help.findViewById(R.id.inline_browser_web_view);
        // The help page is loaded from a path ending in the English Android index page.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/Android/en/index.html"));

        // a followed link: Back goes back in the page's history first, then leaves
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // Two history entries let the web view go back, so Back is spent on the page history
        // first.
        shadowOf(web).pushEntryToHistory("http://localhost/help/other.html");
        driver.back(WAIT);
        assertTrue(driver.top() instanceof HelpActivity);
        // One goBack call and the help screen still on top show that the first Back stayed in the
        // page.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second Back, with no history left to use, leaves help and returns to home.
        assertEquals(home, driver.back(WAIT));

        shadowOf(home).clickMenuItem(R.id.action_learn_more);
        Activity learnMore = driver.drive(WAIT, () -> driver.top() instanceof LearnMoreActivity);
        assertEquals(learnMore.getString(R.string.LEARN_MORE), learnMore.getTitle().toString());
        // the configuration sets no "lml": the built-in page
        assertEquals(learnMore.getString(R.string.LEARN_MORE_URL),
                shadowOf((WebView) learnMore.findViewById(R.id.inline_browser_web_view)).getLastLoadedUrl());
        driver.back(WAIT);
        // no pending offline transactions: their menu item is hidden
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.action_offline_transaction).isVisible());
    }

    @Test
    public void sharedLibraryLinkOpensTheProjects() throws Exception {
        start("browse");
        // The link uses the app's own URL scheme with evt=3996.
        String link = MstrApplication.getInstance().getString(R.string.external_url_scheme) + "://?evt=3996";
        // The wait needs the started activity's Intent to carry evt 3996 and its list to be
        // filled, not just any folder screen on top.
        Activity library = driver.run(link, WAIT, () -> driver.top() instanceof FolderBrowseActivity
                && driver.top().getIntent().getIntExtra("evt", 0) == 3996 && !names(driver.top(), R.id.object_list).isEmpty());
        assertEquals(Arrays.asList("Sales Analysis", "Human Resources"), names(library, R.id.object_list));
    }

    @Test
    public void customHomeScreenButtons() throws Exception {
        // The custom-home configuration opens the customized home screen instead of the folder
        // browser.
        driver.run(StartExample.configLink(server.port(), "custom-home"), WAIT,
                () -> driver.top() instanceof CustomizedHomeScreenActivity);
        Activity home = driver.top();
        assertEquals("Demo Home", home.getTitle().toString());
        // The grid is an AbsListView itself, so texts reads its adapter directly.
        assertEquals(Arrays.asList("Regional Sales", "Sales Overview", "Reports", "Settings", "Help"),
                texts(home, R.id.homescreen_grid, R.id.HomeScreenItemText));

        // Button 0, Regional Sales, opens a folder screen titled with that folder's name.
        Activity folder = button(home, 0, () -> driver.top() instanceof FolderBrowseActivity
                && !names(driver.top(), R.id.object_list).isEmpty());
        assertEquals("Regional Sales", folder.getTitle().toString());
        assertEquals(Arrays.asList("Regional Dashboard", "Top Customers"), names(folder, R.id.object_list));
        assertEquals(home, driver.back(WAIT));

        ((AbsListView) home.findViewById(R.id.homescreen_grid)).performItemClick(null, 1, 1);
        Intent doc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("D0000000000000000000000000000001", doc.getStringExtra("documentID"));

        // Button 2, Reports, opens a folder screen on its subscription list.
        Activity reports = button(home, 2, () -> driver.top() instanceof FolderBrowseActivity
                && !names(driver.top(), R.id.subscription_list).isEmpty());
        assertEquals("Reports", reports.getTitle().toString());
        assertEquals(Arrays.asList("Sales Overview"), names(reports, R.id.subscription_list));
        driver.back(WAIT);

        assertTrue(button(home, 3, () -> driver.top() instanceof SettingActivity) instanceof SettingActivity);
        driver.back(WAIT);
        assertTrue(button(home, 4, () -> driver.top() instanceof HelpActivity) instanceof HelpActivity);

        // the buttons as a list: a row first bound to Settings, which has no project, shows the project when reused
        CustomFolderButtonListAdapter list = new CustomFolderButtonListAdapter(home);
        list.setData(MstrApplication.getInstance().getConfigObject().getCustomButtonListSettings());
        ListView parent = new ListView(home);
        // The row built for position 3, Settings, is passed back as the convert view for position
        // 0, so the reused row must show position 0's project in its detail text.
        TextView detail = (TextView) list.getView(0, list.getView(3, null, parent), parent).findViewById(R.id.item_detail);
        assertEquals("Sales Analysis", detail.getText().toString());
        // A positive text size shows that the reused detail text is rendered and not collapsed.
        assertTrue(detail.getTextSize() > 0);
    }

    /** Starts the app on the configuration link and waits for the projects. */
    private FolderBrowseActivity start(String configurationID) throws Exception {
        return (FolderBrowseActivity) driver.run(StartExample.configLink(server.port(), configurationID), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && !names(driver.top(), R.id.object_list).isEmpty());
    }

    /** Taps a project or folder row and waits for its items under its title. */
    private void open(Activity a, int position, String title) throws Exception {
        tap(a, R.id.object_list, position);
        driver.drive(WAIT, () -> title.equals(a.getTitle().toString()) && !names(a, R.id.object_list).isEmpty());
        assertEquals(title, a.getTitle().toString());
    }

    /** Taps a row; returns the activity it starts, if any, taken before the driver follows it. */
    private static Intent tap(Activity a, int container, int position) {
        // Each container holds its rows in a nested list with the id android.R.id.list.
        AbsListView list = a.findViewById(container).findViewById(android.R.id.list);
        list.performItemClick(null, position, 0);
        // The shadow hands out the next started Intent, or null when the click started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Activity button(Activity home, int position, java.util.function.BooleanSupplier shown) throws Exception {
        ((AbsListView) home.findViewById(R.id.homescreen_grid)).performItemClick(null, position, position);
        return driver.drive(WAIT, shown);
    }

    private static List<String> names(Activity a, int container) {
        View c = a.findViewById(container);
        // An absent container or inner list gives an empty list instead of an exception, so wait
        // conditions can poll while a screen is still building.
        return c == null || c.findViewById(android.R.id.list) == null ? new ArrayList<>() : texts(a, container, R.id.item_name);
    }

    private static List<String> texts(Activity a, int container, int textId) {
        View c = a.findViewById(container);
        // A container that is itself an AbsListView, such as the home grid, is read directly;
        // otherwise its nested list is read.
        AbsListView list = c instanceof AbsListView ? (AbsListView) c : c.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty result; every row is created fresh with no convert view
        // and read through textId.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static String text(Activity a, int container, int position, int textId) {
        AbsListView list = a.findViewById(container).findViewById(android.R.id.list);
        // Builds the single row at position and reads its text view with textId.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }
}
