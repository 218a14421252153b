/*
 * Describes one thing by its UID, type UID, a ConfigInfo configuration, ID, label and bridge UID.
 * The constructor fills these, and getters and setters read and change them with no checks.
 */
package com.galrelia.smarthome.service.model.thing;

import java.io.Serializable;

/**
 * Implements Serializable with no declared serialVersionUID, so the JVM computes one from the
 * class shape, and adding or removing fields changes it.
 */
public class ThingInfo implements Serializable {
    private String UID;
    private String thingTypeUID;
    private ConfigInfo configuration;
    private String ID;
    private String label;
    private String bridgeUID;

    /**
     * Stores the six arguments as given; configuration is held by reference, so later changes to
     * that ConfigInfo show through getConfiguration.
     */
    public ThingInfo(final String UID, final String thingTypeUID,
                     final ConfigInfo configuration, final String ID,
                     final String label, final String bridgeUID) {
        this.UID = UID;
        this.thingTypeUID = thingTypeUID;
        this.configuration = configuration;
        this.ID = ID;
        this.label = label;
        this.bridgeUID = bridgeUID;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getThingTypeUID() {
        return thingTypeUID;
    }

    public void setThingTypeUID(String thingTypeUID) {
        this.thingTypeUID = thingTypeUID;
    }

    public ConfigInfo getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigInfo configuration) {
        this.configuration = configuration;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getBridgeUID() {
        return bridgeUID;
    }

    public void setBridgeUID(String bridgeUID) {
        this.bridgeUID = bridgeUID;
    }
}
