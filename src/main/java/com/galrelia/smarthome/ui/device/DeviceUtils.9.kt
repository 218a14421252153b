package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

// Device filtering functions, which select devices by their device type token and, for some types, their IR type.
object DeviceUtils {

    fun getSceneOtherDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val listIgnoreDevices = listOf(
            ThingType.SensorMagnet.type,
            ThingType.LumiMotionSensor.type,
            ThingType.MotionSensor.type,
            ThingType.SmokeSensor.type,
            ThingType.LumiSensorHt.type,
            ThingType.VinDoorSensor.type,
            ThingType.VinWaterLeak.type,
            ThingType.XiaomiWaterLeak.type,
            ThingType.XiaomiSmoke.type,
            ThingType.XiaomiLock.type,
            ThingType.ValveWaterGeekLink.type,
            ThingType.LightPhilipsZigbee.type,
            ThingType.LightPhilips.type,
            ThingType.VinsmartRgbController.type,
            ThingType.Airconditioner.type,
            ThingType.VinSmartDimmer.type,
            ThingType.VinsmartSwitch1.type,
            ThingType.VinsmartSwitch2.type,
            ThingType.VinsmartSwitch3.type,
            ThingType.VinsmartSwitch4.type,
            ThingType.VinsmartSwitch2OneWire.type,
            ThingType.VinsmartSwitch1OneWire.type,
            ThingType.VinsmartScene4.type,
            ThingType.VinsmartScene4Old.type,
            ThingType.VinsmartScene2.type,
            ThingType.VinsmartScene1.type,
            ThingType.VinsmartScene3.type,
            ThingType.CurtainSwitch2.type,
            ThingType.CurtainSwitch1New.type,
            ThingType.CurtainSwitch2New.type,
            ThingType.Curtain1.type,
            ThingType.Curtain1New.type,
            ThingType.Curtain2Layer.type,
            ThingType.Curtain2LayerNew.type,
            ThingType.Persistence.type,
            ThingType.MqttBroker.type,
            ThingType.WeatherForecast.type,
            ThingType.UdpBridge.type
        )
        // Matched exactly and case-sensitively against the gateway's "ir_type" value, hence both
        // spellings of air conditioner and light.
        val irTypes = listOf("TV", "AC", "Air Conditioner", "LIGHT", "Light")
        return list.filter {
            // Null entries may come from Java callers and are dropped
            it != null && run {
                val keyCache = it.deviceTypeToken ?: ""

                // Exact token match; a device is kept only if its type is not ignored and its IR
                // type is not listed.
                listIgnoreDevices.contains(keyCache).not()
                        && keyCache != ThingType.WeatherApi.type
                        && irTypes.none { value ->  value == AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type")}
            }

        }.toMutableList()
    }

    fun filterDevices(deviceEntities: List<DeviceEntity>?): List<DeviceEntity>? {
        val filteredList: MutableList<DeviceEntity> =
            ArrayList()
        // Null input yields null rather than an empty list, and an empty input yields an empty
        // list.
        if (deviceEntities == null) return null
        // Holds the passed list's monitor while iterating, so callers that change the list under
        // the same lock cannot change it mid-loop.
        synchronized(deviceEntities) {
            val ignoreDeviceType = listOf(
                ThingType.Persistence.type,
                ThingType.MqttBroker.type,
                ThingType.WeatherForecast.type,
                ThingType.AreaStatus.type,
                ThingType.Coordinator.type,
                ThingType.Gateway.type,
                ThingType.UdpBridge.type,
                ThingType.WeatherApi.type,
                ThingType.CoordinatorEmber.type
            )
            for (deviceEntity in deviceEntities) {
                val deviceTypeToken = deviceEntity.deviceTypeToken
                // Devices with a null or empty type token are always left out.
                if (deviceTypeToken.isNullOrEmpty()) {
                    continue
                }
                // Substring match, unlike the exact match in getSceneOtherDevices, so any token
                // that contains an ignored type is also dropped.
                val isIgnore = ignoreDeviceType.any { ignoreDeviceToken ->
                    deviceTypeToken.contains(ignoreDeviceToken)
                }
                if (isIgnore) continue
                filteredList.add(deviceEntity)
            }
        }
        return filteredList
    }
}
