/*
 * Handles the result of the delete-home API call from the settings screen. On success it removes
 * the home from the local database through the fragment's area view model. When that finishes, it
 * hides the progress dialog, refreshes the token and compares the stored home token with the
 * deleted home's token. A match ends the session with a session-expired alert that leads to login;
 * any other value posts a HOME_DELETED message on EventBus. Errors and failures close the dialog
 * and show the message, and a completed token refresh retries the delete.
 */
package com.galrelia.smarthome.ui.setting.home

import android.app.Activity
import android.content.Intent
import android.os.Message
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import org.greenrobot.eventbus.EventBus

class ExecuteDeleteHomeApiListener(
    private val fragment: SettingMyHomeFragment,
    private val home: AreaEntity,
    private val context: Activity
) : ApiResponseListener<BaseResponse<Any>> {
    override fun success(strApiName: String, response: BaseResponse<Any>?) {
        // When mAreaViewModel is null, the local delete and everything in its callback are
        // skipped.
        fragment.mAreaViewModel?.deleteAreaEntity(home, object : OnExecuteCompleteListener {
            override fun onExecuteCompleted() {
                fragment.dismissProcessDialog()
                // Read before callApiRefreshToken is called, so the comparison uses the token
                // stored when the local delete finished.
                val tokenOld = AppTokenManager.getInstance().getHomeToken(context)
                fragment.callApiRefreshToken(context)
                // Equal tokens mean the deleted home is the one currently selected. For example,
                // if the stored token equals home.token, both tokens are blanked and the alert is
                // shown; any other value only notifies subscribers.
                if (tokenOld == home.token) {
                    AppTokenManager.getInstance().setAccessToken(fragment.context, "")
                    AppTokenManager.getInstance().setHomeToken(fragment.context, "")
                    AppUtils.showAlertMsgSessionExpired(
                        fragment.context,
                        fragment.getString(R.string.home_selected_is_deleted),
                        fragment.getString(R.string.session_expired_message),
                        object : SingletonAlertDialog.AlertConfirmListener {
                            override fun onConfirm() {
                                // Preferences are wiped before LoginActivity starts, and finish()
                                // removes this activity so the user cannot go back to it.
                                PreferencesUtiles.removeAllPref(context)
                                context.startActivity(Intent(context, LoginActivity::class.java))
                                context.finish()
                            }
                        })
                } else {
                    // Subscribers recognise the event by what == HOME_DELETED and get the removed
                    // AreaEntity from obj.
                    val message = Message()
                    message.what = ParamsConstant.HOME_DELETED
                    message.obj = home
                    EventBus.getDefault().post(message)
                }
            }
        })
    }

    override fun error(strApiName: String, error: String) {
        fragment.dismissProcessDialog()
        fragment.showError(context, error)
    }

    override fun failure(strApiName: String, message: String) {
        fragment.dismissProcessDialog()
        fragment.showError(context, message)
    }

    override fun refreshTokenCompleted(strApiName: String) {
        // Only a refresh triggered by this delete request repeats the delete for the same home.
        if ("DeleteAreaHome" == strApiName) {
            fragment.executeDeleteHome(context, home)
        }
    }
}
