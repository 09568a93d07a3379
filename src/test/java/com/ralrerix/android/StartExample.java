package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the host. It launches the manifest's launcher activity (with
 * -Dstart.link=URL as its VIEW data), lets the main looper and the app's threads run, follows every
 * activity the app starts, answers dialogs with their positive button as a user would, and for each
 * screen prints the activity, its title and its texts and writes target/screens/NN-Activity.png.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.link=...]
 * (add -Drobolectric.graphicsMode=NATIVE for rendered pictures; the default graphics mode draws none).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        new Driver(true).run(System.getProperty("start.link"), 120000);
    }

    /** The link that applies the configuration of that id from the stand-in server on this port. */
    public static String configLink(int port, String configurationID) throws Exception {
        String url = "http://127.0.0.1:" + port + "/MobileServer/servlet/taskProc?taskId=getMobileConfiguration"
                + "&taskContentType=JSON&configurationID=" + configurationID;
        return RuntimeEnvironment.getApplication().getString(R.string.external_url_scheme) + "://config?url="
                + URLEncoder.encode(url, "UTF-8");
    }

    /** The first text view (shown or not) with this text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown text view with this text, or null. */
    public static View findShown(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findShown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the grid cell views show. */
    public static List<String> cells(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out, true);
        return out;
    }

    /** Adds the texts the grid cell views show (cells) or the texts the shown text views show (not cells). */
    public static void collect(View v, List<String> out, boolean cells) {
        if (cells && v instanceof GridCellView && ((GridCellView) v).mGridCellMeasurer != null) {
            out.add(((GridCellView) v).mGridCellMeasurer.mGridCell.mStringValue);
        } else if (!cells && v instanceof TextView && v.isShown()) {
            out.add(String.valueOf(((TextView) v).getText()));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out, cells);
        }
    }

    /** Drives the app from its launcher; tests use it too. */
    public static class Driver {
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        public final List<String> dialogMessages = new ArrayList<>();
        /** Intents the app sent to other apps (which this host lacks). */
        public final List<Intent> outside = new ArrayList<>();
        private final boolean print;
        /** When set, the services the app starts are run too (started and given their intent, as the system would). */
        public boolean services;
        private final Set<Dialog> answered = new HashSet<>();
        private final Set<String> printed = new HashSet<>();
        private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();
        private int toasts, screens;
        private View drawn;
        private Bitmap frame;

        public Driver(boolean print) {
            this.print = print;
        }

        public Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        /** The folder or project list of the top activity. */
        public ListView list() {
            return (ListView) top().findViewById(R.id.object_list).findViewById(android.R.id.list);
        }

        /** Taps the list item (project or folder item) of that name. */
        public void open(String name) {
            ListView list = list();
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                String n = item instanceof JSONObject ? ((JSONObject) item).optString("n") : ((MobileProjectSettings) item).getName();
                if (name.equals(n)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    return;
                }
            }
            throw new AssertionError(name + " is not listed");
        }

        /** Taps through the list items of those names (a project, its folders, then an item), each once the list shows it. */
        public void openPath(long timeoutMs, String... names) throws Exception {
            for (String name : names) {
                drive(timeoutMs, () -> top() instanceof FolderBrowseActivity && listed(name));
                open(name);
            }
        }

        /** Whether the list holds the item (project or folder item) of that name. */
        public boolean listed(String name) {
            ListView list = list();
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (name.equals(item instanceof JSONObject ? ((JSONObject) item).optString("n") : ((MobileProjectSettings) item).getName())) {
                    return true;
                }
            }
            return false;
        }

        /** Starts the launcher (on the link if given) and follows the app until nothing new happens. */
        public Activity run(String link, long timeoutMs) throws Exception {
            return run(link, timeoutMs, null);
        }

        /** Starts the launcher (on the link if given) and follows the app until {@code until} holds. */
        public Activity run(String link, long timeoutMs, BooleanSupplier until) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (link != null && !link.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
            }
            follow(intent);
            return drive(timeoutMs, until);
        }

        /** Follows the app (after a user's step) until nothing new happens. */
        public Activity drive(long timeoutMs) throws Exception {
            return drive(timeoutMs, null);
        }

        /** Follows the app until {@code until} holds (without one: until nothing new happens); waits, does not assume. */
        public Activity drive(long timeoutMs, BooleanSupplier until) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                settle(end);
                show();
                if (until != null && until.getAsBoolean()) {
                    break;
                }
                if (answerDialog()) {
                    continue;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                Intent service = next == null && services ? shadowOf(app).getNextStartedService() : null;
                if (next != null) {
                    // Robolectric hands started activities back last first: those started together (startActivities)
                    // are followed in the order the app gave them, the last on top
                    List<Intent> batch = new ArrayList<>();
                    for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
                        batch.add(0, next);
                    }
                    for (Intent i : batch) {
                        follow(i);
                    }
                } else if (service != null) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(Service.class), service).create().startCommand(0, 1);
                } else if (!dropFinished() && until == null) {
                    break;
                }
            }
            return top();
        }

        /**
         * The user's Back on the top activity, then follows the app. Robolectric's Activity.onBackPressed finishes the
         * activity at once; Android's first pops the fragment back stack, which is done here instead.
         */
        public Activity back(long timeoutMs) throws Exception {
            Activity a = top();
            a.onBackPressed();
            if (a.isFinishing() && a.getFragmentManager().getBackStackEntryCount() > 0) {
                shadowOf(a).resetIsFinishing();
                a.getFragmentManager().popBackStackImmediate();
            }
            return drive(timeoutMs);
        }

        private void follow(Intent intent) throws Exception {
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                log("(leaves the app: " + intent + ")");
                outside.add(intent);
                return;
            }
            Activity previous = top();
            ShadowActivity.IntentForResult started = null;
            while (previous != null && (started = shadowOf(previous).getNextStartedActivityForResult()) != null && started.intent != intent) {
            }
            if (previous != null) {
                stack.get(stack.size() - 1).pause();
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            if (started != null && started.requestCode >= 0) {
                forResult.put(controller.get(), started);
            }
            controller.setup();
            if (previous != null) {
                stopKeepingOthersReceivers(stack.get(stack.size() - 2));
            }
            dropFinished();
        }

        /**
         * Stops an activity. Robolectric drops a receiver's registrations on every context once one context unregisters
         * it (Android keeps them per context): the registrations of the other activities are put back.
         */
        private void stopKeepingOthersReceivers(ActivityController<? extends Activity> c) {
            List<ShadowApplication.Wrapper> before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
            c.stop();
            List<ShadowApplication.Wrapper> after = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
            Set<Object> own = new HashSet<>();
            for (ShadowApplication.Wrapper w : before) {
                // all activities share one context here: of the registrations gone, one per receiver was the stopped one's
                if (!after.contains(w) && !own.add(w.broadcastReceiver)) {
                    w.context.registerReceiver(w.broadcastReceiver, w.intentFilter, w.broadcastPermission, w.scheduler, w.flags);
                }
            }
        }

        /** Destroys finished activities; brings back the one below when the top went. */
        private boolean dropFinished() {
            boolean dropped = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    if (!c.get().isDestroyed()) {
                        if (i == stack.size() - 1) {
                            c.pause().stop();
                        }
                        c.destroy();
                    }
                    stack.remove(i);
                    dropped = true;
                    if (i == stack.size() && !stack.isEmpty()) {
                        ActivityController<? extends Activity> below = stack.get(i - 1).restart();
                        ShadowActivity.IntentForResult r = forResult.remove(c.get());
                        if (r != null) {
                            // Android hands the result of an activity started for one to the activity below
                            shadowOf(below.get()).receiveResult(r.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                        }
                        below.resume();
                    }
                }
            }
            return dropped;
        }

        /** Runs the main looper (advancing its clock) and gives the app's threads time, until nothing changes for a second. */
        private void settle(long end) throws InterruptedException {
            String last = null;
            int quiet = 0;
            Application app = RuntimeEnvironment.getApplication();
            while (quiet < 20 && System.currentTimeMillis() < end && shadowOf(app).peekNextStartedActivity() == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                draw();
                String now = snapshot();
                quiet = now.equals(last) ? quiet + 1 : 0;
                last = now;
            }
        }

        /** Draws the top window when it is new or a view in it asked to be drawn again, as the display does. */
        private void draw() {
            View v = top() == null ? null : top().getWindow().getDecorView();
            if (v == null || v.getWidth() == 0 || v == drawn && !v.isDirty()) {
                return;
            }
            if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight()) {
                frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            }
            v.draw(new Canvas(frame));
            drawn = v;
        }

        private String snapshot() {
            StringBuilder sb = new StringBuilder();
            Activity a = top();
            if (a != null) {
                sb.append(a.getClass().getName()).append('|').append(a.getTitle()).append('|');
                texts(a.getWindow().getDecorView(), sb);
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    texts(d.getWindow().getDecorView(), sb.append("|dialog|"));
                }
            }
            return sb.append("|toasts ").append(ShadowToast.shownToastCount()).toString();
        }

        private static StringBuilder texts(View v, StringBuilder sb) {
            if (!v.isShown()) {
                return sb;
            }
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t == null || t.length() == 0) {
                    t = ((TextView) v).getHint();
                }
                if (t != null && t.length() > 0) {
                    sb.append("\n    ").append(v instanceof Button ? "[" + t + "]" : t);
                }
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), sb);
                }
            }
            return sb;
        }

        /** Prints the top screen once per distinct content, with new toasts, and saves its picture. */
        private void show() throws Exception {
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                log("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Activity a = top();
            StringBuilder sb = new StringBuilder();
            if (a == null || !printed.add(a + "|" + a.getTitle() + texts(a.getWindow().getDecorView(), sb))) {
                return;
            }
            log("screen " + (++screens) + ": " + a.getClass().getName() + "\n  title: " + a.getTitle() + "\n  texts:" + sb);
            if (print) {
                savePicture(a, String.format("%02d-%s.png", screens, a.getClass().getSimpleName()));
            }
        }

        /** Presses the positive button of a newly shown dialog (printing it first). */
        private boolean answerDialog() {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && answered.add(d)) {
                    StringBuilder sb = new StringBuilder();
                    texts(d.getWindow().getDecorView(), sb);
                    if (d instanceof AlertDialog) {
                        CharSequence m = shadowOf((AlertDialog) d).getMessage();
                        dialogMessages.add(m == null ? sb.toString() : m.toString());
                        Button ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (ok != null && ok.isShown()) {
                            log("dialog:" + sb + "\n  -> presses [" + ok.getText() + "]");
                            ok.performClick();
                            return true;
                        }
                    }
                    log("dialog:" + sb);
                }
            }
            return false;
        }

        private void savePicture(Activity a, String name) throws Exception {
            View v = a.getWindow().getDecorView();
            if (v.getWidth() == 0) {
                DisplayMetrics dm = a.getResources().getDisplayMetrics();
                v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, dm.widthPixels, dm.heightPixels);
            }
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        private void log(String s) {
            if (print) {
                System.out.println(s);
            }
        }
    }
}
