// Stand-in for Play services' maps.Projection, written from this project's callers: a linear mapping of the camera at
// the time it was taken, 256 * 2^zoom / 360 pixels per degree both ways, the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double scale;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        target = camera.target;
        scale = pixelsPerDegree(camera.zoom);
        this.width = width;
        this.height = height;
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(width / 2.0 + (p.longitude - target.longitude) * scale),
                (int) Math.round(height / 2.0 - (p.latitude - target.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(target.latitude - (p.y - height / 2.0) / scale, target.longitude + (p.x - width / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(width, height)));
    }
}
