/*
 * Handles the response that fetches the latest details of a chosen home. On success it needs the
 * fragment to still be attached and the response to carry data. It keeps the entity in
 * mHomeChange, saves the home token, name, gateway id and serialized entity, and updates the local
 * area record. It then loads the role list and, once that completes, requests the MQTT account
 * server for the gateway. Errors show a message, and a completed token refresh for "GetAreaApi"
 * repeats the request with the same token and name.
 */
package com.galrelia.smarthome.ui.setting.home

import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.utils.AppTokenManager

class GetLatestHomeApiListener(
    private val fragment: SettingMyHomeFragment,
    private val homeToken: String,
    private val areaName: String
) : ApiResponseListener<GetAreaEntityResponse> {
    override fun success(strApiName: String, response: GetAreaEntityResponse?) {
        if (!fragment.isAdded || fragment.isDetached || response == null) return
        val areaEntity = response.data ?: return
        fragment.mHomeChange = areaEntity
        // Checked again before using fragment.context and before creating a view model scoped to
        // the fragment.
        if (!fragment.isAdded || fragment.isDetached) return
        AppTokenManager.getInstance().setHomeToken(fragment.context, homeToken)
        AppTokenManager.getInstance().setHomeName(fragment.context, areaName)
        AppTokenManager.getInstance().setGatewayPw(fragment.context, areaEntity.gatewayId)
        AppTokenManager.getInstance().setArea(fragment.context, fragment.mGson.toJson(areaEntity))
        // ViewModelProvider(fragment) returns the AreaViewModel instance owned by this fragment.
        // Passing null skips any completion callback.
        val areaViewModel = ViewModelProvider(fragment)[AreaViewModel::class.java]
        areaViewModel.updateAreaEntity(areaEntity, null)

        // Load the role list, then fetch the MQTT account server for the gateway
        fragment.getListRole({
            fragment.mAccountViewModel?.getMqttAccServer(areaEntity.gatewayId)
        }, true)
    }

    override fun error(strApiName: String, error: String) {
        fragment.showError(error)
    }

    override fun failure(strApiName: String, message: String) {
        fragment.showError(message)
    }

    override fun refreshTokenCompleted(strApiName: String) {
        if ("GetAreaApi" == strApiName) {
            fragment.getLatestHome(homeToken, areaName)
        }
    }
}
