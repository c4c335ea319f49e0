/*
 * Stand-in for android-maps-extensions' ClusterOptions (stubs/, part of the map renderer's
 * stand-in): the icon of one cluster marker.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {

    private BitmapDescriptor icon;

    public ClusterOptions anchor(float u, float v) {
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
