/*
 * A page of events plus the page number, page size and total count. The event list itself may be
 * null.
 */
package com.galrelia.smarthome.ui.device.camera.history

/**
 * One page of a camera's activity history.
 */
class HistoryActivityCameraResponse(
    val data: List<HistoryActivityCameraData>?,
    val page: Int,
    val size: Int,
    val total: Int
)

class HistoryActivityCameraData(
    val id: String?,
    val deviceToken: String?,
    val imageUri: String?,
    val timeEpochSecond: Long?,
    val type: String?
)
