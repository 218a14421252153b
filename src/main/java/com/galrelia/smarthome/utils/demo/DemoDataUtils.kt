/*
 * Builds fake MQTT messages for demo mode and posts them on the EventBus as MsgMqttData. It also
 * creates fake history records for a device. sendDemoCommandSence pairs a mode's commands with
 * devices and calls sendDemoCommand for each pair. sendDemoCommand picks a JSON template by device
 * type, fills its placeholders by string replacement and posts the bytes. fakeChannelMQTT uses
 * DeviceEntitySearchUtil to turn a command channel into the device's item name. The one shared
 * instance is created lazily on the first getInstance call.
 */
package com.galrelia.smarthome.utils.demo

import com.google.gson.Gson
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.door.Content
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.TimeUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import java.util.Calendar
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class DemoDataUtils {

    companion object {
        val TYPE_DEMO: String = "TYPE_DEMO"

        private var sharedInstance: DemoDataUtils? = null
        fun getInstance(): DemoDataUtils {
            // Creates the instance on the first call; later calls return that same object.
            if (sharedInstance == null) {
                sharedInstance = DemoDataUtils()
            }
            return sharedInstance!!
        }

        /**
         * Property form of getInstance(), which Kotlin callers use too.
         */
        @get:JvmName("instanceValue")
        val instance: DemoDataUtils
            get() = getInstance()
    }

    /**
     * Placeholder tokens that are found as plain substrings in the templates below and swapped for
     * real values; none of them is a substring of another.
     */
    val TIMESTAMP_PARAM = "TIMESTAMP_PARAM"
    val TYPE_MQTT_PARAM = "TYPE_MQTT_PARAM"
    val THING_TOKEN_PARAM = "THING_TOKEN_PARAM"
    val CHANNEL_DEVICE_PARAM = "CHANNEL_DEVICE_PARAM"
    val VALUE_COMMAND_PARAM = "VALUE_COMMAND_PARAM"
    val VALUE_TRANS_CODE = "VALUE_TRANS_CODE"

    /**
     * The value goes in twice, under itemState and under the resolved channel key. For example,
     * with value ON and channel key sw1 the values part becomes {"itemState" : "ON","sw1" : "ON"};
     * at_ts stays an unquoted number.
     */
    val templateValueMQTT: String = "{\"at_ts\" : ${TIMESTAMP_PARAM},\"type\" : \"${TYPE_MQTT_PARAM}\",\"thing_token\" : \"${THING_TOKEN_PARAM}\",\"values\" : {\"itemState\" : ${VALUE_COMMAND_PARAM},\"${CHANNEL_DEVICE_PARAM}\" : ${VALUE_COMMAND_PARAM}},\"trans_code\" : \"${VALUE_TRANS_CODE}\"}"

    /**
     * Here values is set directly to the encoded value, with no itemState or channel key, so
     * CHANNEL_DEVICE_PARAM is never present.
     */
    val templateAirPurifierValueMQTT: String =
        "{\"at_ts\" : ${TIMESTAMP_PARAM},\"type\" : \"${TYPE_MQTT_PARAM}\",\"thing_token\" : \"${THING_TOKEN_PARAM}\",\"values\" : ${VALUE_COMMAND_PARAM},\"trans_code\" : \"${VALUE_TRANS_CODE}\"}"

    fun sendDemoCommand(topic: String, device: DeviceEntity, channelSendCommand: String, value: String) {
        // Only the four air purifier type tokens use the flat template; every other type uses
        // templateValueMQTT.
        val template = if (
            device.getDeviceTypeToken() != ThingType.AirPurifier.type &&
            device.getDeviceTypeToken() != ThingType.AirPurifier_BA400.type &&
            device.getDeviceTypeToken() != ThingType.AirPurifier_PO600.type &&
            device.getDeviceTypeToken() != ThingType.AirPurifier_PO800.type
        ) {
            templateValueMQTT
        } else {
            templateAirPurifierValueMQTT
        }
        // Replacements run in sequence, so later steps also act on text inserted by earlier ones.
        // Gson quotes and escapes the value, so ON is written as "ON". A null device token becomes
        // an empty string.
        val command = template
            .replace(TIMESTAMP_PARAM, Calendar.getInstance(Locale.getDefault()).timeInMillis.toString())
            .replace(TYPE_MQTT_PARAM, DemoDataUtils.TYPE_DEMO)
            .replace(THING_TOKEN_PARAM, device.getDeviceToken() ?: "")
            .replace(CHANNEL_DEVICE_PARAM, fakeChannelMQTT(device, channelSendCommand, value))
            .replace(VALUE_COMMAND_PARAM, Gson().toJson(value))
            .replace(VALUE_TRANS_CODE, fakeTransCode())
            .trim()
        // Logged at error level, together with the finished payload.
        LogUtils.e("sendDemoCommand ==== $channelSendCommand $value $topic ${device.getDeviceTypeToken()} \n$command")
        val data = MsgMqttData()
        data.topic = topic
        // Kotlin's toByteArray() with no argument encodes as UTF-8.
        data.payload = command.toByteArray()
        // Every EventBus subscriber for MsgMqttData gets this message, with the given topic.
        EventBus.getDefault().post(data)
    }

    fun sendDemoCommandSence(topic: String, devices: List<DeviceEntity>, mode: ModeHomeInfo) {
        // Commands are matched to devices by list index.
        val listCommands = mode.commands
        for (i in devices.indices) {
            // The loop stops at whichever list is shorter. With 3 devices and 2 commands, only the
            // first two devices get a command.
            if (listCommands.size <= i) {
                break
            }
            // The Gson round trip turns whatever getCommandValues returns into a CommandValues
            // object.
            val commandData = Gson().fromJson(
                Gson().toJson(listCommands[i].getCommandValues()),
            CommandValues::class.java
        )
        LogUtils.e("sendDemoCommandSence ${mode.name}\n${Gson().toJson(commandData)}")

            // A missing itemName or value is sent as an empty string.
            sendDemoCommand(topic, devices[i], commandData?.itemName ?: "", commandData?.value ?: "")
        }
    }

    fun fakeHistoryDataByTime(
        device: DeviceEntity,
        startTime: Calendar,
        endTime: Calendar
    ): MutableList<Content> {
        // Both ends of the range are formatted to strings, and the days between them are counted
        // on those strings.
        val dayCount = TimeUtils.countDayOnDatesString(
            TimeConvertUtils.convertCalendarToTimeString(startTime),
            TimeConvertUtils.convertCalendarToTimeString(endTime)
        )
        val arrData: MutableList<Content> = mutableListOf()
        // A negative count returns an empty list. Otherwise 0..dayCount is inclusive, so dayCount
        // 2 gives 3 records: the end day and the two days before it.
        if (dayCount >= 0) {
            for (i in 0..dayCount) {
                val item = Content()
                // Each iteration works on its own copy of endTime, so the 7 hour shift below
                // does not carry into later iterations or into the caller's Calendar.
                val itemTime = endTime.clone() as Calendar
                // Clears the time fields, then sets hour 0..7, minute 0..59 and second 0..59.
                // Calendar.HOUR is the 12-hour field.
                itemTime.clear(Calendar.HOUR)
                itemTime.clear(Calendar.MINUTE)
                itemTime.clear(Calendar.SECOND)
                itemTime.set(Calendar.HOUR, randomInt(7))
                itemTime.set(Calendar.MINUTE, randomInt(59))
                itemTime.set(Calendar.SECOND, randomInt(59))
                // Subtracting 7 hours can move the time onto the previous date before the day
                // offset is applied.
                itemTime.add(Calendar.HOUR, -7)

                // Passes -i, so each record is shifted further back by its loop index.
                item.setReceivedDate(TimeUtils.getDateFromAnotherDate(TimeConvertUtils.convertCalendarToTimeString(itemTime), -i))
                // The name and the value use the same type groups, so each pair matches: sensors
                // get plug1_state with ON/OFF, switches get plug1_ap with 0..80, and all other
                // types get status with ONLINE/OFFLINE.
                item.setValue(initValueHistoryByType(device.getDeviceTypeToken()))
                item.setName(initNameHistoryByType(device.getDeviceTypeToken()))
                arrData.add(item)
            }
        }
        LogUtils.e("FAKE fakeHistoryDataByTime ==== ${Gson().toJson(arrData)}")
        return arrData
    }

    private fun initNameHistoryByType(deviceTypeToken: String): String {
        // Default name for types outside both groups.
        var nameItem = "status"
        if (deviceTypeToken == ThingType.SmokeSensor.type
            || deviceTypeToken == ThingType.XiaomiSmoke.type
            || deviceTypeToken == ThingType.VirtualDevice.type
            || deviceTypeToken == ThingType.VinDoorSensor.type
            || deviceTypeToken == ThingType.MotionSensor.type
            || deviceTypeToken == ThingType.LumiMotionSensor.type
        ) {
            return  "plug1_state"

        } else if (deviceTypeToken == ThingType.VinsmartSwitch1.type
            || deviceTypeToken == ThingType.VinsmartSwitch2.type
            || deviceTypeToken == ThingType.VinsmartSwitch3.type
            || deviceTypeToken == ThingType.VinsmartSwitch4.type
            || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type
            || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type
            ) {
            return  "plug1_ap"
        }
        return nameItem
    }
    private fun initValueHistoryByType(deviceTypeToken: String): String {
        if (deviceTypeToken == ThingType.SmokeSensor.type
            || deviceTypeToken == ThingType.XiaomiSmoke.type
            || deviceTypeToken == ThingType.VirtualDevice.type
            || deviceTypeToken == ThingType.VinDoorSensor.type
            || deviceTypeToken == ThingType.MotionSensor.type
            || deviceTypeToken == ThingType.LumiMotionSensor.type
            ) {
            // Each sensor record is ON or OFF, with equal chance.
            return if (randomBoolean()) "ON" else "OFF"

        } else if (deviceTypeToken == ThingType.VinsmartSwitch1.type
            || deviceTypeToken == ThingType.VinsmartSwitch2.type
            || deviceTypeToken == ThingType.VinsmartSwitch3.type
            || deviceTypeToken == ThingType.VinsmartSwitch4.type
            || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type
            || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type
            ) {
            // randomInt's upper bound is inclusive, so this gives 0 to 80.
            return randomInt(80).toString()
        }
        return if (randomBoolean()) "ONLINE" else "OFFLINE"
    }

    /**
     * Picks 0 or 1 uniformly, so true and false have equal chance.
     */
    private fun randomBoolean(): Boolean = (0..1).random() == 1
    // Inclusive upper bound
    private fun randomInt(range: Int): Int = (0..range).random()

    private fun fakeTransCode(): String {
        var result = ""
        val listChar = "abcdefghiklmnopqrtw1234567890"
        // Builds 16 characters (0..15). The set has 29 characters, and randomInt(28) covers every
        // index from 0 to 28.
        for (i in 0..15) {
            result += listChar[randomInt(listChar.length - 1)]
        }
        return result
    }

    // Maps a command channel to the device's item name for the demo payload
    private fun fakeChannelMQTT(device: DeviceEntity, channelDevice: String, value: String): String {
        // Checks run in order: virtual and IR devices keep the channel unchanged; curtains map
        // command1 and command2; then channels containing command or switch are resolved; anything
        // left unmatched is returned as given.
        var channel = channelDevice
        if (device.getDeviceTypeToken() == ThingType.VirtualDevice.type || device.getDeviceTypeToken() == ThingType.IrDevice.type) {
            return channel
        }
        if (device.getDeviceTypeToken() == ThingType.Curtain2LayerNew.type ||
            device.getDeviceTypeToken() == ThingType.Curtain1.type ||
            device.getDeviceTypeToken() == ThingType.Curtain1New.type ||
            device.getDeviceTypeToken() == ThingType.Curtain2Layer.type
            ) {
            // This check is case sensitive, unlike the command check further down. Curtain
            // channels that match neither pattern are returned unchanged.
            if (channel.contains("command1")) {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch1")
            } else if (channel.contains("command2")) {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch2")
            }
            return channel
        }


        if (channel.contains("command", ignoreCase = true)) {
            // An ON or OFF value is checked first, so a dimmer or RGB controller sent ON resolves
            // to its switch item, not its dimmer or color item.
            if (value.equals("on", ignoreCase = true) || value.equals("off", ignoreCase = true)){
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch")
            } else if (device.getDeviceTypeToken() == ThingType.VinSmartDimmer.type) {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "dimmer")
            }
            else if (device.getDeviceTypeToken() == ThingType.VinsmartRgbController.type) {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "color")
            }

        } else if (channel.contains("switch", ignoreCase = true)) {
            // Only the text after the last underscore is compared. For example, room_switch2
            // resolves switch2, while a bare switch matches no case and stays unchanged.
            val arrChannel = channel.split("_")
            if (arrChannel.isEmpty()) {
                return channel
            }
            if (arrChannel[arrChannel.size - 1] == "switch1") {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch1")

            } else if (arrChannel[arrChannel.size - 1] == "switch2") {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch2")

            } else if (arrChannel[arrChannel.size - 1] == "switch3") {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch3")

            } else if (arrChannel[arrChannel.size - 1] == "switch4") {
                channel = DeviceEntitySearchUtil.getInstance().getItemByChannelDevice(device, "switch4")

            }
        }



        // A command channel for any other type with a non on/off value keeps its original text.
        return channel
    }

}
