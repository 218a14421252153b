package com.galrelia.smarthome.service.model.device.door;

/**
 * One state a sensor reported (name and value) and when it was received.
 */
public class Content {
    private String name;
    private String value;
    private String receivedDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }
}
