/*
 * Holds the latest MQTT message for each thing token in one process-wide synchronized map.
 * insertData replaces any earlier message with the same token. getDevice returns null for a token
 * that was never inserted, or after clearData.
 */
package com.galrelia.smarthome.service.common.stt;

import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceDataSyncMqtt {

    private static volatile DeviceDataSyncMqtt instance = null;

    private Map<String ,MqttMsgInfo> mapDatas;

    private DeviceDataSyncMqtt() {
        // The synchronized wrapper keeps puts and gets from different threads from interleaving on
        // the HashMap.
        mapDatas = Collections.synchronizedMap(new HashMap<>());
    }

    public static DeviceDataSyncMqtt getInstance() {
        if (instance == null) {
            synchronized (DeviceDataSyncMqtt.class) {
                if (instance == null) {
                    instance = new DeviceDataSyncMqtt();
                }
            }
        }
        return instance;
    }

    public void insertData(MqttMsgInfo data) {
        mapDatas.put(data.getThing_token(), data);
    }

    public void clearData() {
        if (mapDatas != null) {
            mapDatas.clear();
        }
    }
    public MqttMsgInfo getDevice(String token) {
        return mapDatas.get(token);
    }

}
