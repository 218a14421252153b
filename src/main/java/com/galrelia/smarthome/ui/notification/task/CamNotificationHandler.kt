/*
 * Works in two calls that must come in order: setCameraFromNotification picks the camera from the
 * device list, and handleTriggerNotification then adds a NewCameraFragment for it to
 * R.id.container. clearData forgets the choice.
 */
package com.galrelia.smarthome.ui.notification.task

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.device.camera.janus.stream.NewCameraFragment
import com.galrelia.smarthome.utils.FragmentUtils

/**
 * Opens the camera that a CAMERA_DETECTOR push names, once the home's device list has given it.
 */
class CamNotificationHandler : BaseNotificationHandler() {

    private var camera: DeviceEntity? = null

    fun setCameraFromNotification(model: NotificationModel, listDevice: List<DeviceEntity>) {
        // Devices without a token never match, so a push with a null token leaves camera null.
        camera = listDevice.firstOrNull { it.deviceToken != null && it.deviceToken == model.deviceToken }
    }

    override fun handleTriggerNotification(activity: BaseActivity, model: NotificationModel) {
        // Nothing opens when no camera matched or clearData ran first.
        val device = camera ?: return
        FragmentUtils.addFragment(activity.supportFragmentManager, NewCameraFragment.newInstance(device, null), R.id.container)
    }

    override fun clearData() {
        camera = null
    }
}
