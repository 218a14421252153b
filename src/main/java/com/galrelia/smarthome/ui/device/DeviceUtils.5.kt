package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

// Helpers that pick devices of a given kind out of a list by their type token and
// gateway configuration.
object DeviceUtils {
    /**
     * Each filter here returns a new list in input order. An empty input gives an empty list, and
     * duplicates in the input are kept.
     */
    fun getTelevisionDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = ArrayList()

        for (deviceEntity: DeviceEntity in list) {
            var isTv = false
            // Only devices with a gateway class set are considered, but the IR type itself is read
            // from the gateway hash map.
            if (deviceEntity?.configurationGatewayClass != null) {
                val irType = "ir_type"
                val type =
                    AppUtils.getValueFromKey(deviceEntity?.configurationGatewayHashMap, irType)
                // The match is exact and case-sensitive, so "tv" or "Tv" does not count as a
                // television.
                isTv = type == "TV"
            }
            if (isTv) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getCurtainDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            // Elvis binds tighter than ==, so each test reads as type == (token ?: ""). Any of the
            // seven curtain tokens, whether single-layer, two-layer or switch, qualifies.
            val isCurtain =
                ThingType.Curtain1.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.Curtain1New.type == deviceEntity.deviceTypeToken ?: "" || ThingType.Curtain2Layer.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.Curtain2LayerNew.type == deviceEntity?.deviceTypeToken ?: "" || ThingType.CurtainSwitch2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.CurtainSwitch1New.type == deviceEntity.deviceTypeToken ?: "" || ThingType.CurtainSwitch2New.type == deviceEntity.deviceTypeToken ?: ""
            if (isCurtain) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getSwitchDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            // Scene controllers count as switches alongside wall switches, including the old
            // four-button token and the one-wire variants.
            val isSwitch =
                ThingType.VinsmartScene2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene4.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene4Old.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene3.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartScene1.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch1.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch2.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch2OneWire.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch1OneWire.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch3.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartSwitch4.type == deviceEntity.deviceTypeToken ?: ""
            if (isSwitch) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getAirConditionerDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        for (deviceEntity in list) {
            val irType = "ir_type"
            // An air conditioner matches either by IR type ("AC" or "Air Conditioner", exact case)
            // or by its own device type token, which needs no gateway configuration.
            val isAirConditioner =
                deviceEntity != null && (AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    irType
                ) == "AC" || AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    irType
                ) == "Air Conditioner" || deviceEntity.deviceTypeToken ?: "" == ThingType.Airconditioner.type)
            if (isAirConditioner) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getLampDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result: MutableList<DeviceEntity> = java.util.ArrayList()

        // && binds tighter than ||, so the light check applies only to the IR and virtual tokens.
        // The other four lamp types match by token alone, and only the spellings "LIGHT" and
        // "Light" are accepted.
        for (deviceEntity in list) {
            // IR and virtual devices count as lamps only when configured as a light
            val isLight =
                deviceEntity != null && (ThingType.LightPhilipsZigbee.type == deviceEntity.deviceTypeToken ?: "" || ThingType.LightPhilips.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinsmartRgbController.type == deviceEntity.deviceTypeToken ?: "" || ThingType.VinSmartDimmer.type == deviceEntity.deviceTypeToken ?: "" || ThingType.IrDevice.type == deviceEntity.deviceTypeToken ?: "" && ("LIGHT" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                ) || "Light" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                )) || ThingType.VirtualDevice.type == deviceEntity.deviceTypeToken ?: "" && ("LIGHT" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                ) || "Light" == AppUtils.getValueFromKey(
                    deviceEntity.configurationGatewayHashMap,
                    "ir_type"
                )))
            if (isLight) {
                result.add(deviceEntity)
            }
        }

        return result.toMutableList()
    }

    fun getSensorDevices(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val result = mutableListOf<DeviceEntity>()
        for (deviceEntity: DeviceEntity in list) {
            // This token list must stay the same as the one in isSensorDevice, or the list filter
            // and the single-device check will disagree.
            val isSensor = deviceEntity != null && (
                    ThingType.SensorMagnet.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.LumiMotionSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.MotionSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.SmokeSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.LumiSensorHt.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.VinDoorSensor.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.VinWaterLeak.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiLock.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiSmoke.type == deviceEntity?.deviceTypeToken ?: "" ||
                            ThingType.XiaomiWaterLeak.type == deviceEntity?.deviceTypeToken ?: ""
                    )
            if (isSensor) {
                result.add(deviceEntity)
            }
        }
        return result.toMutableList()
    }

    /**
     * Exact comparison against the same sensor tokens that getSensorDevices uses, including the
     * lock token.
     */
    fun isSensorDevice(deviceType: String): Boolean {
        return (
                deviceType == ThingType.SensorMagnet.type ||
                        deviceType == ThingType.LumiMotionSensor.type ||
                        deviceType == ThingType.MotionSensor.type ||
                        deviceType == ThingType.SmokeSensor.type ||
                        deviceType == ThingType.LumiSensorHt.type ||
                        deviceType == ThingType.VinDoorSensor.type ||
                        deviceType == ThingType.VinWaterLeak.type ||
                        deviceType == ThingType.XiaomiLock.type ||
                        deviceType == ThingType.XiaomiSmoke.type ||
                        deviceType == ThingType.XiaomiWaterLeak.type
                )
    }

    // Virtual and IR devices are not physical devices
    fun isPhysicalDevice(it: DeviceEntity): Boolean {
        // Any token other than the virtual or IR token counts as physical.
        return !(it.deviceTypeToken ?: "" == ThingType.VirtualDevice.type || it.deviceTypeToken ?: "" == ThingType.IrDevice.type)
    }
}
