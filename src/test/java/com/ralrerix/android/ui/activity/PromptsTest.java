package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.StartExample.cells;
import static com.ralrerix.android.StartExample.collect;
import static com.ralrerix.android.StartExample.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.view.CalendarDayPickerView;
import com.ralrerix.android.ui.view.CalendarTimePickerView;
import com.ralrerix.android.ui.view.PromptSummaryView;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Prompts: the prompted document "Orders by Region" (stubs/server/data/documents/D…101.json) opens on its
 * prompt summary; an elements prompt (Region, required), a value prompt (Minimum revenue), a date prompt (Orders since)
 * and a date-and-time prompt (Orders until) are answered in their editors, Apply runs the document with the answers
 * (the stand-in server filters the grid's rows by them), and re-prompt answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    private static final long WAIT = 60000;
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;
    private DocumentViewerActivity doc;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Archive", "Orders by Region");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && row(driver.top(), "Orders until") != null);
        doc = (DocumentViewerActivity) driver.top();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void elementAndValueAnswersRunTheDocumentWithThem() throws Exception {
        assertEquals(Arrays.asList("The prompts below are required.", "Region", doc.getString(R.string.ANSWER_REQUIRED),
                "The prompts below are optional.", "Minimum revenue", "", "Orders since", "Orders until", "Apply"), summary());
        assertTrue(cells(doc).isEmpty());
        answerRegion("East", "West");
        EditText min = row("Minimum revenue").findViewById(R.id.dynamic_list_text);
        min.setText("10000");
        min.onEditorAction(EditorInfo.IME_ACTION_DONE);
        applyAndSee(Arrays.asList("East", "East", "West", "$12,400", "$15,200", "$11,300"));
    }

    @Test
    public void dateAndDateTimeAnswersFilterByOrderDate() throws Exception {
        answerRegion("East", "Central");
        row("Orders since").performClick();
        tapDay(2024, Calendar.FEBRUARY, 1);
        driver.back(WAIT);
        row("Orders until").performClick();
        tapDay(2024, Calendar.MARCH, 31);
        doc.findViewById(R.id.date_time_toggle_button).performClick();
        driver.drive(WAIT, () -> shown(doc.getWindow().getDecorView(), CalendarTimePickerView.class) != null);
        CalendarTimePickerView clock = shown(doc.getWindow().getDecorView(), CalendarTimePickerView.class);
        // what a touch on the clock's hour, minute and PM gives
        clock.onValueSelected(CalendarTimePickerView.HOUR_INDEX, 5, false);
        clock.onValueSelected(CalendarTimePickerView.MINUTE_INDEX, 30, false);
        clock.onValueSelected(CalendarTimePickerView.AMPM_INDEX, CalendarTimePickerView.PM, false);
        driver.back(WAIT);
        List<String> summary = summary();
        assertEquals("2/1/2024", summary.get(summary.indexOf("Orders since") + 1));
        assertEquals("3/31/2024 5:30:00 PM", summary.get(summary.indexOf("Orders until") + 1));
        applyAndSee(Arrays.asList("Central", "East", "$7,600", "$15,200"));
    }

    /** Apply is refused while the required prompt is empty or a value is out of its range; nothing runs. */
    @Test
    public void missingOrInvalidAnswersAreRefused() throws Exception {
        doc.findViewById(R.id.button_prompt_apply).performClick();
        driver.drive(WAIT);
        assertEquals(doc.getString(R.string.PROMPT_GLOBAL_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());

        answerRegion("South");
        minimumRevenueIsRefused("-5");
        // NaN parses as a Double even where a BigDecimal is asked for: refused, not a crash
        minimumRevenueIsRefused("NaN");
    }

    /** Types text as the minimum revenue and presses Apply: the answer is refused and nothing runs. */
    private void minimumRevenueIsRefused(String text) throws Exception {
        EditText min = row("Minimum revenue").findViewById(R.id.dynamic_list_text);
        min.setText(text);
        min.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowToast.reset();
        doc.findViewById(R.id.button_prompt_apply).performClick();
        driver.drive(WAIT);
        assertEquals(doc.getString(R.string.PROMPT_GLOBAL_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertTrue(summary().contains("Orders since") && cells(doc).isEmpty());
    }

    /** With Monday-first weeks (en-GB), a tap on a Sunday in the calendar answers that Sunday, as the grid is drawn Sunday-first. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void calendarTapAnswersTheTappedDayInAMondayFirstLocale() throws Exception {
        assertEquals(Calendar.MONDAY, Calendar.getInstance().getFirstDayOfWeek());
        row("Orders since").performClick();
        tapDay(2024, Calendar.MARCH, 3);
        driver.back(WAIT);
        List<String> summary = summary();
        assertEquals("3/3/2024", summary.get(summary.indexOf("Orders since") + 1));
    }

    /** Re-prompt from the menu and from the document's mstr://pr link runs the document with the new answers. */
    @Test
    public void repromptChangesTheAnswers() throws Exception {
        answerRegion("East");
        applyAndSee(Arrays.asList("East", "East", "$12,400", "$15,200"));

        driver.drive(WAIT, () -> shadowOf(doc).getOptionsMenu() != null && shadowOf(doc).getOptionsMenu().findItem(R.id.action_reprompt).isVisible());
        assertTrue(shadowOf(doc).getOptionsMenu().findItem(R.id.action_reprompt).isVisible());
        shadowOf(doc).clickMenuItem(R.id.action_reprompt);
        answerRegion("South");
        applyAndSee(Arrays.asList("South", "$5,100"));

        tap(findShown(doc.getWindow().getDecorView(), "Change answers"));
        answerRegion("West");
        applyAndSee(Arrays.asList("West", "West", "$9,800", "$11,300"));
    }

    /** Opens the Region prompt's element list, picks the elements and goes back to the summary. */
    private void answerRegion(String... names) throws Exception {
        driver.drive(WAIT, () -> row("Region") != null);
        row("Region").performClick();
        driver.drive(WAIT, () -> doc.findViewById(R.id.element_list) != null && ((ListView) doc.findViewById(R.id.element_list)).getChildCount() == 4);
        for (String name : names) {
            pick(name);
        }
        driver.back(WAIT);
        driver.drive(WAIT, () -> row("Region") != null && doc.findViewById(R.id.element_list) == null);
    }

    /** Taps Apply and waits for the document's grid to show these rows. */
    private void applyAndSee(List<String> rows) throws Exception {
        doc.findViewById(R.id.button_prompt_apply).performClick();
        driver.drive(WAIT, () -> row("Region") == null && rows().equals(rows));
        assertEquals(rows, rows());
    }

    /** The prompt summary's texts: headers, prompt titles and answers. */
    private List<String> summary() {
        List<String> out = new ArrayList<>();
        collect((View) doc.findViewById(R.id.prompt_list).getParent(), out, false);
        return out;
    }

    /** The grid's Region names, then its revenues (the cells less titles, dates and units). */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (String c : cells(doc)) {
            if (!c.contains("/") && !Arrays.asList("Region", "Order Date", "Revenue", "Units").contains(c) && !c.matches("\\d+")) {
                out.add(c);
            }
        }
        return out;
    }

    /** Scrolls the shown calendar to the month and taps the day in it. */
    private void tapDay(int year, int month, int day) throws Exception {
        driver.drive(WAIT, () -> shown(doc.getWindow().getDecorView(), CalendarDayPickerView.class) != null);
        CalendarDayPickerView picker = shown(doc.getWindow().getDecorView(), CalendarDayPickerView.class);
        ListView months = picker.getMonthListView();
        int position = picker.getListViewPosition(year, month);
        months.setSelection(position);
        driver.drive(WAIT, () -> months.getFirstVisiblePosition() == position && months.getChildAt(0).getWidth() > 0);
        CalendarDayPickerView.CalendarMonthView monthView = (CalendarDayPickerView.CalendarMonthView) months.getChildAt(0);
        Calendar date = new GregorianCalendar(year, month, day);
        date.setFirstDayOfWeek(Calendar.SUNDAY); // rows are drawn Sunday-first in any locale
        date.setMinimalDaysInFirstWeek(1);
        RectF r = monthView.getDayRectFAt(date.get(Calendar.DAY_OF_WEEK), date.get(Calendar.WEEK_OF_MONTH));
        long t = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        driver.drive(WAIT);
    }

    /** A finger down and up on the view, as a user's tap. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static <T extends View> T shown(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = shown(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void pick(String name) {
        ListView list = doc.findViewById(R.id.element_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findShown(list.getChildAt(i), name) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, position);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The prompt summary's row of that title. */
    private View row(String title) {
        return row(doc, title);
    }

    private static View row(Activity a, String title) {
        View v = findShown(a.getWindow().getDecorView(), title);
        while (v != null && !(v.getParent() instanceof PromptSummaryView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
