package com.galrelia.smarthome.ui.device.camera.storage.data

/**
 * One recorded video of a camera's storage list; checked marks it for deletion.
 */
class VideoData(
    val title: String?,
    val summary: String?,
    val thumbnail: String?,
    var checked: Boolean = false
)
