package com.galrelia.smarthome.ui.notification.task

import androidx.fragment.app.Fragment
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.invitation.NotificationModel

/**
 * Shows a notification raised inside the app (an MQTT or EventBus message) on the screen that
 * hands in the callback. NotificationPresenter keeps one handler per kind of message.
 */
abstract class BaseLocalNotificationHandler {

    /** What a handler asks of the screen that shows its notifications. */
    interface LocalNotificationCallback {
        fun showLocalNotification(fragment: Fragment)
        fun dismissLocalNotification()
        /** True when the model belongs to another home and the screen switches to it. */
        fun isCheckChangeHome(model: NotificationModel): Boolean
        fun shouldLogout()
        fun onHandleLocalNotificationFail()
    }

    abstract fun handleTriggerLocalNotification(activity: BaseActivity, data: Any, callback: LocalNotificationCallback)

    abstract fun clearData()
}
