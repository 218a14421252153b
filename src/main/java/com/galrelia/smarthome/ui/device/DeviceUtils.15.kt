package com.galrelia.smarthome.ui.device

import android.content.Context
import android.util.Base64
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.model.user.MqttUserData
import com.galrelia.smarthome.service.model.user.RoleModel
import com.galrelia.smarthome.utils.AppUtils

object DeviceUtils {

    private fun isValidImage(url: String?): Boolean {
        // ".png" may appear anywhere in the URL, not only at its end.
        return !url.isNullOrEmpty() && !url.contains(" ") && url.contains(".png")
    }

    fun isXiaomiDevice(device: DeviceEntity?): Boolean {
        val deviceType = device?.deviceTypeToken ?: ""
        if (deviceType.isEmpty()) return false
        return deviceType == ThingType.XiaomiGeneric1.type
                || deviceType == ThingType.XiaomiGeneric2.type
                || deviceType == ThingType.XiaomiGeneric3.type
                || deviceType == ThingType.XiaomiGeneric4.type
    }

    fun isXiaomiCleanDevice(device: DeviceEntity?): Boolean {
        val deviceType = AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "uid")
        if (deviceType.isNullOrEmpty()) return false
        // This is a substring test on the gateway "uid" value, not an equality check.
        return deviceType.contains(ThingType.XiaomiCleanRobot.type)
    }

    // The role account holds Base64 of "user:password" for the MQTT login.
    fun decryptMqttAccount(listRole: List<RoleModel>?, homeToken: String): MqttUserData {
        if (listRole.isNullOrEmpty()) return MqttUserData()
        // When several roles match the home token, only the first one supplies the account.
        var listRoleEncode = listRole.filter { (it.resToken ?: "") == homeToken }.toMutableList()
        if (listRoleEncode.isEmpty()) return MqttUserData()

        var accountToken = listRoleEncode[0].account ?: ""
        if (accountToken.isEmpty()) return MqttUserData()
        else {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, and
            // nothing here catches it.
            val data = Base64.decode(accountToken, Base64.DEFAULT)
            val decodedString = String(data, Charsets.UTF_8)
            if (decodedString.isEmpty()) return MqttUserData()

            // Only the first two colon-separated fields are used, so with "u:p:x" the password
            // becomes "p". Input with no colon gives the default MqttUserData.
            val parts = decodedString.split(":")
            if (parts.size > 1) {
                val user = parts[0]
                val pass = parts[1]
                return MqttUserData(user, pass)
            }
            return MqttUserData()
        }
    }

    fun getStateBattery(process: Float): BatteryStatus {
        // Ranges share their end points and `when` takes the first match, so 20.0 gives VeryLow
        // and 20.5 gives Low. Negative values, values above 100 and NaN give Error.
        return when (process.toDouble()) {
            in 0.0..20.0 -> BatteryStatus.VeryLow
            in 20.0..40.0 -> BatteryStatus.Low
            in 40.0..60.0 -> BatteryStatus.Normal
            in 60.0..80.0 -> BatteryStatus.High
            in 80.0..100.0 -> BatteryStatus.Full
            else -> BatteryStatus.Error
        }
    }

    fun getListDeviceExecFailed(data: Map<String, String>): List<String> {
        val builder = mutableMapOf<String, String>()
        for ((key, value) in data) {
            // The match is exact and case-sensitive, so any other status, including "success",
            // counts as failed. An empty map gives an empty list.
            if (value != "SUCCESS") {
                builder[key] = value
            }
        }
        // mutableMapOf keeps insertion order, so failed keys come back in input order.
        return builder.keys.toMutableList()
    }

    fun getMessageNotifyAuto(context: Context, item: NotificationModel?): String {
        // Only a null item or null message falls back to the default text. An empty message is
        // returned as is.
        return item?.message ?: context.getString(R.string.msg_warning_default)
    }


    enum class WaterState(val code: Int) {
        Unknown(0),
        Leak(1),
        Normal(2)
    }

    enum class SmokeState(val code: Int) {
        Unknown(0),
        Fire(1),
        Normal(2)
    }

    /**
     * Codes are not in declaration order (Open is 2), so map states by `code`, not by ordinal.
     */
    enum class DoorState(val code: Int) {
        Unknown(0),
        Open(2),
        Close(1)
    }

    enum class MotionState(val code: Int) {
        Unknown(0),
        MotionDetect(1),
        NoMotion(2);
    }

    enum class IrobotState(val code: Int) {
        On(1),
        Off(2),
        Dock(3),
        Clean(4),
        Unknown(0)
    }

    enum class XiaomiCleanState(val code: Int) {
        On(1),
        Off(2),
        Dock(3),
        Unknown(0)

    }

    enum class GatewayCheckMode(val mode: Int) {
        Normal(1),
        Reconnect(2),
        Replace(3)
    }

    enum class DeviceState(val mode: String) {
        Create("1"),
        Update("2"),
        Delete("3")
    }

    enum class ROW_SIZE(val row: Int) {
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5)
    }

    enum class DeviceInfo(val mode: Int) {
        Delete(0),
        EditName(1),
        Location(2),
        ReplaceDevice(3),
        ListScene(4),
        ListAuto(5),
        Power(6),
        ActivityHistory(7),
        Manufacture(8),
        Model(9),
        Serial(10),
        FirmwareVersion(11),
        Guarantee(12),
        Config(13),
        ChangeWifi(14),
        DateProduce(15),
        DateActive(16),
        MacAddress(17),
        ConfigDisplay(18),
        ConfigAqi(19),
        TypeDevice(20),
        DeviceStatus(21),
        HardwareVersion(22),
        ModelId(23),

        ConfigCameraRecordVideo(24),
        ConfigCameraDevice(25),
        SettingScheduleWarningCamera(32),
        CameraResetDefaultConfig(33),
        HomeDevice(34),
        CameraStorageSettings(35),
    }

    /**
     * These codes fill 26–31, the gap in DeviceInfo between 25 and 32, so both enums share one
     * code space without clashes.
     */
    enum class CameraInfo(val mode: Int) {
        DeviceSettings(26),
        Snapshot(27),
        Video(28),
        RemotePlayback(29),
        Notification(30),
        WifiConfig(31),
    }

    enum class BleVersion(val version: String) {
        Version1("v1"),
        Version2("v2"),
        Version3("v3")
    }

    enum class BleNameFilter(val nameFilter: String) {
        IR("_IR_"),
        SmartPlug("_PL_"),
        Environment("_EN_"),
        AirPurifier_BA400("BA4"),
        AirPurifier_PO600("PO6"),
        AirPurifier_PO800("PO8"),
    }

    enum class DisplayDeviceType {
        All, Control, Sensor, Config, Other
    }

    enum class BatteryStatus {
        Full, High, Normal, Low, VeryLow, Error
    }
}
