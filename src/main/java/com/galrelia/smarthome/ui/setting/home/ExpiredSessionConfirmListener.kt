package com.galrelia.smarthome.ui.setting.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog

/**
 * Clears preferences and returns to the login screen when the error popup is confirmed.
 */
class ExpiredSessionConfirmListener(
    private val context: Context?,
    private val activity: Activity?
) : SingletonAlertDialog.AlertConfirmListener {
    /**
     * Preferences are always cleared. With a null context no login screen starts, and with a null
     * activity nothing is finished.
     */
    override fun onConfirm() {
        PreferencesUtiles.removeAllPref(context)
        context?.startActivity(Intent(context, LoginActivity::class.java))
        activity?.finish()
    }
}
