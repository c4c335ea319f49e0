/*
 * Stand-in for android-maps-extensions' ClusterOptionsProvider (stubs/, part of the map
 * renderer's stand-in).
 */
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
