// Stand-in for Play services' maps.CameraUpdateFactory, written from this project's callers. Bounds are fitted with
// the stand-in's linear projection, zoom kept within 2..21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        // Unlike the library, bounds crossing the 180th meridian get a wrong midpoint and a
        // negative span here, which gives NaN and so zoom 2.
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double perDegree = Math.min((width - 2.0 * padding) / (ne.longitude - sw.longitude), (height - 2.0 * padding) / (ne.latitude - sw.latitude));
        double z = Math.log(perDegree * 360 / 256) / Math.log(2);
        float zoom = (float) (z >= 2 ? Math.min(21, z) : 2);
        return new CameraUpdate(c -> new CameraPosition(center, zoom));
    }
}
