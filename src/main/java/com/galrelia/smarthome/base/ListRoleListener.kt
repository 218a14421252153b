/*
 * Receives the role list fetched by getListRole. A non-empty list is saved to user preferences and
 * decrypted with the home token into an account whose user and pw go to setAccountOpenhab, and
 * only then does actionSuccess run. A null response or an empty list does nothing, and token
 * refresh, errors and failures are ignored.
 */
package com.galrelia.smarthome.base

import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.model.user.ListRoleResponse
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils

class ListRoleListener(
    private val fragment: BaseFragment,
    private val actionSuccess: () -> Unit
) : ApiResponseListener<ListRoleResponse> {

    override fun success(strApiName: String, response: ListRoleResponse?) {
        response?.let {
            val mDatas = response.data.toMutableList()
            if (mDatas.isNotEmpty()) {
                UserPreferencesUtils.setListRoleData(fragment.context, mDatas)
                val decrypt = DeviceUtils.decryptMqttAccount(mDatas, AppTokenManager.getInstance().getHomeToken(fragment.context))
                LogUtils.e("getListRole when add GW: ${decrypt.user}")
                fragment.setAccountOpenhab(decrypt.user, decrypt.pw)
                actionSuccess()
            }
        }
    }

    override fun refreshTokenCompleted(strApiName: String) {
        if ("GetRolesLogin" == strApiName) {

        }
    }

    override fun error(strApiName: String, error: String) {

    }

    override fun failure(strApiName: String, message: String) {

    }

}
