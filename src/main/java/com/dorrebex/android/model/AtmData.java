/*
 * Top-level shape of the downloaded data, which Gson fills from the general, operators,
 * manufacturers, atms, tellers and other keys. The getters return the parsed objects directly, so
 * a key missing from the JSON leaves its field null.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AtmData {

    @SerializedName("general")
    private AppSettings general;

    @SerializedName("operators")
    private List<Operator> operators;

    @SerializedName("manufacturers")
    private List<Manufacturer> manufacturers;

    @SerializedName("atms")
    private List<Atm> atms;

    @SerializedName("tellers")
    private List<Teller> tellers;

    @SerializedName("other")
    private List<OtherAtm> other;

    public AppSettings getGeneral() {
        return general;
    }

    public List<Operator> getOperators() {
        return operators;
    }

    public List<Manufacturer> getManufacturers() {
        return manufacturers;
    }

    public List<Atm> getAtms() {
        return atms;
    }

    public List<Teller> getTellers() {
        return tellers;
    }

    public List<OtherAtm> getOther() {
        return other;
    }
}
