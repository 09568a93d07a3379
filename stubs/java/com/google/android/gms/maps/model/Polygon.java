// Stand-in for Play services' maps.model.Polygon, written from this project's callers; draw serves the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void draw(Canvas canvas, Projection projection) {
        if (!options.visible || options.points.isEmpty()) return;
        Path path = new Path();
        for (LatLng ll : options.points) {
            Point pt = projection.toScreenLocation(ll);
            if (path.isEmpty()) path.moveTo(pt.x, pt.y); else path.lineTo(pt.x, pt.y);
        }
        path.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(options.fillColor);
        canvas.drawPath(path, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(options.strokeColor);
        p.setStrokeWidth(options.strokeWidth);
        canvas.drawPath(path, p);
    }
}
