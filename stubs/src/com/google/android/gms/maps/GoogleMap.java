/*
 * Stand-in for Google Play services maps (not served in a form this build can use): a map that
 * keeps the markers and camera it is given, so the app's map code runs. It draws no map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records added markers and the camera position; camera updates apply at once.
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0, 0), 2);
    private OnInfoWindowClickListener onInfoWindowClickListener;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(final CameraUpdate update) {
        // Bounds updates keep the previous zoom; the library instead fits zoom to the bounds.
        cameraPosition = new CameraPosition(update.target, update.zoom != null ? update.zoom : cameraPosition.zoom);
    }

    public void animateCamera(final CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(final CameraUpdate update, final int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            // onFinish runs at once; the library calls it when animating ends.
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
    }

    public void setMyLocationEnabled(final boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
