/*
 * Removes the stored notification_trigger preference, then replaces whatever is in R.id.container
 * with an AutomationWarningFragment built from the push model.
 */
package com.galrelia.smarthome.ui.notification.task

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.automation.AutomationWarningFragment
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

/**
 * Opens the warning screen of an "AutomationTriggered" push.
 */
class AutomationNotificationHandler : BaseNotificationHandler() {

    /**
     * The model is passed on unchanged; the true flag given to newInstance is interpreted by
     * AutomationWarningFragment.
     */
    override fun handleTriggerNotification(activity: BaseActivity, model: NotificationModel) {
        PreferencesUtiles.removePref(activity, "notification_trigger")
        FragmentUtils.replaceFragment(
            activity.supportFragmentManager,
            AutomationWarningFragment.newInstance(model, true), R.id.container, false, false
        )
    }
}
