/*
 * Sends fan commands to the server through the IR controller linked to a device's gateway, and
 * builds the request models used to send, learn and confirm IR codes. Both doSendCmdViaApi
 * overloads find the IR controller in the device list and build a CommandSiteWhere. The request's
 * target depends on whether a gateway password is stored. They then call executeDevice and report
 * the outcome through showSuccess or showError. The second overload also reports to an optional
 * ICommandListener. After a token refresh for "ExecuteDeviceSW", each overload calls itself again
 * with the same arguments. The generate methods only map their inputs into models or JSON.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandLearn
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.TypeCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceAirData
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.IrDeviceTvCommand
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

/**
 * Declares no fields of its own, so each call works only from its arguments, AppTokenManager and
 * the inherited helpers getCommandToken, showSuccess and showError.
 */
class FanService : BaseService(), ICommandLearn {

    /**
     * A call with exactly five arguments reaches this override, not the overload below, because
     * Kotlin prefers the candidate that needs no default argument.
     */
    override fun doSendCmdViaApi(
        context: Activity?,
        itemChannelLink: String?,
        valueProcess: String?,
        deviceData: DeviceEntity?,
        listDeviceEntity: List<DeviceEntity>?
    ) {
        // Callbacks read the Activity only through this reference, so get() may return null by the
        // time the server answers; that null is passed on to the message helpers as is.
        val contextWeakReference = WeakReference<Activity>(context)
        // If the list is null but the Activity is already gone, no error is shown and execution
        // continues with the null list.
        if (listDeviceEntity == null && contextWeakReference.get() != null) {
            showError(contextWeakReference.get(), contextWeakReference.get()!!.getString(R.string.system_error))
            return
        }
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val customerToken = AppTokenManager.getInstance().getCustomerToken(context)

        //get gateway
        val gatewayBridgeId: String =
            if (deviceData?.configurationGatewayClass?.bridge_id == null) "" else deviceData.configurationGatewayClass?.bridge_id!!
        // A missing device or token becomes an empty string, so CommandValues and the target id
        // never receive null from this value.
        val deviceId = if (deviceData?.deviceToken == null) "" else deviceData.deviceToken

        // When no IR controller matches the bridge id, the method ends without any success or
        // error message.
        val irBridgeEntity: DeviceEntity? = AirService.getInstance().getIrController(gatewayBridgeId, listDeviceEntity)
        if (irBridgeEntity != null) {
            val deviceTypeToken = if (irBridgeEntity.deviceTypeToken == null) "" else irBridgeEntity.deviceTypeToken
            try {
                // Any exception thrown from here until the call is started, including one from
                // getCommandToken, is caught below and shown as a system error.
                val command = getCommandToken(irBridgeEntity.itemChannelLinkHashMap, itemChannelLink)
                val entityToken = if (irBridgeEntity.deviceToken == null) "" else irBridgeEntity.deviceToken
                val commandValue = CommandValues(itemChannelLink, valueProcess, deviceId)
                // a stored gateway password replaces the IR controller as parent and target of the command
                val gatewayPw = AppTokenManager.getInstance().getGatewayPw(contextWeakReference.get()) ?: ""
                // Example: with no stored password, commandGateway is true, thing is the
                // controller token and the request targets deviceId. With a stored password,
                // commandGateway is false, thing is the password and the request targets the
                // controller's entityToken.
                val commandGateway = gatewayPw.isEmpty()
                val thing = if (gatewayPw.isEmpty()) irBridgeEntity.deviceToken else gatewayPw
                val device = if (commandGateway) deviceId else entityToken
                val siteWhere = CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(contextWeakReference.get()),
                    command,
                    commandValue,
                    customerToken,
                    entityToken,
                    deviceTypeToken,
                    thing,
                    null,
                    commandGateway
                )
                // The name "ExecuteDeviceSW" is the key that refreshTokenCompleted matches before
                // it retries.
                ApiCallListener.callApi(context,
                    ApiUtils.getModeService().executeDevice(token, device, siteWhere),
                    "ExecuteDeviceSW",
                    object : ApiResponseListener<BaseResponse<Any>?> {
                        override fun success(apiName: String, response: BaseResponse<Any>?) {
                            showSuccess(
                                contextWeakReference.get(),
                                contextWeakReference.get()?.getString(R.string.exec_successfully) ?: ""
                            )
                        }

                        override fun error(apiName: String, error: String) {
                            var e = error
                            // An empty message or the literal text "null" in any letter case is
                            // replaced by the command-not-supported string before it is shown.
                            if (TextUtils.isEmpty(error) || "null".equals(error, ignoreCase = true)) {
                                e = context!!.getString(R.string.command_not_support)
                            }
                            showError(contextWeakReference.get(), e)
                        }

                        override fun failure(apiName: String, message: String) {
                            showError(contextWeakReference.get(), message)
                        }

                        // The retry runs the whole method again, so the access token and the other
                        // tokens are read again from AppTokenManager before the request is
                        // rebuilt.
                        override fun refreshTokenCompleted(apiName: String) {
                            if ("ExecuteDeviceSW" == apiName) {
                                doSendCmdViaApi(context, itemChannelLink, valueProcess, deviceData, listDeviceEntity)
                            }
                        }
                    })
            } catch (ignored: Exception) {
                // This catch covers only synchronous failures while building or starting the
                // request; server errors arrive through error and failure instead.
                showError(contextWeakReference.get(), contextWeakReference.get()?.getString(R.string.system_error) ?: "")
            }
        }
    }

    /**
     * This overload has the same flow as the override above and adds the listener. The listener
     * hears nothing when the list is null or no IR controller is found, because those paths return
     * before any callback is set up.
     */
    fun doSendCmdViaApi(
        context: Activity?, itemChannelLink: String?, valueProcess: String?, deviceData: DeviceEntity?,
        listDeviceEntity: List<DeviceEntity>?, listener: ICommandListener? = null
    ) {
        val contextWeakReference = WeakReference<Activity>(context)
        if (listDeviceEntity == null && contextWeakReference.get() != null) {
            showError(contextWeakReference.get(), contextWeakReference.get()!!.getString(R.string.system_error))
            return
        }
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val customerToken = AppTokenManager.getInstance().getCustomerToken(context)
        //get gateway
        val gatewayBridgeId: String =
            if (deviceData?.configurationGatewayClass?.bridge_id == null) "" else deviceData.configurationGatewayClass?.bridge_id!!
        val deviceId = if (deviceData?.deviceToken == null) "" else deviceData.deviceToken

        val irBridgeEntity: DeviceEntity? = AirService.getInstance().getIrController(gatewayBridgeId, listDeviceEntity)
        if (irBridgeEntity != null) {
            val deviceTypeToken = if (irBridgeEntity.deviceTypeToken == null) "" else irBridgeEntity.deviceTypeToken
            try {
                val command = getCommandToken(irBridgeEntity.itemChannelLinkHashMap, itemChannelLink)
                val entityToken = if (irBridgeEntity.deviceToken == null) "" else irBridgeEntity.deviceToken
                val commandValue = CommandValues(itemChannelLink, valueProcess, deviceId)
                // a stored gateway password replaces the IR controller as parent and target of the command
                val gatewayPw = AppTokenManager.getInstance().getGatewayPw(contextWeakReference.get()) ?: ""
                val commandGateway = gatewayPw.isEmpty()
                val thing = if (gatewayPw.isEmpty()) irBridgeEntity.deviceToken else gatewayPw
                val device = if (commandGateway) deviceId else entityToken
                val siteWhere = CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(contextWeakReference.get()), command, commandValue,
                    customerToken, entityToken, deviceTypeToken, thing, null, commandGateway
                )
                ApiCallListener.callApi(context, ApiUtils.getModeService().executeDevice(token, device, siteWhere), "ExecuteDeviceSW",
                    object : ApiResponseListener<BaseResponse<Any>?> {
                        override fun success(apiName: String, response: BaseResponse<Any>?) {
                            showSuccess(
                                    contextWeakReference.get(),
                                    contextWeakReference.get()?.getString(R.string.exec_successfully) ?: ""
                            )
                            // The listener is called after the success message is shown, on the
                            // same callback.
                            listener?.onSendSuccess()
                        }

                        override fun error(apiName: String, error: String) {
                            var e = error
                            if (TextUtils.isEmpty(error) || "null".equals(error, ignoreCase = true)) {
                                e = context!!.getString(R.string.command_not_support)
                            }
                            showError(contextWeakReference.get(), e)
                            listener?.onSendFailed()
                        }

                        override fun failure(apiName: String, message: String) {
                            showError(contextWeakReference.get(), message)
                            listener?.onSendFailed()
                        }

                        override fun refreshTokenCompleted(apiName: String) {
                            if ("ExecuteDeviceSW" == apiName) {
                                // The retry passes the same listener on, so the first caller still
                                // gets the final success or failure.
                                doSendCmdViaApi(context, itemChannelLink, valueProcess, deviceData, listDeviceEntity, listener)
                            }
                        }
                    })
            } catch (ignored: Exception) {
                showError(contextWeakReference.get(), contextWeakReference.get()?.getString(R.string.system_error) ?: "")
                listener?.onSendFailed()
            }
        }
    }

    @Throws(NullPointerException::class)
    override fun generateCommand(
        deviceToken: String?, uid: String?, codeSet: String?,
        isOn: Boolean, clientId: String?
    ): String {
        val irDeviceTvData = IrDeviceAirData(
            TelevisionService.IrTvCommand.POWER.command,
            null, null, null, codeSet!!
        )
        val irDeviceTvCommand = IrDeviceControlRequest(irDeviceTvData, uid!!, clientId = clientId)
        return Gson().toJson(irDeviceTvCommand)
    }

    override fun generateCommandIr(
        uid: String?,
        codeSet: String?,
        command: String?,
        typeCode: String?,
        brandCode: String?,
        clientId: String?
    ): String {
        // A null command, codeSet or uid turns the caught NullPointerException into an empty
        // string. A null typeCode or brandCode is passed through unchanged.
        return try {
            val irDeviceTVCommand = IrDeviceTvCommand(command!!, codeSet!!, typeCode, brandCode)
            val irDeviceControlRequest = IrDeviceControlRequest(irDeviceTVCommand, uid!!, clientId = clientId)
            Gson().toJson(irDeviceControlRequest)
        } catch (e: NullPointerException) {
            ""
        }
    }

    override fun generateCommandLearn(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        typeCode: String?,
        brandCode: String?,
        brandName: String?,
        clientId: String?,
    ): IrDeviceTvData {
        // Every null input becomes an empty string, and the three positional fields before
        // thingToken are always empty, so this never fails on null.
        return IrDeviceTvData(
            command ?: "",
            codeSet ?: "",
            typeCode ?: "",
            brandCode ?: "",
            brandName ?: "",
            "",
            "",
            "",
            thingToken ?: ""
        )
    }

    override fun generateCommandLearnSw(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        brandName: String?,
        gatewayId: String?,
        typeCode: String?,
        brandCode: String?,
    ): IrDeviceTvDataServer {
        // The arguments are reordered for the constructor. Command and codeSet go first and
        // thingToken fifth, so a new argument must be matched to the constructor's order, not to
        // this parameter list. Nulls become empty strings.
        return IrDeviceTvDataServer(
            command ?: "",
            codeSet ?: "",
            brandName ?: "",
            gatewayId ?: "",
            thingToken ?: "",
            typeCode ?: "",
            brandCode ?: ""
        )
    }

    override fun generateCommandConfirm(
        confirm: String,
        gatewayId: String,
        codeSet: String?,
        typeCode: String?,
        brandName: String?,
        homeToken: String
    ): String? {
        // A null codeSet, typeCode or brandName makes this return null instead of JSON. The
        // command text and uid are empty, and the request type comes from TypeCommand.Confirm.
        return try {
            val irDeviceTVCommand = IrDeviceTvData("", codeSet!!, typeCode!!, brandName!!, confirm, gatewayId, homeToken)
            val irDeviceControlRequest = IrDeviceControlRequest(irDeviceTVCommand, "", TypeCommand.Confirm.type)
            Gson().toJson(irDeviceControlRequest)
        } catch (e: NullPointerException) {
            null
        }
    }

    /**
     * Matches the substring "POWER ON" with a space. "FAN POWER ON" gives true, while "POWER_ON"
     * and "POWER OFF" give false, and a null value gives false.
     */
    override fun isActive(value: String?): Boolean {
        return value?.contains("POWER ON") ?: false
    }

    /**
     * Each of the 22 entries carries a command text equal to its constant name, so name and
     * command can be used in place of each other.
     */
    enum class IrFanCommand(val command: String) {
        POWER("POWER"),

        POWER_ON("POWER_ON"),

        POWER_OFF("POWER_OFF"),

        SPEED("SPEED"),

        SPEED_LO("SPEED_LO"),

        SPEED_ME("SPEED_ME"),

        SPEED_HI("SPEED_HI"),

        STOP("STOP"),

        SWING("SWING"),

        SWING_V("SWING_V"),

        SWING_H("SWING_H"),

        TIMER("TIMER"),

        TIMER_30("TIMER_30"),

        TIMER_1H("TIMER_1H"),

        TIMER_2H("TIMER_2H"),

        TIMER_3H("TIMER_3H"),

        TIMER_4H("TIMER_4H"),

        TIMER_8H("TIMER_8H"),

        LIGHT("LIGHT"),

        LIGHT_ON("LIGHT_ON"),

        LIGHT_OFF("LIGHT_OFF"),

        MODE("MODE")
    }
}
