/*
 * Gson model that holds one string, read from and written to the JSON key itemState; it has no
 * constructor of its own, so Gson builds it with the default constructor and then fills the field.
 */
package com.galrelia.smarthome.service.model.device.door;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Metadata implements Serializable {
    @SerializedName("itemState")
    @Expose
    private String itemState;

    public String getItemState() {
        return itemState;
    }

    public void setItemState(String itemState) {
        this.itemState = itemState;
    }
}
