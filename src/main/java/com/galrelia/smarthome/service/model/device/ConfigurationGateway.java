/*
 * Holds a device's gateway configuration as a flat bean that Gson reads from and writes to JSON,
 * one field per key. DeviceEntity builds it by parsing its gateway configuration JSON with a new
 * Gson on each call, so an instance is a snapshot of that text and edits made to it are not
 * written back. The getters and setters only read and write the fields, with no checks, copies or
 * conversions.
 */
package com.galrelia.smarthome.service.model.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Declared Serializable so it can sit inside Serializable objects such as DeviceEntity; every
 * field is a String or a boolean, so default Java serialization covers it without custom code.
 */
public class ConfigurationGateway implements Serializable {

    @Expose
    @SerializedName(value = "uid")
    private String uid;


    @Expose
    @SerializedName(value = "hardwareId")
    private String hardwareId;

    @Expose
    @SerializedName(value = "configtopic")
    private String configtopic;

    @Expose
    @SerializedName(value = "dbpath")
    private String dbpath;

    /**
     * statetopic and the state_topic field further down are two separate keys: Gson fills
     * whichever key the payload uses, and neither setter updates the other.
     */
    @Expose
    @SerializedName(value = "statetopic")
    private String statetopic;

    @Expose
    @SerializedName(value = "commandtopic")
    private String commandtopic;

    @Expose
    @SerializedName(value = "bridgeType")
    private String bridgeType;

    @Expose
    @SerializedName(value = "ir_type")
    private String ir_type;

    @Expose
    @SerializedName(value = "bridge_id")
    private String bridge_id;


    @Expose
    @SerializedName(value = "state_topic")
    private String state_topic;


    @Expose
    @SerializedName(value = "item_name")
    private String item_name;


    @Expose
    @SerializedName(value = "ir_codeset")
    private String ir_codeset;


    @Expose
    @SerializedName(value = "parent_uid")
    private String parent_uid;


    @Expose
    @SerializedName(value = "zigbee_macaddress")
    private String zigbee_macaddress;


    /**
     * The four scene switch values are separate fields rather than a list, so code that handles
     * all of them must call each numbered accessor.
     */
    @Expose
    @SerializedName(value = "scene_switch1")
    private String scene_switch1;

    @Expose
    @SerializedName(value = "scene_switch2")
    private String scene_switch2;

    @Expose
    @SerializedName(value = "scene_switch3")
    private String scene_switch3;

    @Expose
    @SerializedName(value = "scene_switch4")
    private String scene_switch4;

    @Expose
    @SerializedName(value = "link")
    private String link;

    @Expose
    @SerializedName(value = "local_link")
    private String local_link;


    /**
     * The LED colours and the intensity values below are kept as text; this class never parses
     * them, so any format or range check is left to the code that reads them.
     */
    @Expose
    @SerializedName(value = "ledRgbON")
    private String ledRgbON;


    @Expose
    @SerializedName(value = "ledRgbOFF")
    private String ledRgbOFF;

    @Expose
    @SerializedName(value = "ledIntensity")
    private String ledIntensity;

    @Expose
    @SerializedName(value = "vibrationIntensity")
    private String vibrationIntensity;

    @Expose
    @SerializedName(value = "switch_bind_address")
    private String switch_bind_address;

    /**
     * The only primitive field: a missing "toggle" key leaves it false, so false and absent cannot
     * be told apart, while each String field is null when its key is absent.
     */
    @Expose
    @SerializedName(value = "toggle")
    private boolean toggle;

    /**
     * Accessor names keep the fields' underscores (getIr_type, setBridge_id), so a search for
     * camel-case names will miss them.
     */
    public String getBridgeType() {
        return bridgeType;
    }

    public void setBridgeType(String bridgeType) {
        this.bridgeType = bridgeType;
    }

    public String getStatetopic() {
        return statetopic;
    }

    public void setStatetopic(String statetopic) {
        this.statetopic = statetopic;
    }

    public String getCommandtopic() {
        return commandtopic;
    }

    public void setCommandtopic(String commandtopic) {
        this.commandtopic = commandtopic;
    }

    public String getConfigtopic() {
        return configtopic;
    }

    public void setConfigtopic(String configtopic) {
        this.configtopic = configtopic;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getIr_type() {
        return ir_type;
    }

    public void setIr_type(String ir_type) {
        this.ir_type = ir_type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDbpath() {
        return dbpath;
    }

    public void setDbpath(String dbpath) {
        this.dbpath = dbpath;
    }

    public String getBridge_id() {
        return bridge_id;
    }

    public void setBridge_id(String bridge_id) {
        this.bridge_id = bridge_id;
    }

    public String getState_topic() {
        return state_topic;
    }

    public void setState_topic(String state_topic) {
        this.state_topic = state_topic;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getIr_codeset() {
        return ir_codeset;
    }

    public void setIr_codeset(String ir_codeset) {
        this.ir_codeset = ir_codeset;
    }

    public String getParent_uid() {
        return parent_uid;
    }

    public void setParent_uid(String parent_uid) {
        this.parent_uid = parent_uid;
    }

    public String getZigbee_macaddress() {
        return zigbee_macaddress;
    }

    public void setZigbee_macaddress(String zigbee_macaddress) {
        this.zigbee_macaddress = zigbee_macaddress;
    }

    public String getScene_switch1() {
        return scene_switch1;
    }

    public void setScene_switch1(String scene_switch1) {
        this.scene_switch1 = scene_switch1;
    }

    public String getScene_switch2() {
        return scene_switch2;
    }

    public void setScene_switch2(String scene_switch2) {
        this.scene_switch2 = scene_switch2;
    }

    public String getScene_switch3() {
        return scene_switch3;
    }

    public void setScene_switch3(String scene_switch3) {
        this.scene_switch3 = scene_switch3;
    }

    public String getScene_switch4() {
        return scene_switch4;
    }

    public void setScene_switch4(String scene_switch4) {
        this.scene_switch4 = scene_switch4;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLocal_link() {
        return local_link;
    }

    public void setLocal_link(String local_link) {
        this.local_link = local_link;
    }

    public String getLedIntensity() {
        return ledIntensity;
    }

    public void setLedIntensity(String ledIntensity) {
        this.ledIntensity = ledIntensity;
    }

    public String getVibrationIntensity() {
        return vibrationIntensity;
    }

    public void setVibrationIntensity(String vibrationIntensity) {
        this.vibrationIntensity = vibrationIntensity;
    }

    public String getSwitch_bind_address() {
        return switch_bind_address;
    }

    public void setSwitch_bind_address(String switch_bind_address) {
        this.switch_bind_address = switch_bind_address;
    }

    public String getLedRgbON() {
        return ledRgbON;
    }

    public void setLedRgbON(String ledRgbON) {
        this.ledRgbON = ledRgbON;
    }

    public String getLedRgbOFF() {
        return ledRgbOFF;
    }

    public void setLedRgbOFF(String ledRgbOFF) {
        this.ledRgbOFF = ledRgbOFF;
    }

    /**
     * This boolean getter uses the is prefix, so bean-style tools see the property as toggle.
     */
    public boolean isToggle() {
        return toggle;
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }


}
