/*
 * Fetches the role list with the stored access token and hands the call to ApiCallListener under
 * "GetRolesLogin", with ListRoleListener running actionSuccess; it returns at once without a
 * context or when the fragment is not added.
 */
package com.galrelia.smarthome.base

import com.google.gson.JsonObject
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

suspend fun BaseFragment.getListRole(actionSuccess: () -> Unit) {
    if (this.context == null || !isAdded) return
    var mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
    val cartResponseRole = ApiUtils.getUserService().getListRole(mAccessToken, JsonObject())
    LogUtils.d("URL roleApi: ${cartResponseRole.request().url()}")
    ApiCallListener.callApi(activity, cartResponseRole, "GetRolesLogin", ListRoleListener(this, actionSuccess))
}
