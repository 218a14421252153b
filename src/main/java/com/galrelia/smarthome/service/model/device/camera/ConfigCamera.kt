/*
 * Groups a camera's connection values, kept as nullable strings, with its nested per-feature
 * settings objects into one immutable value that can be passed through Java serialization.
 */
package com.galrelia.smarthome.service.model.device.camera

import com.galrelia.smarthome.service.device.camera.LineConfig
import java.io.Serializable

/**
 * Every property defaults to null, so an instance can carry any subset; as a data class, its
 * equality and copy() cover all properties.
 */
data class ConfigCamera(
    val webrtc_sig_server_ip: String? = null,
    val webrtc_sig_server_port: String? = null,
    val cloud_ip: String? = null,
    val webrtc_roomid: String? = null,
    val magic_number: String? = null,
    val cloud_port: String? = null,
    val signature: String? = null,

    val lineConfig: LineConfig? = null,
    val motionConfig: MotionConfig? = null,
    val videoCodecConfig: VideoCodecConfig? = null,
    val bitrateConfig: BitrateConfig? = null,
    val imageQualityConfig: ImageQualityConfig? = null,
    val upgradeScheduleConfig: UpgradeScheduleConfig? = null,
    val nightVisionEnConfig: NightVisionEnConfig? = null,
    val recordingEnConfig: RecordingEnConfig? = null,
    val secureRoomConfig: SecureRoomConfig? = null,
    val positionConfig: PositionConfig? = null,
    val uploadConfig: UpdateConfig? = null
): Serializable {
}
