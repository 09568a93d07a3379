// Stand-in for Play services' maps.GoogleMap, written from this project's callers. The map is a plain view: a
// background in the map type's colour with a latitude/longitude grid, the tile overlays, circles, polygons and
// markers added to it, drawn through the linear Projection. Camera moves apply at once; the camera-change listener and
// the animation callback follow on the main thread. Dragging pans; a tap hits the top marker (its click listener,
// else its info window) or else reports a map click. snapshot hands back a bitmap of the view.
// removeOverlay, showInfoWindow and redraw serve the overlays in maps.model.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    final MapView view;
    private final List<Object> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // no location layer is drawn
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.change.apply(camera));
        // The duration is ignored and onCancel is never called, whereas in the library the camera
        // animates over time and a later camera move cancels the animation.
        if (callback != null) main.post(callback::onFinish);
    }

    private void moveTo(CameraPosition position) {
        camera = position;
        view.requestLayout();
        redraw();
        main.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(this, options));
    }

    private <T> T add(T overlay) {
        overlays.add(overlay);
        redraw();
        return overlay;
    }

    public void clear() {
        overlays.clear();
        showInfoWindow(null);
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        main.post(() -> callback.onSnapshotReady(b));
    }

    public void removeOverlay(Object overlay) {
        overlays.remove(overlay);
        if (overlay == infoMarker) showInfoWindow(null);
        redraw();
    }

    public void redraw() {
        view.invalidate();
    }

    /** Shows the adapter's window (or its contents on a white card, or the title) above the marker; null hides it. */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) view.removeView(infoWindow);
        infoMarker = marker;
        infoWindow = null;
        if (marker != null) {
            View w = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
            if (w == null) {
                View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
                // Unlike the library, which shows no window for a marker without a title, a null
                // title here still gives an empty white card.
                if (contents == null) {
                    contents = new TextView(view.getContext());
                    ((TextView) contents).setText(marker.getTitle());
                    ((TextView) contents).setTextColor(Color.BLACK);
                }
                if (contents.getParent() != null) ((ViewGroup) contents.getParent()).removeView(contents);
                FrameLayout card = new FrameLayout(view.getContext());
                card.setBackgroundColor(Color.WHITE);
                card.setPadding(12, 12, 12, 12);
                card.addView(contents);
                w = card;
            }
            if (w.getParent() != null) ((ViewGroup) w.getParent()).removeView(w);
            infoWindow = w;
            // The window stays a live child view, so its widgets take touches, unlike the library,
            // which draws it as a still image.
            view.addView(w, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        redraw();
    }

    final class MapView extends FrameLayout {
        private final Paint paint = new Paint();
        private final GestureDetector gestures;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            // Only drag and single tap are handled, whatever the UiSettings hold: the library's
            // pinch and double-tap zoom do nothing here, and turning off scroll gestures does not
            // stop panning.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    double s = Projection.pixelsPerDegree(camera.zoom);
                    moveTo(new CameraPosition(new LatLng(camera.target.latitude - dy / s, camera.target.longitude + dx / s), camera.zoom));
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }
            });
        }

        private void tap(float x, float y) {
            Projection projection = getProjection();
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (!(overlays.get(i) instanceof Marker)) continue;
                Marker m = (Marker) overlays.get(i);
                RectF box = m.bounds(projection);
                if (box != null && box.contains(x, y)) {
                    // With no listener or a false return, the library also centres the camera on
                    // the marker; this stub only shows the info window.
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) showInfoWindow(m);
                    return;
                }
            }
            showInfoWindow(null);
            if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (infoWindow == null) return;
            RectF box = infoMarker.bounds(getProjection());
            if (box == null) return;
            int left = (int) box.centerX() - infoWindow.getMeasuredWidth() / 2, top = (int) box.top - infoWindow.getMeasuredHeight();
            infoWindow.layout(left, top, left + infoWindow.getMeasuredWidth(), top + infoWindow.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Any type but satellite, including the library's none, terrain and hybrid types, gets
            // the normal colours here.
            boolean satellite = mapType == MAP_TYPE_SATELLITE;
            canvas.drawColor(satellite ? 0xFF2F4F3A : 0xFFEDEAE2);
            Projection projection = getProjection();
            double s = Projection.pixelsPerDegree(camera.zoom);
            double step = Math.pow(10, Math.ceil(Math.log10(80 / s)));
            LatLng tl = projection.fromScreenLocation(new Point(0, 0)), br = projection.fromScreenLocation(new Point(getWidth(), getHeight()));
            paint.setColor(satellite ? 0x40FFFFFF : 0x30000000);
            for (double lng = Math.ceil(tl.longitude / step) * step; lng <= br.longitude; lng += step) {
                float x = projection.toScreenLocation(new LatLng(0, lng)).x;
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (double lat = Math.ceil(br.latitude / step) * step; lat <= tl.latitude; lat += step) {
                float y = projection.toScreenLocation(new LatLng(lat, 0)).y;
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            for (Object o : overlays) if (o instanceof TileOverlay) ((TileOverlay) o).draw(canvas, projection, camera.zoom);
            for (Object o : overlays) {
                if (o instanceof Circle) ((Circle) o).draw(canvas, projection);
                else if (o instanceof Polygon) ((Polygon) o).draw(canvas, projection);
            }
            for (Object o : overlays) if (o instanceof Marker) ((Marker) o).draw(canvas, projection);
        }
    }
}
