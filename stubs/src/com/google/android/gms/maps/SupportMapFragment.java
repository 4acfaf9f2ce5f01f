/*
 * Stand-in for Google Play services maps (not served in a form this build can use): a map that
 * keeps the markers and camera it is given, so the app's map code runs. It draws no map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFCFE3C8);
        return view;
    }

    /**
     * Never null here; the real one is null before onCreateView.
     */
    public GoogleMap getMap() {
        return map;
    }
}
