package com.ralrerix.android.ui.annotation;

import static com.ralrerix.android.StartExample.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.InlineBrowserActivity;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Annotate and share an open document: "Sales Overview" opened on the stand-in server's "annotate"
 * configuration (email screen on; the demo user has the privilege), and the gates that refuse both; Share from the menu
 * and from the in-app browser on "Sales Actions", which shows no image.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {
    private static final long WAIT = 60000;
    private final StartExample.Driver driver = new StartExample.Driver(false);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        // FileProvider keeps the folders it serves in a static cache, which would still hold an earlier test's
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // the system's share chooser, which this host lacks
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void annotateDrawCommentAndShare() throws Exception {
        DocumentViewerActivity doc = openDocument("annotate");
        assertTrue(shadowOf(doc).getOptionsMenu().findItem(R.id.action_annotation).isVisible());
        shadowOf(doc).clickMenuItem(R.id.action_annotation);
        driver.drive(WAIT, () -> driver.top() instanceof AnnotationActivity);
        AnnotationActivity annotation = (AnnotationActivity) driver.top();

        // the welcome pages: a tap turns each page, the last one's button starts annotating
        Dialog welcome = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        for (int page : new int[]{R.string.ANNOTATIONS, R.string.ANNOTATION_WELCOME_PAGE_EDIT_COMMENT}) {
            int next = pager.getCurrentItem() + 1;
            ((View) find(pager, annotation.getString(page)).getParent()).performClick();
            driver.drive(WAIT, () -> pager.getCurrentItem() == next);
        }
        welcome.findViewById(R.id.button_start_annotation).performClick();
        driver.drive(WAIT, () -> !welcome.isShowing());

        // the document's picture, as large as the document view
        AnnotationFragment fragment = (AnnotationFragment) annotation.getFragmentManager().findFragmentById(R.id.annotation_fragment);
        DocumentImageView image = (DocumentImageView) annotation.findViewById(R.id.doc_image);
        assertEquals(doc.findViewById(R.id.content_container).getWidth(), image.getDrawable().getIntrinsicWidth());
        assertFalse(fragment.hasAnnotations());

        shadowOf(annotation).clickMenuItem(R.id.add_drawing);
        View layout = fragment.getLayout();
        drag(layout, 40, 40, 200, 140);
        driver.drive(WAIT, () -> image.hasDrawingGroups());
        assertTrue(fragment.getTouchTarget(new PointF(120, 90)) instanceof DrawingGroup);
        done(annotation);

        shadowOf(annotation).clickMenuItem(R.id.add_comment);
        drag(layout, 60, 200, 60, 200);
        EditText text = (EditText) annotation.findViewById(R.id.comment_text);
        text.setText("East leads");
        done(annotation);
        driver.drive(WAIT, () -> fragment.getMode() == fragment.getInitialMode());
        assertTrue(fragment.getTouchTarget(new PointF(70, 210)) instanceof Comment);
        assertTrue(shown(annotation, "East leads"));

        // the annotated picture goes to the share chooser as an image file
        shadowOf(annotation).clickMenuItem(R.id.share);
        driver.drive(WAIT, () -> !driver.outside.isEmpty());
        assertSharedImage(driver.outside.get(0), "Sales Overview.jpg");

        // back with annotations asks first; discarding closes the screen and drops its screenshot file
        File screenshot = new File(annotation.getImageUri());
        assertTrue(screenshot.isFile());
        driver.back(WAIT);
        driver.drive(WAIT, () -> driver.top() == doc);
        assertTrue(driver.dialogMessages.contains(doc.getString(R.string.EXIT_ANNOTATION_MODE_MSG)));
        assertFalse(screenshot.exists());
    }

    @Test
    public void welcomeTurnedOffThenMoveResizeAndClear() throws Exception {
        DocumentViewerActivity doc = openDocument("annotate");
        shadowOf(doc).clickMenuItem(R.id.action_annotation);
        driver.drive(WAIT, () -> driver.top() instanceof AnnotationActivity);
        AnnotationActivity annotation = (AnnotationActivity) driver.top();
        // leaving the welcome pages asks whether to show them again; the box turns them off
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).setChecked(true);
        driver.drive(WAIT, () -> !PreferenceManager.getDefaultSharedPreferences(annotation).getBoolean("showWelcomePage", true));
        AnnotationFragment fragment = (AnnotationFragment) annotation.getFragmentManager().findFragmentById(R.id.annotation_fragment);
        View layout = fragment.getLayout();

        shadowOf(annotation).clickMenuItem(R.id.add_drawing);
        drag(layout, 40, 40, 200, 140);
        done(annotation);
        // a drag on the line selects and moves it
        drag(layout, 120, 90, 120, 190);
        driver.drive(WAIT, () -> fragment.getMode() == fragment.getEditMode());
        assertTrue(fragment.getTouchTarget(new PointF(120, 190)) instanceof DrawingGroup);
        assertNull(fragment.getTouchTarget(new PointF(120, 90)));
        done(annotation);

        shadowOf(annotation).clickMenuItem(R.id.add_comment);
        drag(layout, 160, 330, 160, 330);
        ((EditText) annotation.findViewById(R.id.comment_text)).setText("Note");
        done(annotation);
        driver.drive(WAIT, () -> fragment.getMode() == fragment.getInitialMode());
        // the comment's pointer is where it was added: a tap selects it, a drag of its body moves it, of a corner resizes it
        Comment comment = (Comment) fragment.getTouchTarget(new PointF(160, 330));
        RectF box = new RectF(comment.getSelectionBoxBounds());
        drag(layout, box.centerX(), box.centerY(), box.centerX(), box.centerY());
        drag(layout, box.centerX(), box.centerY(), box.centerX() - 40, box.centerY() + 60);
        driver.drive(WAIT, () -> comment.getSelectionBoxBounds().left == box.left - 40);
        RectF moved = new RectF(comment.getSelectionBoxBounds());
        assertEquals(new RectF(box.left - 40, box.top + 60, box.right - 40, box.bottom + 60), moved);
        drag(layout, moved.right + 2, moved.bottom + 2, moved.right + 42, moved.bottom + 32);
        driver.drive(WAIT, () -> comment.getSelectionBoxBounds().width() == box.width() + 40);
        assertEquals(new RectF(moved.left, moved.top, moved.right + 40, moved.bottom + 30), comment.getSelectionBoxBounds());
        done(annotation);

        // Clear, confirmed, takes the line and the comment off the picture
        shadowOf(annotation).clickMenuItem(R.id.delete);
        driver.drive(WAIT, () -> !fragment.hasAnnotations());
        assertFalse(((DocumentImageView) annotation.findViewById(R.id.doc_image)).hasDrawingGroups());
        assertFalse(shown(annotation, "Note"));
    }

    @Test
    public void shareHandsTheDocumentPictureToTheChooser() throws Exception {
        // a document that shows no image, so no image has been cached before the share
        driver.run(StartExample.configLink(server.port(), "annotate"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Archive", "Sales Actions");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && shown(driver.top(), "Web page"));
        DocumentViewerActivity doc = (DocumentViewerActivity) driver.top();
        assertTrue(shadowOf(doc).getOptionsMenu().findItem(R.id.action_share).isVisible());
        shadowOf(doc).clickMenuItem(R.id.action_share);
        driver.drive(WAIT, () -> !driver.outside.isEmpty());
        assertSharedImage(driver.outside.get(0), "Sales Actions.jpg");
        assertTrue(driver.top() == doc);

        // the in-app browser's Share hands the page's picture under the document's title
        drag(find(doc.getWindow().getDecorView(), "Web page"), 5, 5, 5, 5);
        driver.drive(WAIT, () -> driver.top() instanceof InlineBrowserActivity);
        shadowOf(driver.top()).clickMenuItem(R.id.inline_browser_action_share);
        driver.drive(WAIT, () -> driver.outside.size() == 2);
        assertSharedImage(driver.outside.get(1), "Sales Actions.jpg");
    }

    @Test
    public void configurationWithoutEmailScreenRefusesShareAndAnnotate() throws Exception {
        DocumentViewerActivity doc = openDocument("browse");
        assertFalse(shadowOf(doc).getOptionsMenu().findItem(R.id.action_share).isVisible());
        assertFalse(shadowOf(doc).getOptionsMenu().findItem(R.id.action_annotation).isVisible());
        // as a document's share and annotate links (the URL API) would ask
        doc.handleShareOrAnnotateSelection(true, "Sales");
        doc.handleShareOrAnnotateSelection(false, null);
        driver.drive(WAIT);
        assertTrue(driver.outside.isEmpty());
        assertTrue(driver.top() == doc);
    }

    @Test
    public void dataLossPreventionRefusesShareAndAnnotate() throws Exception {
        DocumentViewerActivity doc = openDocument("annotate");
        assertTrue(shadowOf(doc).getOptionsMenu().findItem(R.id.action_share).isVisible());
        // the device's manager turns data loss prevention on while the document is open
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("EnableDataLossPrevention", true);
        shadowOf((RestrictionsManager) doc.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        doc.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        driver.drive(WAIT, () -> !MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.ScreenShot));
        assertFalse(MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.ScreenShot));
        shadowOf(doc).clickMenuItem(R.id.action_share);
        shadowOf(doc).clickMenuItem(R.id.action_annotation);
        driver.drive(WAIT);
        assertTrue(driver.outside.isEmpty());
        assertTrue(driver.top() == doc);
        doc.invalidateOptionsMenu();
        driver.drive(WAIT, () -> !shadowOf(doc).getOptionsMenu().findItem(R.id.action_share).isVisible());
        assertFalse(shadowOf(doc).getOptionsMenu().findItem(R.id.action_share).isVisible());
        assertFalse(shadowOf(doc).getOptionsMenu().findItem(R.id.action_annotation).isVisible());
    }

    private static void assertSharedImage(Intent chooser, String name) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // a content URI the receiving app is allowed to read, not a path into this app's storage
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(name, uri.getLastPathSegment());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertTrue(in.read() != -1);
        }
    }

    private DocumentViewerActivity openDocument(String configuration) throws Exception {
        driver.run(StartExample.configLink(server.port(), configuration), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.openPath(WAIT, "Sales Analysis", "Sales Overview");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && shown(driver.top(), "Current quarter"));
        return (DocumentViewerActivity) driver.top();
    }

    /** Done, the first view of a mode's action bar. */
    private static void done(Activity a) {
        ((ViewGroup) a.getActionBar().getCustomView()).getChildAt(0).performClick();
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) and lifted. */
    private static void drag(View v, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        touch(v, MotionEvent.ACTION_MOVE, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A finger's event on the view at (x, y). */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static boolean shown(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        return v != null && v.isShown();
    }
}
