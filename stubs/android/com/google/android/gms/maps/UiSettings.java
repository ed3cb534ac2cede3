// Stand-in for Google Maps (no served build fits the support library, and a map is a renderer):
// just the members the app calls. The map draws nothing; it keeps what it is given.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mAllGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}
