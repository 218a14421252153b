/*
 * Models one smart-home device as received from the cloud and updated at run time. Gson maps the
 * @SerializedName fields to and from JSON, while plain fields carry local state such as MQTT
 * status, selection flags and OTA progress. Gateway configuration and item channel links are each
 * held as both a map and a JSON string, and their getters convert between the two on every call,
 * so a read can overwrite the cached form. MQTT values are kept as one JSON object string, and
 * updateValuesFromMQTT merges new keys into it.
 */
package com.galrelia.smarthome.service.model.device;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.device.camera.ConfigCamera;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.ui.device.DeviceStateEnum;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.LogUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Device Entity Model
 */
public class DeviceEntity implements Serializable {

    /**
     * Shared by the map and JSON converters and by updateValuesFromMQTT; because it is static,
     * neither Gson nor Java serialization writes it out with the entity.
     */
    private static Gson gson = new Gson();
    @SerializedName("demo")
    private Boolean demo;
    /**
     * Starts as an empty string rather than null, and setToken never sets it back to empty.
     */
    @Expose
    @SerializedName(value = "assignmentToken")
    private String token = "";
    @Expose
    @SerializedName(value = "createdDate")
    private String createdDate;

    //if token not empty can change status
    @Expose
    @SerializedName(value = "status")
    private String status = DeviceStateEnum.Off.getValue();
    @Expose
    @SerializedName(value = "areaToken")
    private String areaToken;
    //device status get from Mqtt update
    private String mStatusRealFromMQTT = "OFFLINE";
    /**
     * sub status and sub value, FIRMWARE_UPDATING in either means a firmware update is running
     */
    private String mSubStatus = "";
    private String mSubValue = "";
    private AreaEntity area;
    private boolean isChoose;
    private boolean isChecked;

    private boolean isDisconnected = false;

    private boolean isDisconnectFromMaster = false;
    private String homeToken;
    /**
     * Gateway configuration in three forms: this map, filled from the "configurationGateway" key,
     * the parsed ConfigurationGateway, and its JSON text; a non-empty map takes precedence over
     * the text.
     */
    @Expose
    @SerializedName(value = "configurationGateway")
    private HashMap<String, String> configurationGatewayHashMap;
    private ConfigurationGateway configurationGatewayClass;
    private String configurationGatewayJson;
    @Expose
    @SerializedName(value = "deviceTypeToken")
    private String deviceTypeToken;
    @Expose
    @SerializedName(value = "deviceName")
    private String deviceName;
    @Expose
    @SerializedName(value = "deviceToken")
    private String deviceToken;
    @Expose
    @SerializedName(value = "updatedTime")
    private String updatedTime;
    @Expose
    @SerializedName(value = "gatewayId")
    private String gatewayId;
    private String comments;
    /**
     * Item channel links in the same three forms: the map from the "itemChannelLink" key, the
     * parsed class and the JSON text.
     */
    @Expose
    @SerializedName(value = "itemChannelLink")
    private HashMap<String, List<String>> itemChannelLinkHashMap;
    private ItemChannelLink itemChannelLinkClass;
    private String itemChannelLinkJson;
    @Expose
    @SerializedName(value = "parentThingToken")
    private String parentThingToken;
    private IconDeviceType deviceType;
    private RuleModel rule;
    private String temp;
    private String hud;
    private boolean isActive;
    private String thingLabel;

    private String firmwareVersion;

    private String hardwareVersion;

    private String latestVersion;

    private int statusUpdate;

    private int process;

    private String modelId;

    private String resultUpdateOta;

    private boolean isUpdateFromMqtt;

    private String serialNumber;

    /**
     * Local defaults that apply until a setter or Gson replaces them: home status "indoor", an
     * empty sound status, the water sensor's Unknown code, and require set to 1.
     */
    private String homeStatus = "indoor";
    private String soundStatus = "";
    private int sensorState = DeviceUtils.WaterState.Unknown.getCode();

    private String zigbeeStatus;
    private int require = 1;
    @Expose
    @SerializedName(value = "configurationCamera")
    private ConfigCamera configCamera;
    @Expose
    @SerializedName(value = "properties")
    private Properties properties;

    /**
     * One JSON object of string keys to string values, kept as text; null or empty means no values
     * yet, which getValuesFromMQTTHashMap returns as an empty map.
     */
    @Expose
    @SerializedName(value = "valuesFromMQTT")
    private String valuesFromMQTT;

    public String getToken() {
        return token;
    }

    public String getStatusRealFromMQTT() {
        return mStatusRealFromMQTT;
    }

    public void setStatusRealFromMQTT(String mStatusRealFromMQTT) {
        this.mStatusRealFromMQTT = mStatusRealFromMQTT;
    }

    public String getSubStatus() {
        return mSubStatus;
    }

    public void setSubStatus(String mSubStatus) {
        this.mSubStatus = mSubStatus;
    }

    public String getSubValue() {
        return mSubValue;
    }

    public void setSubValue(String mSubValue) {
        this.mSubValue = mSubValue;
    }

    /**
     * && binds tighter than ||, so this is true when either the sub value or the sub status equals
     * the marker; the match is case-sensitive, so "firmware_updating" does not count.
     */
    public boolean isFirmUpdating() {
        return !TextUtils.isEmpty(mSubValue)
                && mSubValue.equals("FIRMWARE_UPDATING")
                || (!TextUtils.isEmpty(mSubStatus)
                && mSubStatus.equals("FIRMWARE_UPDATING"));
    }

    /**
     * A null or empty token is ignored rather than stored, so this setter cannot clear a token.
     */
    public void setToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        this.token = token;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Stored status comes back in lower case, with "off" for null; for example, a stored "ON"
     * reads as "on", so callers compare against lower-case values.
     */
    public String getStatus() {
        if (this.status == null) {
            return "off";
        } else {
            return this.status.toLowerCase();
        }
    }

    /**
     * Call setToken with a non-empty value first; otherwise this call is dropped and the status
     * keeps its default.
     */
    public void setStatus(String status) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        this.status = status;
    }

    public AreaEntity getArea() {
        return area;
    }

    public void setArea(AreaEntity area) {
        this.area = area;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isDisconnected() {
        return isDisconnected;
    }

    public void setDisconnected(boolean disconnected) {
        isDisconnected = disconnected;
    }

    public String getHomeStatus() {
        return homeStatus;
    }


    public void setHomeStatus(String homeStatus) {
        this.homeStatus = homeStatus;
    }

    public String getSoundStatus() {
        return soundStatus;
    }

    public void setSoundStatus(String soundStatus) {
        this.soundStatus = soundStatus;
    }

    public int getSensorState() {
        return sensorState;
    }

    public void setSensorState(int sensorState) {
        this.sensorState = sensorState;
    }

    public RuleModel getRule() {
        return rule;
    }

    public void setRule(RuleModel rule) {
        this.rule = rule;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceTypeToken() {
        return deviceTypeToken;
    }

    public void setDeviceTypeToken(String deviceTypeToken) {
        this.deviceTypeToken = deviceTypeToken;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getAreaToken() {
        return areaToken;
    }

    public void setAreaToken(String areaToken) {
        this.areaToken = areaToken;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Re-parses from the JSON form whenever it is non-empty, which replaces any value given to
     * setItemChannelLinkClass; that value is returned only while both the JSON and the map are
     * empty.
     */
    public ItemChannelLink getItemChannelLinkClass() {
        if (!TextUtils.isEmpty(getItemChannelLinkJson())) {
            itemChannelLinkClass = new Gson().fromJson(getItemChannelLinkJson(), ItemChannelLink.class);
        }
        return itemChannelLinkClass;
    }

    public void setItemChannelLinkClass(ItemChannelLink itemChannelLinkClass) {
        this.itemChannelLinkClass = itemChannelLinkClass;
    }

    public HashMap<String, List<String>> getItemChannelLinkHashMap() {
        // Unlike the gateway map, non-empty JSON always wins here. The map is re-parsed from it on
        // each call, so setItemChannelLinkHashMap also rewrites the JSON to match the new map.
        if (!TextUtils.isEmpty(itemChannelLinkJson)) {
            itemChannelLinkHashMap = gson.fromJson(itemChannelLinkJson,
                    new TypeToken<HashMap<String, List<String>>>() {
                    }.getType());
        }
        return itemChannelLinkHashMap;
    }

    public void setItemChannelLinkHashMap(HashMap<String, List<String>> itemChannelLinkHashMap) {
        this.itemChannelLinkHashMap = itemChannelLinkHashMap;
        this.itemChannelLinkJson = itemChannelLinkHashMap == null ? null : gson.toJson(itemChannelLinkHashMap);
    }

    /**
     * When the map is non-empty, the JSON is rebuilt from it. Because the map getter first
     * re-parses the map from any stored JSON, edits made directly to a previously returned map are
     * dropped, and only setItemChannelLinkHashMap makes a change stick.
     */
    public String getItemChannelLinkJson() {
        if (getItemChannelLinkHashMap() != null && !getItemChannelLinkHashMap().isEmpty()) {
            itemChannelLinkJson = gson.toJson(getItemChannelLinkHashMap());
        }
        return itemChannelLinkJson;
    }

    /**
     * The map field is left as it is, but the next map read re-parses from this text, so the new
     * JSON takes effect on that read.
     */
    public void setItemChannelLinkJson(String itemChannelLinkJson) {
        this.itemChannelLinkJson = itemChannelLinkJson;
    }

    /**
     * Builds a new ConfigurationGateway on each call when the gateway JSON is non-empty, so edits
     * to a returned instance reach neither the map nor the JSON.
     */
    public ConfigurationGateway getConfigurationGatewayClass() {
        if (!TextUtils.isEmpty(getConfigurationGatewayJson())) {
            configurationGatewayClass = new Gson().fromJson(getConfigurationGatewayJson(), ConfigurationGateway.class);
        }
        return configurationGatewayClass;
    }

    public void setConfigurationGatewayClass(ConfigurationGateway configurationGatewayClass) {
        this.configurationGatewayClass = configurationGatewayClass;
    }

    /**
     * The JSON is parsed only when the map is null or empty, so a non-empty map always wins over
     * later calls to setConfigurationGatewayJson.
     */
    public HashMap<String, String> getConfigurationGatewayHashMap() {
        if (configurationGatewayHashMap == null || configurationGatewayHashMap.isEmpty()) {
            if (!TextUtils.isEmpty(configurationGatewayJson)) {
                configurationGatewayHashMap = gson.fromJson(configurationGatewayJson,
                        new TypeToken<HashMap<String, String>>() {
                        }.getType());
            }
        }
        return configurationGatewayHashMap;
    }

    /**
     * The JSON field is left as it was; a non-empty map replaces it on the next
     * getConfigurationGatewayJson, while null or an empty map lets the old JSON be parsed back
     * into the map on the next read.
     */
    public void setConfigurationGatewayHashMap(HashMap<String, String> configurationGatewayHashMap) {
        this.configurationGatewayHashMap = configurationGatewayHashMap;
    }

    /**
     * Example: with the map holding {"uid":"a"} and setConfigurationGatewayJson("{\"uid\":\"b\"}")
     * called, this returns {"uid":"a"}. With the map empty, the map getter first parses the stored
     * text, and that text is then rewritten as the re-serialized map.
     */
    public String getConfigurationGatewayJson() {
        if (getConfigurationGatewayHashMap() != null && !getConfigurationGatewayHashMap().isEmpty()) {
            configurationGatewayJson = gson.toJson(getConfigurationGatewayHashMap());
        }
        return configurationGatewayJson;
    }

    public void setConfigurationGatewayJson(String configurationGatewayJson) {
        this.configurationGatewayJson = configurationGatewayJson;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getHud() {
        return hud;
    }

    public void setHud(String hud) {
        this.hud = hud;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public IconDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(IconDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isDisconnectFromMaster() {
        return isDisconnectFromMaster;
    }

    public void setDisconnectFromMaster(boolean disconnectFromMaster) {
        isDisconnectFromMaster = disconnectFromMaster;
    }

    public String getThingLabel() {
        return thingLabel;
    }

    public void setThingLabel(String thingLabel) {
        this.thingLabel = thingLabel;
    }

    public String getHomeToken() {
        return homeToken;
    }

    public void setHomeToken(String homeToken) {
        this.homeToken = homeToken;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public int getStatusUpdate() {
        return statusUpdate;
    }

    public void setStatusUpdate(int statusUpdate) {
        this.statusUpdate = statusUpdate;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getResultUpdateOta() {
        return resultUpdateOta;
    }

    public void setResultUpdateOta(String resultUpdateOta) {
        this.resultUpdateOta = resultUpdateOta;
    }

    public boolean isUpdateFromMqtt() {
        return isUpdateFromMqtt;
    }

    public void setUpdateFromMqtt(boolean updateFromMqtt) {
        isUpdateFromMqtt = updateFromMqtt;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getZigbeeStatus() {
        return zigbeeStatus;
    }

    public void setZigbeeStatus(String zigbeeStatus) {
        this.zigbeeStatus = zigbeeStatus;
    }

    public String getParentThingToken() {
        return parentThingToken;
    }

    public void setParentThingToken(String parentThingToken) {
        this.parentThingToken = parentThingToken;
    }

    public Boolean getDemo() {
        return demo;
    }

    public void setDemo(Boolean demo) {
        this.demo = demo;
    }

    public int getRequire() {
        return require;
    }

    public void setRequire(int require) {
        this.require = require;
    }

    /**
     * Replaces the whole stored JSON, unlike updateValuesFromMQTT, which merges; the text is not
     * parsed here.
     */
    public void setValuesFromMQTT(String valuesFromMQTT) {
        this.valuesFromMQTT = valuesFromMQTT;
    }

    /**
     * Merges incoming keys over the stored ones: stored {"a":"1","b":"2"} plus json
     * {"b":"3","c":"4"} gives {"a":"1","b":"3","c":"4"}. Keys absent from json are kept, so this
     * can update keys but never remove one. The first payload on an empty store is kept verbatim
     * without parsing.
     */
    public void updateValuesFromMQTT(String json) {
        if (json == null || json.isEmpty())
            return;
        if (valuesFromMQTT == null || valuesFromMQTT.isEmpty()) {
            setValuesFromMQTT(json);
        } else {
            HashMap<String, String> map = getValuesFromMQTTHashMap();
            HashMap<String, String> temp = gson.fromJson(json,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            for (String mapKey : temp.keySet()) {
                map.put(mapKey, temp.get(mapKey));
            }
            valuesFromMQTT = gson.toJson(map);
        }
    }

    public String getValuesFromMQTT() {
        return valuesFromMQTT;
    }

    /**
     * Parses a fresh map on every call, so changing the returned map leaves the stored values as
     * they are; write changes back through setValuesFromMQTT or updateValuesFromMQTT.
     */
    public HashMap<String, String> getValuesFromMQTTHashMap() {
        if (valuesFromMQTT == null || valuesFromMQTT.isEmpty()) {
            return new HashMap<>();
        }
        return gson.fromJson(valuesFromMQTT, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }


    public ConfigCamera getConfigCamera() {
        return configCamera;
    }


    public void setConfigCamera(ConfigCamera configCamera) {
        this.configCamera = configCamera;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public DeviceEntity clone() {
        Gson gson = new Gson();
        try {
            return gson.fromJson(gson.toJson(this),
                    DeviceEntity.class);
        } catch (Exception e) {
            LogUtils.e("DeviceEntity clone fail, return current instance");
            return this;
        }
    }

    /**
     * Builds a new DeviceDetailInfo on each call from the ListAuto mode, the device name and the
     * normalized status from getStatus, so a null status reaches it as "off".
     */
    public DeviceDetailInfo getItemDetailInfo() {
        return new DeviceDetailInfo(DeviceUtils.DeviceInfo.ListAuto.getMode(), deviceName, getStatus(), true, null);
    }

    // The form that Kotlin callers read and write as "choose"
    public boolean getChoose() {
        return isChoose;
    }

    /**
     * OTA view state of the device management screen; never sent to the cloud.
     */
    private transient String newFirmwareVersion;
    private transient boolean isLoadingOtaState;
    /**
     * Being transient, detailInfo is also absent from Java-serialized forms and from clone copies,
     * so it must be set again on those.
     */
    private transient DeviceUtils.DeviceObject detailInfo;

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public void setNewFirmwareVersion(String newFirmwareVersion) {
        this.newFirmwareVersion = newFirmwareVersion;
    }

    public boolean isLoadingOtaState() {
        return isLoadingOtaState;
    }

    public void setLoadingOtaState(boolean loadingOtaState) {
        isLoadingOtaState = loadingOtaState;
    }

    public DeviceUtils.DeviceObject getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(DeviceUtils.DeviceObject detailInfo) {
        this.detailInfo = detailInfo;
    }
}
