/*
 * Drives the app under Robolectric against a StubServer that serves data from stubs/server/data,
 * reached through a configuration link. setUp waits until the folder list shows the two projects
 * and then opens "Sales Analysis". Each test opens a document by name and polls with driver.drive
 * until a visible condition holds. It then checks the rendered grid through cells and the other
 * visible text through texts, and checks the document model's layout key, message ID and report
 * flag. The nested Server edits its JSON data in place, so the app's next run of a document sees
 * the changed content. tearDown stops the server after every test.
 */
package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.StartExample.cells;
import static com.ralrerix.android.StartExample.collect;
import static com.ralrerix.android.StartExample.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opening documents from the folder list: execute, render the grid and fields, switch layout, refresh, back,
 * a report, and an execution error; against the stand-in server's documents (stubs/server/data/documents).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {
    /**
     * The upper bound passed to every driver wait in this class; the auto-refresh test doubles it.
     */
    private static final long WAIT = 60000;
    /**
     * Key of the Top Customers report in the server's documents and objects, passed to
     * changeFirstRow.
     */
    private static final String TOP_CUSTOMERS = "C0000000000000000000000000000001";
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private Server server;
    private Activity home;

    /** The stand-in server, whose data a test changes as the data behind a server changes. */
    private static class Server extends StubServer {
        Server() throws Exception {
            super(0, Paths.get("stubs/server/data"));
        }

        /** A report's first row gets these values, and the report's update time moves on. */
        void changeFirstRow(String did, Object... values) throws Exception {
            // Walks the first layout, its first section, that section's first child, that child's
            // first child and its first row; the JSON is edited in place, and a document without
            // this shape throws JSONException.
            JSONArray row = documents.document(did).getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(0)
                    .getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("rows").getJSONArray(0);
            // Cells 0 to values.length - 1 are replaced and later cells keep their values; with
            // org.json, an index past the end pads the row with nulls.
            for (int i = 0; i < values.length; i++) {
                row.put(i, values[i]);
            }
            // Moving "utm" to the current time marks the server's data as newer than the run the
            // app already holds.
            objects.getJSONObject(did).put("utm", System.currentTimeMillis());
        }
    }

    /** Starts on a configuration link whose project credentials are the demo user's, and opens the first project. */
    @Before
    public void setUp() throws Exception {
        server = new Server();
        // Two list rows means both projects have loaded, so setUp only continues once browsing has
        // finished.
        home = driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.open("Sales Analysis");
        // Both the title and the three items of Sales Analysis must show before any test starts.
        driver.drive(WAIT, () -> "Sales Analysis".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openDocumentShowsGridAndFieldsAndBackReturnsToFolder() throws Exception {
        // Waiting for a cell of the second data row means the grid has rendered before the
        // assertions read it.
        DocumentViewerActivity doc = openDocument("Sales Overview", "$97,350");
        assertTrue(cells(doc).containsAll(Arrays.asList("Region", "Revenue", "Units", "East", "$128,400", "342", "West", "$97,350", "271")));
        assertTrue(texts(doc).containsAll(Arrays.asList("Sales Overview", "Revenue and units by region", "Current quarter")));
        // A freshly opened document shows its first layout, L1.
        assertEquals("L1", doc.getCurrentFragment().getDocModel().getCurrentLayoutKey());

        doc.onBackPressed();
        // The same home activity instance comes back on top, so the viewer finished instead of
        // starting a new folder screen.
        driver.drive(WAIT, () -> driver.top() == home);
        assertEquals("Sales Analysis", String.valueOf(home.getTitle()));
    }

    @Test
    public void switchLayoutShowsTheOtherLayoutAndBack() throws Exception {
        DocumentViewerActivity doc = openDocument("Sales Overview", "$128,400");
        // Position 1 in the spinner is the second layout; the wait ends once its "Q2" column
        // appears.
        doc.actionBarSpinner.setSelection(1);
        driver.drive(WAIT, () -> cells(doc).contains("Q2"));
        assertTrue(cells(doc).containsAll(Arrays.asList("Quarter", "Q1", "160", "182")));
        assertTrue(texts(doc).contains("Units by region and quarter"));
        assertTrue(!texts(doc).contains("Revenue and units by region"));
        assertEquals("L2", doc.getCurrentFragment().getDocModel().getCurrentLayoutKey());

        // the first layout is already loaded: the app switches back to it without loading it again
        doc.actionBarSpinner.setSelection(0);
        // Requiring "Q2" to be gone as well as the first layout's cell rules out a grid that still
        // mixes both layouts.
        driver.drive(WAIT, () -> cells(doc).contains("$128,400") && !cells(doc).contains("Q2"));
        assertEquals("L1", doc.getCurrentFragment().getDocModel().getCurrentLayoutKey());
    }

    @Test
    public void refreshRunsTheDocumentAgain() throws Exception {
        DocumentViewerActivity doc = openDocument("Sales Overview", "$128,400");
        DocumentFragment fragment = doc.getCurrentFragment();
        // The model's message ID identifies a run, so a changed ID proves the document ran again.
        String firstRun = fragment.getDocModel().getMessageID();
        tap(find(doc.getWindow().getDecorView(), "Refresh"));
        // A changed ID alone could come before the new grid renders, so the wait also needs a cell
        // from the rerun.
        driver.drive(WAIT, () -> !firstRun.equals(fragment.getDocModel().getMessageID()) && cells(doc).contains("$128,400"));
        assertNotEquals(firstRun, fragment.getDocModel().getMessageID());
        assertTrue(texts(doc).contains("Sales Overview"));
    }

    @Test
    public void reportOpensAsAReport() throws Exception {
        driver.open("Regional Sales");
        // Regional Sales lists two items here; the error test adds a third.
        driver.drive(WAIT, () -> "Regional Sales".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 2);
        DocumentViewerActivity doc = openDocument("Top Customers", "Acme Corp");
        assertTrue(cells(doc).containsAll(Arrays.asList("Customer", "Orders", "Acme Corp", "$48,200", "31")));
        assertTrue(doc.getCurrentFragment().getDocModel().isReport());
    }

    /** Top Customers refreshes itself every 30 s: once the server's data is newer, a new run shows the changed row. */
    @Test
    public void autoRefreshRunsTheReportAgainWhenTheServerHasNewerData() throws Exception {
        driver.open("Regional Sales");
        driver.drive(WAIT, () -> "Regional Sales".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 2);
        DocumentViewerActivity doc = openDocument("Top Customers", "Acme Corp");
        String firstRun = doc.getCurrentFragment().getDocModel().getMessageID();
        // The new row is "Acme Corp", 51300, 34, which the grid renders as "$51,300" and "34".
        server.changeFirstRow(TOP_CUSTOMERS, "Acme Corp", 51300, 34);
        // The doubled bound leaves room for the periodic refresh to fire after the data changed.
        driver.drive(2 * WAIT, () -> cells(doc).contains("$51,300"));
        assertTrue(cells(doc).containsAll(Arrays.asList("Acme Corp", "$51,300", "34", "Globex", "$41,750")));
        assertNotEquals(firstRun, doc.getCurrentFragment().getDocModel().getMessageID());
        // leaving stops the refresh
        doc.onBackPressed();
        driver.drive(WAIT, () -> driver.top() == home);
    }

    @Test
    public void executionErrorShowsTheErrorDialog() throws Exception {
        // an object the server lists but has no document file for
        JSONObject objects = ReflectionHelpers.getField(server, "objects");
        objects.put("D00000000000000000000000000000E1", new JSONObject().put("n", "Retired Dashboard").put("t", 55).put("st", 14081));
        // Adding the new ID to this folder's children raises Regional Sales to three items, which
        // the wait below expects.
        objects.getJSONObject("F0000000000000000000000000000003").getJSONArray("children").put("D00000000000000000000000000000E1");
        driver.open("Regional Sales");
        driver.drive(WAIT, () -> "Regional Sales".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 3);
        // The dialog count before opening, so the first new message sits at index shown.
        int shown = driver.dialogMessages.size();
        driver.open("Retired Dashboard");
        driver.drive(WAIT, () -> driver.dialogMessages.size() > shown);
        // The expected text is the app's not-found string formatted with the object's name.
        String notFound = String.format(home.getString(R.string.OBJECT_X_NOT_FOUND), "Retired Dashboard");
        assertTrue(driver.dialogMessages.toString(), driver.dialogMessages.get(shown).contains(notFound));
        // The error leaves no grid cells on the top activity.
        assertTrue(cells(driver.top()).isEmpty());
    }

    /**
     * Opens the named row from the current folder and returns only once the viewer is on top with
     * the given cell rendered.
     */
    private DocumentViewerActivity openDocument(String name, String cell) throws Exception {
        driver.open(name);
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && cells(driver.top()).contains(cell));
        return (DocumentViewerActivity) driver.top();
    }

    /**
     * Collects the text found in the activity's whole view tree.
     */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out, false);
        return out;
    }

    /** A finger down and up on the view, as a user's tap. */
    private static void tap(View v) {
        // Both events share the same down time; the up comes 50 ms later at the same point (5, 5)
        // inside the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
