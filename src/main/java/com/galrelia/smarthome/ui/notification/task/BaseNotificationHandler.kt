package com.galrelia.smarthome.ui.notification.task

import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.invitation.NotificationModel

/**
 * Handles a notification pushed by the cloud (opened from the system tray), one subclass a type.
 */
abstract class BaseNotificationHandler {
    abstract fun handleTriggerNotification(activity: BaseActivity, model: NotificationModel)

    open fun clearData() {}
}
