/*
 * Plain serializable holder for one command's values: an item name, a value string, a device
 * token, an on flag and an optional thingUID. None of its fields carries a Gson annotation, so any
 * Gson mapping uses the raw field names, such as item_name and isOn. It has no no-argument
 * constructor, so every instance built in code starts with an item name, value and device token.
 */
package com.galrelia.smarthome.service.model.mode;

import java.io.Serializable;

public class CommandValues implements Serializable {
    /**
     * The JSON key is the field name item_name, even though the accessors are named getItemName
     * and setItemName.
     */
    private String item_name;
    private String value;
    private String deviceToken;
    /**
     * No constructor sets isOn; it stays false until setOn is called.
     */
    private boolean isOn;
    private String thingUID;

    /**
     * Leaves thingUID null and isOn false.
     */
    public CommandValues(String item_name, String value, String deviceToken) {
        this.item_name = item_name;
        this.value = value;
        this.deviceToken = deviceToken;
    }

    public CommandValues(String item_name, String value, String deviceToken, String thingUID) {
        this.item_name = item_name;
        this.value = value;
        this.deviceToken = deviceToken;
        this.thingUID = thingUID;
    }

    public String getItemName() {
        return item_name;
    }

    public void setItemName(String item_name) {
        this.item_name = item_name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public String getThingUID() {
        return thingUID;
    }

    public void setThingUID(String thingUID) {
        this.thingUID = thingUID;
    }
}
