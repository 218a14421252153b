/*
 * Shared camera setup constants: integer event codes, an SSID prefix, hosts and a port, and
 * resolution values. Enums cover image quality, codec, on/off toggles, sensitivity, mounting
 * position and bitrate. The event codes are Ints, the same type as CameraConfigCommand.event.
 */
package com.galrelia.smarthome.service.device.camera

interface CameraConfigConst {
    companion object {
        const val SELECT_VIDEO = 7
        const val SET_MOTION_CONFIG = 8
        const val SET_LINE_CONFIG = 9
        const val SET_VIDEO_CODEC = 13
        const val SET_IMAGE_QUALITY = 14
        const val SET_UPGRADE_SCHEDULE = 15
        const val SET_NIGHT_VISION_EN = 16
        const val SET_RECORDING_EN = 17
        const val FORMAT_SD_CARD = 18
        const val SET_CONFIG_UPLOAD_IMAGE = 19
        const val SET_POSITION_CONFIG = 22
        const val CHANGE_WIFI = 30
        const val CONFIG_STORAGE_LOCATION = 35
        const val SET_STOP_PLAYBACK = 25
        const val SET_VIDEO_ENCODE = 26

        const val SSID_PREFIX = "VSM_CAM_"
        const val HOST_CAMERA = "192.168.153.144"
        const val HOST_OLD_CAMERA = "192.168.2.1"
        const val PORT_CAMERA = 5000

        const val RESOLUTION_HEIGHT = 1080
        const val RESOLUTION_WIDTH = 1920
        const val RESOLUTION_1080 = 1080
        const val RESOLUTION_720 = 720
        const val RESOLUTION_360 = 360
    }

    enum class ImageQuality {
        HIGH, LOW
    }

    enum class VideoCodec {
        H264, H265
    }

    enum class ConfigEnable {
        ENABLED, DISABLED
    }

    enum class Sensitivity {
        High, Medium, Low
    }

    enum class PositionConfig {
        CEILING_MOUNT, WALL_MOUNT
    }

    /**
     * Each bitrate keeps its label string. JvmName renames the generated property getter to
     * bitrate() so it does not clash on the JVM with the explicit getBitrate().
     */
    enum class Bitrate(@get:JvmName("bitrate") val bitrate: String) {
        b_256Kbps("256Kbps"),
        b_512Kbps("512Kbps"),
        b_1Mbps("1Mbps"),
        b_1M5Kbps("1.5Mbps");
        fun getBitrate() = bitrate
    }
}
