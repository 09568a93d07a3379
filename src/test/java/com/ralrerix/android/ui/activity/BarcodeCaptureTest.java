/*
 * Opens a document from the "browse" configuration and reaches BarcodeCaptureActivity from three
 * places: an InputcontrolBarcode built on a proxy delegate, a value prompt's scanner button, and
 * an element prompt's barcode search. Codes go in through the capture screen's keyboard and keypad
 * dialogs. Each test checks what comes back: the delegate's onValueChanged values, the prompt's
 * value or element answer, and the toasts shown on the way. showPrompts adds a PromptsFragment
 * with two prompts built from JSON, and the helpers find rows by title, open the input dialogs,
 * and type a code followed by Done.
 */
package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.StartExample.findShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.StartExample;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.fragment.PromptsFragment;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.ui.view.PromptSummaryView;
import com.ralrerix.android.ui.view.transaction.IInputControlBarcodeDelegate;
import com.ralrerix.android.ui.view.transaction.InputcontrolBarcode;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Barcode capture as its three callers start it from an open document: a barcode input control, a
 * dynamic-list barcode field and an element list with barcode lookup (the camera is a device: codes are typed on the
 * capture screen's keyboard and keypad). Element lookups go to the stand-in server's browseElements.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {
    private static final long WAIT = 60000;
    private static final String PRODUCT = "A0000000000000000000000000000001", UPC = "E0000000000000000000000000000001";
    /**
     * One driver per test instance; setUp runs it up to the document viewer.
     */
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;
    private DocumentViewerActivity doc;

    /** Starts on a configuration link with the demo user's credentials and opens a document. */
    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        // Waits for the home screen with two entries before opening Sales Analysis and then Sales
        // Overview.
        driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Sales Overview");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity);
        doc = (DocumentViewerActivity) driver.top();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keyboardEntryReturnsToTheInputControl() throws Exception {
        List<String> values = new ArrayList<>();
        // A null dataset makes the delegate report matching off, so any typed code is accepted.
        InputcontrolBarcode control = new InputcontrolBarcode(doc, delegate(null, values));
        // The control's first child is the button that starts the scan, and it shows the value
        // afterwards.
        BarcodeCaptureActivity scan = start(control.getChildAt(0));
        type(input(scan, R.id.keyboard_btn), "ab-123");
        driver.drive(WAIT, () -> driver.top() == doc);
        assertEquals(Arrays.asList("ab-123"), values);
        assertEquals("ab-123", ((TextView) control.getChildAt(0)).getText().toString());
    }

    @Test
    public void keypadCodeOutsideTheMatchListIsRefused() throws Exception {
        // Each row maps a match code m to a display value v and a key k; with matching on, the
        // delegate receives the key and the control shows the value.
        JSONArray dataset = new JSONArray("[{\"m\": \"111\", \"v\": \"Apples\", \"k\": \"A1\"}, {\"m\": \"222\", \"v\": \"Pears\", \"k\": \"P2\"}]");
        List<String> values = new ArrayList<>();
        InputcontrolBarcode control = new InputcontrolBarcode(doc, delegate(dataset, values));
        BarcodeCaptureActivity scan = start(control.getChildAt(0));
        EditText keypad = input(scan, R.id.keypad_btn);
        // The keypad field takes numbers only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, keypad.getInputType());
        type(keypad, "999");
        // 999 matches no m, so the capture screen stays open with a no-match toast and an emptied
        // field.
        assertEquals(scan.getString(R.string.SEARCH_NO_MATCH), ShadowToast.getTextOfLatestToast());
        assertTrue(driver.top() == scan && keypad.getText().length() == 0);

        type(keypad, "222");
        driver.drive(WAIT, () -> driver.top() == doc);
        assertEquals(Arrays.asList("P2"), values);
        assertEquals("Pears", ((TextView) control.getChildAt(0)).getText().toString());
    }

    @Test
    public void valuePromptFieldGetsTheCodeScannedUnderItsTitle() throws Exception {
        Prompts prompts = showPrompts();
        // The value prompt row's own scanner button opens capture titled with the prompt's title.
        BarcodeCaptureActivity scan = start(row("Order code").findViewById(R.id.scanner_btn));
        assertEquals("Order code", ((TextView) scan.findViewById(R.id.title_textView)).getText().toString());
        type(input(scan, R.id.keypad_btn), "4711");
        driver.drive(WAIT, () -> driver.top() == doc);
        // The scanned 4711 becomes the value of the first prompt's input controller.
        assertEquals("4711", ((ValueInputController) ((DynamicListDataItem) prompts.getPrompts().get(0)).getChildDataController()).getValue());
    }

    /** Continuous lookup: each code becomes a prompt element; the scanned list is edited and returned. */
    @Test
    public void continuousEntryListsElementsAndAnswersTheElementPrompt() throws Exception {
        Prompts prompts = showPrompts();
        // Tapping the Product row opens its element editor; the visible Done control shows capture
        // started from it in continuous mode.
        row("Product").performClick();
        driver.drive(WAIT, () -> doc.findViewById(R.id.barcode_scanner_btn) != null && doc.findViewById(R.id.barcode_scanner_btn).isShown());
        BarcodeCaptureActivity scan = start(doc.findViewById(R.id.barcode_scanner_btn));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.done_textview).getVisibility());
        EditText keyboard = input(scan, R.id.keyboard_btn);
        String added = scan.getString(R.string.BARCODE_ADD_SUCCESS);
        // Each lookup waits for its own toast: a new element, an element already added, a code
        // with no element, and a code that failed to resolve.
        lookUp(keyboard, "4006381333931", String.format(added, "Apples"));
        lookUp(keyboard, "4006381333948", String.format(added, "Pears"));
        lookUp(keyboard, "4006381333931", String.format(scan.getString(R.string.BARCODE_ALREADY_EXIST), "Apples"));
        lookUp(keyboard, "4006381333955", scan.getString(R.string.SEARCH_NO_MATCH));
        lookUp(keyboard, "999", scan.getString(R.string.BARCODE_FAILED_RESOLVE));
        // the same code again: its empty result is looked up again, not served from the cache
        lookUp(keyboard, "999", scan.getString(R.string.BARCODE_FAILED_RESOLVE));
        // The number view is visible once elements have been added.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.number_view).getVisibility());
        // Dismisses the latest dialog, the keyboard dialog, before the device is turned.
        ShadowDialog.getLatestDialog().cancel();
        // turning the device keeps the screen and its list: the activity handles orientation changes itself
        Configuration turned = new Configuration(scan.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Sends the landscape configuration to the top activity's controller; the same instance
        // still on top shows it was not recreated.
        driver.stack.get(driver.stack.size() - 1).configurationChange(turned);
        assertSame(scan, driver.top());

        scan.findViewById(R.id.scannedlist_btn).performClick();
        // Waits until the scanned-list dialog has laid out both rows.
        driver.drive(WAIT, () -> rows(ShadowDialog.getLatestDialog()).size() == 2);
        Dialog listDialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Apples", "Pears"), rows(listDialog));
        ListView rows = listDialog.findViewById(R.id.scanned_list_view);
        // Deletes the first row, Apples, then confirms the list dialog and the capture screen, so
        // only Pears goes back as the answer.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        listDialog.findViewById(R.id.done_textview).performClick();
        scan.findViewById(R.id.done_textview).performClick();
        driver.drive(WAIT, () -> driver.top() == doc);
        List<String> answer = new ArrayList<>();
        // The second prompt is the element prompt; its answer's names are compared in order.
        for (Element e : ((ElementsPrompt) prompts.getPrompts().get(1)).getAnswer()) {
            answer.add(e.getName());
        }
        assertEquals(Arrays.asList("Pears"), answer);
    }

    /**
     * The document's prompts as DocumentFragment shows them: a barcode value prompt, and a barcode element prompt on
     * Product looked up by its UPC form, with Apples and Pears as its suggested elements.
     */
    private Prompts showPrompts() throws Exception {
        // The value prompt: ptp 1, titled Order code, with a Barcode DisplayStyle property.
        JSONObject value = new JSONObject().put("ptp", 1).put("ttl", "Order code").put("datatp", 8)
                .put("prs", props("DisplayStyle", "Barcode"));
        // The element prompt: ptp 2 on the Product attribute, with LookupForm set to the UPC form.
        // Each suggestion's v joins an element key and the attribute ID with a semicolon.
        JSONObject elements = new JSONObject().put("ptp", 2).put("ttl", "Product")
                .put("orgn", new JSONObject().put("did", PRODUCT).put("t", 12).put("n", "Product"))
                .put("prs", props("DisplayStyle", "Barcode", "LookupForm", UPC))
                .put("suggest", new JSONArray().put(new JSONObject().put("n", "Apples").put("v", "h1;" + PRODUCT))
                        .put(new JSONObject().put("n", "Pears").put("v", "h2;" + PRODUCT)));
        Prompts prompts = ModelFactory.getInstance().newPromptList(new JSONObject().put("prompts", new JSONArray().put(value).put(elements)));
        PromptsFragment fragment = new PromptsFragment();
        fragment.setPrompts(prompts);
        // Added with a back-stack entry on the document's content container; the wait lasts until
        // the Product row is shown.
        doc.getFragmentManager().beginTransaction().add(R.id.content_container, fragment).addToBackStack("prompt").commit();
        driver.drive(WAIT, () -> row("Product") != null);
        return prompts;
    }

    /**
     * Pairs consecutive arguments into {n, v} objects and returns the array as a string, the form
     * the prs key takes. An odd count throws when reading the value after the last name.
     */
    private static String props(String... nameValues) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            out.put(new JSONObject().put("n", nameValues[i]).put("v", nameValues[i + 1]));
        }
        return out.toString();
    }

    /** The prompt summary's row of that title. */
    private View row(String title) {
        // Walks up from the shown view with that text to the direct child of PromptSummaryView;
        // null if no shown view has the text.
        View v = findShown(doc.getWindow().getDecorView(), title);
        while (v != null && !(v.getParent() instanceof PromptSummaryView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the caller's scan button and follows the app to the capture screen. */
    private BarcodeCaptureActivity start(View button) throws Exception {
        button.performClick();
        driver.drive(WAIT, () -> driver.top() instanceof BarcodeCaptureActivity);
        return (BarcodeCaptureActivity) driver.top();
    }

    /** Opens the keyboard or keypad dialog and returns its input field. */
    private EditText input(BarcodeCaptureActivity scan, int button) throws Exception {
        scan.findViewById(button).performClick();
        driver.drive(WAIT, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The keyboard and keypad dialogs share the barcode_keyboard_input field.
        return ShadowDialog.getLatestDialog().findViewById(R.id.barcode_keyboard_input);
    }

    /** The user's typing and the Done key. */
    private static void type(EditText input, String code) {
        input.setText(code);
        // Fires Done on the field as the keyboard's action key would, which submits the code.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void lookUp(EditText input, String code, String toast) throws Exception {
        // Clears earlier toasts first, so an equal toast from the previous lookup cannot satisfy
        // this wait.
        ShadowToast.reset();
        type(input, code);
        driver.drive(WAIT, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static List<String> rows(Dialog d) {
        ListView list = d.findViewById(R.id.scanned_list_view);
        List<String> out = new ArrayList<>();
        // Reads the list's child views, not its adapter, so only rows the list has laid out are
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return out;
    }

    /** The data-input controller's side of a barcode control: its match dataset, and the values it is given. */
    private static IInputControlBarcodeDelegate delegate(JSONArray dataset, List<String> values) {
        // A dynamic proxy answers the delegate's methods by name: getFontSize gives 14,
        // onValueChanged records its second argument, other boolean methods return false and
        // everything else returns null.
        return (IInputControlBarcodeDelegate) Proxy.newProxyInstance(IInputControlBarcodeDelegate.class.getClassLoader(),
                new Class<?>[]{IInputControlBarcodeDelegate.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "isMatchValueEnabled": return dataset != null;
                        case "getDataset": return dataset;
                        case "getFontSize": return 14f;
                        case "onValueChanged": values.add((String) a[1]); return null;
                        default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }
}
