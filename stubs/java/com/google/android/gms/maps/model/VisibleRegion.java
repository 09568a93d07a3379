// Stand-in for Play services' maps.model.VisibleRegion, written from this project's callers: the top-left (farLeft)
// and bottom-right (nearRight) corners of the map view and the bounds between them.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng farLeft;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
        latLngBounds = new LatLngBounds(new LatLng(nearRight.latitude, farLeft.longitude), new LatLng(farLeft.latitude, nearRight.longitude));
    }
}
