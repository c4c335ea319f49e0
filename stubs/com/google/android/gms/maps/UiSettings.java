/*
 * Stand-in for Google Maps' UiSettings (stubs/, part of the map renderer's stand-in): the renderer
 * draws no controls, so the setting has nothing to change.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
