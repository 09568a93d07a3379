package com.ralrerix.android.ui.controller.transaction;

import static com.ralrerix.android.StartExample.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.TwoDScrollView;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.transaction.ExtendedSeekBar;
import com.ralrerix.android.ui.view.transaction.InputControlToggle;
import com.ralrerix.android.ui.view.transaction.StarView;
import com.ralrerix.android.ui.view.transaction.TransactionViewer;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Data input in the stand-in server's Staff Survey document (stubs/server/data/documents/D…05.json): every
 * input control edited and submitted, values the validators and the server's rules refuse, a submit made offline
 * that waits in the pending list until the app is back online, and marked rows and edited cells of its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class DataInputTest {
    private static final long WAIT = 60000;
    private static final String SURVEY = "D0000000000000000000000000000005";
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;
    private DocumentViewerActivity doc;

    /** Starts on a configuration link with the demo user's credentials and opens the survey. */
    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Archive", "Staff Survey");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && button("Submit") != null);
        doc = (DocumentViewerActivity) driver.top();
    }

    @After
    public void tearDown() {
        MstrApplication.getInstance().setOfflineMode(false);
        server.stop();
    }

    @Test
    public void editedControlsAreSubmittedAndTheNextRunShowsThem() throws Exception {
        String firstRun = doc.getCurrentFragment().getDocModel().getMessageID();
        type(field("NAME"), "Kim Park");
        type(field("MAIL"), "kim@example.org");
        ExtendedSeekBar slider = find(field("HRS"), ExtendedSeekBar.class, 0);
        touch(slider, slider.getWidth() - slider.getPaddingRight());
        find(field("REM"), Switch.class, 0).performClick();
        find(field("DEP"), Spinner.class, 0).setSelection(2);
        touch(find(field("PLACE"), InputControlToggle.class, 0), 5);
        find(field("RATE"), StarView.class, 4).performClick();
        ((View) find(field("MOOD"), ImageView.class, 3).getParent()).performClick();
        // stepped up three times and down once in quick succession: each step's change goes out without waiting
        step(find(field("DAYS"), ImageButton.class, 1), find(field("DAYS"), ImageButton.class, 0));
        Dialog date = popover("START");
        find(date, DatePicker.class, 0).updateDate(2022, 4, 9);
        driver.drive(WAIT, () -> !date.isShowing());
        Dialog time = popover("SHIFT");
        find(time, TimePicker.class, 0).setHour(14);
        driver.drive(WAIT, () -> !time.isShowing());
        Dialog note = popover("NOTE");
        find(note, EditText.class, 0).setText("Flexible hours");
        note.findViewById(R.id.text_area_done).performClick();
        // the barcode control's own delegate takes the code typed on the capture screen
        find(field("BADGE"), TextView.class, 0).performClick();
        BarcodeCaptureActivity scan = (BarcodeCaptureActivity) driver.drive(WAIT, () -> driver.top() instanceof BarcodeCaptureActivity);
        scan.findViewById(R.id.keyboard_btn).performClick();
        driver.drive(WAIT, () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.barcode_keyboard_input) != null);
        type(ShadowDialog.getLatestDialog().findViewById(R.id.barcode_keyboard_input), "B-200");
        driver.drive(WAIT, () -> driver.top() == doc && find(field("BADGE"), TextView.class, 0).getText().toString().equals("B-200"));

        submit();
        driver.drive(WAIT, () -> !firstRun.equals(doc.getCurrentFragment().getDocModel().getMessageID()) && button("Submit") != null);
        assertEquals("Survey saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kim Park", "kim@example.org", "60.0", "Yes", "Support", "Home", "5", "4", "4.0", "5/09/2022",
                "2:0:0 PM", "Flexible hours", "B-200"), values("NAME", "MAIL", "HRS", "REM", "DEP", "PLACE", "RATE", "MOOD", "DAYS",
                "START", "SHIFT", "NOTE", "BADGE"));
        // the document ran again and shows what the server holds
        assertEquals("Kim Park", find(field("NAME"), EditText.class, 0).getText().toString());
        assertTrue(find(field("REM"), Switch.class, 0).isChecked());
        assertEquals("Support", find(field("DEP"), TextView.class, 0).getText().toString());
        assertEquals("5/09/2022", find(field("START"), TextView.class, 0).getText().toString());
        assertEquals("4", find(field("DAYS"), TextView.class, 0).getText().toString());
        assertEquals("Flexible hours", find(field("NOTE"), TextView.class, 0).getText().toString());
        // the time saved as "2:0:0 PM" opens at 14:00 again
        assertEquals(14, find(popover("SHIFT"), TimePicker.class, 0).getHour());
    }

    @Test
    public void valuesTheValidatorsOrTheServerRefuseAreNotWritten() throws Exception {
        String firstRun = doc.getCurrentFragment().getDocModel().getMessageID();
        // a text area longer than its limit: the popover shows the validator's message and stays
        Dialog note = popover("NOTE");
        find(note, EditText.class, 0).setText("Works four days a week from the north site.");
        note.findViewById(R.id.text_area_done).performClick();
        driver.drive(WAIT, () -> note.findViewById(R.id.validation_message) != null);
        assertTrue(note.isShowing() && note.findViewById(R.id.validation_message).isShown());
        assertEquals(String.format(doc.getString(R.string.FIELD_SHOULD_BE_LESS).replace("@", "s"), "40") + " "
                + doc.getString(R.string.CHARACTERS), ((TextView) note.findViewById(R.id.validation_message)).getText().toString());
        note.findViewById(R.id.text_area_cancel).performClick();

        // an e-mail address without @: marked in error, and the submit is not sent
        EditText mail = find(field("MAIL"), EditText.class, 0);
        type(field("MAIL"), "kim.example.org");
        assertNotNull(mail.getCompoundDrawables()[2]);
        submit();
        driver.drive(WAIT);
        assertEquals(firstRun, doc.getCurrentFragment().getDocModel().getMessageID());

        // a required name left empty passes the field but not the server's rule
        type(field("MAIL"), "kim@example.org");
        type(field("NAME"), "");
        int shown = driver.dialogMessages.size();
        submit();
        driver.drive(WAIT, () -> driver.dialogMessages.size() > shown);
        assertTrue(driver.dialogMessages.get(shown), driver.dialogMessages.get(shown).endsWith("This field is required."));
        assertEquals(Arrays.asList("Pat Lee", "pat@example.com", ""), values("NAME", "MAIL", "NOTE"));

        // a slider range given minimum first, while the maximum is still 0: the value rests at the minimum
        ExtendedSeekBar range = new ExtendedSeekBar(doc);
        range.setMinimumValue(10);
        range.setMaximumValue(20);
        assertEquals(10, range.getDoubleValue(), 0);
    }

    /** Two submits made offline wait in the pending list; one is deleted there, the other is sent on reconnect. */
    @Test
    public void offlineSubmitsWaitInThePendingListAndAreSentOnReconnect() throws Exception {
        MstrApplication.getInstance().setOfflineMode(true);
        type(field("NAME"), "Sam Lee");
        submit();
        driver.drive(WAIT, () -> doc.getString(R.string.OFFLINE_TRANSACTION_PENDING_WARNING).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        find(field("DAYS"), ImageButton.class, 1).performClick();
        submit();
        driver.drive(WAIT, () -> doc.getString(R.string.OFFLINE_TRANSACTION_PENDING_WARNING).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(doc).clickMenuItem(R.id.action_offline_transaction);
        TranspendingActivity pending = (TranspendingActivity) driver.drive(WAIT, () -> driver.top() instanceof TranspendingActivity
                && findShown(driver.top().getWindow().getDecorView(), "Staff Survey") != null);
        ExpandableListView queue = find(pending.getWindow().getDecorView(), ExpandableListView.class, 0);
        assertEquals(1, queue.getExpandableListAdapter().getGroupCount());
        assertEquals(2, queue.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(Arrays.asList("Pat Lee", "2"), values("NAME", "DAYS"));

        // the newest (the days off) is selected with a long press and deleted
        queue.getOnItemLongClickListener().onItemLongClick(queue, queue.getExpandableListAdapter().getChildView(0, 0, false, null, queue),
                1, ExpandableListView.getPackedPositionForChild(0, 0));
        driver.drive(WAIT, () -> pending.findViewById(R.id.trans_delete) != null);
        pending.findViewById(R.id.trans_delete).performClick();
        driver.drive(WAIT, () -> queue.getExpandableListAdapter().getChildrenCount(0) == 1);

        MstrApplication.getInstance().setOfflineMode(false);
        driver.drive(WAIT, () -> doc.getString(R.string.PENDING_TRANSACTION_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Sam Lee", "2"), values("NAME", "DAYS"));
    }

    /** A queued submit the server refuses on reconnect stays listed as failed; editing it opens its changes again. */
    @Test
    public void aRefusedOfflineSubmitStaysFailedAndIsEditedInTheDocument() throws Exception {
        MstrApplication.getInstance().setOfflineMode(true);
        type(field("NAME"), "");
        find(field("DAYS"), ImageButton.class, 1).performClick();
        submit();
        driver.drive(WAIT, () -> doc.getString(R.string.OFFLINE_TRANSACTION_PENDING_WARNING).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(doc).clickMenuItem(R.id.action_offline_transaction);
        TranspendingActivity pending = (TranspendingActivity) driver.drive(WAIT, () -> driver.top() instanceof TranspendingActivity);
        ExpandableListView queue = find(pending.getWindow().getDecorView(), ExpandableListView.class, 0);
        RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();

        MstrApplication.getInstance().setOfflineMode(false);
        driver.drive(WAIT, () -> !def.getIsPending(0, 0));
        TextView failed = (TextView) queue.getExpandableListAdapter().getChildView(0, 0, true, null, queue);
        assertNotNull(failed.getCompoundDrawables()[2]);
        assertEquals(Arrays.asList("Pat Lee", "2"), values("NAME", "DAYS"));

        queue.expandGroup(0);
        queue.performItemClick(failed, 1, 0);
        driver.drive(WAIT, () -> driver.top() == doc && find(field("NAME"), EditText.class, 0).getText().length() == 0);
        assertEquals("3", find(field("DAYS"), TextView.class, 0).getText().toString());
        type(field("NAME"), "Sam Lee");
        String run = doc.getCurrentFragment().getDocModel().getMessageID();
        submit();
        driver.drive(WAIT, () -> !run.equals(doc.getCurrentFragment().getDocModel().getMessageID()) && button("Submit") != null);
        assertEquals(Arrays.asList("Sam Lee", "3.0"), values("NAME", "DAYS"));
    }

    /** A list of half-hour steps on a field that holds no value yet: the survey shows it blank, and the pick is submitted. */
    @Test
    public void aFractionalListOnAnEmptyFieldOffersItsStepsAndSubmitsThePick() throws Exception {
        String firstRun = doc.getCurrentFragment().getDocModel().getMessageID();
        Spinner list = find(field("COMMUTE"), Spinner.class, 0);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            offered.add(((Pair<?, ?>) list.getItemAtPosition(i)).first);
        }
        assertEquals(Arrays.asList("", "0.5", "1.0", "1.5", "2.0", "2.5"), offered);
        list.setSelection(3);
        driver.drive(WAIT);
        submit();
        driver.drive(WAIT, () -> !firstRun.equals(doc.getCurrentFragment().getDocModel().getMessageID()) && button("Submit") != null);
        assertEquals(Arrays.asList("1.5"), values("COMMUTE"));
    }

    /** The survey's equipment grid: two rows marked and a quantity stepped (which marks its row too), then submitted. */
    @Test
    public void markedRowsAndAnEditedGridCellAreSubmittedAndTheNextRunShowsThem() throws Exception {
        String firstRun = doc.getCurrentFragment().getDocModel().getMessageID();
        scrollToGrid();
        find(cell("Laptop", -1), CheckBox.class, 0).performClick();
        find(cell("Headset", -1), CheckBox.class, 0).performClick();
        driver.drive(WAIT);
        step(find(cell("Monitor", 1), ImageButton.class, 1), find(cell("Monitor", 1), ImageButton.class, 0));
        driver.drive(WAIT);
        submit();
        driver.drive(WAIT, () -> !firstRun.equals(doc.getCurrentFragment().getDocModel().getMessageID()) && button("Submit") != null);

        scrollToGrid();
        List<Boolean> marked = new ArrayList<>();
        for (String item : new String[]{"Laptop", "Monitor", "Headset", "Desk chair"}) {
            marked.add(find(cell(item, -1), CheckBox.class, 0).isChecked());
        }
        assertEquals(Arrays.asList(true, true, true, false), marked);
        assertEquals("4", cell("Monitor", 1).mGridCellMeasurer.mGridCell.mStringValue);
    }

    /** The user's slow drag up the document until the grid below the form shows its last row. */
    private void scrollToGrid() throws Exception {
        View scroll = find(doc.getWindow().getDecorView(), TwoDScrollView.class, 0);
        long t = SystemClock.uptimeMillis();
        int x = scroll.getWidth() / 2, y = scroll.getHeight() - 10;
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - 50, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - 500, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 500, 0));
        driver.drive(WAIT, () -> cell("Desk chair", 0) != null);
    }

    /** The grid cell offset columns from the one that shows text, in its row (null: not shown). */
    private GridCellView cell(String text, int offset) {
        List<GridCellView> all = new ArrayList<>();
        collect(doc.getWindow().getDecorView(), GridCellView.class, all);
        for (GridCellView c : all) {
            for (GridCellView o : all) {
                if (text.equals(c.mGridCellMeasurer.mGridCell.mStringValue) && o.mGridCellMeasurer.mGridCell.row == c.mGridCellMeasurer.mGridCell.row
                        && o.mGridCellMeasurer.mGridCell.col == c.mGridCellMeasurer.mGridCell.col + offset) {
                    return o;
                }
            }
        }
        return null;
    }

    private List<String> values(String... fields) throws Exception {
        List<String> out = new ArrayList<>();
        for (String f : fields) {
            out.add(server.transactions.value(SURVEY, f));
        }
        return out;
    }

    /** A stepper's up button tapped three times and its down button once, with no wait between the taps. */
    private static void step(View up, View down) {
        up.performClick();
        up.performClick();
        up.performClick();
        down.performClick();
    }

    /** Taps the Submit button. */
    private void submit() {
        ((View) button("Submit").getParent()).performClick();
    }

    private View button(String text) {
        return findShown(driver.top().getWindow().getDecorView(), text);
    }

    /** The input field of that key. */
    private View field(String key) {
        List<TransactionViewer> all = new ArrayList<>();
        collect(doc.getWindow().getDecorView(), TransactionViewer.class, all);
        for (TransactionViewer t : all) {
            if (key.equals(t.getController().getControlProperty().getControlKey())) {
                return t;
            }
        }
        throw new AssertionError(key);
    }

    /** Taps a field that edits in a popover and returns the popover once it shows (before the driver answers it). */
    private Dialog popover(String key) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        touch(field(key), 5);
        driver.drive(WAIT, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends View> T find(Dialog d, Class<T> type, int index) {
        return find(d.getWindow().getDecorView(), type, index);
    }

    private static <T extends View> T find(View v, Class<T> type, int index) {
        List<T> all = new ArrayList<>();
        collect(v, type, all);
        return all.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The user's typing in a field and the Done key. */
    private static void type(View field, String text) {
        EditText edit = field instanceof EditText ? (EditText) field : find(field, EditText.class, 0);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A finger down and up at x (from the view's left), half way down. */
    private static void touch(View v, int x) {
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
