/*
 * Sends a device command through the mode service's executeDevice call, and judges device state
 * from its reported value. doSendCmdViaApi finds the master device whose gateway uid equals the
 * target's parent_uid. It takes the command token and device tokens from that master, picks the
 * gateway host from the stored gateway value, builds a CommandSiteWhere body and posts it. The
 * outcome goes to showSuccess/showError and the ICommandListener. The activity is held weakly, so
 * callbacks that arrive after it is gone skip the success message.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

class VirtualService : BaseService() {

    override fun doSendCmdViaApi(
        activity: Activity?, channelLink: String?, command: String?, deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?, listener: ICommandListener?, commandType: String
    ) {
        activity ?: return
        // A null list stops here with the system error. An empty list passes, but then yields no
        // master and hits the same error below.
        if (deviceEntities == null) {
            showError(activity, activity.getString(R.string.system_error))
            return
        }
        val weakAct = WeakReference(activity)
        try {
            val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
            val customerToken = AppTokenManager.getInstance().getCustomerToken(activity)
            val configurationGatewayClass = deviceEntity?.configurationGatewayClass
            // The target's parent_uid links it to its master. A missing gateway class or uid
            // leaves an empty string.
            val parentUid = configurationGatewayClass?.parent_uid ?: ""
            val deviceMaster = getSwitchMaster(parentUid, deviceEntities)
            if (deviceMaster == null) {
                showError(activity, activity.getString(R.string.system_error))
                return
            }

            val deviceTypeToken = deviceMaster.deviceTypeToken ?: ""
            val itemChannelLinkHashMap = deviceMaster.itemChannelLinkHashMap
            // The command token comes from the master's channel map, not the target's, keyed by
            // the given channelLink.
            val commandToken = getCommandToken(itemChannelLinkHashMap, channelLink)

            val deviceToken = deviceMaster.deviceToken ?: ""
            // With no stored gateway value, the HTTP path is chosen: the flag becomes true and the
            // master's deviceToken serves as gatewayHost. Otherwise the stored value itself is the
            // host.
            val isHttpValue = (AppTokenManager.getInstance().getGatewayPw(weakAct.get()).isNullOrEmpty())
            val gatewayHost =
                if (isHttpValue) deviceToken else AppTokenManager.getInstance()
                    .getGatewayPw(weakAct.get())

            // The target's own token is used when present, otherwise the master's. The same
            // fallback is repeated for the body's device id.
            val deviceIdValue = deviceEntity?.deviceToken ?: deviceToken
            val commandValue = CommandValues(channelLink, command, deviceIdValue)
            val homeToken = AppTokenManager.getInstance().getHomeToken(weakAct.get())
            val deviceIdParam = deviceEntity?.deviceToken ?: deviceToken
            val body = CommandSiteWhere(
                homeToken, commandToken, commandValue, customerToken, deviceIdParam,
                deviceTypeToken, gatewayHost, null, isHttpValue
            )
            val callbackResponse = object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    // The activity may be gone by now, so the success message is skipped, but the
                    // listener is still told.
                    val act = weakAct.get()
                    if (act != null) {
                        showSuccess(act, act.getString(R.string.exec_successfully))
                    }
                    listener?.onSendSuccess()
                }

                override fun error(strApiName: String, error: String) {
                    showError(weakAct.get(), error)
                    listener?.onSendFailed()
                }

                // Nothing reaches the listener on this path.
                override fun refreshTokenCompleted(strApiName: String) {}

                override fun failure(strApiName: String, message: String) {
                    showError(weakAct.get(), message)
                    listener?.onSendFailed()
                }
            }
            // The request path uses the master's deviceToken even when the body names a different
            // target device.
            val api =
                ApiUtils.getModeService().executeDevice(accessToken, deviceToken, body)
            ApiCallListener.callApi(activity, api, API_NAME_EXECUTE_DEVICE_SW, callbackResponse)
        } catch (e: Exception) {
        }
    }

    override fun isActive(value: String?): Boolean {
        // Any value containing the substring ON counts as active, for example ON or TURN_ON.
        return value != null && value.contains("ON")
    }

    companion object {
        private const val API_NAME_EXECUTE_DEVICE_SW: String = "ExecuteDeviceSW"

        /**
         * Hàm tìm thiết bị master có uid trùng với parent uid của slave device
         */
        fun getSwitchMaster(
            parentUid: String?, deviceEntities: List<DeviceEntity>?,
        ): DeviceEntity? {
            if (parentUid == null) return null
            return try {
                // first throws when nothing matches, and the catch turns that into null. A null
                // list yields null directly through the safe call.
                deviceEntities?.first {
                    val uidValue = (it?.configurationGatewayClass?.uid)
                    uidValue == parentUid
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Hàm check slave device theo item name
         */
        fun getSlaveDevice(itemName: String?, deviceEntities: List<DeviceEntity>?): DeviceEntity? {
            if (itemName.isNullOrEmpty()) {
                return null
            }
            // A null list is scanned as empty. The first entity whose item_name equals itemName
            // wins, and an entity without one never matches a non-empty name.
            val iterator = deviceEntities.orEmpty().iterator()
            while (iterator.hasNext()) {
                val install = iterator.next()
                val installItemName = install?.configurationGatewayClass?.item_name ?: ""
                if (itemName == installItemName) {
                    return install
                }
            }
            return null
        }
    }
}
