/*
 * Posts a ShowDisconectOrConnectCameraEvent on the default EventBus with the inverse of isOnline:
 * offline posts true, online posts false.
 */
package com.galrelia.smarthome.ui.device.camera

import com.galrelia.smarthome.ui.device.camera.event.ShowDisconectOrConnectCameraEvent
import org.greenrobot.eventbus.EventBus

internal suspend fun postConnectionStatus(isOnline: Boolean) {
    if (isOnline) EventBus.getDefault().post(ShowDisconectOrConnectCameraEvent(false))
    else EventBus.getDefault().post(ShowDisconectOrConnectCameraEvent(true))
}
