/*
 * Holds one buy or sell place as parsed by Gson from the serialized names. It adds a locally set
 * distance in metres and a type value that the list sorts and formats. Getters give placeholder
 * strings instead of null, and the int flags are read as booleans when nonzero. compareTo orders
 * places by ascending distance for Collections.sort, and the text helpers turn the distance into
 * metre, kilometre or mile labels.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class Atm implements Comparable<Atm> {

    @SerializedName("id")
    private int atmId;
    @SerializedName("country")
    private String country;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("long")
    private double longitude;
    @SerializedName("city")
    private String city;
    @SerializedName("place")
    private String place;
    @SerializedName("address")
    private String address;
    @SerializedName("open_hours")
    private String openHours;
    @SerializedName("fees")
    private String fees;
    @SerializedName("limits")
    private String limits;
    @SerializedName("url")
    private String url;
    @SerializedName("manufacturer_id")
    private String manufacturerId;
    @SerializedName("operator_id")
    private int operatorId;
    @SerializedName("reference")
    private String reference;
    @SerializedName("short_desc")
    private String shortDesc;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("is_fiat_to_crypto")
    private int buyEnabled;
    @SerializedName("cryptos")
    private Cryptos cryptos;

    /**
     * Nonzero means the place can sell; read through isSellEnabled and getSellFlag.
     */
    @SerializedName("is_crypto_to_fiat")
    private int sellEnabled;

    /**
     * Metres from the user, set by the caller before sorting. It has no serialized name, so a
     * freshly parsed object starts at 0.
     */
    private float distance;

    /**
     * Not from JSON; the caller sets it and it is passed to the details screen with the id.
     */
    private int type;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAtmId() {
        return atmId;
    }

    public void setAtmId(int atmId) {
        this.atmId = atmId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOpenHours(String openHours) {
        this.openHours = openHours;
    }

    public void setFees(String fees) {
        this.fees = fees;
    }

    public void setLimits(String limits) {
        this.limits = limits;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isBuyEnabled() {
        return buyEnabled != 0;
    }

    public int getBuyFlag() {
        return buyEnabled;
    }

    public void setBuyEnabled(int buyEnabled) {
        this.buyEnabled = buyEnabled;
    }

    public void setCryptos(Cryptos cryptos) {
        this.cryptos = cryptos;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * The argument is cast to Atm, so comparing with any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Atm another) {
        return compareDistance(another);
    }

    /**
     * Returns -1 when this place is nearer, 1 when it is farther and 0 for equal distances.
     */
    public int compareDistance(Atm another) {
        if (distance > another.distance) {
            return 1;
        } else if (distance < another.distance) {
            return -1;
        } else {
            return 0;
        }
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isSellEnabled() {
        return sellEnabled != 0;
    }

    public void setSellEnabled(int sellEnabled) {
        this.sellEnabled = sellEnabled;
    }

    public int getSellFlag() {
        return sellEnabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getCountry() {
        return country != null ? country : "";
    }

    public String getCity() {
        return city != null ? city : "";
    }

    public String getPlace() {
        return place != null ? place : "";
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public String getOpenHours() {
        return openHours != null ? openHours : "";
    }

    public String getFees() {
        return fees != null ? fees : "Unknown";
    }

    public String getLimits() {
        return limits != null ? limits : "Unknown";
    }

    public String getUrl() {
        return url != null ? url : "http://";
    }

    public String getReference() {
        return reference != null ? reference : "http://";
    }

    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "http://";
    }

    public String getShortDesc() {
        return shortDesc != null ? shortDesc : "";
    }

    public Cryptos getCryptos() {
        return cryptos;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public int getType() {
        return type;
    }

    /**
     * Under 1000 m it shows whole metres, for example 850.7 gives "850 m". Up to 10 km it shows
     * two decimals: 2345 gives "2.35 km", and exactly 10000 gives "10.00 km". Above that it shows
     * whole kilometres, with 12345 giving "12 km". String.format uses the default locale, so the
     * decimal separator can vary.
     */
    public String getDistanceText() {
        if (distance < 1000) {
            return (int) distance + " m";
        } else {
            if (distance > 10 * 1000) {
                return ((int) distance / 1000) + " km";
            } else {
                return String.format("%.2f", (distance / 1000.0)) + " km";
            }
        }
    }

    /**
     * Uses 1609 metres per mile. 3218 gives "2.00 mi.", and above 16090 the value becomes
     * truncated whole miles, so 20000 gives "12 mi.".
     */
    public String getDistanceMiles() {
        if (distance > 10 * 1609) {
            return ((int) distance / 1609) + " mi.";
        } else {
            return String.format("%.2f", (distance / 1609.0)) + " mi.";
        }
    }

    /**
     * Sell without buy gives "Sell only"; every other combination without sell, including neither
     * flag set, gives "Buy only".
     */
    public String getBuyOrSellLabel() {
        if (isSellEnabled() && isBuyEnabled()) {
            return "Buy & Sell";
        } else if (isSellEnabled() && !isBuyEnabled()) {
            return "Sell only";
        } else {
            return "Buy only";
        }
    }
}
