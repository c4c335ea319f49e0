/*
 * Stand-in for Google Maps' VisibleRegion (stubs/, part of the map renderer's stand-in).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
