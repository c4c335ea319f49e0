/*
 * Stand-in for android-maps-extensions' SupportMapFragment (stubs/): the renderer draws nothing;
 * its view only gives the map its size. getExtendedMapAsync answers on the main thread.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private ExtendedMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getExtendedMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new ExtendedMap(SupportMapFragment.this);
                }
                callback.onMapReady(map);
            }
        });
    }
}
