/*
 * Holds string lists that Gson reads from and writes to a JSON object, one list per key named in
 * the @SerializedName annotations. All 45 fields have the same shape: a private List<String> with
 * a plain getter and setter that read or replace the reference, with no checks or copying. A key
 * that is absent from the JSON leaves its field null, so callers must null-check any list before
 * use. The object keeps no other state, and no method calls another.
 */
package com.galrelia.smarthome.service.model.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable only marks the class. Java serialization of an instance works only if each non-null
 * list is a serializable List implementation, such as the ArrayList that Gson builds for a List
 * field by default.
 */
public class ItemChannelLink implements Serializable {

    /**
     * The JSON key is co2Level_state while the field is co2levelState, so the binding rests only
     * on this annotation string. Renaming the field or its accessors keeps the JSON format, but
     * editing the string changes which key is read and written.
     */
    @SerializedName("co2Level_state")
    @Expose
    private List<String> co2levelState;
    /**
     * Like the other _state keys in this class, the JSON name differs from the Java name by case
     * and underscore, so the annotation string has to stay as it is.
     */
    @SerializedName("tvocLevel_state")
    @Expose
    private List<String> tvoclevelState;
    /**
     * This field is separate from the temperature field further down, which binds the plain
     * temperature key; both can be filled from one JSON object.
     */
    @SerializedName("temperature_state")
    @Expose
    private List<String> temperatureState;
    /**
     * Each value must arrive as a JSON array of strings. Gson rejects a bare string with a syntax
     * error rather than wrapping it in a one-element list, and this holds for every field in the
     * class.
     */
    @SerializedName("warning")
    @Expose
    private List<String> warning;
    @SerializedName("humidity_state")
    @Expose
    private List<String> humidityState;
    @SerializedName("lightLevel_state")
    @Expose
    private List<String> lightlevelState;
    @SerializedName("error")
    @Expose
    private List<String> error;
    @SerializedName("config")
    @Expose
    private List<String> config;
    @SerializedName("command")
    @Expose
    private List<String> command;
    @SerializedName("color")
    @Expose
    private List<String> color;
    @SerializedName("ircommand")
    @Expose
    private List<String> ircommand;
    @SerializedName("switch2")
    @Expose
    private List<String> switch2;
    @SerializedName("switch1")
    @Expose
    private List<String> switch1;
    @SerializedName("humidity")
    @Expose
    private List<String> humidity;
    @SerializedName("temperature")
    @Expose
    private List<String> temperature;
    /**
     * A JSON null for this key or any other also leaves the field null, the same as an absent key,
     * so one null check covers both cases.
     */
    @SerializedName("result")
    @Expose
    private List<String> result;
    @SerializedName("irconfig")
    @Expose
    private List<String> irconfig;
    @SerializedName("volume")
    @Expose
    private List<String> volume;
    @SerializedName("voice")
    @Expose
    private List<String> voice;
    @SerializedName("music")
    @Expose
    private List<String> music;
    /**
     * The field name keeps the key's underscore, and so do the accessor names getF_mode and
     * setF_mode; sw_lr, sw_ud and warning_device follow the same pattern.
     */
    @SerializedName("f_mode")
    @Expose
    private List<String> f_mode;
    @SerializedName("temp")
    @Expose
    private List<String> temp;
    @SerializedName("mode")
    @Expose
    private List<String> mode;
    @SerializedName("power")
    @Expose
    private List<String> power;
    /**
     * command, command1 and command2 are three separate keys with their own lists, so filling one
     * never touches the others.
     */
    @SerializedName("command1")
    @Expose
    private List<String> command1;
    @SerializedName("command2")
    @Expose
    private List<String> command2;
    @SerializedName("ledIntensity")
    @Expose
    private List<String> ledIntensity;
    @SerializedName("vibration")
    @Expose
    private List<String> vibration;
    @SerializedName("battery")
    @Expose
    private List<String> battery;
    @SerializedName("doorsensor")
    @Expose
    private List<String> doorsensor;
    @SerializedName("waterleak")
    @Expose
    private List<String> waterleak;
    @SerializedName("occupancy")
    @Expose
    private List<String> occupancy;
    @SerializedName("lock")
    @Expose
    private List<String> lock;
    /**
     * Bound to the key dustLevel_state; the field name drops the underscore and keeps the capital
     * L.
     */
    @SerializedName("dustLevel_state")
    @Expose
    private List<String> dustLevelState;
    @SerializedName("dimmer")
    @Expose
    private List<String> dimmer;

    /**
     * switch3 and switch4 sit in a later block than switch1 and switch2, but they bind to their
     * own keys in the same way, and their position does not affect parsing.
     */
    @SerializedName("switch3")
    @Expose
    private List<String> switch3;
    @SerializedName("switch4")
    @Expose
    private List<String> switch4;
    @SerializedName("sw_lr")
    @Expose
    private List<String> sw_lr;
    @SerializedName("sw_ud")
    @Expose
    private List<String> sw_ud;
    @SerializedName("notify")
    @Expose
    private List<String> notify;
    /**
     * The key execute_scene maps to a camel-case field, unlike warning_device below, which keeps
     * the underscore in both the key and the field.
     */
    @SerializedName("execute_scene")
    @Expose
    private List<String> executeScene;
    @SerializedName("contactsensor")
    @Expose
    private List<String> contactsensor;
    @SerializedName("vibrationIntensity")
    @Expose
    private List<String> vibrationIntensity;
    @SerializedName("warning_device")
    @Expose
    private List<String> warning_device;
    @SerializedName("smokesensor")
    @Expose
    private List<String> smokesensor;


    /**
     * Returns the stored list itself, so adding to or clearing it changes this object. Returns
     * null until the list has been set or parsed.
     */
    public List<String> getCo2levelState() {
        return co2levelState;
    }

    /**
     * Stores the caller's list reference as it is, so later changes the caller makes to that list
     * show through this object; null is accepted and clears the field.
     */
    public void setCo2levelState(List<String> co2levelState) {
        this.co2levelState = co2levelState;
    }

    public List<String> getTvoclevelState() {
        return tvoclevelState;
    }

    public void setTvoclevelState(List<String> tvoclevelState) {
        this.tvoclevelState = tvoclevelState;
    }

    public List<String> getTemperatureState() {
        return temperatureState;
    }

    public void setTemperatureState(List<String> temperatureState) {
        this.temperatureState = temperatureState;
    }

    public List<String> getWarning() {
        return warning;
    }

    public void setWarning(List<String> warning) {

        this.warning = warning;
    }

    public List<String> getHumidityState() {
        return humidityState;
    }

    public void setHumidityState(List<String> humidityState) {
        this.humidityState = humidityState;
    }

    public List<String> getLightlevelState() {
        return lightlevelState;
    }

    public void setLightlevelState(List<String> lightlevelState) {
        this.lightlevelState = lightlevelState;
    }

    public List<String> getError() {
        return error;
    }

    public void setError(List<String> error) {
        this.error = error;
    }

    public List<String> getConfig() {
        return config;
    }

    public void setConfig(List<String> config) {
        this.config = config;
    }

    public List<String> getCommand() {
        return command;
    }

    public void setCommand(List<String> command) {
        this.command = command;
    }

    public List<String> getColor() {
        return color;
    }

    public void setColor(List<String> color) {
        this.color = color;
    }

    public List<String> getIrcommand() {
        return ircommand;
    }

    public void setIrcommand(List<String> ircommand) {
        this.ircommand = ircommand;
    }

    public List<String> getSwitch2() {
        return switch2;
    }

    public void setSwitch2(List<String> switch2) {
        this.switch2 = switch2;
    }

    public List<String> getSwitch1() {
        return switch1;
    }

    public void setSwitch1(List<String> switch1) {
        this.switch1 = switch1;
    }

    public List<String> getHumidity() {
        return humidity;
    }

    public void setHumidity(List<String> humidity) {
        this.humidity = humidity;
    }

    public List<String> getTemperature() {
        return temperature;
    }

    public void setTemperature(List<String> temperature) {
        this.temperature = temperature;
    }

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }

    public List<String> getIrconfig() {
        return irconfig;
    }

    public void setIrconfig(List<String> irconfig) {
        this.irconfig = irconfig;
    }

    public List<String> getVolume() {
        return volume;
    }

    public void setVolume(List<String> volume) {
        this.volume = volume;
    }

    public List<String> getVoice() {
        return voice;
    }

    public void setVoice(List<String> voice) {
        this.voice = voice;
    }

    public List<String> getMusic() {
        return music;
    }

    public void setMusic(List<String> music) {
        this.music = music;
    }

    /**
     * The accessor is named with the field's underscore rather than in camel case, so code that
     * calls it must use getF_mode exactly.
     */
    public List<String> getF_mode() {
        return f_mode;
    }

    public void setF_mode(List<String> f_mode) {
        this.f_mode = f_mode;
    }

    public List<String> getTemp() {
        return temp;
    }

    public void setTemp(List<String> temp) {
        this.temp = temp;
    }

    public List<String> getMode() {
        return mode;
    }

    public void setMode(List<String> mode) {
        this.mode = mode;
    }

    public List<String> getPower() {
        return power;
    }

    public void setPower(List<String> power) {
        this.power = power;
    }

    /**
     * Returns only the command1 list and never falls back to command or command2 when this one is
     * null.
     */
    public List<String> getCommand1() {
        return command1;
    }

    public void setCommand1(List<String> command1) {
        this.command1 = command1;
    }

    public List<String> getCommand2() {
        return command2;
    }

    public void setCommand2(List<String> command2) {
        this.command2 = command2;
    }

    public List<String> getLedIntensity() {
        return ledIntensity;
    }

    public void setLedIntensity(List<String> ledIntensity) {
        this.ledIntensity = ledIntensity;
    }

    public List<String> getVibration() {
        return vibration;
    }

    public void setVibration(List<String> vibration) {
        this.vibration = vibration;
    }

    public List<String> getBattery() {
        return battery;
    }

    public void setBattery(List<String> battery) {
        this.battery = battery;
    }

    public List<String> getDoorsensor() {
        return doorsensor;
    }

    public void setDoorsensor(List<String> doorsensor) {
        this.doorsensor = doorsensor;
    }

    public List<String> getWaterleak() {
        return waterleak;
    }

    public void setWaterleak(List<String> waterleak) {

        this.waterleak = waterleak;
    }

    public List<String> getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(List<String> occupancy) {
        this.occupancy = occupancy;
    }

    public List<String> getLock() {
        return lock;
    }

    public void setLock(List<String> lock) {
        this.lock = lock;
    }

    /**
     * Returns the list bound to dustLevel_state, or null when that key was absent or null in the
     * parsed JSON.
     */
    public List<String> getDustLevelState() {
        return dustLevelState;
    }

    public void setDustLevelState(List<String> dustLevelState) {
        this.dustLevelState = dustLevelState;
    }

    public List<String> getDimmer() {
        return dimmer;
    }

    public void setDimmer(List<String> dimmer) {
        this.dimmer = dimmer;
    }

    public List<String> getSwitch3() {
        return switch3;
    }

    public void setSwitch3(List<String> switch3) {
        this.switch3 = switch3;
    }

    public List<String> getSwitch4() {
        return switch4;
    }

    public void setSwitch4(List<String> switch4) {
        this.switch4 = switch4;
    }

    /**
     * Named with the underscore from the sw_lr field and key; sw_ud below is a separate key and
     * list.
     */
    public List<String> getSw_lr() {
        return sw_lr;
    }

    public void setSw_lr(List<String> sw_lr) {
        this.sw_lr = sw_lr;
    }

    public List<String> getSw_ud() {
        return sw_ud;
    }

    public void setSw_ud(List<String> sw_ud) {
        this.sw_ud = sw_ud;
    }

    public List<String> getNotify() {
        return notify;
    }

    public void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public List<String> getExecuteScene() {
        return executeScene;
    }

    /**
     * Stores the list that is written back under execute_scene when the object is serialized.
     */
    public void setExecuteScene(List<String> executeScene) {
        this.executeScene = executeScene;
    }

    public List<String> getContactsensor() {
        return contactsensor;
    }

    public void setContactsensor(List<String> contactsensor) {
        this.contactsensor = contactsensor;
    }

    public List<String> getVibrationIntensity() {
        return vibrationIntensity;
    }

    public void setVibrationIntensity(List<String> vibrationIntensity) {
        this.vibrationIntensity = vibrationIntensity;
    }

    /**
     * Returns the list for the warning_device key, which is separate from the list bound to the
     * plain warning key.
     */
    public List<String> getWarning_device() {
        return warning_device;
    }

    public void setWarning_device(List<String> warning_device) {
        this.warning_device = warning_device;
    }

    public List<String> getSmokesensor() {
        return smokesensor;
    }

    /**
     * Like every setter here, it replaces the whole list rather than merging entries into the
     * previous one.
     */
    public void setSmokesensor(List<String> smokesensor) {
        this.smokesensor = smokesensor;
    }
}
