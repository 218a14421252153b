/*
 * Holds three non-null identifiers for one device: id, serial, MAC.
 */
package com.galrelia.smarthome.service.model.device

data class DeviceValidInfo(
    val id: String,
    val serialNumber: String,
    val macAddress: String
)
