// Stand-in for Play services' maps.model.BitmapDescriptorFactory, written from this project's callers; the default
// marker is a plain red pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws its own 30 by 42 pixel red pin once and reuses it for defaultMarker, instead of the
 * library's built-in marker image.
 */
public final class BitmapDescriptorFactory {
    private static BitmapDescriptor defaultMarker;

    public static synchronized BitmapDescriptor defaultMarker() {
        if (defaultMarker == null) {
            Bitmap b = Bitmap.createBitmap(30, 42, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFE53935);
            Path tip = new Path();
            tip.moveTo(15, 42);
            tip.lineTo(4, 22);
            tip.lineTo(26, 22);
            tip.close();
            c.drawPath(tip, p);
            c.drawCircle(15, 15, 14, p);
            p.setColor(0xFF7F0000);
            c.drawCircle(15, 15, 5, p);
            defaultMarker = new BitmapDescriptor(b);
        }
        return defaultMarker;
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
