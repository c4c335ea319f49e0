/*
 * Stand-in for Google Maps' UiSettings (stubs/, part of the map renderer's stand-in): the renderer
 * draws no controls, so the setting is only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
