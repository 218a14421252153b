package com.galrelia.smarthome.ui.device

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import com.google.gson.Gson
import com.thekhaeng.pushdownanim.PushDownAnim
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DisconnectMessage
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import kotlin.math.roundToInt
import kotlin.random.Random

object DeviceUtils {

    fun isSwitchCurtainScene(deviceType: String): Boolean {
        return deviceType == ThingType.CurtainSwitch1.type
            || deviceType == ThingType.CurtainSwitch2.type
            || deviceType == ThingType.CurtainSwitch1New.type
            || deviceType == ThingType.CurtainSwitch2New.type
    }

    fun isAirPurifier(deviceType: String): Boolean {
        return deviceType == ThingType.AirPurifier_BA400.type
                || deviceType == ThingType.AirPurifier_PO600.type
                || deviceType == ThingType.AirPurifier_PO800.type
    }

    /**
     * A null type never matches, so it returns false.
     */
    fun isCamera(deviceType: String?): Boolean {
        return deviceType == ThingType.Camera.type
                || deviceType == ThingType.VsmCamera.type
    }

    private fun getListTypeControl(): List<String> {
        return ThingType.values()
            .filterNot {
                it.type == ThingType.Persistence.type
                        || it.type == ThingType.MqttBroker.type
                        || it.type == ThingType.WeatherForecast.type
                        || it.type == ThingType.AreaStatus.type
                        || it.type == ThingType.Coordinator.type
                        || it.type == ThingType.CoordinatorEmber.type
                        || it.type == ThingType.IrController2.type
                        || it.type == ThingType.VinsmartScene4.type
                        || it.type == ThingType.VinsmartScene4Old.type
                        || it.type == ThingType.VinsmartScene2.type
                        || it.type == ThingType.VinsmartScene1.type
                        || it.type == ThingType.VinsmartScene3.type
                        || it.type == ThingType.VinsmartSwitch1.type
                        || it.type == ThingType.VinsmartSwitch2.type
                        || it.type == ThingType.VinsmartSwitch2OneWire.type
                        || it.type == ThingType.VinsmartSwitch1OneWire.type
                        || it.type == ThingType.VinsmartSwitch3.type
                        || it.type == ThingType.VinsmartSwitch4.type
                        || it.type == ThingType.SensorMagnet.type
                        || it.type == ThingType.LumiMotionSensor.type
                        || it.type == ThingType.MotionSensor.type
                        || it.type == ThingType.SmokeSensor.type
                        || it.type == ThingType.LumiSensorHt.type
                        || it.type == ThingType.VinDoorSensor.type
                        || it.type == ThingType.VinWaterLeak.type
                        || it.type == ThingType.CurtainSwitch2.type
                        || it.type == ThingType.CurtainSwitch1New.type
                        || it.type == ThingType.CurtainSwitch2New.type
                        || it.type == ThingType.Gateway.type
                        || it.type == ThingType.UdpBridge.type
                        || it.type == ThingType.WeatherApi.type
            }
            .map { it.type }.toMutableList()
    }

    private fun getListTypeOther(): List<String> {
        return ThingType.values()
            .filter { it.type == ThingType.AreaStatus.type
                    || it.type == ThingType.Coordinator.type
                    || it.type == ThingType.CoordinatorEmber.type}.map { it.type }.toMutableList()
    }

    private fun getListTypeSensor(): List<String> {
        return ThingType.values()
            .filter { it.type == ThingType.SensorMagnet.type
                    || it.type == ThingType.LumiMotionSensor.type
                    || it.type == ThingType.MotionSensor.type
                    || it.type == ThingType.LumiSensorHt.type
                    || it.type == ThingType.SmokeSensor.type
                    || it.type == ThingType.VinDoorSensor.type
                    || it.type == ThingType.VinWaterLeak.type
                    || it.type == ThingType.XiaomiLock.type
                    || it.type == ThingType.XiaomiSmoke.type
                    || it.type == ThingType.XiaomiWaterLeak.type}.map { it.type }.toMutableList()
    }

    /**
     * Devices without a gateway class or with an empty state topic add no topic. A null flag acts
     * like false. Topics are not deduplicated.
     */
    fun getTopics(devices: List<DeviceEntity>, mustUseLastestCmd: Boolean? = false) : List<String> {
        val listTopics = devices
            .filter { it.configurationGatewayClass != null }
            .map { it.configurationGatewayClass!!.state_topic }
            .filter { !TextUtils.isEmpty(it) }
            .toMutableList()

        //Add latestcmd topic for each device with a token
        if(mustUseLastestCmd == true) {
            devices.forEach {
                if (!it.deviceToken.isNullOrEmpty()) {
                    // One latestcmd topic is added per device with a non-empty token, after all
                    // the state topics.
                    listTopics.add("VSM/DMP/VSMART/SMH/${it.deviceToken}/latestcmd")
                }
            }
        }

        return listTopics
    }

    fun setPushDownAnim(view: View?, listener: View.OnClickListener) {
        // A null view is ignored. Errors from the press animation library are printed, not thrown.
        view ?: return

        try {
            PushDownAnim.setPushDownAnimTo(view)
                .setScale(1, 8f)
                .setOnClickListener(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scaleView(v: View, startScale: Float, endScale: Float) {
        // Only Y is scaled; X stays at 1. The pivot at 1f relative is the bottom-right corner, so
        // the view grows and shrinks from its bottom edge.
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            startScale, endScale,  // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 1f,  // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        // With fillAfter false the view returns to its normal size once the animation ends.
        anim.fillAfter = false
        anim.duration = 1000
        v.startAnimation(anim)
    }

    fun setPushDownAnimWithDurationSmall(view: View?, listener: View.OnClickListener) {
        view ?: return

        try {
            // Only the click listener is attached here; no press animation is set.
            view.setOnClickListener(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scaleViewWithDurationSmall(v: View, startScale: Float, endScale: Float) {
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            startScale, endScale,  // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 1f,  // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = false
        anim.duration = 200
        v.startAnimation(anim)
    }

    /**
     * Serialising to JSON and parsing it back converts whatever commandValues holds into a
     * CommandValues instance.
     */
    fun getCommandValues(gson: Gson, command: Command): CommandValues {
        val json = gson.toJson(command.commandValues)
        return gson.fromJson(json, CommandValues::class.java)
    }

    /**
     * Draws from 62 characters (a-z, A-Z, 0-9) with replacement. A length of zero or less gives an
     * empty string.
     */
    fun randomAlphaNumericString(desiredStrLength: Int): String {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..desiredStrLength)
            .map { Random.nextInt(0, allowedChars.size) }
            .map(allowedChars::get)
            .joinToString("")
    }

    /**
     * Maps a 0..255 level to 0..100 percent, e.g. 128 * 100 / 255 = 50.2 -> 50.
     */
    fun updateSlideLed(value: Float): Int {
        return (value * 100 / 255).roundToInt()
    }

    /**
     * Inverse of updateSlideLed: 50 * 255 / 100 = 127.5, which rounds to 128. Round trips are not
     * exact, e.g. 127 -> 50 -> 128.
     */
    fun translateSlideLed(value: Float): Int {
        return (value * 255f / 100).roundToInt()
    }

    fun getServerOpenHabIp(context: Context): String {
        return "https://" + PreferencesUtiles.getSpString(context, "openhab_ip", "") + "/rest/"
    }

    /**
     * Every type other than Coordinator, unknown ones included, maps to "COORDINATOR_AMBER".
     */
    fun getCoordinatorType(type: String): String {
        return if (ThingType.Coordinator.type == type) "COORDINATOR_NXP" else "COORDINATOR_AMBER"
    }

    /**
     * A null info is reported as "DeviceAlert". Otherwise the refresh test runs before the status
     * test, so a refresh event that also carries a status still counts as "refresh".
     */
    fun getTypeMeasureOrState(info: MqttMsgInfo?): String? {
        info ?: return "DeviceAlert"
        val valueHash = info.valuesHash
        val eventType = AppUtils.getValueFromKey(valueHash, "eventType")
        val deviceStatus = AppUtils.getValueFromKey(valueHash, "status") ?: ""
        // An empty values map is treated as a refresh as well
        return when {
            (valueHash.isNullOrEmpty() ||
                    (!eventType.isNullOrEmpty() && "refresh" == eventType)) -> "refresh"
            // Any non-empty status marks a registration; a missing status becomes "" and falls
            // through to a measurement.
            deviceStatus.isNotEmpty() -> "RegisterDevice"
            else -> "DeviceMeasurement"
        }
    }

    /**
     * A null context yields an empty message rather than null. Null is returned only when the MQTT
     * link is up and the device itself is not reported disconnected. The returns inside apply
     * leave the whole function.
     */
    fun getDisconnectMessage(context: Context?, isDisconnectFromDevice: Boolean): DisconnectMessage? {
        val disconnectMsg = DisconnectMessage()
        disconnectMsg.apply {
            context ?: return disconnectMsg
            // Gateway loss is checked first, so it wins over a device disconnect when both hold.
            if (!MqttStatusService.status) {
                title = context.getString(R.string.disconnected_gateway)
                detail = context.getString(R.string.disconnect_gw_detail_msg)
            } else if (isDisconnectFromDevice) {
                title = context.getString(R.string.state_disconnected)
                detail = context.getString(R.string.device_disconnected)
            } else {
                return null
            }
        }

        return disconnectMsg
    }

    /**
     * Covers the listed switch, scene, dimmer and curtain switch types. CurtainSwitch1 is not
     * among them.
     */
    fun isConfigDevice(deviceEntity: DeviceEntity): Boolean {
        val deviceType = deviceEntity.deviceTypeToken
        return (deviceType == ThingType.CurtainSwitch2.type
                || deviceType == ThingType.CurtainSwitch1New.type
                || deviceType == ThingType.CurtainSwitch2New.type
                || deviceType == ThingType.VinsmartSwitch1.type
                || deviceType == ThingType.VinsmartSwitch2.type
                || deviceType == ThingType.VinsmartSwitch3.type
                || deviceType == ThingType.VinsmartSwitch4.type
                || deviceType == ThingType.VinsmartScene4.type
                || deviceType == ThingType.VinsmartScene4Old.type
                || deviceType == ThingType.VinsmartScene2.type
                || deviceType == ThingType.VinsmartScene1.type
                || deviceType == ThingType.VinsmartScene3.type
                || deviceType == ThingType.VinSmartDimmer.type)
    }
}
