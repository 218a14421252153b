/*
 * Holds ssid, password, bssid, device count and broadcast as nullable raw byte arrays, each
 * defaulting to null.
 */
package com.galrelia.smarthome.service.model.others

data class SmartConfigInfo(
    var ssid: ByteArray? = null,
    var password: ByteArray? = null,
    var bssid: ByteArray? = null,
    var deviceCount: ByteArray? = null,
    var broadcast: ByteArray? = null
)
