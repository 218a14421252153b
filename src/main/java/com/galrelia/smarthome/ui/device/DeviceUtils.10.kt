package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity

object DeviceUtils {

    enum class DisplayDeviceType {
        All,
        Control,
        Sensor,
        Config,
        Other
    }

    // Keeps only devices that have a type token containing none of the service,
    // broker, coordinator and bridge thing types.
    fun filterDevicesHasGateway(deviceEntities: List<DeviceEntity>?): MutableList<DeviceEntity>? {
        if (deviceEntities == null) return null
        // Locks on the list object itself, so this only excludes writers that synchronize on the
        // same instance.
        synchronized(deviceEntities) {
            val filteredList = deviceEntities.filter { deviceEntity ->
                val typeToken = deviceEntity.deviceTypeToken
                // Devices with a null or empty type token are always dropped.
                if (typeToken.isNullOrEmpty()) {
                    false
                } else {
                    // Matching is by substring, so any token containing one of these types is
                    // dropped. Gateway is not in this list, so gateway tokens pass here but fail
                    // isValidDeviceSave.
                    !listOf(
                        ThingType.Persistence.type,
                        ThingType.MqttBroker.type,
                        ThingType.WeatherForecast.type,
                        ThingType.AreaStatus.type,
                        ThingType.Coordinator.type,
                        ThingType.UdpBridge.type,
                        ThingType.WeatherApi.type,
                        ThingType.CoordinatorEmber.type
                    ).any { typeFilter ->
                        typeToken?.contains(typeFilter) == true
                    }
                }
            }.toMutableList()

            // A new list, so callers can change it without touching the input.
            return filteredList
        }
    }

    fun isValidDeviceSave(deviceTypeToken: String?): Boolean {
        if (deviceTypeToken.isNullOrEmpty()) return false
        // Exact equality, unlike filterDevicesHasGateway, so a token that only contains one of
        // these types is still valid.
        return deviceTypeToken != ThingType.Persistence.type &&
                deviceTypeToken != ThingType.MqttBroker.type &&
                deviceTypeToken != ThingType.WeatherForecast.type &&
                deviceTypeToken != ThingType.AreaStatus.type &&
                deviceTypeToken != ThingType.Coordinator.type &&
                deviceTypeToken != ThingType.CoordinatorEmber.type &&
                deviceTypeToken != ThingType.Gateway.type &&
                deviceTypeToken != ThingType.WeatherApi.type &&
                deviceTypeToken != ThingType.UdpBridge.type
    }


    // True when the token is one of the sensor thing types.
    fun isValidDeviceSensor(deviceTypeToken: String?): Boolean {
        if (deviceTypeToken.isNullOrEmpty()) return false
        return deviceTypeToken == ThingType.VinDoorSensor.type ||
                deviceTypeToken == ThingType.VinWaterLeak.type ||
                deviceTypeToken == ThingType.MotionSensor.type ||
                deviceTypeToken == ThingType.SmokeSensor.type ||
                deviceTypeToken == ThingType.LumiMotionSensor.type ||
                deviceTypeToken == ThingType.XiaomiSmoke.type ||
                deviceTypeToken == ThingType.XiaomiWaterLeak.type ||
                deviceTypeToken == ThingType.XiaomiLock.type ||
                deviceTypeToken == ThingType.SensorMagnet.type
    }

    fun getListTypeFilter(type: DisplayDeviceType): List<String>? {
        // All falls through to else and yields null.
        return when (type) {
            DisplayDeviceType.Config -> getListTypeConfig()
            DisplayDeviceType.Control -> getListTypeControl()
            DisplayDeviceType.Sensor -> getListTypeSensor()
            DisplayDeviceType.Other -> getListTypeOther()
            else -> null
        }
    }

}
