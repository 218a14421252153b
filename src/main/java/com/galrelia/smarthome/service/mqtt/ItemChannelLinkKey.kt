/*
 * Groups string keys in a companion object; since const values are inlined where they are used,
 * changing one means recompiling the code that uses it.
 */
package com.galrelia.smarthome.service.mqtt

class ItemChannelLinkKey {
    companion object {
        
        const val CHANNEL_PWR = "pwr"
        const val CHANNEL_MODE = "mode"
        const val CHANNEL_TEMP = "temp" // temp
        const val CHANNEL_SPD = "spd"
        const val CHANNEL_TIME = "time"
        const val CHANNEL_TIMER = "timer"
        const val CHANNEL_WARN = "warn"
        const val CHANNEL_UV = "uv"
        const val CHANNEL_AQI = "aqi"
        const val CHANNEL_LUX = "lux"
        const val CHANNEL_LOCK = "lock"
        const val CHANNEL_PM25 = "pm25"
        const val CHANNEL_MUTE = "mute"
        const val CHANNEL_HUMI = "humi"
        const val CHANNEL_HUMIER = "humier"
        const val CHANNEL_ANION = "anion"
        const val CHANNEL_SMEL = "smel"
        /**
         * CHANNEL_CONFIG and CONFIG both hold "config", so either name matches the same key.
         */
        const val CHANNEL_CONFIG = "config"
        
        const val VACUUM = "vacuum"
        
        const val COMMAND = "command"
        const val CONFIG = "config"
        const val SWITCH = "switch"
        const val POWER = "power"
        const val DATA = "data"
        const val LIGHTLEVEL = "lightlevel"
        /**
         * The value "cmd" differs from COMMAND's "command", so these are two distinct keys.
         */
        const val COMMAND_ROBOT = "cmd"
        
        /**
         * Unlike the other keys here, these two values contain a "#" between two words.
         */
        const val COMMAND_XIAOMI_CLEAN_ROBOT = "actions#commands"
        const val POWER_XIAOMI_CLEAN_ROBOT = "actions#power"
        
        const val DUST_LEVEL = "dustLevel"
        
    }
}
