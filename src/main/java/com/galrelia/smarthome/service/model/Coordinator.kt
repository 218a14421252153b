/*
 * Maps coordinator settings for LED and vibration to parameter names.
 */
package com.galrelia.smarthome.service.model

enum class Coordinator(val param: String) {
    LedIntensity("ledIntensity"),
    Vibration("vibrationIntensity"),
    LedOn("ledRgbON"),
    LedOff("ledRgbOFF")
}
