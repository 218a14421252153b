package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import java.util.Locale

class DeviceUtils {

    fun isContainWifiDevice(lstDevice: List<DeviceEntity>?): Boolean {
        // A null or empty list has no Wi-Fi device.
        return if (lstDevice.isNullOrEmpty()) {
            false
        } else {
            var result = false
            run out@{
                lstDevice.forEach {
                    if (it.deviceTypeToken == ThingType.SmartPlug.type || it.deviceTypeToken == ThingType.IrController2.type) {
                        result = true
                        // This leaves only the run block, ending the scan at the first SmartPlug
                        // or IrController2. The function itself still returns result.
                        return@out
                    }
                }
            }
            result
        }
    }

    // A type is controllable unless it is one of the types listed below
    fun isControlDevice(type: String?): Boolean {
        // Null or empty is never controllable, even though it is not in the list.
        if (type.isNullOrEmpty()) return false
        val blackList = mutableListOf(
            ThingType.Sensor.type,
            ThingType.IrController2.type,
            ThingType.MqttBroker.type,
            ThingType.Persistence.type,
            ThingType.VinsmartScene4.type,
            ThingType.VinsmartScene4Old.type,
            ThingType.VinsmartScene2.type,
            ThingType.VinsmartScene1.type,
            ThingType.VinsmartScene3.type,
            ThingType.WeatherForecast.type,
            ThingType.VinsmartSwitch1.type,
            ThingType.VinsmartSwitch2.type,
            ThingType.VinsmartSwitch2OneWire.type,
            ThingType.VinsmartSwitch1OneWire.type,
            ThingType.VinsmartSwitch3.type,
            ThingType.VinsmartSwitch4.type,
            ThingType.VinWaterLeak.type,
            ThingType.MotionSensor.type,
            ThingType.SmokeSensor.type,
            ThingType.LumiMotionSensor.type,
            ThingType.XiaomiLock.type,
            ThingType.CurtainSwitch2.type,
            ThingType.CurtainSwitch1New.type,
            ThingType.CurtainSwitch2New.type,
            ThingType.Camera.type,
            ThingType.VsmCamera.type,
            ThingType.Gateway.type,
            ThingType.UdpBridge.type,
            ThingType.WeatherApi.type,
            ThingType.VinDoorSensor.type,
            ThingType.XiaomiSmoke.type,
            ThingType.XiaomiWaterLeak.type,
            ThingType.SmartPlug.type,
            ThingType.VsmartPlug.type
        )
        // The input is lowercased with the default locale but the listed types are not, so
        // mixed-case input is blocked only if the stored types are lowercase. Any type not listed,
        // including unknown ones, counts as controllable.
        return blackList.find { it == type.lowercase(Locale.getDefault()) } == null
    }

    // Types of all ThingType entries that are configurable scene, switch or curtain devices
    private fun getListTypeConfig(): MutableList<String> {
        // The result follows ThingType declaration order and has one entry per matching constant.
        // Constants sharing a type string therefore appear more than once.
        val listType = ThingType.values()
            .filter {
                it.type == ThingType.IrController2.type ||
                        it.type == ThingType.VinsmartScene4.type ||
                        it.type == ThingType.VinsmartScene4Old.type ||
                        it.type == ThingType.VinsmartScene2.type ||
                        it.type == ThingType.VinsmartScene3.type ||
                        it.type == ThingType.VinsmartScene1.type ||
                        it.type == ThingType.VinsmartSwitch1.type ||
                        it.type == ThingType.VinsmartSwitch2.type ||
                        it.type == ThingType.VinsmartSwitch2OneWire.type ||
                        it.type == ThingType.VinsmartSwitch1OneWire.type ||
                        it.type == ThingType.VinsmartSwitch3.type ||
                        it.type == ThingType.VinsmartSwitch4.type ||
                        it.type == ThingType.CurtainSwitch2.type ||
                        it.type == ThingType.CurtainSwitch1New.type ||
                        it.type == ThingType.CurtainSwitch2New.type
            }
            .map { it.type }.toMutableList()

        return listType
    }



    fun isConfigDevice(deviceType: String): Boolean {
        // This is an exact, case-sensitive match. Unlike getListTypeConfig, it includes
        // VinSmartDimmer and leaves out IrController2 and both OneWire switches.
        return  (deviceType == ThingType.VinsmartScene4.type) ||
                (deviceType == ThingType.VinsmartScene4Old.type) ||
                (deviceType == ThingType.VinsmartScene2.type) ||
                (deviceType == ThingType.VinsmartScene3.type) ||
                (deviceType == ThingType.VinsmartScene1.type) ||
                (deviceType == ThingType.VinsmartSwitch1.type) ||
                (deviceType == ThingType.VinsmartSwitch2.type) ||
                (deviceType == ThingType.VinsmartSwitch3.type) ||
                (deviceType == ThingType.VinsmartSwitch4.type) ||
                (deviceType == ThingType.CurtainSwitch2.type) ||
                (deviceType == ThingType.CurtainSwitch1New.type) ||
                (deviceType == ThingType.CurtainSwitch2New.type) ||
                (deviceType == ThingType.VinSmartDimmer.type)
    }

    /**
     * Every type matched here also passes isConfigDevice.
     */
    fun isSwitchScene(deviceType: String): Boolean {
        return (deviceType == ThingType.VinsmartScene4.type) ||
                (deviceType == ThingType.VinsmartScene4Old.type) ||
                (deviceType == ThingType.VinsmartScene2.type) ||
                (deviceType == ThingType.VinsmartScene3.type) ||
                (deviceType == ThingType.VinsmartScene1.type)
    }
}
