/*
 * An Atm with an extra comment field; getComment returns an empty string when no comment was
 * parsed.
 */
package com.dorrebex.android.model;

import com.google.gson.annotations.SerializedName;

public class OtherAtm extends Atm {

    @SerializedName("comment")
    private String comment;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment != null ? comment : "";
    }
}
