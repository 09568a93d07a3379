// Stand-in for Play services' maps.model.Marker, written from this project's callers: drawn by its GoogleMap with its
// icon's anchor point (default bottom centre) on its position. draw/hit serve the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private String title;
    private boolean visible;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f, anchorV = 1f;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        visible = options.visible;
        icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.redraw();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        map.redraw();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.redraw();
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.removeOverlay(this);
    }

    /** Screen box of the icon under the projection, null when hidden. */
    public RectF bounds(Projection projection) {
        if (!visible) return null;
        Point p = projection.toScreenLocation(position);
        float w = icon.bitmap.getWidth(), h = icon.bitmap.getHeight();
        return new RectF(p.x - anchorU * w, p.y - anchorV * h, p.x + (1 - anchorU) * w, p.y + (1 - anchorV) * h);
    }

    public void draw(Canvas canvas, Projection projection) {
        RectF box = bounds(projection);
        if (box != null) canvas.drawBitmap(icon.bitmap, null, box, null);
    }
}
