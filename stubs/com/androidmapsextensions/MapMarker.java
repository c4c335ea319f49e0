/*
 * A marker of the map renderer's stand-in (stubs/): a place's marker, or a cluster that holds
 * the markers it groups.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

class MapMarker implements Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final List<Marker> markers;
    private Object data;

    MapMarker(LatLng position, String title, BitmapDescriptor icon, List<Marker> markers) {
        this.position = position;
        this.title = title;
        this.icon = icon;
        this.markers = markers;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean isCluster() {
        return markers != null;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }
}
