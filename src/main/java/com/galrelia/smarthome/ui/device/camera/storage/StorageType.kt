/*
 * Kinds of camera video view; the label strings are not kept as properties.
 */
package com.galrelia.smarthome.ui.device.camera.storage

enum class StorageType(text: String) {
    VIDEO_STREAMING("Video streaming"),
    VIDEO_HISTORY("Video History")
}
