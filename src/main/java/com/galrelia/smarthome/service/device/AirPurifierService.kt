/*
 * Holds the command keys and value strings used to drive an air purifier, and decides whether a
 * reported value counts as active. Keys such as fan, lock, mute or sleep pair with the value
 * constants listed right after each of them.
 */
package com.galrelia.smarthome.service.device

class AirPurifierService : BaseService() {
    companion object {
        const val uv = "uv"
        const val fan_auto_off = "auto_off"
        /*
        * Turn on User Lock (2) - 1
          Turn off User Lock (2) - 0 */
        const val lock = "lock"
        const val LOCK_ON = "1"
        const val LOCK_OFF = "0"

        const val fan = "fan"
        const val fan_auto = "64"
        const val fan0 = "1"
        const val fan1 = "2"
        const val fan2 = "4"
        const val fan3 = "8"
        const val fan4 = "16"
        const val temp = "temp"
        const val TEMP_ON = "1"
        const val TEMP_OFF = "0"
        const val anion = "anion"
        const val ANION_ON = "1"
        const val ANION_OFF = "0"

        const val mute = "mute"
        const val MUTE_ON = "1"
        const val MUTE_OFF = "0"

        const val sleep = "sleep"
        const val SLEEP_ON = "1"
        /**
         * Unlike the other off values here, sleep off is "2", not "0".
         */
        const val SLEEP_OFF = "2"

        const val mode = "mode"
        const val MANUAL = "MANUAL"
        const val UV_ON = "1"
        const val UV_OFF = "0"

        const val SPEED_UP = "up"
        const val SPEED_DOWN = "down"
    }

    /**
     * Case-sensitive substring test: null or empty gives false, "FAN_OFF" gives false, and text
     * without "OFF", such as "ON", gives true.
     */
    override fun isActive(value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        return !value.contains("OFF")
    }
}
