/*
 * Stand-in for android-maps-extensions' Marker (stubs/, part of the map renderer's stand-in).
 * getIcon is the stand-in's own: it tells what the renderer would draw.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Marker {

    LatLng getPosition();

    String getTitle();

    BitmapDescriptor getIcon();

    Object getData();

    void setData(Object data);

    boolean isCluster();

    /**
     * The markers inside a cluster; null for a marker that is not a cluster.
     */
    List<Marker> getMarkers();
}
