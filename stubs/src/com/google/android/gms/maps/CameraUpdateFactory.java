/*
 * Stand-in for Google Play services maps (not served in a form this build can use): a map that
 * keeps the markers and camera it is given, so the app's map code runs. It draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    /**
     * Padding is ignored and zoom kept; Play services fits the bounds.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(bounds.getCenter(), null, bounds);
    }
}
