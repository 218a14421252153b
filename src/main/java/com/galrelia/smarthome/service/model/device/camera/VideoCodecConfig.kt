/*
 * Serializable holder for one nullable codec string, null until assigned.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class VideoCodecConfig (
    var video_codec: String? = null
): Serializable
