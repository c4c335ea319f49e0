/*
 * Stand-in for Google Maps' Projection (stubs/, part of the map renderer's stand-in).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public interface Projection {
    VisibleRegion getVisibleRegion();
}
