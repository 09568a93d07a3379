// Stand-in for Play services' maps.model.LatLngBounds, written from this project's callers.
package com.google.android.gms.maps.model;

/**
 * Unlike the library, the constructor accepts a south latitude above the north one, and Builder
 * takes plain longitude minimum and maximum, so it never spans the antimeridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng p) {
        boolean lng = southwest.longitude <= northeast.longitude
                ? p.longitude >= southwest.longitude && p.longitude <= northeast.longitude
                : p.longitude >= southwest.longitude || p.longitude <= northeast.longitude;
        return lng && p.latitude >= southwest.latitude && p.latitude <= northeast.latitude;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
