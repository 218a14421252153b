package com.galrelia.smarthome.ui.device.camera.janus.stream

/**
 * Suspending function with an empty body, so calling it returns at once.
 */
internal suspend fun pingHeartBeatTask() {
}
