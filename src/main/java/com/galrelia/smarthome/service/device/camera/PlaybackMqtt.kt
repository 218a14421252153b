/*
 * Holds a playback flag with optional start file, stop file and status strings.
 */
package com.galrelia.smarthome.service.device.camera

data class PlaybackMqtt(
    val isPlayBack : Boolean,
    val file_start : String? = null,
    val file_stop : String? = null,
    val status : String? = null,
)
