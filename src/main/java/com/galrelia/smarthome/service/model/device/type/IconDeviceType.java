/*
 * Carries one device type's identity, parent link, image and icon references, and colours as
 * independent String properties, each with a getter and a setter. Nothing here parses, checks or
 * fills in a value, so each property is null until set, and colours and icons stay in whatever
 * text form the caller supplied.
 */
package com.galrelia.smarthome.service.model.device.type;

import java.io.Serializable;

/**
 * A device type with its icons and colours, as the server lists it and the local
 * device type table stores it.
 */
public class IconDeviceType implements Serializable {
    /**
     * deviceTypeToken and token are two separate fields, and no code here keeps them equal or
     * derives one from the other, so callers must set whichever one they later read.
     */
    private String deviceTypeToken;
    private String token;
    private String name;
    private String description;
    /**
     * Holds another type's token as a plain String; the link is not resolved or checked here, so a
     * token that names no known type is stored unchanged.
     */
    private String parentDeviceTypeToken;
    private String imageUrl;
    private String icon;
    /**
     * The icon fields come as one plain icon, a 1D variant, off/on pairs for 2D and 3D, and a
     * combined on/off value; no method here picks one by state or dimension, so callers read the
     * specific getter they need.
     */
    private String icon1D;
    private String icon2DOff;
    private String icon2DOn;
    private String icon3DOff;
    private String icon3DOn;
    private String iconOnOff;
    /**
     * Colours are kept as text with no format enforced, so converting them to colour values and
     * handling null falls to whoever reads them.
     */
    private String backgroundColor;
    private String foregroundColor;
    private String borderColor;

    public String getDeviceTypeToken() {
        return deviceTypeToken;
    }

    public void setDeviceTypeToken(String deviceTypeToken) {
        this.deviceTypeToken = deviceTypeToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentDeviceTypeToken() {
        return parentDeviceTypeToken;
    }

    public void setParentDeviceTypeToken(String parentDeviceTypeToken) {
        this.parentDeviceTypeToken = parentDeviceTypeToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }
}
