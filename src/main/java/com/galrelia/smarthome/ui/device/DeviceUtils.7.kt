package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity

/**
 * Holds no state, so any instance returns the same result.
 */
class DeviceUtils {

    // Keeps only the devices whose type token is one of the end-device types; a missing token counts as "".
    fun getEndDevice(list: List<DeviceEntity>): List<DeviceEntity> {
        // Input order and duplicate entries are kept, and an empty input gives an empty list. The
        // result is a fresh mutable copy, so callers that cast it back can change it without
        // touching the input.
        return list.filter {
            val token = it.deviceTypeToken ?: ""
            // Matching is exact, case-sensitive string equality against each type's token. A new
            // end-device type is excluded until a clause for it is added here.
            token == ThingType.VirtualDevice.type||
                    token == ThingType.IrDevice.type||
                    token ==  ThingType.Camera.type||
                    token ==  ThingType.VsmCamera.type||
                    token ==  ThingType.ValveWaterGeekLink.type||
                    token ==  ThingType.XiaomiGeneric1.type||
                    token ==  ThingType.XiaomiGeneric2.type||
                    token ==  ThingType.XiaomiGeneric3.type||
                    token ==  ThingType.XiaomiGeneric4.type||
                    token ==  ThingType.XiaomiPlug.type||
                    token ==  ThingType.Irobot.type||
                    token ==  ThingType.GoogleHome.type||
                    token ==  ThingType.VinsmartRgbController.type||
                    token ==  ThingType.VinSmartDimmer.type||
                    token ==  ThingType.LightPhilips.type||
                    token ==  ThingType.LightPhilipsZigbee.type||
                    token ==  ThingType.Curtain1.type||
                    token ==  ThingType.Curtain1New.type||
                    token ==  ThingType.Curtain2Layer.type||
                    token ==  ThingType.Curtain2LayerNew.type||
                    token ==  ThingType.VinsmartSiren.type||
                    token ==  ThingType.SensorMagnet.type||
                    token ==  ThingType.LumiMotionSensor.type||
                    token ==  ThingType.MotionSensor.type||
                    token ==  ThingType.SmokeSensor.type||
                    token ==  ThingType.LumiSensorHt.type||
                    token ==  ThingType.VinDoorSensor.type||
                    token ==  ThingType.VinWaterLeak.type||
                    token ==  ThingType.XiaomiLock.type||
                    token ==  ThingType.XiaomiSmoke.type||
                    token ==  ThingType.XiaomiWaterLeak.type
        }.toMutableList()
    }
}
