/*
 * Carries the metadata block of a device event as Gson reads it from JSON: an event type and item
 * state, then a flat set of device attribute fields such as mode, temp, power and sleep_curve.
 * Each field pairs a snake_case JSON key with a camelCase Java name through SerializedName. Every
 * field has a plain getter and setter with no checks or conversion.
 */
package com.galrelia.smarthome.service.model.thing.sitewhere;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so the default one is used, and any key missing from the JSON leaves
 * its field null.
 */
public class Metadata {

    /**
     * Every field is a String, so a JSON number or boolean under these keys arrives as its text,
     * for example temp 24 read as "24", and any parsing is up to the caller.
     */
    @SerializedName("eventType")
    @Expose
    private String eventType;
    @SerializedName("itemState")
    @Expose
    private String itemState;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("mode")
    @Expose
    private String mode;
    @SerializedName("mildew")
    @Expose
    private String mildew;
    @SerializedName("temp")
    @Expose
    private String temp;
    /**
     * The Java name fMode differs from the key f_mode; SerializedName makes Gson use f_mode for
     * both reading and writing. This field has two accessor pairs.
     */
    @SerializedName("f_mode")
    @Expose
    private String fMode;
    @SerializedName("sw_ud")
    @Expose
    private String swUd;
    @SerializedName("sw_lr")
    @Expose
    private String swLr;
    @SerializedName("time_on")
    @Expose
    private String timeOn;
    @SerializedName("time_off")
    @Expose
    private String timeOff;
    @SerializedName("sleep")
    @Expose
    private String sleep;
    /**
     * The key temp_cf maps to tempCf. As with the other snake_case keys, renaming the Java field
     * keeps the mapping, but changing the SerializedName value stops it matching incoming JSON.
     */
    @SerializedName("temp_cf")
    @Expose
    private String tempCf;
    @SerializedName("power")
    @Expose
    private String power;
    @SerializedName("eco")
    @Expose
    private String eco;
    @SerializedName("iclean")
    @Expose
    private String iclean;
    @SerializedName("health")
    @Expose
    private String health;
    @SerializedName("display")
    @Expose
    private String display;
    @SerializedName("sleep_curve")
    @Expose
    private String sleepCurve;

    public String getItemState() {
        return itemState;
    }

    public void setItemState(String itemState) {
        this.itemState = itemState;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getSwUd() {
        return swUd;
    }

    public void setSwUd(String swUd) {
        this.swUd = swUd;
    }

    public String getSwLr() {
        return swLr;
    }

    public void setSwLr(String swLr) {
        this.swLr = swLr;
    }

    public String getFMode() {
        return fMode;
    }

    public void setFMode(String fMode) {
        this.fMode = fMode;
    }

    public String getTimeOn() {
        return timeOn;
    }

    public void setTimeOn(String timeOn) {
        this.timeOn = timeOn;
    }

    public String getTimeOff() {
        return timeOff;
    }

    public void setTimeOff(String timeOff) {
        this.timeOff = timeOff;
    }

    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    public String getTempCf() {
        return tempCf;
    }

    public void setTempCf(String tempCf) {
        this.tempCf = tempCf;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getEco() {
        return eco;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }

    public String getIclean() {
        return iclean;
    }

    public void setIclean(String iclean) {
        this.iclean = iclean;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getMildew() {
        return mildew;
    }

    public void setMildew(String mildew) {
        this.mildew = mildew;
    }

    public String getSleepCurve() {
        return sleepCurve;
    }

    public void setSleepCurve(String sleepCurve) {
        this.sleepCurve = sleepCurve;
    }

    /**
     * Second accessor pair for fMode, spelled with a lowercase f. It reads and writes the same
     * field as getFMode and setFMode, so a value set through either is seen by both.
     */
    public String getfMode() {
        return fMode;
    }

    public void setfMode(String fMode) {
        this.fMode = fMode;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
