package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils

/**
 * Holds no state; any instance gives the same result.
 */
class DeviceUtils {

    // Keeps the non-null devices whose type token is not one of the listed types and whose
    // gateway configuration is not an IR type in the excluded set.
    fun getOtherDevices(list: List<DeviceEntity>): List<DeviceEntity> {
        // The input list is not changed; a new list is built, so an empty input gives an empty
        // result. The IR comparisons are exact and case-sensitive, which is why "Light" and
        // "LIGHT" are listed apart; any other spelling, such as "light", is kept. The gateway map
        // is only read when no type token matched, because the OR chain stops at the first hit.
        return list.filter {
            // The whole exclusion is one negated OR, so a device is dropped as soon as any single
            // clause matches. To exclude another type, add a clause inside the parentheses, not
            // after them. A null type token is compared as an empty string, so such a device
            // passes the token tests and is judged on its IR type alone.
            it != null
                    && !(it?.deviceTypeToken?:"" == ThingType.SensorMagnet.type
                    || it?.deviceTypeToken?:"" == ThingType.LumiMotionSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.MotionSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.SmokeSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.LumiSensorHt.type
                    || it?.deviceTypeToken?:"" == ThingType.VinDoorSensor.type
                    || it?.deviceTypeToken?:"" == ThingType.VinWaterLeak.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiWaterLeak.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiSmoke.type
                    || it?.deviceTypeToken?:"" == ThingType.XiaomiLock.type
                    || it?.deviceTypeToken?:"" == ThingType.ValveWaterGeekLink.type
                    || it?.deviceTypeToken?:"" == ThingType.LightPhilipsZigbee.type
                    || it?.deviceTypeToken?:"" == ThingType.LightPhilips.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartRgbController.type
                    || it?.deviceTypeToken?:"" == ThingType.Airconditioner.type
                    || it?.deviceTypeToken?:"" == ThingType.VinSmartDimmer.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch1.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch2.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch3.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch4.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch2OneWire.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartSwitch1OneWire.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene4.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene4Old.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene2.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene1.type
                    || it?.deviceTypeToken?:"" == ThingType.VinsmartScene3.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch2.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch1New.type
                    || it?.deviceTypeToken?:"" == ThingType.CurtainSwitch2New.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain1.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain1New.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain2Layer.type
                    || it?.deviceTypeToken?:"" == ThingType.Curtain2LayerNew.type
                    || it?.deviceTypeToken?:"" == ThingType.Persistence.type
                    || it?.deviceTypeToken?:"" == ThingType.MqttBroker.type
                    || it?.deviceTypeToken?:"" == ThingType.WeatherForecast.type
                    || it?.deviceTypeToken?:"" == ThingType.AreaStatus.type
                    || it?.deviceTypeToken?:"" == ThingType.Coordinator.type
                    || it?.deviceTypeToken?:"" == ThingType.UdpBridge.type
                    || it?.deviceTypeToken?:"" == ThingType.WeatherApi.type
                    || it?.deviceTypeToken?:"" == ThingType.CoordinatorEmber.type
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "TV"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "TV"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "AC"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "Air Conditioner"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "Light"
                    || AppUtils.getValueFromKey(it.configurationGatewayHashMap, "ir_type") == "LIGHT")
        }.toMutableList()
    }
}
