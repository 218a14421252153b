package com.galrelia.smarthome.ui.device.addsmart.camera

/**
 * The Wi-Fi security the camera is told to use, as the text its onboarding config carries.
 */
enum class EncryptionType(val type: String) {
    WPA("WPA")
}
