/*
 * Immutable value holding a playback flag, a status and an optional file name.
 */
package com.galrelia.smarthome.ui.device

data class MQTTPlaybackMessage(
    val isPlayback: Boolean,
    val filePlayBackStatus: FilePlayBackStatus,
    val fileName: String? = null
)
