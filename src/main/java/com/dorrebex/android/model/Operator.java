/*
 * Holds an operator's int id, logo image URL and site as parsed by Gson. The getters return the
 * raw values, null included; Atm refers to an operator by the same int id.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class Operator {

    @SerializedName("id")
    private int operatorId;
    @SerializedName("logo_img_url")
    private String logoImgUrl;
    @SerializedName("site")
    private String site;

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setLogoImgUrl(String logoImgUrl) {
        this.logoImgUrl = logoImgUrl;
    }

    public String getLogoImgUrl() {
        return logoImgUrl;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }
}
