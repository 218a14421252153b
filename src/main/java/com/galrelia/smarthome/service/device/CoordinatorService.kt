/*
 * Builds text command lists for LED colour, level, intensity, vibration and period settings, and
 * sends a single device command through the REST API. generateCommandCoordinator and
 * generateCommandSwitch share the private get* helpers. Each helper turns a nullable input into a
 * command string or list, falling back to built-in defaults. A HashMap<TypeLedConfig, Boolean>
 * then picks which results go into the output, in a fixed order. doSendCmdViaApi packs tokens read
 * from AppTokenManager and one command into a CommandSiteWhere, posts it through ApiCallListener
 * and reports the outcome to an ICommandListener. The companion object reads saved settings back
 * out of string maps, and checkTimeSum24Hour validates a proposed period window.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandCoordinatorService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ConfigLedType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.VibAndLed
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference

class CoordinatorService : BaseService(), ICommandCoordinatorService {

    /**
     * Flags that select which commands the generate methods emit; a flag that is absent or false
     * leaves its command out.
     */
    enum class TypeLedConfig {
        ColorOn, ColorOff, Vib, Time, LedLevel, LedIntensity
    }

    /**
     * Does nothing; only the overload that takes a listener and commandType sends a request.
     */
    override fun doSendCmdViaApi(
        activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?,
    ) {
        // Not Support
    }

    override fun doSendCmdViaApi(
        activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?,
        listener: ICommandListener?,
        commandType: String
    ) {
        // The request is built only while the activity is still alive; if the reference is null,
        // nothing is sent and the listener is never called.
        val weakRef = WeakReference(activity)
        weakRef.get()?.let { ac ->
            try {
                val accessToken = AppTokenManager.getInstance().getAccessToken(ac)
                val customerToken = AppTokenManager.getInstance().getCustomerToken(ac)
                val deviceToken = deviceEntity?.deviceToken ?: ""
                val typeToken = deviceEntity?.deviceTypeToken ?: ""
                // Only the exact string "refresh" counts as a refresh. It changes both the command
                // token and whether the stored "firebase" preference is sent.
                val isRefresh = commandType == "refresh"

                // A refresh uses the literal token "refresh". Any other command type looks its
                // token up from the device's channel-link map via getCommandToken.
                val commandToken =
                    if (isRefresh) "refresh" else getCommandToken(
                        deviceEntity?.itemChannelLinkHashMap,
                        channelLink
                    )

                val homeToken = AppTokenManager.getInstance().getHomeToken(ac) ?: ""
                var gatewayPw = AppTokenManager.getInstance().getGatewayPw(ac) ?: ""
                // Without a stored gateway password, a smart plug is addressed with its own device token
                var isGatewayPwEmpty = true
                if (gatewayPw.isEmpty()) {
                    // isGatewayPwEmpty stays true even when a smart plug's device token is put in
                    // place of the password, so the request still reports that no stored password
                    // was found.
                    gatewayPw = if (typeToken == ThingType.SmartPlug.getType()) deviceToken else ""
                } else {
                    isGatewayPwEmpty = false
                }

                // The CommandValues part repeats channelLink, command and deviceToken. The
                // Firebase value is filled only for refresh and is null otherwise.
                val mode = CommandSiteWhere(
                    homeToken,
                    commandToken, CommandValues(
                        channelLink,
                        command,
                        deviceToken
                    ), customerToken,
                    deviceToken,
                    typeToken,
                    gatewayPw,
                    if (isRefresh) PreferencesUtiles.getSpString(
                        ac,
                        "firebase",
                        ""
                    ) else null,
                    isGatewayPwEmpty
                )

                // The device token also goes in the request path here. Unlike the body, it is
                // passed unmodified and may be null when deviceEntity is null.
                ApiCallListener.callApi(
                    activity,
                    ApiUtils.getModeService()
                        .executeDevice(accessToken, deviceEntity?.deviceToken, mode),
                    API_NAME_EXECUTE_DEVICE_SW,
                    object : ApiResponseListener<BaseResponse<Any>> {
                        override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                            // Any parsed success response counts as sent; the BaseResponse content
                            // is not inspected.
                            listener?.onSendSuccess()
                        }

                        // Both failure and error map to onSendFailed, so the listener cannot tell
                        // them apart.
                        override fun failure(strApiName: String?, message: String?) {
                            listener?.onSendFailed()
                        }

                        // A token refresh by itself triggers no listener callback.
                        override fun refreshTokenCompleted(strApiName: String?) {}

                        override fun error(strApiName: String?, error: String?) {
                            listener?.onSendFailed()
                        }
                    }
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns null only for a null or empty flag map. Otherwise it returns a list, which may be
     * empty if every flag is false. Commands are added in this order: LED ON, LED OFF, vibration,
     * period, the level entries, then the intensity entries. Example: flags {Vib=true,
     * LedLevel=true} with null lists and a null vib give [Vib value + " 255", "LED LEVEL 0 255",
     * "LED LEVEL 1 128", "LED LEVEL 2 10"].
     */
    override fun generateCommandCoordinator(
        listLedLevel: List<Int>?,
        listLedIntensity: List<Int>?,
        listPeriod: List<Int>?,
        vib: Int?,
        persit: Int?,
        ledOn: String?,
        ledOff: String?,
        hashMap: HashMap<TypeLedConfig, Boolean>?
    ): MutableList<String>? {
        if (hashMap.isNullOrEmpty()) {
            return null
        }
        // Every helper runs before the flags are checked, so defaults and translations are
        // computed even for commands that are then left out.
        val commandLedLevel = getCommandLedLevel(listLedLevel)
        val commandLedIntensity = getCommandLedIntensity(listLedIntensity)
        val commandPeriod = getCommandPeriod(listPeriod)
        val commandVib = getVib(vib)
        getPersit(persit)
        val commandLedOn = getLedOn(ledOn)
        val commandLedOff = getLedOff(ledOff)
        val listCommand = mutableListOf<String>()
        if (hashMap[TypeLedConfig.ColorOn] == true) {
            listCommand.add(commandLedOn)
        }
        if (hashMap[TypeLedConfig.ColorOff] == true) {
            listCommand.add(commandLedOff)
        }

        if (hashMap[TypeLedConfig.Vib] == true) {
            listCommand.add(commandVib)
        }
        if (hashMap[TypeLedConfig.Time] == true) {
            listCommand.add(commandPeriod)
        }

        if (hashMap[TypeLedConfig.LedLevel] == true) {
            listCommand.addAll(commandLedLevel)
        }
        if (hashMap[TypeLedConfig.LedIntensity] == true) {
            listCommand.addAll(commandLedIntensity)
        }

        LogUtils.d("Coordinator Service: $listCommand")

        return listCommand
    }

    /**
     * Same flow as generateCommandCoordinator but with no LED ON or LED OFF step: ColorOn and
     * ColorOff flags are ignored. A map containing only those flags yields an empty list, not
     * null.
     */
    override fun generateCommandSwitch(
        listLedLevel: List<Int>?,
        listLedIntensity: List<Int>?,
        listPeriod: List<Int>?,
        vib: Int?,
        persit: Int?,
        hashMap: HashMap<TypeLedConfig, Boolean>?
    ): MutableList<String>? {
        if (hashMap.isNullOrEmpty()) {
            return null
        }
        val commandLedLevel = getCommandLedLevel(listLedLevel)
        val commandLedIntensity = getCommandLedIntensity(listLedIntensity)
        val commandPeriod = getCommandPeriod(listPeriod)
        val commandVib = getVib(vib)
        getPersit(persit)
        val listCommand = mutableListOf<String>()


        if (hashMap[TypeLedConfig.Vib] == true) {
            listCommand.add(commandVib)
        }
        if (hashMap[TypeLedConfig.Time] == true) {
            listCommand.add(commandPeriod)
        }

        if (hashMap[TypeLedConfig.LedLevel] == true) {
            listCommand.addAll(commandLedLevel)
        }
        if (hashMap[TypeLedConfig.LedIntensity] == true) {
            listCommand.addAll(commandLedIntensity)
        }

        LogUtils.d("Switch Coordinator Service: $listCommand")
        return listCommand
    }

    /**
     * A null or empty list gives three fixed default levels. Otherwise the list is reversed before
     * numbering, so input [a, b, c] becomes "LED LEVEL 0 t(c)", "LED LEVEL 1 t(b)", "LED LEVEL 2
     * t(a)", where t is DeviceUtils.translateSlideLed. The number of commands equals the list
     * size.
     */
    private fun getCommandLedLevel(list: List<Int>?): MutableList<String> {
        val listCommand = mutableListOf<String>()
        if (list == null || list.isEmpty()) {
            listCommand.add("LED LEVEL 0 255")
            listCommand.add("LED LEVEL 1 128")
            listCommand.add("LED LEVEL 2 10")
        } else {
            try {
                val newList = list.reversed()
                for (index in newList.indices) {
                    listCommand.add("LED LEVEL $index ".plus(DeviceUtils.translateSlideLed(newList[index])))
                }
            } catch (e: IndexOutOfBoundsException) {
            }
        }
        return listCommand
    }

    /**
     * Unlike levels, intensities are not reversed, and the translated value comes before the
     * index. Input [a, b] gives "LED INTENSITY t(a) 0" and "LED INTENSITY t(b) 1". Null or empty
     * input gives three defaults.
     */
    private fun getCommandLedIntensity(list: List<Int>?): MutableList<String> {
        val listCommand = mutableListOf<String>()
        if (list == null || list.isEmpty()) {
            listCommand.add("LED INTENSITY 255 ".plus(0))
            listCommand.add("LED INTENSITY 128 ".plus(1))
            listCommand.add("LED INTENSITY 51 ".plus(2))
        } else {
            try {
                for (index in list.indices) {
                    listCommand.add("LED INTENSITY ".plus(DeviceUtils.translateSlideLed(list[index])).plus(" ").plus(index))
                }
            } catch (e: IndexOutOfBoundsException) {
            }
        }
        return listCommand
    }

    /**
     * Reads only indices 0, 2 and 4 and multiplies each by 4. For example, [6, 18, 18, 22, 22, 6]
     * gives "PERIOD 24 72 88". A non-empty list with fewer than five entries throws
     * IndexOutOfBoundsException, which falls back to the default string.
     */
    private fun getCommandPeriod(list: List<Int>?): String {
        var command = "PERIOD 24 72 84"
        if (!list.isNullOrEmpty()) {
            try {
                command = "PERIOD ".plus(list[0] * 4).plus(" ").plus(list[2] * 4).plus(" ")
                    .plus(list[4] * 4)
            } catch (e: IndexOutOfBoundsException) {
                command = "PERIOD 24 72 84"
            }
        }
        return command
    }

    /**
     * Prefixes the value from VibAndLed.Vib. A null vib gives a fixed 255; any other value goes
     * through DeviceUtils.translateSlideLed first.
     */
    private fun getVib(vib: Int?): String {
        return if (vib == null) {
            VibAndLed.Vib.getValue().plus(" 255")
        } else {
            VibAndLed.Vib.getValue().plus(" ").plus(DeviceUtils.translateSlideLed(vib))
        }
    }

    /**
     * A null persit gives "PERSIT 1"; any other value, including 0, is written as given.
     */
    private fun getPersit(persit: Int?): String {
        return if (persit == null) "PERSIT 1" else {
            "PERSIT $persit"
        }
    }

    /**
     * ledOn is appended verbatim, so it must already be space-separated; the companion getLedOn
     * produces that form by turning commas into spaces.
     */
    private fun getLedOn(ledOn: String?): String {
        return if (ledOn.isNullOrEmpty()) "LED ON 240 100 100"
        else "LED ON $ledOn"
    }

    /**
     * Same rule as getLedOn: null or empty gives the default triple, otherwise the text is
     * appended as is.
     */
    private fun getLedOff(ledOff: String?): String {
        return if (ledOff.isNullOrEmpty()) "LED OFF 0 100 100"
        else "LED OFF $ledOff"
    }


    companion object {
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
        /**
         * These values equal the literal defaults in the helpers above, which write the numbers
         * out directly instead of reading these constants.
         */
        private const val DAY_LED = 255
        private const val DAY_TIME = 24
        private const val EVENING_LED = 128
        private const val EVENING_TIME = 72
        private const val HIGH_LED = 255
        private const val LED_OFF = "0 100 100"
        private const val LED_ON = "240 100 100"
        private const val LOW_LED = 10
        private const val MED_LED = 128
        private const val NIGHT_LED = 51
        private const val NIGHT_TIME = 84
        private const val PERSIT = 1
        private const val VIB_DEFAULT = 255

        /**
         * Keys of the settings maps read by the named getters below.
         */
        const val LED_ON_KEY = "LED_ON"
        const val LED_OFF_KEY = "LED_OFF"
        const val LED_LEVEL_0_KEY = "LED_LEVEL_0"
        const val LED_LEVEL_1_KEY = "LED_LEVEL_1"
        const val LED_LEVEL_2_KEY = "LED_LEVEL_2"
        const val LED_INTENSITY_0_KEY = "LED_INTENSITY_0"
        const val LED_INTENSITY_1_KEY = "LED_INTENSITY_1"
        const val LED_INTENSITY_2_KEY = "LED_INTENSITY_2"
        const val VIB_KEY = "VIB"
        const val PERIOD_KEY = "PERIOD"

        /**
         * Numeric-string keys of the switch settings maps read by the S-suffixed getters below.
         */
        const val VIB_SWITCH = "65280"
        const val PERSIT_SWITCH = "65281"
        const val LED_INS_SWITCH_0 = "65282"
        const val PERIOD_DAY_SWITCH = "65285"
        const val PERIOD_EVENING_SWITCH = "65286"
        const val PERIOD_NIGHT_SWITCH = "65287"
        const val LED_INS_SWITCH_1 = "65288"
        const val LED_INS_SWITCH_2 = "65289"
        const val LED_LEVEL_SWITCH_0 = "65290"
        const val LED_LEVEL_SWITCH_1 = "65291"
        const val LED_LEVEL_SWITCH_2 = "65292"

        /**
         * Returns null when the map is null, empty or lacks the key. A present value is parsed
         * with toInt, so any non-numeric text throws NumberFormatException. Each Int getter below
         * follows this same rule with its own key.
         */
        fun getLedLevel0(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_0_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_0_KEY).toInt()
            }
            return null
        }

        fun getLedLevel1(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_1_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_1_KEY).toInt()
            }
            return null
        }

        fun getLedLevel2(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_2_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_2_KEY).toInt()
            }
            return null
        }

        fun getLedIntensity0(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INTENSITY_0_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INTENSITY_0_KEY).toInt()
            }
            return null
        }

        fun getLedIntensity1(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INTENSITY_1_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INTENSITY_1_KEY).toInt()
            }
            return null
        }

        fun getLedIntensity2(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INTENSITY_2_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INTENSITY_2_KEY).toInt()
            }
            return null
        }

        fun getVib(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(VIB_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, VIB_KEY).toInt()
            }
            return null
        }

        fun getLedOn(hashMap: HashMap<String, String>?): String? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_ON_KEY)
            ) {
                // Commas become spaces, so a stored "240,100,100" reads back as "240 100 100", the
                // form getLedOn and getLedOff append.
                return AppUtils.getValueFromKey(hashMap, LED_ON_KEY).replace(",", " ")
            }
            return null
        }

        fun getLedOff(hashMap: HashMap<String, String>?): String? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_OFF_KEY)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_OFF_KEY).replace(",", " ")
            }
            return null
        }

        fun getPeriod(hashMap: HashMap<String, String>?): String? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(PERIOD_KEY)
            ) {
                // Converts commas the same way as getLedOn, but the result is text;
                // getCommandPeriod works from an Int list instead.
                return AppUtils.getValueFromKey(hashMap, PERIOD_KEY).replace(",", " ")
            }
            return null
        }

        // Switch
        fun getLedLevelS0(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_SWITCH_0)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_SWITCH_0).toInt()
            }
            return null
        }

        fun getLedLevelS1(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_SWITCH_1)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_SWITCH_1).toInt()
            }
            return null
        }

        fun getLedLevelS2(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_LEVEL_SWITCH_2)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_LEVEL_SWITCH_2).toInt()
            }
            return null
        }

        fun getLedIntensityS0(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INS_SWITCH_0)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INS_SWITCH_0).toInt()
            }
            return null
        }

        fun getLedIntensityS1(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INS_SWITCH_1)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INS_SWITCH_1).toInt()
            }
            return null
        }

        fun getLedIntensityS2(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(LED_INS_SWITCH_2)
            ) {
                return AppUtils.getValueFromKey(hashMap, LED_INS_SWITCH_2).toInt()
            }
            return null
        }

        fun getVibS(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(VIB_SWITCH)
            ) {
                return AppUtils.getValueFromKey(hashMap, VIB_SWITCH).toInt()
            }
            return null
        }

        fun getDayTimeS(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(PERIOD_DAY_SWITCH)
            ) {
                return AppUtils.getValueFromKey(hashMap, PERIOD_DAY_SWITCH).toInt()
            }
            return null
        }

        fun getEveningTimeS(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(PERIOD_EVENING_SWITCH)
            ) {
                return AppUtils.getValueFromKey(hashMap, PERIOD_EVENING_SWITCH).toInt()
            }
            return null
        }

        fun getNightTimeS(hashMap: HashMap<String, String>?): Int? {
            if (!hashMap.isNullOrEmpty()
                && hashMap.containsKey(PERIOD_NIGHT_SWITCH)
            ) {
                return AppUtils.getValueFromKey(hashMap, PERIOD_NIGHT_SWITCH).toInt()
            }
            return null
        }

        /**
         * list holds six hour values: indices 0 and 1 for day, 2 and 3 for evening, 4 and 5 for
         * night. mode replaces one window, and its end also becomes the next window's start, at
         * index 2, 4 or 0. The check then adds the three wrapped spans
         * start[0]→start[2]→start[4]→start[0]. An unknown mode changes nothing, and Night mode
         * needs at least six entries.
         */
        fun checkTimeSum24Hour(
            mode: String,
            time1: Int,
            time2: Int,
            list: ArrayList<Int>
        ): Boolean {
            // A window that starts and ends at the same hour is rejected before any span is
            // computed.
            if(time1 == time2) return false

            // Works on a copy so the caller's list is not changed by the trial values.
            var tempList = ArrayList<Int>(list)
            if(mode == ConfigLedType.Day.getValue()){
                tempList[0] = time1
                tempList[1] = time2
                // Writing time2 into both indices 1 and 2 makes the day's end the evening's start.
                tempList[2] = time2
            }else if(mode == ConfigLedType.Evening.getValue()){
                tempList[2] = time1
                tempList[3] = time2
                tempList[4] = time2
            }else if(mode == ConfigLedType.Night.getValue()){
                tempList[4] = time1
                tempList[5] = time2
                // The night's end wraps to index 0 and becomes the next day's start.
                tempList[0] = time2
            }
            // Time1
            val firstSpan = if (tempList[0] > tempList[2]) {
                (24 - tempList[0]) + (tempList[2])
            } else {
                (tempList[2]) - (tempList[0])
            }
            println("Time1: $firstSpan")
            // Time2
            val secondSpan = if (tempList[2] > tempList[4]) {
                (24 - tempList[2]) + (tempList[4])
            } else {
                (tempList[4]) - (tempList[2])
            }
            println("Time2: $secondSpan")
            // Time3
            val thirdSpan = if (tempList[4] > tempList[0]) {
                (24 - tempList[4]) + (tempList[0])
            } else {
                (tempList[0]) - (tempList[4])
            }
            println("Time3: $thirdSpan")
            // Cyclically ordered starts always sum to exactly 24. For example, with starts 6, 18
            // and 22 the spans are 12 + 4 + 8 = 24, giving true. Out of order, with Day set to
            // 6→23 while night starts at 22, the spans are 17 + 23 + 8 = 48, giving false.
            return (firstSpan + secondSpan + thirdSpan <= 24)
        }
    }
}
