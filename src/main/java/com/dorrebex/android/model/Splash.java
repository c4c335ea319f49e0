/*
 * Holds the splash image URL and link URL parsed by Gson. getImageUrl returns an empty string when
 * the image is null or the literal text "null" in any case.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class Splash {

    @SerializedName("img")
    private String imageUrl;
    @SerializedName("url")
    private String url;

    public String getImageUrl() {
        return imageUrl != null && !imageUrl.equalsIgnoreCase("null") ? imageUrl : "";
    }

    public String getUrl() {
        return url;
    }
}
