// Stand-in for Google Maps (no served build fits the support library, and a map is a renderer):
// just the members the app calls. The map draws nothing; it keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
