/*
 * Handles the home list response for the settings screen. On success it stops the refresh spinner
 * and copies the returned list into mAreaHomeEntities. It then checks whether the currently
 * selected home token is still in that list. If the list is empty or the token is missing, it
 * clears the tokens and shows a session-expired alert whose confirmation wipes preferences and
 * opens login. Otherwise it refreshes the screen and syncs the list into the local database.
 * Errors and failures stop the spinner and pass the message to handleAreaHomeWhenError.
 */
package com.galrelia.smarthome.ui.setting.home

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import android.content.Intent

class ListHomeApiListener(private val fragment: SettingMyHomeFragment) :
    ApiResponseListener<AreaEntityResponse?> {
    override fun success(strApiName: String, response: AreaEntityResponse?) {
        fragment.swipeContainer!!.isRefreshing = false
        // A response without data leaves the previously loaded list unchanged.
        if (response?.data == null) return
        // Copied into a new ArrayList, so later changes to the fragment's list do not touch
        // response.data.
        fragment.mAreaHomeEntities = ArrayList(response.data!!)

        // For example, with returned tokens [A, B] and mHomeToken C the alert is shown, while
        // mHomeToken B takes the else branch. An empty list always shows the alert.
        if (fragment.mAreaHomeEntities?.isEmpty() == true ||
            fragment.mAreaHomeEntities?.map { it.token }?.contains(fragment.mHomeToken) == false
        ) {
            AppTokenManager.getInstance().setAccessToken(fragment.context, "")
            AppTokenManager.getInstance().setHomeToken(fragment.context, "")
            AppUtils.showAlertMsgSessionExpired(
                fragment.context,
                fragment.getString(R.string.home_selected_is_deleted),
                fragment.getString(R.string.session_expired_message),
                object : SingletonAlertDialog.AlertConfirmListener {
                    override fun onConfirm() {
                        PreferencesUtiles.removeAllPref(fragment.context)
                        // Login is opened only while the fragment still has both a context and a
                        // host activity. The preferences are cleared in either case.
                        if (fragment.context != null && fragment.activity != null) {
                            fragment.context?.startActivity(Intent(fragment.context, LoginActivity::class.java))
                            fragment.activity?.finish()
                        }
                    }
                })
        } else {
            fragment.handleResponse()
            fragment.displayCardHomeRecently()
            fragment.mAreaViewModel?.syncAreaHomes(fragment.mAreaHomeEntities as ArrayList<AreaEntity>)
        }
    }

    override fun error(strApiName: String, error: String) {
        fragment.swipeContainer?.isRefreshing = false
        fragment.handleAreaHomeWhenError(error)
    }

    override fun failure(strApiName: String, message: String) {
        fragment.swipeContainer?.isRefreshing = false
        fragment.handleAreaHomeWhenError(message)
    }

    /**
     * The spinner is stopped for every refresh result, but only the "GetListHome" request is
     * repeated.
     */
    override fun refreshTokenCompleted(strApiName: String) {
        fragment.swipeContainer?.isRefreshing = false
        if ("GetListHome" == strApiName) {
            fragment.getListHome()
        }
    }
}
