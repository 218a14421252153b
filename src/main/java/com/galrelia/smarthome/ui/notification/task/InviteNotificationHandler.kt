package com.galrelia.smarthome.ui.notification.task

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.setting.invitation.InvitationAcceptFragment
import com.galrelia.smarthome.ui.setting.notification.NotificationFragment
import com.galrelia.smarthome.utils.FragmentUtils

/**
 * Opens an invitation push: the accept screen for a new invitation, the notification list for a
 * changed role or a cancelled invitation.
 */
class InviteNotificationHandler : BaseNotificationHandler() {

    override fun handleTriggerNotification(activity: BaseActivity, model: NotificationModel) {
        val fragment = if (model.type == "Invitation") InvitationAcceptFragment.newInstance(model) else NotificationFragment()
        FragmentUtils.addFragment(activity.supportFragmentManager, fragment, R.id.container, false, false)
    }
}
