/*
 * Serializable camera setting carrying one nullable recording string, null when unset.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class RecordingEnConfig (
    var en_recording: String? = null
): Serializable
