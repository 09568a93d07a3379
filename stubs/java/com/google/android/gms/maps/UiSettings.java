// Stand-in for Play services' maps.UiSettings, written from this project's callers: the stand-in map view has no
// built-in zoom or my-location buttons, so these are accepted and change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
