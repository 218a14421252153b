/*
 * Describes one infrared device type as the server lists it: a numeric id, name, type code, an
 * image URL, several icon strings and a displayed flag. All fields are strings or primitives, so a
 * Serializable instance passes between screens without extra conditions. Fields are null, 0 or
 * false until set.
 */
package com.galrelia.smarthome.service.model.device.infrared;

import java.io.Serializable;

/**
 * A type of infrared-controlled device (television, air conditioner ...) with its icons.
 */
public class InfraredDeviceType implements Serializable {
    /**
     * The id is a primitive int, so a missing value reads as 0 rather than null.
     */
    private int id;
    private String typeName;
    private String imageUrl;
    /**
     * The icon fields hold strings exactly as received; nothing here checks or loads them.
     */
    private String icon1D;
    private String icon2DOff;
    private String icon2DOn;
    private String icon3DOff;
    private String icon3DOn;
    private String iconOnOff;
    /**
     * The type code is a string field kept apart from the numeric id.
     */
    private String typeCode;
    /**
     * displayed defaults to false, so a type read without this field counts as not displayed.
     */
    private boolean displayed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIcon1D() {
        return icon1D;
    }

    public void setIcon1D(String icon1D) {
        this.icon1D = icon1D;
    }

    public String getIcon2DOff() {
        return icon2DOff;
    }

    public void setIcon2DOff(String icon2DOff) {
        this.icon2DOff = icon2DOff;
    }

    public String getIcon2DOn() {
        return icon2DOn;
    }

    public void setIcon2DOn(String icon2DOn) {
        this.icon2DOn = icon2DOn;
    }

    public String getIcon3DOff() {
        return icon3DOff;
    }

    public void setIcon3DOff(String icon3DOff) {
        this.icon3DOff = icon3DOff;
    }

    public String getIcon3DOn() {
        return icon3DOn;
    }

    public void setIcon3DOn(String icon3DOn) {
        this.icon3DOn = icon3DOn;
    }

    public String getIconOnOff() {
        return iconOnOff;
    }

    public void setIconOnOff(String iconOnOff) {
        this.iconOnOff = iconOnOff;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
