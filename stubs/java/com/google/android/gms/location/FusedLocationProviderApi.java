// Stand-in for Play services' FusedLocationProviderApi, written from this project's callers. There is no location
// device: no fix is known until setMockLocation sets one, which then goes (on the main thread) to every listener
// with a request, each up to its request's number of updates; a new request gets the known fix.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Integer> remaining = new LinkedHashMap<>();
    private Location last;

    public synchronized Location getLastLocation(GoogleApiClient client) {
        return last;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        remaining.put(listener, request.numUpdates);
        if (last != null) deliver(listener, last);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remaining.remove(listener);
    }

    public synchronized void setMockLocation(GoogleApiClient client, Location location) {
        last = location;
        for (LocationListener l : remaining.keySet().toArray(new LocationListener[0])) deliver(l, location);
    }

    private void deliver(LocationListener listener, Location location) {
        int left = remaining.get(listener) - 1;
        if (left > 0) remaining.put(listener, left); else remaining.remove(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
    }
}
