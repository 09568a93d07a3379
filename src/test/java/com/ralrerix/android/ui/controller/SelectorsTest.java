/*
 * Robolectric tests of the selectors, panel stacks, info windows and page-by of one document, each
 * run against a local stub server and opened through the folder list in setUp. A test changes a
 * selector by touch, click or direct widget call, waits with driver.drive until the target grid's
 * texts change, and then compares them with expected lists. Grid texts are gathered by walking a
 * grid's view tree and reading each GridCellView's cell value; grids and selectors are found
 * through the Commander's controllers by their key. grid() also reassigns doc to the activity on
 * top, so later checks follow it.
 */
package com.ralrerix.android.ui.controller;

import static com.ralrerix.android.StartExample.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.selector.DropDownSpinner;
import com.ralrerix.android.ui.view.selector.SearchViewFragment;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Selectors, panel stacks, info windows and page-by in "Sales Explorer"
 * (stubs/server/data/documents/5E1EC700000000000000000000000D01.json): its layouts Selectors, Metrics, Panels, Pages, Cities.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {
    private static final long WAIT = 60000;
    /**
     * The cell texts of grid G1 in the order collect meets them, which here is column by column:
     * three titles, twelve regions, twelve categories and twelve revenues, 39 in all.
     */
    private static final List<String> ALL_ROWS = Arrays.asList("Region", "Category", "Revenue", "East", "East", "East", "West", "West",
            "West", "Central", "Central", "Central", "South", "South", "South", "Books", "Music", "Video", "Books", "Music", "Video", "Books",
            "Music", "Video", "Books", "Music", "Video", "$42,100", "$31,800", "$54,500", "$35,200", "$27,400", "$34,750", "$24,900",
            "$19,800", "$30,420", "$21,300", "$18,650", "$25,030");
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;
    private DocumentViewerActivity doc;

    /** Starts on a configuration link with the demo credentials and opens Sales Analysis / Archive / Sales Explorer. */
    @Before
    public void setUp() throws Exception {
        // The port is read back with server.port() below, so the link always matches the server.
        server = new StubServer(0, Paths.get("stubs/server/data"));
        driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Archive", "Sales Explorer");
        // Waits until G1 shows all 39 cells; grid() sets doc on the way, and doc is set once more
        // right after.
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && grid("G1").size() == ALL_ROWS.size());
        doc = (DocumentViewerActivity) driver.top();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dropDownFiltersTheGridItTargets() throws Exception {
        assertEquals(ALL_ROWS, grid("G1"));
        // Option 2 is West: only West's three rows and their revenues remain.
        choose(viewer("DD1"), 2);
        driver.drive(WAIT, () -> !grid("G1").contains("East"));
        assertEquals(Arrays.asList("Region", "Category", "Revenue", "West", "West", "West", "Books", "Music", "Video", "$35,200", "$27,400",
                "$34,750"), grid("G1"));
        // The drop-down itself shows the chosen element's name.
        assertEquals("West", ((TextView) find(viewer("DD1"), "West")).getText().toString());

        // Option 0 brings every row back.
        choose(viewer("DD1"), 0);
        driver.drive(WAIT, () -> grid("G1").contains("East"));
        assertEquals(ALL_ROWS, grid("G1"));
    }

    /** Multiple selection: no element chosen filters nothing; a choice while All is chosen drops All and that element. */
    @Test
    public void multiSelectorsWithAllAndAnEmptySelection() throws Exception {
        // The list widget is the first child of the LB1 selector's view.
        ListView list = (ListView) ((ViewGroup) viewer("LB1")).getChildAt(0);
        // Tapping the first item, with the second then left unchecked, ends in a selection that
        // filters nothing, so every row stays.
        list.performItemClick(list.getChildAt(0), 0, 0);
        driver.drive(WAIT, () -> !list.isItemChecked(1));
        assertEquals(ALL_ROWS, grid("G1"));
        // Choosing the third item, West, filters G1 to West alone.
        list.performItemClick(list.getChildAt(2), 2, 2);
        driver.drive(WAIT, () -> !grid("G1").contains("East"));
        // subList(3, 6) skips the three titles and reads the region column.
        assertEquals(Arrays.asList("West", "West", "West"), grid("G1").subList(3, 6));

        ListView boxes = (ListView) ((ViewGroup) viewer("CB1")).getChildAt(0);
        // Tapping box 1 of CB1 leaves Books out, and the filter joins LB1's West: West's Music and
        // Video remain.
        boxes.performItemClick(boxes.getChildAt(1), 1, 1);
        driver.drive(WAIT, () -> !grid("G1").contains("Books"));
        assertEquals(Arrays.asList("Region", "Category", "Revenue", "West", "West", "Music", "Video", "$27,400", "$34,750"), grid("G1"));
    }

    /** Metric qualification (Units greater than 250), then a search box whose choice comes from the server's search. */
    @Test
    public void metricQualificationAndSearchBoxFilterTheirGrid() throws Exception {
        layout(1, "G2");
        assertEquals(Arrays.asList("East", "West", "Central", "South"), grid("G2").subList(3, 7));
        ((TextView) viewer("MQ2").findViewById(R.id.condition)).setText("250");
        choose(viewer("MQ2"), 2);
        driver.drive(WAIT, () -> !grid("G2").contains("South"));
        // Only East with 342 and West with 271 units are above 250.
        assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "West", "$128,400", "$97,350", "342", "271"), grid("G2"));

        // Clicking the search box's input opens a dialog fragment tagged "search_dialog".
        viewer("SB2").findViewById(R.id.selector_searh_box_input_text).performClick();
        driver.drive(WAIT, () -> doc.getFragmentManager().findFragmentByTag("search_dialog") != null);
        View search = ((SearchViewFragment) doc.getFragmentManager().findFragmentByTag("search_dialog")).getView();
        ((TextView) findType(search, android.widget.AutoCompleteTextView.class)).setText("es");
        driver.drive(WAIT, () -> find(search, "West") != null);
        ListView found = (ListView) findType(search, ListView.class);
        assertEquals(1, found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        // Choosing West replaces the earlier filter result: East disappears too.
        driver.drive(WAIT, () -> !grid("G2").contains("East"));
        assertEquals(Arrays.asList("Region", "Revenue", "Units", "West", "$97,350", "271"), grid("G2"));
    }

    /** A panel selector switches to a panel not loaded yet, back to a loaded one; a swipe switches too. */
    @Test
    public void panelSelectorAndSwipeSwitchPanels() throws Exception {
        // Layout 2 holds the panel stack whose first grid is G31.
        layout(2, "G31");
        List<String> byRegion = Arrays.asList("Region", "Revenue", "East", "West", "Central", "South", "$128,400", "$97,350", "$75,120", "$64,980");
        List<String> byCategory = Arrays.asList("Category", "Units", "Books", "Music", "Video", "349", "288", "341");
        assertEquals(byRegion, shown());
        // The By category panel has not been loaded yet, so its grid appears only after the wait.
        tapText(viewer("PSL3"), "By category");
        driver.drive(WAIT, () -> shown().equals(byCategory));
        assertEquals(byCategory, shown());
        // Back to a panel that was already loaded.
        tapText(viewer("PSL3"), "By region");
        driver.drive(WAIT, () -> shown().equals(byRegion));
        assertEquals(byRegion, shown());

        // A drag from x 250 to 50 in five steps of 40 px, 20 ms apart, then lifting at 120 ms: a
        // 200 px leftward swipe that should move to the next panel.
        View pager = findType(doc.getWindow().getDecorView(), PagingScrollView.class);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 80, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 250 - 40 * i, 80, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 80, 0));
        driver.drive(WAIT, () -> shown().equals(byCategory));
        assertEquals(byCategory, shown());
    }

    /** Turning the device after a layout switch and a panel choice keeps both: the document handles it, no new run. */
    @Test
    public void rotationKeepsTheLayoutAndTheChoiceWithoutANewRun() throws Exception {
        layout(2, "G31");
        List<String> byCategory = Arrays.asList("Category", "Units", "Books", "Music", "Video", "349", "288", "341");
        tapText(viewer("PSL3"), "By category");
        driver.drive(WAIT, () -> shown().equals(byCategory));
        // Kept to prove below that the activity was not recreated.
        DocumentViewerActivity portrait = doc;
        // The message ID identifies the current run of the document; it must not change across the
        // rotation.
        String run = doc.getCurrentFragment().getDocModel().getMessageID();

        // Switches the resources to landscape, then sends the configuration change to the top
        // entry of driver.stack.
        RuntimeEnvironment.setQualifiers("+land");
        driver.stack.get(driver.stack.size() - 1).configurationChange();
        driver.drive(WAIT);
        // The same instance on top means the document handled the change itself instead of being
        // recreated.
        assertSame(portrait, driver.top());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, doc.getResources().getConfiguration().orientation);
        assertEquals(run, doc.getCurrentFragment().getDocModel().getMessageID());
        // The layout chosen before rotation, by its key, is still current.
        assertEquals("K3", doc.getCurrentFragment().getDocModel().getCurrentLayoutKey());
        assertEquals(byCategory, shown());
    }

    @Test
    public void infoWindowShowsForItsSelector() throws Exception {
        layout(2, "G31");
        // The info window is found by its key among the Commander's controllers.
        InfoWindowViewerController window = (InfoWindowViewerController) controller("IW3", InfoWindowViewerController.class);
        assertTrue(!window.isInfoWindowVisible());
        tapText(viewer("IWS3"), "West");
        // Choosing West in IWS3 should both show the window and filter its grid G33 to West's
        // categories.
        driver.drive(WAIT, () -> window.isInfoWindowVisible() && grid("G33").contains("$35,200"));
        assertEquals(Arrays.asList("Category", "Revenue", "Units", "Books", "Music", "Video", "$35,200", "$27,400", "$34,750", "101", "80", "90"),
                grid("G33"));
    }

    /** The page-by shows one category's rows; its grid as selector then filters the other grid of the page. */
    @Test
    public void pageByChoiceAndGridAsSelector() throws Exception {
        layout(3, "G4");
        // Cells 7 to 14 are the category column followed by the Units column, four rows of the
        // page's category.
        assertEquals(Arrays.asList("Books", "Books", "Books", "Books", "120", "101", "70", "58"), grid("G4").subList(7, 15));
        // Rebuilds the options menu so the shadow's menu holds the page-by item.
        doc.invalidateOptionsMenu();
        MenuItem pageBy = shadowOf(doc).getOptionsMenu().findItem(R.id.action_pageby_selection);
        assertTrue(pageBy.isVisible());
        doc.onOptionsItemSelected(pageBy);
        driver.drive(WAIT, () -> findType(doc.getWindow().getDecorView(), ExpandableListView.class) != null);
        ExpandableListView elements = (ExpandableListView) findType(doc.getWindow().getDecorView(), ExpandableListView.class);
        elements.expandGroup(0);
        pick(elements, "Music");
        // Applies the page-by choice.
        doc.findViewById(R.id.groupby_button_phone).performClick();
        driver.drive(WAIT, () -> grid("G4").contains("Music"));
        assertEquals(Arrays.asList("Music", "Music", "Music", "Music", "95", "80", "61", "52"), grid("G4").subList(7, 15));
        // The selector grid GS4 also follows the page: its revenues are now Music's.
        assertEquals(Arrays.asList("$31,800", "$27,400", "$19,800", "$18,650"), grid("GS4").subList(6, 10));

        GridCellView west = cell(viewOf("GS4"), "West");
        long t = SystemClock.uptimeMillis();
        // A tap on West in the grid used as selector filters G4 down to West's row.
        west.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        west.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        driver.drive(WAIT, () -> !grid("G4").contains("East"));
        assertEquals(Arrays.asList("Region", "Category", "Units", "West", "Music", "80"), grid("G4"));
    }

    /** Page-by city, then category: the city list comes ten at a time as it scrolls; a city's choice lists its categories. */
    @Test
    public void pageByDialogFetchesTheNextCitiesAndTheCategoriesOfTheChosenCity() throws Exception {
        layout(4, "G5");
        // Cells 4 to 7 are the first data row: region, city, category and revenue.
        assertEquals(Arrays.asList("East", "Boston", "Books", "$20,000"), grid("G5").subList(4, 8));
        doc.invalidateOptionsMenu();
        doc.onOptionsItemSelected(shadowOf(doc).getOptionsMenu().findItem(R.id.action_pageby_selection));
        driver.drive(WAIT, () -> findType(doc.getWindow().getDecorView(), ExpandableListView.class) != null);
        ExpandableListView elements = (ExpandableListView) findType(doc.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter lists = elements.getExpandableListAdapter();
        elements.expandGroup(0);
        driver.drive(WAIT, () -> find(elements, "Boston") != null);
        // Before scrolling the first group has 11 children, with Austin the tenth.
        assertEquals(11, lists.getChildrenCount(0));
        assertEquals("Austin", lists.getChild(0, 9));

        // Scrolling to the last row makes the city list fetch more, up to 12 children ending with
        // Miami and Atlanta.
        elements.setSelection(elements.getCount() - 1);
        driver.drive(WAIT, () -> lists.getChildrenCount(0) == 12);
        assertEquals(Arrays.asList("Miami", "Atlanta"), Arrays.asList(lists.getChild(0, 10), lists.getChild(0, 11)));
        // Before a city is chosen, the category group holds three elements.
        assertEquals(3, lists.getChildrenCount(1));

        elements.setSelection(0);
        // Choosing New York narrows the categories to those of that city.
        pick(elements, "New York");
        driver.drive(WAIT, () -> lists.getChildrenCount(1) == 2);
        assertEquals(Arrays.asList("Books", "Video"), Arrays.asList(lists.getChild(1, 0), lists.getChild(1, 1)));
        elements.collapseGroup(0);
        elements.expandGroup(1);
        pick(elements, "Video");
        doc.findViewById(R.id.groupby_button_phone).performClick();
        // The grid shows the chosen page: New York's Video row.
        driver.drive(WAIT, () -> grid("G5").contains("Video"));
        assertEquals(Arrays.asList("East", "New York", "Video", "$29,500"), grid("G5").subList(4, 8));
    }

    // ---- helpers

    /** Taps the element of that name in the page-by dialog's list once it shows. */
    private void pick(ExpandableListView elements, String name) throws Exception {
        // Waits for the name to be on screen first, since rows are only laid out once loaded.
        driver.drive(WAIT, () -> find(elements, name) != null);
        for (int i = 0; i < elements.getChildCount(); i++) {
            if (find(elements.getChildAt(i), name) != null) {
                // getChildAt counts only visible rows, so the flat position adds the first visible
                // position; every visible row containing the name is clicked.
                elements.performItemClick(elements.getChildAt(i), elements.getFirstVisiblePosition() + i, 0);
            }
        }
    }

    private void layout(int index, String grid) throws Exception {
        ((AbsSpinner) findType(doc.getWindow().getDecorView(), AbsSpinner.class)).setSelection(index);
        // Only waits for the target grid to have cells, not for specific values.
        driver.drive(WAIT, () -> grid(grid).size() > 0);
    }

    /** Opens the selector's drop-down list (a finger down on it) and taps the option at position. */
    private void choose(View selector, int position) throws Exception {
        DropDownSpinner spinner = (DropDownSpinner) findType(selector, DropDownSpinner.class);
        long t = SystemClock.uptimeMillis();
        // A finger down on the spinner opens its drop-down; the wait makes sure the popup shows
        // before an item is clicked.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        driver.drive(WAIT, () -> spinner.getListPopupWindow().isShowing());
        spinner.getListPopupWindow().performItemClick(position);
    }

    private IViewerController controller(String key, Class<?> type) {
        // Returns the first controller for the key that is of the given type, or null when there
        // is none or the Commander has no list for the key.
        List<IViewerController> all = doc.getCurrentFragment().getCommander().getControllersForKey(key);
        for (int i = 0; all != null && i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return all.get(i);
            }
        }
        return null;
    }

    private View viewer(String key) {
        // The selector's view comes from its controller field, not from a view search.
        return ((SelectorViewerController) controller(key, SelectorViewerController.class)).selectorViewer;
    }

    private View viewOf(String key) {
        IViewerController c = controller(key, TemplateViewerController.class);
        // The template controller's viewer is the view of the grid; null when no such controller
        // exists.
        return c == null ? null : (View) c.getViewer();
    }

    /** The texts of a grid's cells (title, headers, values). */
    private List<String> grid(String key) {
        List<String> out = new ArrayList<>();
        // Reads the top activity anew each call and stores it in doc, so a wait can span a change
        // of activity; until the viewer, its fragment and its Commander exist the list stays empty
        // and drive keeps waiting.
        if (driver.top() instanceof DocumentViewerActivity) {
            doc = (DocumentViewerActivity) driver.top();
            if (doc.getCurrentFragment() != null && doc.getCurrentFragment().getCommander() != null) {
                collect(viewOf(key), out, false);
            }
        }
        return out;
    }

    /** The texts of the grid cells on screen. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        // Unlike grid(), this looks at the whole window and counts only shown cells, so hidden
        // panels are left out.
        collect(doc.getWindow().getDecorView(), out, true);
        return out;
    }

    private static void collect(View v, List<String> out, boolean shownOnly) {
        // With shownOnly a hidden view and all of its children are skipped; grid() passes false,
        // so off-screen cells of a grid count too.
        if (v == null || shownOnly && !v.isShown()) {
            return;
        }
        if (v instanceof GridCellView && ((GridCellView) v).mGridCellMeasurer != null) {
            out.add(((GridCellView) v).mGridCellMeasurer.mGridCell.mStringValue);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out, shownOnly);
        }
    }

    private static GridCellView cell(View v, String text) {
        // Returns the first cell in depth-first order whose value matches.
        if (v instanceof GridCellView && ((GridCellView) v).mGridCellMeasurer != null
                && text.equals(((GridCellView) v).mGridCellMeasurer.mGridCell.mStringValue)) {
            return (GridCellView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridCellView found = cell(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findType(View v, Class<?> type) {
        // Unlike find, this does not check whether the view is shown.
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findType(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapText(View root, String text) {
        // Uses StartExample.find; performClick runs the view's click handling directly, without
        // touch events.
        find(root, text).performClick();
    }
}
