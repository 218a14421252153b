/*
 * Describes one camera event: its time, event code, video and image lists, and storage type.
 */
package com.galrelia.smarthome.service.device.camera

data class CameraEventData(
    val timestamp: String? = null,
    val event:Int? = null,
    val videos:List<String>,
    val images:List<String>,
    val type:String?
)
