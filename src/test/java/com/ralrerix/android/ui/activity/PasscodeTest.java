/*
 * Runs the app on a StubServer's "passcode" configuration and checks the device passcode screens:
 * creating and confirming a passcode, unlocking on a later start, lockout and reset after wrong
 * entries, expiry, and re-locking after time in the background. laterStart mimics a new process by
 * clearing the application's disk-objects flag, calling onCreate again over the same files and
 * running the launcher. await, shown, text and type all act on the Driver's top activity. Timeouts
 * are reached by advancing the main Looper with idle instead of waiting in real time.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The device passcode, from the launcher, with the stand-in server's configuration "passcode":
 * dcn 6, drn, dmatp 3, dd 3 s, dx with dxd 30, drp 2, dbwt 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * Seven characters with a digit, so it meets the minimum length and the numeric rule that the
     * create screen lists.
     */
    private static final String CODE = "secret1";
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void createsPasscodeThenUnlocksWithItOnLaterStart() throws Exception {
        driver.run(StartExample.configLink(server.port(), "passcode"), 60000, null);
        await(() -> shown(R.id.dpcCreateText));
        assertEquals("At least 6 characters", text(R.id.dpc_reqs_min_length));
        assertTrue(shown(R.id.dpc_reqs_numeric));
        // "secrets" has no digit and "sec1" is under 6 characters. Each is refused, so no confirm
        // field appears after a 5-second drive.
        for (String refused : new String[] {"secrets", "sec1"}) {
            type(R.id.dpcCreateText, refused);
            driver.drive(5000);
            assertNull(refused, driver.top().findViewById(R.id.dpcConfirmText));
        }
        // a first passcode, then Back to the create screen for another: the confirm screen asks for the new one
        type(R.id.dpcCreateText, "secret2");
        await(() -> shown(R.id.dpcConfirmText));
        // Back from the confirm screen returns to the create screen. The confirmation must then
        // match the passcode entered after Back, not "secret2".
        driver.back(60000);
        await(() -> shown(R.id.dpcCreateText));
        type(R.id.dpcCreateText, CODE);
        await(() -> shown(R.id.dpcConfirmText));
        // a finger on the screen: clearing the field's focus does not give it back (out of touch mode it would, hiding the message)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // With touch mode on, the mismatch message stays shown, and the wait and the assertion
        // both see it.
        type(R.id.dpcConfirmText, "secret2");
        await(() -> shown(R.id.dpc_confirm_not_matched));
        assertTrue(shown(R.id.dpc_confirm_not_matched));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        type(R.id.dpcConfirmText, CODE);
        await(() -> driver.top() instanceof FolderBrowseActivity);

        laterStart();
        // Three attempts remain at first. One wrong entry brings the count to two and shows a
        // lockout before the entry field returns.
        assertEquals("3 attempts remain before the app data is reset.", text(R.id.mstr_text_passcode_tries_remaining));
        type(R.id.dpcEnterText, "secret9");
        await(() -> shown(R.id.dpcLockout));
        assertTrue(shown(R.id.dpcInvalidPasswordText));
        assertEquals("2 attempts remain before the app data is reset.", text(R.id.mstr_text_passcode_tries_remaining));
        await(() -> shown(R.id.dpcEnterText));
        type(R.id.dpcEnterText, CODE);
        await(() -> driver.top() instanceof FolderBrowseActivity);
        // The unlocked start keeps the passcode configuration as the current one.
        assertEquals("passcode", MstrApplication.getInstance().getConfigObject().id());
    }

    @Test
    public void tooManyWrongPasscodesResetToDefaultConfiguration() throws Exception {
        createPasscode();
        laterStart();
        // Worked through: 3 remain at the start, the first wrong entry leaves 2, the second leaves
        // 1 (the text reads "1 attempts"), and the third below reaches the reset. Each wait also
        // needs the entry field shown again after any lockout.
        for (int left = 2; left > 0; left--) {
            String tries = left + " attempts remain before the app data is reset.";
            type(R.id.dpcEnterText, "secret9");
            await(() -> tries.equals(text(R.id.mstr_text_passcode_tries_remaining)) && shown(R.id.dpcEnterText));
        }
        type(R.id.dpcEnterText, "secret9");
        await(() -> shown(R.id.dpcTooManyFailuresText));
        assertTrue(shown(R.id.dpcAppHasBeenReset));
        // The reset removes the key manager's files and falls back to the default configuration.
        assertFalse(MstrApplication.getInstance().getKeyManager().areAnyManagerFilesFound(MstrApplication.KEY_MANAGER_FILE_NAME));
        assertEquals("default", MstrApplication.getInstance().getConfigObject().id());
        Activity locked = driver.top();
        locked.findViewById(R.id.dpcOKButton).performClick();
        // OK finishes the locked screen. The next start then opens straight into the folder list
        // with no passcode prompt.
        assertTrue(locked.isFinishing());

        laterStart(null, () -> driver.top() instanceof FolderBrowseActivity);
        assertEquals("default", MstrApplication.getInstance().getConfigObject().id());
    }

    @Test
    public void expiredPasscodeIsReplacedByOneNotUsedBefore() throws Exception {
        createPasscode();
        // 30 days pass
        MstrApplication.getInstance().getDBManager().setDPCLastSetTimestamp(System.currentTimeMillis() - 30 * 86400000L);
        laterStart();
        type(R.id.dpcEnterText, CODE);
        await(() -> shown(R.id.dpcHasExpired));
        driver.top().findViewById(R.id.dpcOKButton).performClick();
        await(() -> shown(R.id.dpcCreateText));
        // Back on the forced create screen is refused with a toast instead of leaving the screen.
        driver.top().onBackPressed();
        assertEquals(driver.top().getString(R.string.err_passcode_back_disabled), ShadowToast.getTextOfLatestToast());
        type(R.id.dpcCreateText, CODE);
        await(() -> shown(R.id.dpcConfirmText));
        type(R.id.dpcConfirmText, CODE);
        // Reusing the expired passcode gets through create and confirm but is then refused as
        // equal to the old one. OK returns to create for a new passcode.
        await(() -> shown(R.id.dpcNewPwdEqualsOld));
        driver.top().findViewById(R.id.dpcReusedPwdOKButton).performClick();
        await(() -> shown(R.id.dpcCreateText));
        type(R.id.dpcCreateText, "secret2");
        await(() -> shown(R.id.dpcConfirmText));
        type(R.id.dpcConfirmText, "secret2");
        await(() -> driver.top() instanceof FolderBrowseActivity);
    }

    @Test
    public void configurationWithoutPasscodeStillOpensOnLaterStart() throws Exception {
        createPasscode();
        // The later start follows the "browse" configuration link, yet the existing passcode is
        // still asked for first. Afterwards "browse" stays current on the next start, which shows
        // no prompt.
        laterStart(StartExample.configLink(server.port(), "browse"), () -> shown(R.id.dpcEnterText));
        type(R.id.dpcEnterText, CODE);
        await(() -> driver.top() instanceof FolderBrowseActivity);
        assertEquals("browse", MstrApplication.getInstance().getConfigObject().id());

        laterStart(null, () -> driver.top() instanceof FolderBrowseActivity);
        assertEquals("browse", MstrApplication.getInstance().getConfigObject().id());
    }

    @Test
    public void backgroundTimeReLocksUnlessExtended() throws Exception {
        createPasscode();
        MstrApplication app = MstrApplication.getInstance();
        // The last controller in the driver's stack is the home screen reached by createPasscode.
        ActivityController<? extends Activity> home = driver.stack.get(driver.stack.size() - 1);
        home.pause().stop();
        // Worked timing: after 9 s in the background the keys are still loaded, and after 11 s
        // they are unloaded. Resuming then asks for the passcode.
        idle(9);
        assertTrue(app.getKeyManager().isLoaded());
        idle(2);
        assertFalse(app.getKeyManager().isLoaded());
        home.restart().resume();
        await(() -> shown(R.id.dpcEnterText));
        type(R.id.dpcEnterText, CODE);
        await(() -> driver.top() == home.get());
        assertTrue(app.getKeyManager().isLoaded());

        // the user leaves for another app's screen opened from the home screen: the snackbar comes 5 s before the re-lock
        home.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/")));
        // Drains the recorded view intent, so the next getNextStartedActivity returns what the app
        // starts while in the background.
        shadowOf(app).getNextStartedActivity();
        home.pause().stop();
        idle(5);
        Intent snackbar = shadowOf(app).getNextStartedActivity();
        assertEquals("Your Mobile session will expire soon.", snackbar.getStringExtra(Snacktivity.EXTRA_NAME_SNACKBAR_MESSAGE));
        // Robolectric only records startActivity, so the snackbar activity is built by hand from
        // the recorded intent.
        ActivityController<Snacktivity> snack = Robolectric.buildActivity(Snacktivity.class, snackbar).setup();
        TextView extend = (TextView) snack.get().findViewById(R.id.mstr_snackbar_button_view);
        assertEquals("Extend", extend.getText().toString());
        extend.performClick();
        snack.pause().stop().destroy();
        // 5 s plus 9 s is past the first limit, yet the keys stay loaded, so Extend restarted the
        // countdown. 2 s more unloads them.
        idle(9);
        assertTrue(app.getKeyManager().isLoaded());
        idle(2);
        assertFalse(app.getKeyManager().isLoaded());
    }

    /** Starts on the link to the "passcode" configuration and creates the passcode CODE: the home screen follows. */
    private void createPasscode() throws Exception {
        driver.run(StartExample.configLink(server.port(), "passcode"), 60000, null);
        await(() -> shown(R.id.dpcCreateText));
        type(R.id.dpcCreateText, CODE);
        await(() -> shown(R.id.dpcConfirmText));
        type(R.id.dpcConfirmText, CODE);
        await(() -> driver.top() instanceof FolderBrowseActivity);
    }

    private void laterStart() throws Exception {
        laterStart(null, () -> shown(R.id.dpcEnterText));
    }

    /** A later start: the process is gone, a new one runs the application's onCreate over the same files, then the launcher (on the link if given). */
    private void laterStart(String link, BooleanSupplier until) throws Exception {
        MstrApplication app = MstrApplication.getInstance();
        // Empties the recorded started activities so that leftovers from the earlier run are not
        // mistaken for this run's.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // The flag is cleared before onCreate so that onCreate sets up the disk objects again. The
        // stack is cleared so that top refers only to the new run's activities.
        app.setDiskObjectsInitialized(false);
        app.onCreate();
        driver.stack.clear();
        driver.run(link, 60000, null);
        await(until);
    }

    /** Follows the app until the condition holds, which it must within a minute. */
    private void await(BooleanSupplier until) throws Exception {
        driver.drive(60000, until);
        // The condition is checked again after drive returns, which fails the test if the minute
        // ran out.
        assertTrue(until.getAsBoolean());
    }

    private boolean shown(int id) {
        // Gives false rather than throwing when there is no top activity or the id is not in its
        // layout.
        View v = driver.top() == null ? null : driver.top().findViewById(id);
        return v != null && v.isShown();
    }

    private String text(int id) {
        // Throws if the view is missing or not a TextView, so it is called only on ids the screen
        // is expected to show.
        return ((TextView) driver.top().findViewById(id)).getText().toString();
    }

    private static void idle(int seconds) {
        // Advances the main Looper's clock and runs the tasks due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Types into the passcode field and presses its action key. */
    private void type(int id, String code) {
        EditText field = (EditText) driver.top().findViewById(id);
        field.setText(code);
        // Sends IME_ACTION_DONE to the field after setting the text, as the keyboard's done key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
