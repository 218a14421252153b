/*
 * Holds one infrared brand record as plain mutable properties: three brand labels (brand,
 * brandName, brandCode), two ids (id, brandId), a type string and three flags. It does no checking
 * or conversion, so every setter stores its argument as given and every getter returns the stored
 * value.
 */
package com.galrelia.smarthome.service.model.device.infrared;

import java.io.Serializable;

/**
 * A brand of an infrared device type.
 */
public class InfraredTypeBrand implements Serializable {
    private String brand;
    private String brandName;
    private String id;
    private String type;
    private String brandId;
    /**
     * The three boolean flags start false and the String fields start null until a setter runs, so
     * a record built without them reads as not displayed, not trusted and not from the user.
     */
    private boolean displayed;
    private String brandCode;
    private boolean trusted;
    private boolean fromUser;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }
}
