/*
 * Stand-in for Google Play services maps (not served in a form this build can use): a map that
 * keeps the markers and camera it is given, so the app's map code runs. It draws no map.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(final boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
