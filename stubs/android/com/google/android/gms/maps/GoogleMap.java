// Stand-in for Google Maps (no served build fits the support library, and a map is a renderer):
// just the members the app calls. The map draws nothing; it keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }
}
