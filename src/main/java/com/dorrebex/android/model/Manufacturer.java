/*
 * Describes a machine manufacturer parsed by Gson: string id, name, icon and marker image URLs,
 * site URL and an int is_btm flag. Unlike Atm, the getters pass values through unchanged, so
 * absent fields come back null, and the flag is exposed as a raw int rather than a boolean. Atm
 * refers to it by the same string id.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class Manufacturer {

    @SerializedName("id")
    private String manufacturerId;
    @SerializedName("name")
    private String name;
    @SerializedName("icon")
    private String iconUrl;
    @SerializedName("marker")
    private String markerUrl;
    @SerializedName("is_btm")
    private int btm;
    @SerializedName("url")
    private String url;

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMarkerUrl() {
        return markerUrl;
    }

    public void setMarkerUrl(String markerUrl) {
        this.markerUrl = markerUrl;
    }

    public int getBtm() {
        return btm;
    }

    public void setBtm(int btm) {
        this.btm = btm;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
