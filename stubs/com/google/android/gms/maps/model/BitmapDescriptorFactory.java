/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (stubs/, part of the map renderer's stand-in).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
