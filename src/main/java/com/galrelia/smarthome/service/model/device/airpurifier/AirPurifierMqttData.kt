/*
 * Wraps one purifier state snapshot with its model type string and connection flags, and derives
 * display values from it: model checks, warning flags, an AQI colour and a zero-padded PM2.5
 * string. The warn value is narrowed and turned into an 8-character bit string once, at
 * construction, and the flag methods only index into that string. The model checks compare
 * thingType with ThingType constants.
 */
package com.galrelia.smarthome.service.model.device.airpurifier

import android.graphics.Color
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.save.AirPurifierSave

data class AirPurifierMqttData(
    val thingType: String,
    val type: String,
    val airPurifierInfo: AirPurifierSave,
    val isActive: Boolean,
    val isDisconnect: Boolean
) {

    /**
     * toByte keeps only the low 8 bits of warn, and masking with 0xFF below turns a negative byte
     * back into 0..255, so toBinaryString yields at most 8 digits.
     */
    private val warnByte = airPurifierInfo.warn.toByte()

    // Warning flags as an 8-character bit string, most significant bit first
    private val warnBits: String = String.format(
        "%8s",
        Integer.toBinaryString(warnByte.toInt() and 0xFF)
    ).replace(
        ' ', '0'
    )


    fun visibilityHumidify(): Boolean {
        return airPurifierInfo.pwr == 1 && thingType != ThingType.AirPurifier_BA400.type
    }

    fun checkBA400(): Boolean {
        return thingType == ThingType.AirPurifier_BA400.type
    }
    fun isPO600(): Boolean {
        return thingType == ThingType.AirPurifier_PO600.type
    }
    fun isPO800(): Boolean {
        return thingType == ThingType.AirPurifier_PO800.type
    }

    /**
     * Index 7 is the least significant bit and index 6 is the 2s bit, so warn = 5 (00000101) shows
     * a dirty filter but not out of water.
     */
    fun showDirtyFilter(): Boolean {
        val bits = warnBits
        return bits[7] == '1'
    }
    fun showOutOfWater(): Boolean {
        val bits = warnBits
        return bits[6] == '1'
    }

    /**
     * BA400 maps only codes 1, 2 and 4, and any code not listed for a model falls back to the
     * first colour.
     */
    fun showColorAQI(): Int {
        return if (checkBA400()) {
            when (airPurifierInfo.aqi) {
                0x01 -> Color.parseColor("#17AD74")
                0x02 -> Color.parseColor("#f8e500")
                0x04 -> Color.parseColor("#b70000")
                else -> Color.parseColor("#17AD74")
            }
        } else {
            when (airPurifierInfo.aqi) {
                0x01 -> Color.parseColor("#17AD74")
                0x02 -> Color.parseColor("#f8e500")
                0x04 -> Color.parseColor("#e57200")
                0x08 -> Color.parseColor("#b70000")
                0x10 -> Color.parseColor("#910cb9")
                else -> Color.parseColor("#17AD74")
            }
        }
    }

    /**
     * Truncates pm25 toward zero and left-pads it to three digits, so 7.9 gives "007" and 45 gives
     * "045".
     */
    fun convertMP25(): String {

        return if (airPurifierInfo.pm25.toInt().toString().length == 1) {
            "00" + airPurifierInfo.pm25.toInt().toString()

        } else if (airPurifierInfo.pm25.toInt().toString().length == 2) {
            "0" + airPurifierInfo.pm25.toInt().toString()
        } else {
            airPurifierInfo.pm25.toInt().toString()
        }
    }

    fun fan(): Int {
        return 4
    }

    /**
     * A disconnected device never shows the off action, even when pwr is 0.
     */
    fun showActionOff(): Boolean {

        return airPurifierInfo.pwr == 0 && !isDisconnect
    }
    fun fanLevel():Int{
        return  airPurifierInfo.spd
    }
    fun hasStrangerSmell():Boolean{
        return  airPurifierInfo.smel>=5 && isPO800()
    }
}
