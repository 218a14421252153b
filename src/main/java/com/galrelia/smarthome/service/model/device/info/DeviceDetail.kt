/*
 * Holds a device's identity, manufacturing and warranty values, with every timestamp kept as a
 * string.
 */
package com.galrelia.smarthome.service.model.device.info

/**
 * Omitted arguments default to empty text, but an explicit null is still accepted.
 */
data class DeviceDetail(
    val id: String? = "",
    val created: String? = "",
    val updated: String? = "",
    val macAddress: String? = "",
    val serialNumber: String? = "",
    val manufacturedTime: String? = "",
    val manufacturer: String? = "",
    val macZigbee: String? = "",
    val modelName: String? = "",
    val sku: String? = "",
    val warrantyActiveDate: String? = "",
    val warrantyExpiryDate: String? = ""
)
