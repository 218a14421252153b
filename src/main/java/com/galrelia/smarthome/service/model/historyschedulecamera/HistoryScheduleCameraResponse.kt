/*
 * Types a BaseResponse payload as a list of HistoryScheduleCameraData from the camera schedule UI
 * package.
 */
package com.galrelia.smarthome.service.model.historyschedulecamera

import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.ui.device.camera.schedule.HistoryScheduleCameraData

class HistoryScheduleCameraResponse: BaseResponse<List<HistoryScheduleCameraData>>()
