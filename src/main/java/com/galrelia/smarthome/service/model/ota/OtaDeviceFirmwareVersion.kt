/*
 * Wraps one firmware version string, which defaults to empty rather than null when omitted.
 */
package com.galrelia.smarthome.service.model.ota

data class OtaDeviceFirmwareVersion (
    val firmware_version: String? = ""
)
