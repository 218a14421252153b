/*
 * Turns an OtaNotification into a NotificationModel, wraps it in a FragmentNotifyAlert and shows
 * it through the callback. A tap or a removal both dismiss the alert through the callback; a tap
 * also adds DeviceManagementFragment.
 */
package com.galrelia.smarthome.ui.notification.task

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.service.vm.ota.OtaNotification
import com.galrelia.smarthome.ui.dashboard.FragmentNotifyAlert
import com.galrelia.smarthome.ui.setting.manadevice.DeviceManagementFragment
import com.galrelia.smarthome.utils.FragmentUtils

/**
 * Shows the new-firmware alert, as the dashboard does; a tap opens device management.
 */
class LocalOtaNotificationHandler : BaseLocalNotificationHandler() {

    override fun handleTriggerLocalNotification(activity: BaseActivity, data: Any, callback: LocalNotificationCallback) {
        // Any other data type, or data with no pending update, shows nothing.
        if (data !is OtaNotification || !data.isHaveOta) {
            return
        }
        val model = NotificationModel()
        model.title = activity.getString(R.string.notification)
        val forced = data.numberOtaForced
        // Forced updates are counted in the message: for example, 3 gives "3 " followed by the
        // plural devices string and the forced text, while 1 uses the singular string.
        if (forced > 0) {
            model.numberForcedOta = forced
            model.type = "FORCED_OTA"
            val devices = activity.getString(if (forced == 1) R.string.device_1 else R.string.devices)
            model.message = "$forced $devices " + activity.getString(R.string.new_device_ota_forced)
        } else {
            // Without a forced count, type stays unset and the general new-version text is used.
            model.message = activity.getString(R.string.new_device_ota_version)
        }
        val alert = FragmentNotifyAlert.newInstance(model)
        alert.setOnNotifyClickListener(object : FragmentNotifyAlert.IOnNotifyClickListener {
            override fun onClicked() {
                callback.dismissLocalNotification()
                FragmentUtils.addFragment(activity.supportFragmentManager, DeviceManagementFragment(), R.id.container, false, true)
            }

            override fun onRemoved() {
                callback.dismissLocalNotification()
            }
        })
        callback.showLocalNotification(alert)
    }

    /**
     * The handler keeps no state between messages, so there is nothing to clear.
     */
    override fun clearData() {}
}
