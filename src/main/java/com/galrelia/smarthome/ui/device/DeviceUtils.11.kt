package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

/**
 * Helpers that pick which devices from a device list may be shown for a given area.
 */
object DeviceUtils {
    /**
     * lay list thiet bi dua vao token tong
     *
     * Nhung thiet bi duoc hien thi la thuoc khu vuc co token hoac khu vuc cha co token
     * @token la ma token cua khu vuc can lay list thiet bi
     *
     * */
    fun getDeviceAddValid(list: List<DeviceEntity>?, token: String): MutableList<DeviceEntity> {
        // A null or empty input gives a new empty mutable list, never null.
        if (list.isNullOrEmpty()) return mutableListOf()
        // A device is kept only if it is not being deleted, belongs to the area with this token or
        // to a child of it, and its type token is not in the exclusion list below. Type tokens are
        // compared exactly as stored, and a null type token becomes an empty string, which passes
        // every exclusion.
        val deviceAdd = list.filter {
            // A null status counts as not deleting, so such devices are kept.
            val status = it.status ?: ""
            status != "deleting" &&
                    ((it.areaToken
                        ?: "") == token || (it.area?.parentAreaToken ?: "") ==  token) &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Sensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.IrController2.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.MqttBroker.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.Persistence.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene4.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene4Old.type &&
                (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene1.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartScene3.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.WeatherForecast.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch1.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch2OneWire.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch1OneWire.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch3.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinsmartSwitch4.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinWaterLeak.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.MotionSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.SmokeSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.LumiMotionSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiLock.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch2.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch1New.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.CurtainSwitch2New.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Camera.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VsmCamera.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.Gateway.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.UdpBridge.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.WeatherApi.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VinDoorSensor.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiSmoke.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.XiaomiWaterLeak.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.SmartPlug.type &&
                    (it.deviceTypeToken ?: "".lowercase()) != ThingType.VsmartPlug.type
        }

        //loc theo go dieu khien, chi hien thi ir Remote
        val deviceIrFilter = deviceAdd.filter {
            // IR devices are kept only when their ir_type is none of "TV", "Fan" or "FAN" and
            // their gateway configuration is not a toggle. Devices of every other type pass this
            // step unchanged.
            if ((it.deviceTypeToken ?: "".lowercase()) == ThingType.IrDevice.type) {
                (it.deviceTypeToken
                    ?: "".lowercase()) == ThingType.IrDevice.type && AppUtils.getValueFromKey(
                    it.configurationGatewayHashMap,
                    "ir_type"
                ) != "TV" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "TV" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "Fan" &&
                        AppUtils.getValueFromKey(
                            it.configurationGatewayHashMap,
                            "ir_type"
                        ) != "FAN" &&
                        !it.configurationGatewayClass.isToggle
            } else {
                true
            }
        }
        // The result is a new mutable list in the same order as the input, so the caller can
        // change it freely.
        return deviceIrFilter.toMutableList()
    }

}
