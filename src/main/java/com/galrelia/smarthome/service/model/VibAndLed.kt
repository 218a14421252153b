/*
 * Pairs each vibration or LED option with its display or command text.
 */
package com.galrelia.smarthome.service.model

enum class VibAndLed(@get:JvmName("value") val value:String){
    Led("LED"),
    Vib("VIB"),
    LedOn("LED ON"),
    LedOff("LED OFF");
    /**
     * This exists beside the value() getter that JvmName renamed, so the two don't clash.
     */
    fun getValue() = value
}
