/*
 * Holds metadata key strings as constants whose names use lower camel case, while several values
 * use other spellings.
 */
package com.galrelia.smarthome.service.mqtt

class MetadataKey {
    companion object {
        const val eco = "eco"
        const val mode = "mode"
        const val sleep = "sleep"
        const val display = "display"
        const val sleepCurve = "sleepCurve"
        /**
         * The value uses snake case ("sw_ud"), unlike the property name swUd.
         */
        const val swUd = "sw_ud"
        const val swLr = "sw_lr"
        const val health = "health"
        const val mildew = "mildew"
        const val iclean = "iclean"
        const val fMode = "f_mode"
        const val timeOn = "time_on"
        const val timeOff = "time_off"
        const val status = "status"
        const val subStatus = "subStatus"
        /**
         * The value is all lowercase ("subvalue"), while subStatus keeps its capital S.
         */
        const val subValue = "subvalue"
        const val tempCf = "temp_cf"
        const val temp = "temp"
        const val eventType = "eventType"
        const val itemState = "itemState"
        
        /**
         * The value is "_config", with a leading underscore, and does not match the property name.
         */
        const val emberConfig = "_config"
        const val power = "power"
    }
}
