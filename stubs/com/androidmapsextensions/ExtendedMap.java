/*
 * The map renderer's stand-in (stubs/): keeps the markers and a camera (target and zoom) on a Web
 * Mercator plane of 256 dp tiles, sized by the map fragment's view (or the screen while it has no
 * size). The visible region and bounds fitting follow from them, and clustering groups the markers
 * that fall into one grid cell of clusterSize dp at the current zoom, each cluster taking its icon
 * from the ClusterOptionsProvider. Nothing is drawn.
 */
package com.androidmapsextensions;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps everything in memory and answers at once: every camera change sets the position
 * immediately and calls the camera-change listener before returning.
 */
class ExtendedMap implements GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private ClusteringSettings clustering = new ClusteringSettings();
    private OnCameraChangeListener cameraChangeListener;

    ExtendedMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    private static double toX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double toLatitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private float density() {
        return fragment.getResources().getDisplayMetrics().density;
    }

    /**
     * The view's size in pixels, width first.
     */
    private int[] viewSize() {
        View view = fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        // Before the view is laid out, the stub fits bounds to the screen size; Google Maps
        // instead throws when a bounds update without a size is applied before layout.
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The world's width in pixels at a zoom.
     */
    private double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new MapMarker(options.position, options.title, options.icon, null);
        markers.add(marker);
        return marker;
    }

    @Override
    public void clear() {
        markers.clear();
    }

    @Override
    public List<Marker> getDisplayedMarkers() {
        if (!clustering.enabled || clustering.clusterOptionsProvider == null) {
            return new ArrayList<>(markers);
        }
        double cell = clustering.clusterSize * density() / worldSize(camera.zoom);
        Map<String, List<Marker>> cells = new LinkedHashMap<>();
        for (Marker marker : markers) {
            String key = (long) Math.floor(toX(marker.getPosition().longitude) / cell) + ":"
                    + (long) Math.floor(toY(marker.getPosition().latitude) / cell);
            List<Marker> group = cells.get(key);
            if (group == null) {
                group = new ArrayList<>();
                cells.put(key, group);
            }
            group.add(marker);
        }
        List<Marker> displayed = new ArrayList<>();
        for (List<Marker> group : cells.values()) {
            if (group.size() == 1) {
                displayed.add(group.get(0));
            } else {
                double latitude = 0, longitude = 0;
                for (Marker marker : group) {
                    latitude += marker.getPosition().latitude / group.size();
                    longitude += marker.getPosition().longitude / group.size();
                }
                displayed.add(new MapMarker(new LatLng(latitude, longitude), null,
                        clustering.clusterOptionsProvider.getClusterOptions(group).getIcon(), group));
            }
        }
        return displayed;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // The stand-in draws no location dot.
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Nothing is drawn, so nothing is tapped: a tap is the listener's onMarkerClick called directly.
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            setCamera(new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom));
            return;
        }
        int[] size = viewSize();
        LatLngBounds bounds = update.bounds;
        double width = toX(bounds.northeast.longitude) - toX(bounds.southwest.longitude);
        double height = toY(bounds.southwest.latitude) - toY(bounds.northeast.latitude);
        // A padding larger than the view leaves one pixel, which zooms out as far as the map goes.
        double zoom = MAX_ZOOM;
        if (width > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, size[0] - 2 * update.padding) / (width * 256 * density())));
        }
        if (height > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, size[1] - 2 * update.padding) / (height * 256 * density())));
        }
        double centreY = (toY(bounds.southwest.latitude) + toY(bounds.northeast.latitude)) / 2;
        LatLng target = new LatLng(toLatitude(centreY), bounds.getCenter().longitude);
        setCamera(new CameraPosition(target, (float) Math.max(MIN_ZOOM, zoom)));
    }

    @Override
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Unlike Google Maps, which moves the camera over the duration and calls onFinish later,
        // this stub ignores durationMs, jumps at once, calls onFinish before returning and never
        // calls onCancel.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public Projection getProjection() {
        return new Projection() {
            @Override
            public VisibleRegion getVisibleRegion() {
                int[] size = viewSize();
                double halfWidth = size[0] / 2.0 / worldSize(camera.zoom);
                double halfHeight = size[1] / 2.0 / worldSize(camera.zoom);
                double x = toX(camera.target.longitude);
                double y = toY(camera.target.latitude);
                LatLng southwest = new LatLng(toLatitude(Math.min(1, y + halfHeight)),
                        Math.max(-180, (x - halfWidth) * 360 - 180));
                LatLng northeast = new LatLng(toLatitude(Math.max(0, y - halfHeight)),
                        Math.min(180, (x + halfWidth) * 360 - 180));
                return new VisibleRegion(new LatLngBounds(southwest, northeast));
            }
        };
    }

    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The stand-in draws no controls, so there is nothing to keep clear.
    }

    @Override
    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
    }
}
