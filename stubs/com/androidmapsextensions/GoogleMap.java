/*
 * Stand-in for android-maps-extensions' GoogleMap (stubs/): the map renderer is not available
 * here. ExtendedMap keeps markers, the camera and the clustering in memory.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

public interface GoogleMap {

    interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    Marker addMarker(MarkerOptions options);

    void clear();

    /**
     * The markers as they are shown at the current zoom: clusters and the markers outside them.
     */
    List<Marker> getDisplayedMarkers();

    void setMyLocationEnabled(boolean enabled);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback);

    CameraPosition getCameraPosition();

    Projection getProjection();

    UiSettings getUiSettings();

    void setPadding(int left, int top, int right, int bottom);

    void setClustering(ClusteringSettings settings);
}
