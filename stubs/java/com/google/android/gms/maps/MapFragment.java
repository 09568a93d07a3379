// Stand-in for Play services' maps.MapFragment, written from this project's callers: its view is the plain view of a
// stand-in GoogleMap, which getMap() returns once the view is made.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
