/*
 * Robolectric tests that start the app against a local stub server, open one document from the
 * folder list and act on it as a user would, by dispatching touch events to views found in the
 * window's view tree. Each step waits with driver.drive until a condition over the screen holds,
 * then asserts; expect bundles that wait-then-check. Grid content is read from each GridCellView's
 * measured cell (column, row, category, string value), and graph content from the render
 * instructions its controller keeps, so assertions compare what the app built rather than pixels.
 * setUp leaves doc set to the opened viewer once four bars show and user actions are enabled.
 */
package com.ralrerix.android.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.HelpActivity;
import com.ralrerix.android.ui.activity.InlineBrowserActivity;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.RenderInstruction;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grid's actions, graphs, HTML containers and URL links of a document, from the folder list: the
 * "Sales Actions" document of the stand-in server (a grid of regions over city rows, a graph of its revenue, an HTML
 * container, an in-app web link and a help link; its Cities layout: a graph of regions as a selector on a grid of cities).
 */
@RunWith(RobolectricTestRunner.class)
public class GridActionsTest {
    /**
     * Time limit in milliseconds handed to every driver call that waits.
     */
    private static final long WAIT = 60000;
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;
    private DocumentViewerActivity doc;

    @Before
    public void setUp() throws Exception {
        // The port is read back with server.port() below instead of being fixed here, so the
        // configuration link always matches the port the server actually uses.
        server = new StubServer(0, Paths.get("stubs/server/data"));
        // The root list must be on top with its two entries before openPath walks the folders, so
        // the walk starts from a loaded list.
        driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Archive", "Sales Actions");
        // Both conditions are needed: the graph's four bars and user actions no longer disabled by
        // Commander, because the tests dispatch touches right after setUp.
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && bars().size() == 4 && !Commander.isUserActionDisabled(driver.top()));
        doc = (DocumentViewerActivity) driver.top();
        // Checked again because drive can also return when the time is up.
        assertEquals(4, bars().size());
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        server.stop();
    }

    @Test
    public void magnifierShowsTheCellAndItsSortReordersTheGridAndItsGraph() throws Exception {
        // The server's row order, before any sort.
        assertEquals(Arrays.asList("South", "East", "Central", "West"), regions());
        longPress(cell("Revenue"));
        assertEquals(Arrays.asList("Revenue", doc.getString(R.string.CAPITAL_SORT)), popover());
        tap(find(doc.getWindow().getDecorView(), doc.getString(R.string.CAPITAL_SORT)));
        // Sorting by Revenue orders regions by falling revenue: East $128,400, West $97,350,
        // Central $75,120, South $64,980.
        expect(Arrays.asList("East", "West", "Central", "South"), this::regions);
        assertEquals(Arrays.asList("$128,400", "$97,350", "$75,120", "$64,980"), column(1, GridCell.CellCategoryData));
        // regions() is taken once, now sorted, so the graph's bar labels must come to follow the
        // grid's new order.
        expect(regions(), this::bars);

        // Clearing the sort brings back the server's order.
        tap(find(doc.getWindow().getDecorView(), doc.getString(R.string.CAPITAL_CLEAR_SORT)));
        expect(Arrays.asList("South", "East", "Central", "West"), this::regions);
    }

    @Test
    public void drillToAReportFromTheMenuAndWithinByATap() throws Exception {
        // A row header offers Drill besides Sort, while the Revenue column title offered only
        // Sort.
        longPress(cell("West"));
        assertEquals(Arrays.asList("West", doc.getString(R.string.CAPITAL_DRILL), doc.getString(R.string.CAPITAL_SORT)), popover());
        tap(find(doc.getWindow().getDecorView(), doc.getString(R.string.CAPITAL_DRILL)));
        // The drill menu lists its paths; this waits for the entry that leads to a report.
        expect(true, () -> find(doc.getWindow().getDecorView(), "City (report)") != null);
        assertTrue(texts(find(doc.getWindow().getDecorView(), ExpandableListView.class)).contains("City"));
        View row = find(doc.getWindow().getDecorView(), "City (report)");
        while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
        ExpandableListView paths = (ExpandableListView) row.getParent();
        paths.performItemClick(row, paths.getPositionForView(row), 0);
        // The report drilled from West lists only West's cities.
        expect(Arrays.asList("Seattle", "Denver"), this::regions);
        assertTrue(doc.getCurrentFragment().isReport());
        assertEquals(Arrays.asList("$41,250", "$56,100"), column(1, GridCell.CellCategoryData));

        // Back returns to the document with its original rows.
        driver.back(WAIT);
        expect(Arrays.asList("South", "East", "Central", "West"), this::regions);
        // A plain tap on a row header drills inside the document instead of opening a report:
        // East's rows become its cities under a City title.
        tap(cell("East"));
        expect(Arrays.asList("Boston", "New York"), this::regions);
        assertEquals(GridCell.CellCategoryTitle, cell("City").mGridCellMeasurer.mGridCell.mCellType);
        // The graph is redrawn from the drilled grid too.
        expect(Arrays.asList("Boston", "New York"), this::bars);
    }

    @Test
    public void linkInTheActionMenuOpensTheLinkedDocument() throws Exception {
        // A value cell, West's revenue, offers a link action besides its value.
        longPress(cell("$97,350"));
        assertEquals(Arrays.asList("$97,350", doc.getString(R.string.CAPITAL_LINK)), popover());
        tap(find(doc.getWindow().getDecorView(), doc.getString(R.string.CAPITAL_LINK)));
        expect(true, () -> texts(doc).contains("Revenue and units by region"));
        // The fragment on top now holds the linked document's ID.
        assertEquals("D0000000000000000000000000000001", doc.getCurrentFragment().getDocumentID());

        driver.back(WAIT);
        // "Web page" belongs to the Sales Actions document, so its return is shown by that text.
        expect(true, () -> texts(doc).contains("Web page"));
    }

    @Test
    public void graphIsDrawnFromTheSliceAndShowsATooltip() throws Exception {
        GraphViewer graph = graph().getGraphViewer();
        List<Double> heights = new ArrayList<>();
        // Collects the bar heights in drawing order from the first unit's rectangle instructions.
        for (RenderInstruction i : graph().GetJSONGraph().UnitsArray.get(0).mInstructionList) {
            if (i.InsIndex == RenderInstruction.InsAddRect) heights.add(i.mParameters.H);
        }
        assertEquals(4, heights.size());
        // Heights scale with revenue: South over East should be 64980 / 128400 ≈ 0.506, within
        // 0.01.
        assertEquals(64980 / 128400.0, heights.get(0) / heights.get(1), 0.01);

        long t = SystemClock.uptimeMillis();
        // The point (40, 100) is expected to fall on the first bar, South; the tooltip is read
        // while the finger is still down and the up event ends the gesture afterwards.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 100, 0));
        expect(Arrays.asList("South", "$64,980"), this::tooltip);
        graph.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 100, 0));
    }

    @Test
    public void tappingABarOfAGraphUsedAsSelectorFiltersItsTargetGrid() throws Exception {
        ((AbsSpinner) find(doc.getWindow().getDecorView(), AbsSpinner.class)).setSelection(1);
        // The layout spinner's position 1 switches to the Cities layout, whose grid shows cities
        // in column 1 as headers.
        expect(true, () -> column(1, GridCell.CellCategoryHeader).containsAll(Arrays.asList("Austin", "Boston")));
        expect(Arrays.asList("South", "East", "Central", "West"), this::bars);

        List<RenderInstruction> rects = new ArrayList<>();
        for (RenderInstruction i : graph().GetJSONGraph().UnitsArray.get(0).mInstructionList) {
            if (i.InsIndex == RenderInstruction.InsAddRect) rects.add(i);
        }
        // Bars are drawn South, East, Central, West, so index 3 is West's rectangle.
        RenderInstruction west = rects.get(3);
        // Tapping the rectangle's center, X + W/2 and Y + H/2, hits the bar whatever its size.
        tap(graph().getGraphViewer(), (float) (west.mParameters.X + west.mParameters.W / 2), (float) (west.mParameters.Y + west.mParameters.H / 2));
        expect(Arrays.asList("Seattle", "Denver"), () -> column(1, GridCell.CellCategoryHeader));
        // Column 2 holds the units of West's two cities.
        assertEquals(Arrays.asList("115", "156"), column(2, GridCell.CellCategoryData));
    }

    @Test
    public void webLinkOpensTheInAppBrowserAndTheHelpLinkTheHelpScreen() throws Exception {
        WebView html = (WebView) find(doc.getWindow().getDecorView(), WebView.class);
        // The shadow records the last loadDataWithBaseURL call, so the HTML container's markup can
        // be checked as built.
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<b>Notes:</b> revenue and units by region"));
        // a style whose last declaration is the font-family, with no ";" after it
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<span style=\"color:#336699; font-family:Arial\">(est.)</span>"));

        tap(find(doc.getWindow().getDecorView(), "Web page"));
        expect(InlineBrowserActivity.class, () -> driver.top().getClass());
        // The in-app browser receives the link's address as the "url" extra.
        assertEquals("http://localhost/sales/notes.html", driver.top().getIntent().getStringExtra("url"));
        driver.back(WAIT);
        // Back must return to the very same viewer instance.
        expect(doc, driver::top);

        tap(find(doc.getWindow().getDecorView(), "Help"));
        expect(HelpActivity.class, () -> driver.top().getClass());
    }

    /** Follows the app until the screen shows what is expected (or the time is up), then checks it. */
    private void expect(Object expected, Supplier<Object> actual) throws Exception {
        // drive returns once the condition holds or the time is up; actual is then read again so a
        // timed-out wait fails with a readable expected-versus-actual message.
        driver.drive(WAIT, () -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    // ---- the screen

    private GraphViewerController graph() {
        // Searches driver.top() rather than doc because bars() runs in setUp before doc is
        // assigned.
        return ((GraphViewer) find(driver.top().getWindow().getDecorView(), GraphViewer.class)).getGraphViewerController();
    }

    /** The names under the graph's bars, as the app draws them (empty while there is no graph or it is being read). */
    private List<String> bars() {
        List<String> out = new ArrayList<>();
        // Any RuntimeException, such as a missing graph, a graph not read yet or no units, yields
        // an empty list, so callers keep waiting instead of failing.
        try {
            for (RenderInstruction i : graph().GetJSONGraph().UnitsArray.get(0).mInstructionList) {
                // The text instructions are the bar labels, in drawing order.
                if (i.InsIndex == RenderInstruction.InsAddFormatedText) out.add(i.mParameters.Text);
            }
        } catch (RuntimeException e) {
            // Drops labels already added before the failure, so a half-read graph never counts as
            // a result.
            out.clear();
        }
        return out;
    }

    private List<String> tooltip() {
        View v = find(doc.getWindow().getDecorView(), GraphTooltipViewerContainer.class);
        // An empty list while no tooltip shows keeps expect waiting instead of throwing.
        return v == null ? new ArrayList<>() : texts(v);
    }

    private List<String> popover() {
        // The popover's first text is the cell's value, followed by one text per action.
        return texts(find(doc.getWindow().getDecorView(), GridActionPopover.class));
    }

    /** The grid's row headers, top to bottom. */
    private List<String> regions() {
        return column(0, GridCell.CellCategoryHeader);
    }

    private List<String> column(int col, int type) {
        List<GridCellView> cells = new ArrayList<>();
        cells(driver.top().getWindow().getDecorView(), cells);
        // Keeps only cells of the given column and category.
        cells.removeIf(c -> c.mGridCellMeasurer.mGridCell.col != col || c.mGridCellMeasurer.mGridCell.mCellType != type);
        // Sorting by the cell's row gives top-to-bottom order whatever order the views have in the
        // tree.
        cells.sort(Comparator.comparingInt(c -> c.mGridCellMeasurer.mGridCell.row));
        List<String> values = new ArrayList<>();
        for (GridCellView c : cells) values.add(c.mGridCellMeasurer.mGridCell.mStringValue);
        return values;
    }

    private GridCellView cell(String value) {
        List<GridCellView> cells = new ArrayList<>();
        cells(doc.getWindow().getDecorView(), cells);
        // The first cell in depth-first order wins when several cells share a value.
        for (GridCellView c : cells) if (value.equals(c.mGridCellMeasurer.mGridCell.mStringValue)) return c;
        throw new AssertionError(value + " is not in the grid");
    }

    private static void cells(View v, List<GridCellView> out) {
        // Cells without a measurer are left out since their cell data cannot be read.
        if (v instanceof GridCellView && ((GridCellView) v).mGridCellMeasurer != null) out.add((GridCellView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only shown text views count, so hidden labels never match expected lists.
        if (v instanceof TextView && v.isShown()) out.add(String.valueOf(((TextView) v).getText()));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The shown view with this text, or of this class. */
    private static View find(View v, Object what) {
        // A hidden view is never matched, and neither is anything under it since isShown also
        // checks ancestors; the first match in depth-first order is returned.
        if (v.isShown() && (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText())))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what);
            if (found != null) return found;
        }
        return null;
    }

    // ---- the user's touches

    private void tap(View v) throws Exception {
        // (5, 5) is in the view's own coordinates, near its top-left corner.
        tap(v, 5, 5);
    }

    private void tap(View v, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, far short of the two-second hold longPress
        // uses.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger held on a grid cell for two seconds, until the action popover shows. */
    private void longPress(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Runs the main looper's delayed tasks due within the next two seconds while the finger is
        // down, which is what lets a long-press callback fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // More than one text means the value plus at least one action has been laid out.
        driver.drive(WAIT, () -> find(doc.getWindow().getDecorView(), GridActionPopover.class) != null && popover().size() > 1);
    }
}
