/*
 * Holds firmware, hardware and model identifiers as required non-null strings in a Serializable
 * record.
 */
package com.galrelia.smarthome.service.model.device.info

import java.io.Serializable

data class DeviceProperties(
    val firmwareVersion: String,
    val hardwareVersion: String,
    val modelId: String,
): Serializable
