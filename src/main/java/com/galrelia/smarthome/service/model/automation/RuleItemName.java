/*
 * Maps rule sensor conditions and actions to the item-name strings carried by each constant.
 */
package com.galrelia.smarthome.service.model.automation;

public enum RuleItemName {
    ITEM_NAME_CONDITION_SENSOR_TVOC("tvocLevel"),
    ITEM_NAME_CONDITION_SENSOR_DUST("dustLevel"),
    ITEM_NAME_CONDITION_SENSOR_LIGHT("lightLevel"),
    ITEM_NAME_CONDITION_SENSOR_TEMPERATURE("temperature"),
    ITEM_NAME_CONDITION_SENSOR_HUMIDITY("humidity"),
    ITEM_NAME_CONDITION_SENSOR_CO2LEVEL("co2Level"),
    ITEM_NAME_ACTION_VIBRATION("vibrationIntensity"),
    ITEM_NAME_ACTION_BRIGHTNESS("ledIntensity"),
    ITEM_NAME_ACTION_NOTIFY("persistence_gw_notify"),

    ;
    private String value;

    RuleItemName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each enum constant is one shared instance, so this changes the string for that constant
     * across the whole process.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
