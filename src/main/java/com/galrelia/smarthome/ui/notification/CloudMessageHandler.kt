package com.galrelia.smarthome.ui.notification

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.galrelia.smarthome.service.model.invitation.NotificationModel

/**
 * Hands a cloud push to NotificationActivity, which shows the screen that its type names.
 */
class CloudMessageHandler(private val context: Context) {

    fun handleNotification(model: NotificationModel) {
        val intent = Intent(context, NotificationActivity::class.java)
        intent.putExtra("noti_data", Gson().toJson(model))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
