/*
 * Drives the app against a local StubServer whose widget documents sit in the Field Operations
 * folder under Human Resources. Each test opens one document, waits through driver.drive until a
 * condition on the shown views holds, then inspects them with the depth-first helpers find and
 * texts and reads private fields through ReflectionHelpers. setUp must finish first, because every
 * test opens its document from the folder list setUp leaves on top, and media() needs that same
 * list on top when it is called. tearDown stops the server.
 */
package com.ralrerix.android.ui.view.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralrerix.android.StartExample;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.ui.activity.MultimediaLocalFileOpenActivity;
import com.ralrerix.android.ui.activity.PhotoUploadingActivity;
import com.ralrerix.android.ui.activity.PhotoViewerActivity;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.webwidget.MSTRJSInterface;
import com.ralrerix.android.ui.view.webwidget.TransportJSInterface;
import com.ralrerix.android.ui.view.webwidget.WebWidgetViewer;
import com.ralrerix.android.websdk.R;
import com.ralrerix.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Widgets of documents: the map, the photo uploader and viewer, the multimedia and list widgets, against the
 * stand-in server's widget documents (folder Field Operations of Human Resources).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Longest wait, in milliseconds, given to each driver.run and driver.drive call: 60000 ms is
     * one minute per wait, not per test.
     */
    private static final long WAIT = 60000;
    private final StartExample.Driver driver = new StartExample.Driver(true);
    /**
     * Started on port 0 in setUp, so configLink is built from server.port(); stopped in tearDown.
     */
    private StubServer server;
    /**
     * The activity driver.run returns; setUp reads its title to confirm that each folder opened,
     * so the folder browser keeps this one activity as folders change.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        // Starts from the configuration link and waits until the folder browser lists two entries.
        home = driver.run(StartExample.configLink(server.port(), "browse"), WAIT,
                () -> driver.top() instanceof FolderBrowseActivity && driver.list().getCount() == 2);
        driver.open("Human Resources");
        // Both the title and the entry count are checked, so the next open acts on this folder's
        // listing (3 entries) rather than the one before it.
        driver.drive(WAIT, () -> "Human Resources".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 3);
        driver.open("Field Operations");
        driver.drive(WAIT, () -> "Field Operations".equals(String.valueOf(home.getTitle())) && driver.list().getCount() == 5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapShowsAMarkerAtEachRowsPlace() throws Exception {
        driver.open("Store Map");
        // markers() is null until the map viewer exists, so the null test must come before size().
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && markers() != null && markers().size() == 3);
        List<Marker> markers = markers();
        assertEquals(40.7128, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-74.006, markers.get(0).getPosition().longitude, 1e-6);
        assertEquals(-122.4194, markers.get(2).getPosition().longitude, 1e-6);

        // a tap on a marker shows its row in the info window
        GoogleMap map = find(driver.top().getWindow().getDecorView(), GMapWidgetViewer.class).gMap;
        // Turns the second marker's latitude and longitude into pixels in the map's view, where
        // the touch events go.
        Point at = map.getProjection().toScreenLocation(markers.get(1).getPosition());
        // The touch goes to the view held in the map's private field named view.
        View mapView = ReflectionHelpers.getField(map, "view");
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, 10 pixels above the projected point of the second marker.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
        // Waits until the info window's texts are among the texts shown inside the map view.
        driver.drive(WAIT, () -> texts(mapView).contains("Store: Lakeside"));
        assertTrue(texts(mapView).toString(), texts(mapView).containsAll(Arrays.asList("Store: Lakeside", "Sales: $15,400")));
    }

    @Test
    public void myLocationAsksForLocationServicesThenMovesTheMapToTheFix() throws Exception {
        driver.open("Store Map");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && markers() != null && markers().size() == 3);
        GMapWidgetViewer viewer = find(driver.top().getWindow().getDecorView(), GMapWidgetViewer.class);
        View myLocation = viewer.findViewById(R.id.myLocationBtn);
        // The message count before the click, so the new message is the one at index shown.
        int shown = driver.dialogMessages.size();
        myLocation.performClick();
        driver.drive(WAIT, () -> driver.dialogMessages.size() > shown);
        assertEquals(viewer.getContext().getString(R.string.msg_location_service_disabled), driver.dialogMessages.get(shown));

        Location fix = new Location("test");
        fix.setLatitude(47.6062);
        fix.setLongitude(-122.3321);
        // With this mock fix in place, the second click moves the camera instead of showing the
        // dialog again.
        LocationServices.FusedLocationApi.setMockLocation(null, fix);
        myLocation.performClick();
        driver.drive(WAIT, () -> Math.abs(viewer.gMap.getCameraPosition().target.latitude - 47.6062) < 1e-6);
        assertEquals(-122.3321, viewer.gMap.getCameraPosition().target.longitude, 1e-6);
        // Only one message was added, so the second click showed no new dialog.
        assertEquals(shown + 1, driver.dialogMessages.size());
    }

    @Test
    public void photoPickedAndCaptionedIsUploadedAndShown() throws Exception {
        driver.open("Site Photos");
        DocumentViewerActivity doc = (DocumentViewerActivity) driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity
                && find(driver.top().getWindow().getDecorView(), PhotoUploaderViewer.class) != null);
        PhotoUploaderViewer uploader = find(doc.getWindow().getDecorView(), PhotoUploaderViewer.class);
        ImageView photo = ReflectionHelpers.getField(uploader, "mPhotoView");
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers an activity that answers ACTION_PICK for images, so the pick intent resolves
        // when the chooser starts it.
        shadowOf(doc.getPackageManager()).addResolveInfoForIntent(pick, gallery);

        photo.performClick();
        Activity uploading = driver.drive(WAIT, () -> driver.top() instanceof PhotoUploadingActivity && ShadowDialog.getLatestDialog() != null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the chooser's second item (position 1); the next lines check that it started
        // ACTION_PICK.
        chooser.getListView().performItemClick(null, 1, 1);
        // Waits for the first intent started outside the app to appear in driver.outside.
        driver.drive(WAIT, () -> !driver.outside.isEmpty());
        assertEquals(Intent.ACTION_PICK, driver.outside.get(0).getAction());

        File picked = new File(uploading.getCacheDir(), "picked.png");
        // A 40×30 all-red PNG in the uploading activity's cache folder stands for the gallery's
        // pick; receiveResult hands its file URI back as a RESULT_OK answer.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(uploading).receiveResult(driver.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The caption can only be typed once the photo_uploader view turns visible.
        driver.drive(WAIT, () -> uploading.findViewById(R.id.photo_uploader).getVisibility() == View.VISIBLE);
        ((EditText) uploading.findViewById(R.id.photo_desc_edit)).setText("Loading dock");
        uploading.findViewById(R.id.upload_ok).performClick();

        // Waits both for the return to the document and for the server to record exactly one
        // upload.
        driver.drive(WAIT, () -> driver.top() == doc && server.widgets.uploads.size() == 1);
        // the server got the photo the uploader made; the uploader shows it
        assertEquals(1, server.widgets.uploads.size());
        // The uploaded bytes must equal the file named by INTENT_EXTRA_IMAGEPATH, which is the
        // uploader's own file and not picked.png.
        assertArrayEquals(Files.readAllBytes(Paths.get(uploading.getIntent().getStringExtra(PhotoUploadingActivity.INTENT_EXTRA_IMAGEPATH))),
                server.widgets.uploads.values().iterator().next());
        assertTrue(photo.getDrawable() != null);
        // The badge counts photos; one upload gives "1".
        assertEquals("1", ((TextView) ReflectionHelpers.getField(uploader, "mBadgeView")).getText().toString());

        // saved, the next run's thumbnails show the caption
        String run = doc.getCurrentFragment().getDocModel().getMessageID();
        ((View) StartExample.findShown(doc.getWindow().getDecorView(), "Save").getParent()).performClick();
        // A new message ID marks a new run of the document; the caption must also show in that
        // run.
        driver.drive(WAIT, () -> !run.equals(doc.getCurrentFragment().getDocModel().getMessageID())
                && texts(doc.getWindow().getDecorView()).contains("Loading dock"));
        assertTrue(texts(doc.getWindow().getDecorView()).contains("Loading dock"));
    }

    @Test
    public void thumbnailsShowPhotosByPathAndOpenTheViewer() throws Exception {
        driver.open("Site Photos");
        // The drawable check waits for the image to load, since thumbnail() returns the image view
        // before it has one.
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && thumbnail() != null && thumbnail().getDrawable() != null);
        assertTrue(thumbnail().getDrawable() != null);
        assertTrue(texts(driver.top().getWindow().getDecorView()).containsAll(Arrays.asList("North yard", "South gate")));

        thumbnail().performClick();
        Activity viewer = driver.drive(WAIT, () -> driver.top() instanceof PhotoViewerActivity && photo(driver.top()) != null);
        // Two pager pages, matching the two captions the thumbnails show.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(texts(viewer.getWindow().getDecorView()).contains("North yard"));
    }

    /** The first page's image of the thumbnail viewer. */
    private ImageView thumbnail() {
        ThumbnailPhotoViewer thumbnails = find(driver.top().getWindow().getDecorView(), ThumbnailPhotoViewer.class);
        // Null while no thumbnail viewer is shown, so drive conditions can call it before the
        // document is up.
        return thumbnails == null ? null : find(thumbnails, ImageView.class);
    }

    /** The photo viewer's shown image, once it has one. */
    private static ImageView photo(Activity viewer) {
        ImageView image = find(viewer.findViewById(R.id.pager), ImageView.class);
        // Null until the image has a drawable, which makes the wait at 569 last until the photo is
        // loaded.
        return image != null && image.getDrawable() != null ? image : null;
    }

    @Test
    public void listWidgetShowsARowPerStore() throws Exception {
        driver.open("Store List");
        // The row texts come first; the review count comes later, hence the second wait.
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && texts(driver.top().getWindow().getDecorView()).contains("Lakeside"));
        // Harbor's rating page has the site's logo before its stars; the row shows the page's review count.
        driver.drive(WAIT, () -> texts(driver.top().getWindow().getDecorView()).contains("12 reviews"));
        List<String> texts = texts(driver.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1.", "Harbor", "12 Pier Road", "1,840 were here \u00b7", "312 likes",
                "58%", "FEMALE", "MARRIED", "2.", "Lakeside", "MALE", "SINGLE", "12 reviews")));
        // The list widget's ListView holds three rows.
        assertEquals(3, find(find(driver.top().getWindow().getDecorView(), ListWidgetViewer.class), ListView.class).getCount());
    }

    @Test
    public void multimediaFileIsDownloadedNewUntilOpenedAndDownloadedAgainAfterClearingCaches() throws Exception {
        MultimediaWidgetItemView item = media();
        View row = ReflectionHelpers.getField(item, "mFirstArea"), download = ReflectionHelpers.getField(item, "mMediaDL");
        // Before the first tap, the download marker shows and the new marker does not.
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(item, "mMediaNew")).getVisibility());
        tap(row);
        // The download marker hides once the tap's download ends; the error marker then stays
        // hidden.
        driver.drive(WAIT, () -> download.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(item, "mMediaError")).getVisibility());

        // downloaded and not yet opened, the file is new when the document shows it again
        back(FolderBrowseActivity.class);
        // Reopening builds a new item view, so its fields are read again from it.
        item = media();
        View fresh = ReflectionHelpers.getField(item, "mMediaNew");
        assertEquals(View.VISIBLE, fresh.getVisibility());
        tap(ReflectionHelpers.getField(item, "mFirstArea"));
        Activity media = driver.drive(WAIT, () -> driver.top() instanceof MultimediaLocalFileOpenActivity);
        String url = shadowOf(find(media.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/webdav/safety-guide.html"));
        assertTrue(new String(Files.readAllBytes(Paths.get(url.substring(7)))).contains("Wear a helmet on the loading dock."));
        // fresh belongs to the item view shown before the file opened; opening it turns the new
        // marker off.
        assertEquals(View.INVISIBLE, fresh.getVisibility());
        back(DocumentViewerActivity.class);
        back(FolderBrowseActivity.class);
        // After Back and a reopen the new marker stays off, so the opened state outlives the
        // document view.
        assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(media(), "mMediaNew")).getVisibility());

        // Settings -> clear caches: the file is gone and a tap downloads it again
        back(FolderBrowseActivity.class);
        shadowOf(driver.top()).clickMenuItem(R.id.action_settings);
        Activity settings = driver.drive(WAIT, () -> driver.top() instanceof SettingActivity && driver.top().findViewById(R.id.cache_date) != null);
        // Clicking cache_date clears the caches; the reopened item then shows its download marker
        // and the file is gone.
        settings.findViewById(R.id.cache_date).performClick();
        back(FolderBrowseActivity.class);
        item = media();
        View again = ReflectionHelpers.getField(item, "mMediaDL");
        assertEquals(View.VISIBLE, again.getVisibility());
        assertTrue(!new File(url.substring(7)).exists());
        tap(ReflectionHelpers.getField(item, "mFirstArea"));
        // A tap downloads the file again, and the file exists at its old path.
        driver.drive(WAIT, () -> again.getVisibility() != View.VISIBLE);
        assertTrue(new File(url.substring(7)).exists());
    }

    /** The user's Back, until the activity below is on top. */
    private void back(Class<? extends Activity> below) throws Exception {
        // Presses Back on the top activity, then waits for an activity of the given class to come
        // to the top.
        driver.top().onBackPressed();
        driver.drive(WAIT, () -> below.isInstance(driver.top()));
    }

    /** Opens Training Media from its folder; its first multimedia item. */
    private MultimediaWidgetItemView media() throws Exception {
        // Opens from the current folder list, so the folder browser must be on top at Field
        // Operations.
        driver.open("Training Media");
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity
                && texts(driver.top().getWindow().getDecorView()).contains("safety-guide.html"));
        return find(driver.top().getWindow().getDecorView(), MultimediaWidgetItemView.class);
    }

    /** The test plays the widget's page (no JavaScript runs here): it reports each stage and reads the configuration. */
    @Test
    public void webWidgetHandsItsPageTheRowsAndFollowsItsStages() throws Exception {
        driver.open("Store Trends");
        // The viewer first loads the widget loader page from the app's assets.
        driver.drive(WAIT, () -> driver.top() instanceof DocumentViewerActivity && web() != null
                && "file:///android_asset/html/widgetLoader.html".equals(shadowOf(web()).getLastLoadedUrl()));
        WebWidgetViewer web = web();
        // The two bridge objects are taken from the shadow by the names the viewer registered them
        // under.
        TransportJSInterface page = (TransportJSInterface) shadowOf(web).getJavascriptInterface("mstrMobileTransport");
        MSTRJSInterface app = (MSTRJSInterface) shadowOf(web).getJavascriptInterface("mstrMobileApp");
        assertEquals("MicroChartsVisualizationStyle", app.getVisualizationStyle());

        // The test acts as the page: reporting init complete makes the viewer load loadModel().
        page.webViewInitComplete();
        driver.drive(WAIT, () -> "javascript: loadModel();".equals(shadowOf(web).getLastLoadedUrl()));
        // the page calls the app on the web view's bridge thread
        FutureTask<String> configuration = new FutureTask<>(app::getWidgetConfiguration);
        // Runs the configuration call on its own thread while driver.drive keeps the app running
        // until the future is done.
        new Thread(configuration).start();
        driver.drive(WAIT, configuration::isDone);
        JSONObject model = new JSONObject(configuration.get()).getJSONObject("model");
        // Reads the third element of the first row's es array, which holds the name Bayview.
        assertEquals("Bayview", model.getJSONObject("gts").getJSONArray("row").getJSONObject(0).getJSONArray("es").getJSONObject(2).getString("n"));
        assertEquals("$21,900", model.getJSONObject("gvs").getJSONArray("items").getJSONObject(2).getJSONArray("items").getJSONObject(0).getString("v"));

        // Reporting the model as loaded makes the viewer load renderWidget().
        page.loadModelComplete();
        driver.drive(WAIT, () -> "javascript: renderWidget();".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("javascript: renderWidget();", shadowOf(web).getLastLoadedUrl());
    }

    private WebWidgetViewer web() {
        // Null while no web widget viewer is shown.
        return find(driver.top().getWindow().getDecorView(), WebWidgetViewer.class);
    }

    /** A finger down and up on the view. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (5, 5), 50 ms apart, with no move between them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews count, and each text is trimmed, so callers compare texts without
        // padding.
        if (v instanceof TextView && v.isShown()) {
            out.add(String.valueOf(((TextView) v).getText()).trim());
        }
        // Children are visited in order, so the list runs depth-first, parent before children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private List<Marker> markers() {
        GMapWidgetViewer map = find(driver.top().getWindow().getDecorView(), GMapWidgetViewer.class);
        // The viewer's private markers list; null while no map viewer is shown.
        return map == null ? null : ReflectionHelpers.getField(map, "markers");
    }

    /**
     * Depth-first: v itself is tested first, then each child's subtree in order, and the first
     * match is returned; null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
