// Stand-in for Play services' maps.model.Circle, written from this project's callers; draw serves the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/**
 * Draws a flat screen circle, with the radius converted at 111320 metres per degree of latitude,
 * unlike the library's circle on the earth's surface.
 */
public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void draw(Canvas canvas, Projection projection) {
        Point c = projection.toScreenLocation(options.center);
        Point edge = projection.toScreenLocation(new LatLng(options.center.latitude + options.radius / 111320, options.center.longitude));
        float r = Math.abs(c.y - edge.y);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(options.fillColor);
        canvas.drawCircle(c.x, c.y, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(options.strokeColor);
        p.setStrokeWidth(options.strokeWidth);
        canvas.drawCircle(c.x, c.y, r, p);
    }
}
