/*
 * Records which currencies a place supports as int flags parsed by Gson, with each has method
 * treating any nonzero value as supported. The no-argument constructor serves Gson; the
 * five-argument one rebuilds the flags from stored values in bitcoin, litecoin, dogecoin, ether,
 * dash order.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class Cryptos {

    @SerializedName("bitcoin")
    private int bitcoin;
    @SerializedName("litecoin")
    private int litecoin;
    @SerializedName("dogecoin")
    private int dogecoin;
    @SerializedName("ether")
    private int ether;
    @SerializedName("dash")
    private int dash;

    public Cryptos() {
        // Do nothing
    }

    public Cryptos(int bitcoin, int litecoin, int dogecoin, int ether, int dash) {
        this.bitcoin = bitcoin;
        this.litecoin = litecoin;
        this.dogecoin = dogecoin;
        this.ether = ether;
        this.dash = dash;
    }

    public boolean hasBitcoin() {
        return bitcoin != 0;
    }

    public int getBitcoin() {
        return bitcoin;
    }

    public boolean hasLitecoin() {
        return litecoin != 0;
    }

    public int getLitecoin() {
        return litecoin;
    }

    public boolean hasDogecoin() {
        return dogecoin != 0;
    }

    public int getDogecoin() {
        return dogecoin;
    }

    public boolean hasEther() {
        return ether != 0;
    }

    public int getEther() {
        return ether;
    }

    public boolean hasDash() {
        return dash != 0;
    }

    public int getDash() {
        return dash;
    }
}
