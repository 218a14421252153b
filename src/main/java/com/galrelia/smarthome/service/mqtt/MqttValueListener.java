/*
 * Callback contract for values arriving over MQTT: implementers must handle plain token and
 * message values and parsed MqttMsgInfo values, while the removal, refresh, other-device, scene
 * and automation callbacks default to doing nothing, so a listener overrides only the ones it
 * shows.
 */
package com.galrelia.smarthome.service.mqtt;

import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRemoveInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.SceneInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo;

public interface MqttValueListener {
  void onDisplayValue(ParamsConstant.Sensor sensor, String token, String msg);

  void onDisplayValueSW(ParamsConstant.Sensor sensor, MqttMsgInfo mqttMsgInfo);

  default void onRemoveValueMQTT(MqttMsgRemoveInfo mqttMsgRemoveInfo) {
  }

  default void onDisplayValueRefreshSW(MqttMsgInfo mqttMsgInfo) {
  }

  default void onDeviceOtherDisplayValue(MqttMsgInfo mqttMsgInfo) {
  }

  default void onSceneDisplayValue(SceneInfo sceneInfo) {
  }

  default void onAutomationDisplayValue(AutomationInfo automationInfo) {
  }
}
