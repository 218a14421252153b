/*
 * Serializable lamp-color event holding color, brightness, an active flag, a disconnect flag, a
 * string value and a type. Only color and the active flag are set by the constructor; the other
 * fields come from setters.
 */
package com.galrelia.smarthome.service.event.device;

import java.io.Serializable;

public class MsgLampColor implements Serializable {
    private int color;
    /**
     * Left at 0 until setBrightness is called.
     */
    private int brightness;
    /**
     * Boxed, so setActive(null) can store null and isActive() will then return null.
     */
    private Boolean isActive;
    /**
     * False until setDisconnect is called.
     */
    private boolean isDisconnect;
    /**
     * Null until setValue is called.
     */
    private String value;
    /**
     * Starts as an empty string rather than null, so getType() returns null only after
     * setType(null).
     */
    private String type = "";

    public MsgLampColor(int color, boolean isActive) {
        this.color = color;
        this.isActive = isActive;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Boolean isActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isDisconnect() {
        return isDisconnect;
    }

    public void setDisconnect(boolean disconnect) {
        isDisconnect = disconnect;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Prints every field; value and type are wrapped in single quotes, so a null value appears as
     * 'null'.
     */
    @Override
    public String toString() {
        return "MsgLampColor{" +
                "color=" + color +
                ", brightness=" + brightness +
                ", isActive=" + isActive +
                ", isDisconnect=" + isDisconnect +
                ", value='" + value + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
