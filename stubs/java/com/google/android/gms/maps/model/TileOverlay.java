// Stand-in for Play services' maps.model.TileOverlay, written from this project's callers: the provider's tiles
// (x, y, zoom on the usual 2^zoom grid) are fetched when drawn, kept until clearTileCache, and stretched over their
// latitude/longitude box. draw serves the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library, which calls getTile on background threads and retries a null tile later,
 * draw fetches tiles while drawing and caches a null tile or one without data like NO_TILE, so
 * that tile is not requested again until clearTileCache.
 */
public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider provider;
    private final Map<String, Bitmap> cache = new HashMap<>();

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        provider = options.tileProvider;
    }

    public void clearTileCache() {
        cache.clear();
        map.redraw();
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void draw(Canvas canvas, Projection projection, float zoom) {
        int z = Math.max(0, Math.min(21, Math.round(zoom))), n = 1 << z;
        LatLngBounds view = projection.getVisibleRegion().latLngBounds;
        int x0 = Math.max(0, tileX(view.southwest.longitude, n)), x1 = Math.min(n - 1, tileX(view.northeast.longitude, n));
        int y0 = Math.max(0, tileY(view.northeast.latitude, n)), y1 = Math.min(n - 1, tileY(view.southwest.latitude, n));
        for (int x = x0; x <= x1 && x - x0 < 16; x++) {
            for (int y = y0; y <= y1 && y - y0 < 16; y++) {
                String key = x + "/" + y + "/" + z;
                if (!cache.containsKey(key)) {
                    Tile t = provider.getTile(x, y, z);
                    cache.put(key, t == null || t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length));
                }
                Bitmap b = cache.get(key);
                if (b == null) continue;
                Point tl = projection.toScreenLocation(new LatLng(tileLat(y, n), x * 360.0 / n - 180));
                Point br = projection.toScreenLocation(new LatLng(tileLat(y + 1, n), (x + 1) * 360.0 / n - 180));
                canvas.drawBitmap(b, null, new Rect(tl.x, tl.y, br.x, br.y), null);
            }
        }
    }

    private static int tileX(double lng, int n) {
        return (int) Math.floor((lng + 180) / 360 * n);
    }

    private static int tileY(double lat, int n) {
        double r = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    private static double tileLat(int y, int n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
    }
}
