/*
 * Holds the settings of one rule module as plain strings plus a list of days. No field is parsed
 * or checked here: times, operator, state and command stay as given, and any of them may be null.
 * Each module type reads only the fields it needs.
 */
package com.galrelia.smarthome.service.model.automation;

import java.io.Serializable;
import java.util.List;

/**
 * The settings of one trigger, condition or action of a rule; each rule type uses some of them.
 */
public class Configuration implements Serializable {
    private String itemName;
    private String operator;
    private String state;
    private String previousState;
    private String command;
    /**
     * startTime and endTime are kept separately from time, and the class does not check their
     * format or order.
     */
    private String startTime;
    private String endTime;
    private String time;
    private String deviceType;
    /**
     * The list itself is stored and returned, so a caller that changes it changes this
     * configuration. Serializing fails if the list implementation is not itself serializable.
     */
    private List<String> days;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPreviousState() {
        return previousState;
    }

    public void setPreviousState(String previousState) {
        this.previousState = previousState;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public List<String> getDays() {
        return days;
    }

    public void setDays(List<String> days) {
        this.days = days;
    }
}
