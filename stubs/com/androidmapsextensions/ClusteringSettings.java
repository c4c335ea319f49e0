/*
 * Stand-in for android-maps-extensions' ClusteringSettings (stubs/, part of the map renderer's
 * stand-in): whether near markers are grouped, the grid size in dp, and who gives cluster icons.
 */
package com.androidmapsextensions;

public class ClusteringSettings {

    boolean enabled;
    double clusterSize = 180.0;
    ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }
}
