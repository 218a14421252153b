/*
 * Moves the camera screen between its disconnected and live states on the main dispatcher.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateCameraState(fragment: NewCameraFragment, isDisconnect: Boolean) {
    withContext(Dispatchers.Main) {
        if (isDisconnect && fragment.isInitViewStreamming) {
            fragment.showDisconnectScreen()
            fragment.disconnectRoom()
        } else {
            fragment.hideDisconnectScreen()
        }
        // This check runs after the first branch, so a reconnect with no streaming view yet hides
        // the disconnect screen and then builds the camera view.
        if (!isDisconnect && !fragment.isInitViewStreamming) {
            fragment.initCameraView()

        }
    }
}
