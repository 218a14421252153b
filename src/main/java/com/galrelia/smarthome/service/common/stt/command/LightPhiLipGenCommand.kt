/*
 * Turns a spoken lamp command into a device command string: plain "ON" or "OFF" when the command
 * map matches, otherwise a "hue,saturation,brightness" style string built from a spoken
 * brightness, colour, or both. generateCommandAi strips the device name, then uses getModeControl
 * to find which of brightness and colour were mentioned, and reads them with getBrightness and the
 * text-based getColor. Whatever was not spoken comes from the lamp's last reported state, which
 * initLampInfo reads from the record that DeviceDataSyncMqtt returns. The target colour is written
 * into the shared companion gradient, blended from black by the brightness ratio, converted to HSV
 * text by AppUtils, and its third field is replaced by the final brightness.
 */
package com.galrelia.smarthome.service.common.stt.command

import android.graphics.Color
import android.text.TextUtils
import com.galrelia.smarthome.service.common.stt.DeviceDataSyncMqtt
import com.galrelia.smarthome.service.common.stt.DeviceTrainCommand
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import kotlin.math.roundToInt

/**
 * Builds an ON / OFF or "hue,saturation,brightness" command for a lamp from a voice command.
 */
class LightPhiLipGenCommand : IGenerateCommand {
    override fun generateCommandAi(data: String?, deviceEntity: DeviceEntity?): String {
        if (data == null || deviceEntity == null) {
            return ""
        }
        var finalCmd = ""
        val strDeviceType = deviceEntity.deviceName
        // Removes the lower-cased device name only where the text contains it in exactly that
        // case; later checks lowercase the remainder themselves.
        val mDataCommand = data.replace(strDeviceType.lowercase(), "")
        if (TextUtils.isEmpty(mDataCommand)) return ""
        var mValue = ""
        // There is no break here, so when several keys of mMapCommandEn occur in the text, the
        // last one in the map's iteration order decides mValue.
        DeviceTrainCommand.mMapCommandEn.forEach { (t, u) ->
            if ((mDataCommand.lowercase().contains(t))) {
                mValue = u
            }
        }
        val mDeviceId = deviceEntity.deviceToken
        // Only the exact values "OFF" and "ON" return at once; any other mapped value, or no
        // match, falls through to brightness and colour parsing.
        if (mValue == "OFF") {
            finalCmd = "OFF"
        } else if (mValue == "ON") {
            finalCmd = "ON"
        } else {
            val device =
                DeviceDataSyncMqtt.getInstance().getDevice(mDeviceId)
            val modeControl = getModeControl(mDataCommand)
            var mValueBrightness: Int? = null
            var mValueColor: Int? = null
            // getModeControl lists "br" before "color" and each at most once, so brightness is
            // always read before colour.
            if (modeControl != null && modeControl.isNotEmpty()) {
                modeControl.forEach {
                    if (it == "br") { //brightness
                        val brightness = getBrightness(mDataCommand)
                        if (!TextUtils.isEmpty(brightness)) {
                            mValueBrightness = brightness.toInt()
                        }
                    } else if (it == "color") { //color
                        mValueColor = getColor(mDataCommand)
                    }
                }
            }
            // If the text named neither a brightness word nor a colour word, the result is an
            // empty string.
            if (mValueBrightness != null || mValueColor != null) {
                // Both were spoken, so the stored state only serves as a holder: its brightness
                // and colour are both overwritten.
                if (mValueBrightness != null && mValueColor != null) {
                    val colorEntity = initLampInfo(device, false)
                    colorEntity.brightness = mValueBrightness!!
                    colorEntity.color = mValueColor!!
                    // Index 1 of the shared companion gradient is overwritten with the target
                    // colour on every call, so the gradient runs from black to the colour being
                    // commanded.
                    mSubColors[1] = colorEntity.color
                    // Brightness in percent becomes the blend ratio. For example, 50 gives 0.5,
                    // and a red target blends to rgb(128,0,0); a brightness of 100 or more returns
                    // the target colour itself.
                    val radio = colorEntity.brightness.toFloat() / 100f
                    finalCmd = if (radio > 0) {
                        val color = getColor(
                            radio,
                            mSubColors,
                            SUBBAR_POSITIONS
                        )
                        AppUtils.convertRgbToHsv(
                            color
                        )
                    } else {
                        // A ratio of zero or below passes 100f, which the blend treats as 1 or
                        // more, so it returns the full target colour and the hue stays defined.
                        AppUtils.convertRgbToHsv(
                            getColor(
                                100f,
                                mSubColors,
                                SUBBAR_POSITIONS
                            )
                        )
                    }
                    // Keeps the first two comma-separated fields of the converted colour and puts
                    // the spoken brightness in the third. If the split gives fewer fields, the
                    // exception is swallowed and finalCmd keeps the converted string.
                    try {
                        val hsvArrs = finalCmd.split(",")
                        finalCmd = String.format(
                            "%s,%s,%d",
                            hsvArrs[0],
                            hsvArrs[1],
                            mValueBrightness
                        )
                    } catch (_: Exception) {

                    }

                } else if (mValueBrightness == null) {
                    // Only colour was spoken, so the lamp keeps its current brightness from the
                    // stored state (100 when none is stored). That brightness both dims the blend
                    // and fills the third field.
                    val colorEntity = initLampInfo(device, false)
                    colorEntity.color = mValueColor ?: 0
                    mSubColors[1] = colorEntity.color
                    val radio = colorEntity.brightness.toFloat() / 100f
                    finalCmd = if (radio > 0) {
                        val color = getColor(
                            radio,
                            mSubColors,
                            SUBBAR_POSITIONS
                        )
                        AppUtils.convertRgbToHsv(
                            color
                        )
                    } else {
                        AppUtils.convertRgbToHsv(
                            getColor(
                                100f,
                                mSubColors,
                                SUBBAR_POSITIONS
                            )
                        )
                    }
                    try {
                        val hsvArrs = finalCmd.split(",")
                        finalCmd = String.format(
                            "%s,%s,%d",
                            hsvArrs[0],
                            hsvArrs[1],
                            colorEntity.brightness
                        )
                    } catch (_: Exception) {
                    }
                } else {
                    // Only brightness was spoken. Passing true makes initLampInfo return the
                    // stored hue and saturation at full value, so the blend starts from the
                    // undimmed colour and the spoken brightness sets the level.
                    val colorEntity = initLampInfo(device, true)
                    mSubColors[1] = colorEntity.color
                    colorEntity.brightness = mValueBrightness ?: 0
                    val radio = colorEntity.brightness.toFloat() / 100f
                    finalCmd = if (radio > 0) {
                        val color = getColor(
                            radio,
                            mSubColors,
                            SUBBAR_POSITIONS
                        )
                        AppUtils.convertRgbToHsv(
                            color
                        )
                    } else {
                        AppUtils.convertRgbToHsv(
                            getColor(
                                100f,
                                mSubColors,
                                SUBBAR_POSITIONS
                            )
                        )
                    }
                    try {
                        val hsvArrs = finalCmd.split(",")
                        // Does the same third-field replacement as the other branches, built by
                        // string concatenation.
                        finalCmd = "" + hsvArrs[0] + "," + hsvArrs[1] + ",${colorEntity.brightness}"
                    } catch (_: Exception) {
                    }
                }
            } else {
                return ""
            }
        }
        LogUtils.e("HUNG___ $finalCmd")
        return finalCmd //NOSONAR
    }

    /**
     * Init lamp info
     * @param mDeviceInfo MqttMsgInfo
     * @param needResetBright Boolean
     * @return MsgLampColor
     */
    private fun initLampInfo(
        mDeviceInfo: MqttMsgInfo?,
        needResetBright: Boolean
    ): MsgLampColor {
        // valuesHash holds the device's reported key/value state; with a null device it stays null
        // and the result falls back to white.
        val mHashValue = mDeviceInfo?.valuesHash
        var mColor = AppUtils.getValueFromKey(
            mHashValue,
            "itemState"
        ) ?: ""
        // A key containing "_color" overrides "itemState"; with several such keys, the last one in
        // the set's iteration order wins.
        val keys: MutableSet<String> = mHashValue?.keys ?: HashSet()
        for (key in keys) {
            if (key.contains("_color")) {
                mColor = AppUtils.getValueFromKey(
                    mHashValue,
                    key
                ) ?: ""
            }
        }
        val mLampColor = MsgLampColor(0, false)
        try {
            // Three characters or fewer, such as an empty value or a bare on/off state, cannot
            // hold an h,s,v triple, so white at brightness 100 is used.
            if (mColor.length <= 3) {
                mLampColor.setActive(true)
                mLampColor.brightness = 100
                mLampColor.color = Color.WHITE
            } else {
                mLampColor.setActive(true)
                // Expects "h,s,v" with hue in degrees and saturation and value in percent. For
                // example, "240,50,80" gives hue 240, saturation 0.5, value 0.8 and brightness 80;
                // with needResetBright the value becomes 1 and the brightness 100.
                val hsvs = mColor.split(",").toTypedArray()
                try {
                    val bright = hsvs[2].toFloat().roundToInt()
                    val hsv = FloatArray(
                        3
                    )
                    hsv[0] = hsvs[0].toFloat()
                    hsv[1] = hsvs[1].toFloat() / 100f
                    hsv[2] = if (needResetBright) 1f else hsvs[2].toFloat() / 100f
                    mLampColor.color = Color.HSVToColor(
                        hsv
                    )
                    mLampColor.brightness = if (needResetBright) 100 else bright
                } catch (_: Exception) {
                    // A missing field or a non-numeric part lands here and gives white at
                    // brightness 100, the same as having no stored colour.
                    mLampColor.setActive(true)
                    mLampColor.brightness = 100
                    mLampColor.color = Color.WHITE
                }
            }
        } catch (_: Exception) {
            mLampColor.setActive(true)
            mLampColor.brightness = 100
            mLampColor.color = Color.WHITE
        }
        return mLampColor
    }

    /**
     * Xác định command nhận được có liên quan đến brightness hay colorvalue
     * @param data String
     */
    private fun getModeControl(
        data: String?
    ): List<String>? {
        if (data == null) return null
        val mList: MutableList<String> = ArrayList()
        // Any key of mMapValueCurtain contained in the text marks a brightness request; the loop
        // stops at the first hit, so "br" is added once.
        for ((key) in DeviceTrainCommand.mMapValueCurtain) {
            if ((data.lowercase().contains(key))) {
                mList.add("br")
                break
            }
        }
        // In the same way, any key of mMapLightColor marks a colour request.
        for ((key) in DeviceTrainCommand.mMapLightColor) {
            if ((data.lowercase().contains(key))) {
                mList.add("color")
                break
            }
        }
        // Returns an empty list, not null, when nothing matches, so the caller's isNotEmpty check
        // rejects it.
        return mList
    }

    /*
        * Lấy giá tri theo phần trăm của device
        * @param data String
        * @return String
        */
    private fun getBrightness(data: String): String {
        // Strips percent signs and the word "percent", so "30%" and "30 percent" both leave the
        // bare number.
        val mPercent = data.replace("%", "").replace(
            "percent",
            ""
        )
        var mValue = mPercent.trim().trim()
        val listData: List<String> =
            mValue.split(" ")
        // Only the last word is considered; for example, "set to 30" yields "30".
        if (listData.size > 1) {
            mValue = listData[listData.size - 1]
        }
        // The token matches when it equals either a key or a value of mMapValueCurtain, and the
        // map's value is returned, so a spoken key is turned into its stored value.
        DeviceTrainCommand.mMapValueCurtain.forEach { (t, u) ->
            if ((mValue.lowercase() == t || mValue.lowercase() == u)) {
                return u
            }
        }
        // No match falls back to "50", so a detected brightness request always yields a value.
        return "50"
    }

    /**
     * Màu thuần theo master & sub
     */
    companion object {
        /**
         * Two-stop gradient shared by every instance: index 0 stays black, and index 1 is replaced
         * with the target colour before each blend.
         */
        private val mSubColors = intArrayOf(
            Color.BLACK,
            Color.RED
        )
        /**
         * Stops at 0 and 1 pair with mSubColors, so the blend position equals the brightness
         * fraction.
         */
        private val SUBBAR_POSITIONS = floatArrayOf(0f, 1f)
    }

    /**
     * Lấy màu theo DeviceTrainCommand.mMapLightColor
     * @param data String
     * @return Int
     */
    private fun getColor(data: String): Int {
        // The first key of mMapLightColor found in the text wins; its value is a colour integer
        // stored as text and parsed with toInt.
        DeviceTrainCommand.mMapLightColor.forEach { (t, u) ->
            if ((data.lowercase().contains(t))) {
                return u.toInt()
            }
        }
        // White is used when no colour word is found.
        return Color.WHITE
    }

    /***
     * Lay mau theo 2 mau cho truoc radio
     * radio - be hon hoac bang 1
     * colors - chi ra 1 mang chua nhieu
     * mau
     * positions - chi ra 1 mang mau pha tron
     * tuong ung voi mang color,
     *
     * @param radio
     * @param colorArr
     * @param positionArr
     * @return
     */
    fun getColor(radio: Float, colorArr: IntArray, positionArr: FloatArray): Int {
        // Ratios of 1 or more, including the 100f used for zero brightness, return the last colour
        // directly.
        if (radio >= 1) {
            return colorArr[colorArr.size - 1]
        }
        val count = positionArr.size
        var i = 0
        while (i < count) {
            // Finds the first stop at or above the ratio. At or below the first stop, the first
            // colour is returned; otherwise the two neighbouring colours are blended by the
            // ratio's position between their stops.
            if (radio <= positionArr[i]) {
                if (i == 0) {
                    return colorArr[0]
                } else {
                    return getColorFrom(
                        colorArr[i - 1], colorArr[i],
                        getAreaRadio(radio, positionArr[i - 1], positionArr[i])
                    )
                }
            }
            i++
        }
        // Reached only when the ratio lies above every stop.
        return Color.WHITE
    }
    
    /***
     * Lay mau theo 2 mau mang truoc
     * colorFrom,
     * colorTo,
     * radio - be hon hoac bang 1
     *
     * @param colorFrom
     * @param colorTo
     * @param radio
     * @return
     */
    private fun getColorFrom(colorFrom: Int, colorTo: Int, radio: Float): Int {
        val redStart: Int = Color.red(colorFrom)
        val blueStart: Int = Color.blue(colorFrom)
        val greenStart: Int = Color.green(colorFrom)
        
        val redEnd: Int = Color.red(colorTo)
        val blueEnd: Int = Color.blue(colorTo)
        val greenEnd: Int = Color.green(colorTo)
        
        // Each channel moves linearly from start to end, and adding 0.5 rounds before truncation;
        // for example, red 0→255 at 0.5 gives 128. Alpha is forced to 255.
        val red = (redStart + (radio * (redEnd - redStart) + 0.5)).toInt()
        val green = (greenStart + (radio * (greenEnd - greenStart) + 0.5)).toInt()
        val blue = (blueStart + (radio * (blueEnd - blueStart) + 0.5)).toInt()
        
        return Color.argb(255, red, green, blue)
    }
    /**
     * Lay phan tram trong khoang mot khoang
     * radio + be hon hoac bang 1
     * start + be hon hoac bang 1
     * end + be hon hoac bang 1
     *
     * @param radio
     * @param starRadio
     * @param endRadio
     * @return
     */
    private fun getAreaRadio(radio: Float, starRadio: Float, endRadio: Float): Float {
        // Normalises the ratio into the segment; for example, 0.25 between stops 0 and 0.5 gives
        // 0.5.
        return (radio - starRadio) / (endRadio - starRadio)
    }
}
