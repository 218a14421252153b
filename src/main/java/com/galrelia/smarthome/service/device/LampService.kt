/*
 * Sends a lamp command to the backend through the mode service's executeDevice call.
 * doSendCmdViaApi gets tokens from AppTokenManager and from the device entity. It wraps the
 * channel link and command in CommandValues and CommandSiteWhere, then shows the result on the
 * activity as a success or error message. When the call reports a token refresh for this request,
 * it sends the same command again. The companion holds channel mode keys, an error colour value
 * and the lamp on/off check.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

class LampService : BaseService() {

    override fun doSendCmdViaApi(
        activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?) {
            if (activity == null) return
            // The response callbacks below reach the activity only through this reference and
            // dereference it with !!.
            val weakAct = WeakReference<Activity>(activity)
            val accessToken = AppTokenManager.getInstance().getAccessToken(weakAct.get())
            val customerToken = AppTokenManager.getInstance().getCustomerToken(weakAct.get())
            var mapLink: HashMap<String, List<String>>?
            var deviceToken: String? = null
            var deviceTypeToken: String? = null

            // Without a device entity these stay null. deviceToken!! then throws inside the try,
            // the catch below reports it as an error, and no request is made.
            mapLink = null;
            if (deviceEntity != null) {
                mapLink = deviceEntity.itemChannelLinkHashMap
                deviceToken = deviceEntity.deviceToken
                deviceTypeToken = deviceEntity.deviceTypeToken
            }

            try {
                // Without an entity, getCommandToken gets a null map.
                val commandToken = getCommandToken(mapLink, channelLink)
                val values = CommandValues(channelLink, command, deviceToken)
                // The gateway password fills one field, and whether it is missing fills the last
                // argument: a null or empty password gives true.
                val siteWhere = CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(weakAct.get()),
                    commandToken, values, customerToken, deviceToken!!,deviceTypeToken!!,
                    AppTokenManager.getInstance().getGatewayPw(weakAct.get()),
                    null, AppTokenManager.getInstance().getGatewayPw(weakAct.get()).isNullOrEmpty()
                )
                val mModeService = ApiUtils.getModeService()
                ApiCallListener.callApi(
                    weakAct.get(),
                    mModeService.executeDevice(accessToken, deviceEntity?.deviceToken ?: "", siteWhere),
                    API_NAME_EXECUTE_DEVICE_SW,
                    object : ApiResponseListener<BaseResponse<Any>> {
                        override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                            showSuccess(
                                weakAct.get(),
                                weakAct.get()!!.getString(R.string.exec_successfully)
                            )
                        }

                        override fun error(strApiName: String?, error: String?) {
                            showError(weakAct.get()!!, error!!)
                        }

                        override fun failure(strApiName: String?, message: String?) {
                            showError(weakAct.get()!!, message!!)
                        }

                        // Only a refresh for this API name triggers a resend, with the original
                        // arguments. Each such refresh sends the command once more.
                        override fun refreshTokenCompleted(strApiName: String) {
                            if (API_NAME_EXECUTE_DEVICE_SW == strApiName) {
                                doSendCmdViaApi(
                                    activity,
                                    channelLink,
                                    command,
                                    deviceEntity,
                                    deviceEntities
                                )
                            }
                        }
                    })
            } catch (e: Exception) {
                // Any exception here shows the generic system error, for example a missing
                // deviceTypeToken or a failure while building or dispatching the call.
                showError(activity, activity.getString(R.string.system_error))
            }
        }

    companion object {
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
        @JvmField
        val MODE_COLOR = "color"
        @JvmField
        val MODE_BRIGHTNESS = "br"
        @JvmField
        val COLOR_ERROR = -123456

        /**
         * Only the exact string "OFF" is inactive. Null, "" and "off" all return true.
         */
        fun isLampActive(value: String?): Boolean {
            try {
                return !(value == "OFF")
            } catch (e: NullPointerException) {
            }
            return false
        }
    }
}
