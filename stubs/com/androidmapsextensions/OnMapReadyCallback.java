/*
 * Stand-in for android-maps-extensions' OnMapReadyCallback (stubs/, part of the map renderer's
 * stand-in).
 */
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
