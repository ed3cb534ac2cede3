// Stand-in for Google Maps (no served build fits the support library, and a map is a renderer):
// just the members the app calls. The map draws nothing; it keeps what it is given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    /**
     * Hands the map over on the main thread, after the caller returns, as a real map does once
     * it is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
