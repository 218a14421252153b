package com.galrelia.smarthome.service.model.others

/**
 * The Wi-Fi network a device is set up on: its name and password, kept for the next setup.
 */
data class WifiSmartInfo(val name: String?, val bssid: String?, val pw: String?)
