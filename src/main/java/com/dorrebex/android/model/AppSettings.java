/*
 * Holds the general app settings block parsed by Gson: the distance unit flag, the show-on-start
 * flag and the splash data. isKmUnits accepts any nonzero value, whereas isShowOnStart is true
 * only for exactly 1.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class AppSettings {

    @SerializedName("is_km")
    private int kmUnits;
    @SerializedName("show_on_start")
    private int showOnStart;
    @SerializedName("splash")
    private Splash splash;

    public boolean isKmUnits() {
        return kmUnits != 0;
    }

    public Splash getSplash() {
        return splash;
    }

    public boolean isShowOnStart() {
        return showOnStart == 1;
    }
}
