/*
 * Storage targets for camera video; display labels are not kept as properties.
 */
package com.galrelia.smarthome.ui.device.camera.storage

enum class StorageLocation(text: String) {
    SD_CARD("SD Card"),
    CLOUD("Cloud Storage"),
    NONE("NONE")
}
