/*
 * Handles the reply to creating a default home. On success it resets the login layout and stores
 * the returned area through the fragment's area view model. Once storing completes, it saves a
 * non-empty token as the recent home and opens the dashboard. Errors and failures reset the layout
 * and show their text.
 */
package com.galrelia.smarthome.ui.openid

import android.text.TextUtils
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.utils.PreferencesUtiles

class CreateHomeDefaultListener(private val fragment: LoginFragment) :
    ApiResponseListener<AreaResponse> {
    override fun success(strApiName: String, response: AreaResponse) {
        val dataAreaEntity = response.data
        fragment.resetLayout()
        // If the view model or the returned data is null, nothing is stored and no transition
        // happens.
        fragment.areaViewModel?.run {
            dataAreaEntity?.run {
                insertAreaEntity(dataAreaEntity, object : OnExecuteCompleteListener {
                    override fun onExecuteCompleted() {
                        val token = dataAreaEntity.token
                        if (!TextUtils.isEmpty(token)) {
                            PreferencesUtiles.updateHomeRecent(fragment.context, token)
                        }
                        fragment.transitToDashBoard(dataAreaEntity)
                    }
                })
            }
        }
    }

    override fun error(strApiName: String, error: String) {
        fragment.resetLayout()
        fragment.showError(error)
    }

    override fun failure(strApiName: String, message: String) {
        fragment.resetLayout()
        fragment.showError(message)
    }

    /**
     * After a token refresh, only a call named CreateHomeDefault is sent again.
     */
    override fun refreshTokenCompleted(strApiName: String) {
        if ("CreateHomeDefault" == strApiName) {
            fragment.createHomeEmptyDefault()
        }
    }

}
