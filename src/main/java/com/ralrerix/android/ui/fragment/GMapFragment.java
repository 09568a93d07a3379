/*
 * Extends the maps MapFragment so a caller can receive the GoogleMap as soon as the map view is
 * created. The callback must be set through setMapCallback before onCreateView runs. If it is set
 * later, or not at all, onMapReady is never called for that view.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

public class GMapFragment extends MapFragment {
    public static final String TAG = GMapFragment.class.getSimpleName();

    private GMapCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (callback != null) {
            callback.onMapReady(getMap());
        }

        return v;
    }

    public void setMapCallback(GMapCallback callback) {
        this.callback = callback;
    }

    public interface GMapCallback {
        public void onMapReady(GoogleMap map);
    }
}
