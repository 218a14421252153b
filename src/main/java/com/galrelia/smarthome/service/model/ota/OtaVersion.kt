/*
 * Carries a device's address, serial, model, vendor, hardware and firmware versions and token;
 * every field is nullable and defaults to null.
 */
package com.galrelia.smarthome.service.model.ota

data class OtaVersion(
    val macAddress: String? = null,
    val serialNumber: String? = null,
    val modelId: String? = null,
    val vendor: String? = null,
    val hardwareVersion: String? = null,
    val firmwareVersion: String? = null,
    val deviceToken: String? = null
)
