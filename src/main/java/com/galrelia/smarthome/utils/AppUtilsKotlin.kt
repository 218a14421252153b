/*
 * Shared helpers for formatting minutes as clock text, running delayed or repeating work, showing
 * a confirm dialog, reading MQTT credentials, building bottom-menu items and looking up localized
 * error text. The object holds no state of its own. It reads stored values through AppTokenManager
 * and PreferencesUtiles and the cached list in ErrorMessageService. Each helper can be called on
 * its own, in any order.
 */
package com.galrelia.smarthome.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.galrelia.smarthome.service.device.ErrorMessageService
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AppUtilsKotlin {

    /**
     * Treats time as a count of minutes, so 125 becomes "02:05" and 60 becomes "01:00".
     */
    fun formatTime(time: Int): String {
        val hours = time / 60
        val minutes = time % 60
        return String.format("%02d:%02d", hours, minutes)
    }

    /**
     * The job runs in GlobalScope on the default dispatcher and is not tied to any lifecycle, so
     * the caller must cancel the returned Job to stop a repeating timer.
     */
    fun startCoroutineTimer(
        delayMillis: Long = 0,
        repeatMillis: Long = 0,
        action: () -> Unit
    ): Job = GlobalScope.launch {
        delay(delayMillis)
        // A repeatMillis of zero or less runs action once after the delay; a positive value
        // repeats it until the job is cancelled.
        if (repeatMillis > 0) {
            while (true) {
                action()
                delay(repeatMillis)
            }
        } else {
            action()
        }
    }

    fun showPopupChooseAction(
        fm: FragmentManager,
        title: String,
        msg: String,
        btnPov: String? = "",
        btnNev: String? = "",
        action : () -> Unit
    ) {
        // Custom button labels are used only when both are non-empty; if either is null or empty,
        // the dialog's own default buttons are shown.
        val popup = if (!btnPov.isNullOrEmpty() && !btnNev.isNullOrEmpty()) {
            ChooseDialog.newInstance(title, msg, btnPov, btnNev)
        } else {
            ChooseDialog.newInstance(title, msg)
        }
        popup.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                action.invoke()
            }

            // Cancelling only closes the dialog; action runs only on confirm.
            override fun onCancel() {

            }
        })
        popup.show(fm, "Action")
    }

    /**
     * Stored JSON that is missing or fails to parse leaves accountInfo null, so both fields fall
     * back to the stored OpenHab user and password.
     */
    fun getAccountMqttServer(gson: Gson, context: Context) : MqttAccountServer {
        var accountInfo : MqttAccountServer? = null
        try {
            accountInfo = gson.fromJson(
                AppTokenManager.getInstance().getMqttAccServer(context),
                MqttAccountServer::class.java
            )
        } catch (e: Exception) {
        }
        var mqttU = accountInfo?.mqttU
        if (mqttU.isNullOrEmpty()) {
            mqttU = AppTokenManager.getInstance().getOpenHabUser(context)
        }
        // A missing encrypted password is decrypted as an empty string; an empty result also
        // selects the OpenHab password.
        val pw = ApiSecurity.decrypt(accountInfo?.mqttP?:"", "MQTT_CUSTOMER")
        var mqttP = if (pw.isNullOrEmpty()) {
            AppTokenManager.getInstance().getOpenHabPw(context)
        } else {
            ApiSecurity.decrypt(accountInfo?.mqttP?:"", "MQTT_CUSTOMER")
        }
        return MqttAccountServer(mqttU, mqttP)
    }

    fun createMenuItem(
        icon: Drawable, content: String, isHighLight: Boolean,
        colorHighLight: Int, actionId : Int = 0
    ): BottomMenuItem {
        return BottomMenuItem.Builder()
            .setIconItem(icon)
            .setContentItem(content)
            .setHighLight(isHighLight)
            .setColorHighLight(colorHighLight)
            .setIdItem(actionId)
            .build()
    }

    /**
     * Returns an empty string when the cached list is null or empty, or when no entry matches
     * errorCode.
     */
    fun getErrorMessage(activity: Activity, errorCode: String) : String {
        val errorMessageListResponse = ErrorMessageService.getErrorMessageList()
        if (errorMessageListResponse.isNullOrEmpty()) return ""
        val setting = PreferencesUtiles.getSpString(activity, "language", "")
        // A saved language setting takes priority over the device locale; either way, only "vi"
        // selects the Vietnamese message and anything else selects English.
        val isLanguageVi = if (!TextUtils.isEmpty(setting)) {
            setting == "vi"
        } else {
            Locale.getDefault().language == "vi"
        }
        val errorCodeObj = errorMessageListResponse.find { it.error_code == errorCode }
        return if (errorCodeObj != null) {
            (if (isLanguageVi) errorCodeObj.message_vi else errorCodeObj.message_en).toString()
        } else {
            ""
        }
    }
}
