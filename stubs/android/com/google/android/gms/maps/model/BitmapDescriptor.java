// Stand-in for Google Maps (no served build fits the support library, and a map is a renderer):
// just the members the app calls. The map draws nothing; it keeps what it is given.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
