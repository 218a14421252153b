/*
 * Waits 500 ms, then detaches the fragment's remote proxy video sink by setting its target to
 * null.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import kotlinx.coroutines.delay

internal class UpdateUiCameraDelay(
    private val fragment: NewCameraFragment,
    private val isShowFull: Boolean
) {

    suspend operator fun invoke() {
        delay(500)
        fragment.remoteProxyVideoSink.setTarget(null)
    }
}
