/*
 * Sends and builds infrared commands for a television. doSendCmdViaApi finds the IR controller on
 * the device's bridge through AirService, wraps channel link and command into a CommandSiteWhere
 * and posts it with the mode service's executeDevice call. It reports the outcome through
 * showSuccess or showError, and the overload with a listener also reports it to an
 * ICommandListener. After a token refresh for its own API name it calls itself again with the same
 * arguments. The generate methods only build request data: three serialize an
 * IrDeviceControlRequest with Gson, and two return learn data objects.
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
import java.util.Locale

/**
 * Class for smarthome tv
 *
 */
open class TelevisionService : BaseService(), ICommandLearn {

    companion object {
        /**
         * Passed to ApiCallListener.callApi and compared in refreshTokenCompleted, so only a
         * refresh raised by this call leads to a resend.
         */
        private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"

        /**
         * Shared by isTvOn and isActive as the marker of a powered-on state.
         */
        const val POWER_ON = "POWER ON"
        const val POWER_OFF = "POWER OFF"
        /**
         * Substring match: "POWER OFF" does not match, but any longer text that contains "POWER
         * ON" does.
         */
        fun isTvOn(value: String): Boolean {
            return value.contains(POWER_ON)
        }

        /**
         * Lowercases with the default locale, then splits "tivi" into "ti vi"; example "Phong
         * Tivi" becomes "phong ti vi", and text without "tivi" comes back only lowercased.
         */
        fun stdNameContainTv(data: String): String {
            var result = data.lowercase(Locale.getDefault())
            if (result.contains("tivi")) {
                result = result.replace("tivi", "ti vi")
            }
            return result
        }
    }

    /**
     * Returns early with a system error only when deviceEntities is null and the activity is still
     * reachable; otherwise it goes on and the null list is handed to AirService.
     */
    override fun doSendCmdViaApi(
        activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?
    ) {
        val weakReference = WeakReference(activity)
        if (deviceEntities == null && weakReference.get() != null) {
            showError(weakReference.get(), weakReference.get()!!.getString(R.string.system_error))
            return
        }
        // Tokens are read when each send starts, so a resend after refresh reads them again.
        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
        val customerToken = AppTokenManager.getInstance().getCustomerToken(activity)

        // A missing gateway class, bridge id or device token becomes an empty string; the bridge
        // id selects the IR controller in deviceEntities.
        val bridge_id = deviceEntity?.configurationGatewayClass?.bridge_id?:""
        val deviceToken = deviceEntity?.deviceToken?:""

        // The TV is driven through the IR controller on the same bridge; when none is found
        // nothing is sent and no message is shown.
        val airController =
            AirService.getInstance().getIrController(bridge_id, deviceEntities)
        if (airController != null) {
            val deviceTypeToken = airController.deviceTypeToken ?: ""
            try {

                // The command token comes from the controller's channel-link map looked up with
                // channelLink.
                val commandToken = getCommandToken(airController.itemChannelLinkHashMap, channelLink)
                val cf = airController.deviceToken ?: ""
                // An empty gateway password switches three things below: the controller's own
                // token fills the password slot, the last flag becomes true, and the request is
                // addressed to the TV token instead of the controller token cf.
                val gatewayPw = AppTokenManager.getInstance().getGatewayPw(weakReference.get()) ?: ""

                // deviceEntity?.deviceToken ?: deviceToken always equals deviceToken, and the
                // device slot falls back to cf only when deviceEntity or its token is null.
                val commandSiteWhere = CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(weakReference.get()),
                    commandToken,
                    CommandValues(
                        channelLink,
                        command,
                        deviceEntity?.deviceToken?:deviceToken
                    ),
                    customerToken,
                    deviceEntity?.deviceToken ?: cf,
                    deviceTypeToken,
                    if (gatewayPw.isEmpty()) airController.deviceToken else gatewayPw,
                    null,
                    gatewayPw.isEmpty()
                )
                // Example: with a stored gateway password "" the call goes to the TV's
                // deviceToken; with any non-empty password it goes to cf.
                ApiCallListener.callApi(
                    activity,
                    ApiUtils.getModeService().executeDevice(
                        accessToken,
                        if (gatewayPw.isEmpty()) deviceToken else cf,
                        commandSiteWhere
                    ),
                    API_NAME_EXECUTE_DEVICE_SW,
                    object :
                        ApiResponseListener<BaseResponse<Any>> {
                        override fun success(strApiName: String, response: BaseResponse<Any>?) {
                            showSuccess(weakReference.get(),
                                weakReference.get()?.getString(R.string.exec_successfully) ?: "")
                        }

                        // An empty error text, or the literal "null" in any letter case, is
                        // replaced by the command_not_support message.
                        override fun error(strApiName: String, error: String) {
                            showError(
                                weakReference.get(),
                                if (TextUtils.isEmpty(error) || "null".equals(error, true))
                                    activity!!.getString(R.string.command_not_support)
                                else error
                            )
                        }

                        // Failure messages are shown exactly as received.
                        override fun failure(strApiName: String, message: String) {
                            showError(weakReference.get(), message)
                        }

                        // The resend repeats the whole flow, including the controller lookup and
                        // the token reads.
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

                    }
                )
            } catch (ex: Exception) {
                // Any exception while building or starting the request, for instance from
                // getCommandToken, ends in a generic system error.
                showError(weakReference.get(),
                    weakReference.get()?.getString(R.string.system_error) ?: "")
            }
        }


    }
    /**
     * Same flow as the override, plus an optional listener: it hears onSendSuccess after the
     * success message and onSendFailed after error, failure or a caught exception. It hears
     * nothing when the list check returns early or no controller is found.
     */
    fun doSendCmdViaApi(
        activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: MutableList<DeviceEntity>?,
        sendCommandListener: ICommandListener? = null
    ) {
        val weakReference = WeakReference(activity)
        if (deviceEntities == null && weakReference.get() != null) {
            showError(weakReference.get(), weakReference.get()!!.getString(R.string.system_error))
            return
        }
        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
        val customerToken = AppTokenManager.getInstance().getCustomerToken(activity)

        val bridge_id = deviceEntity?.configurationGatewayClass?.bridge_id?:""
        val deviceToken = deviceEntity?.deviceToken?:""

        val airController =
            AirService.getInstance().getIrController(bridge_id, deviceEntities)
        if (airController != null) {
            val deviceTypeToken = airController.deviceTypeToken ?: ""
            try {
                val commandToken = getCommandToken(airController.itemChannelLinkHashMap, channelLink)
                val cf = airController.deviceToken ?: ""
                // The same empty-password rule decides the password slot, the flag and the address
                // below.
                val gatewayPw = AppTokenManager.getInstance().getGatewayPw(weakReference.get()) ?: ""

                val commandSiteWhere = CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(weakReference.get()),
                    commandToken,
                    CommandValues(
                        channelLink,
                        command,
                        deviceEntity?.deviceToken?:deviceToken
                    ),
                    customerToken,
                    deviceEntity?.deviceToken ?: cf,
                    deviceTypeToken,
                    if (gatewayPw.isEmpty()) airController.deviceToken else gatewayPw,
                    null,
                    gatewayPw.isEmpty()
                )

                ApiCallListener.callApi(
                    activity,
                    ApiUtils.getModeService().executeDevice(
                        accessToken,
                        if (gatewayPw.isEmpty()) deviceToken else cf,
                        commandSiteWhere
                    ),
                    API_NAME_EXECUTE_DEVICE_SW,
                    object :
                        ApiResponseListener<BaseResponse<Any>> {
                        override fun success(strApiName: String, response: BaseResponse<Any>?) {
                            showSuccess(weakReference.get(),
                                weakReference.get()?.getString(R.string.exec_successfully) ?: "")
                            // Called after showSuccess, so the message is queued before the
                            // listener reacts.
                            sendCommandListener?.onSendSuccess()
                        }

                        override fun error(strApiName: String, error: String) {
                            showError(
                                weakReference.get(),
                                if (TextUtils.isEmpty(error) || "null".equals(error, true))
                                    activity!!.getString(R.string.command_not_support)
                                else error
                            )
                            // Called after the message, whichever text was chosen.
                            sendCommandListener?.onSendFailed()
                        }

                        override fun failure(strApiName: String, message: String) {
                            showError(weakReference.get(), message)
                            sendCommandListener?.onSendFailed()
                        }

                        // The listener is passed on, so outcomes of the retried request reach
                        // sendCommandListener.
                        override fun refreshTokenCompleted(strApiName: String) {
                            if (API_NAME_EXECUTE_DEVICE_SW == strApiName) {
                                doSendCmdViaApi(
                                    activity,
                                    channelLink,
                                    command,
                                    deviceEntity,
                                    deviceEntities,
                                    sendCommandListener
                                )
                            }
                        }

                    }
                )
            } catch (ex: Exception) {
                showError(weakReference.get(),
                    weakReference.get()?.getString(R.string.system_error) ?: "")
                // Keeps the listener informed even when the request never started.
                sendCommandListener?.onSendFailed()
            }
        }


    }
    /**
     * get POWER command for tv
     *
     * @param deviceToken device token
     * @param uid         uid
     * @param codeSet     code set
     * @param isOn        power state (not used)
     * @param clientId    client id
     * @return command json, or empty on error
     */
    @Throws(NullPointerException::class)
    override fun generateCommand(
        deviceToken: String?,
        uid: String?,
        codeSet: String?,
        isOn: Boolean,
        clientId: String?
    ): String {
        // A null codeSet or uid fails at !! and the catch-all turns it into an empty string.
        return try {
            // A single POWER code is used whatever isOn says.
            val command = IrTvCommand.POWER.command

            // Only power and codeSetName are set; the positional nulls leave the other
            // IrDeviceAirData fields null.
            val data = IrDeviceAirData(
                power = command,
                null,
                null,
                null,
                codeSetName = codeSet!!,
                null,
                null
            )
            // The request carries the serialized values under the device's uid and the caller's
            // client id.
            val irMessage = IrDeviceControlRequest(
                values = data,
                deviceThingUid = uid!!,
                clientId = clientId
            )

            val gson = Gson()
            gson.toJson(irMessage)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Sends the given command name with code set, type and brand codes. Only NullPointerException
     * is caught, so a null command, codeSet or uid returns "" while other exceptions propagate to
     * the caller.
     */
    override fun generateCommandIr(
        uid: String?,
        codeSet: String?,
        command: String?,
        typeCode: String?,
        brandCode: String?,
        clientId: String?
    ): String {
        return try {
            val data = IrDeviceTvCommand(
                command!!,
                codeSetName = codeSet!!,
                typeCode = typeCode,
                brandCode = brandCode,
            )
            val irMessage = IrDeviceControlRequest(
                values = data,
                deviceThingUid = uid!!,
                clientId = clientId
            )

            val gson = Gson()
            gson.toJson(irMessage)
        } catch (e: NullPointerException) {
            ""
        }
    }

    /**
     * Returns the learn data object without serializing it; each null argument becomes "", and
     * gatewayId and homeToken are always empty here.
     */
    override fun generateCommandLearn(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        typeCode: String?,
        brandCode: String?,
        brandName: String?,
        clientId: String?
    ): IrDeviceTvData {
        return IrDeviceTvData(
            functionName = command ?: "",
            codeSetName = codeSet ?: "",
            typeCode = typeCode ?: "",
            brandCode = brandCode ?: "",
            brandName = brandName ?: "",
            gatewayId = "",
            homeToken = "",
            thing_token = thingToken ?: "",
        )
    }

    /**
     * Server form of the learn data: it carries the gateway id in the gateway field, and null
     * arguments become "".
     */
    override fun generateCommandLearnSw(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        brandName: String?,
        gatewayId: String?,
        typeCode: String?,
        brandCode: String?,
    ): IrDeviceTvDataServer {
        return IrDeviceTvDataServer(
            functionName = command ?: "",
            codeSetName = codeSet ?: "",
            brandName = brandName ?: "",
            gateway = gatewayId ?: "",
            thingToken = thingToken ?: "",
            typeCode = typeCode ?: "",
            brandCode = brandCode ?: "",
        )
    }

    /**
     * Builds a request with command type Confirm, an empty deviceThingUid and an empty
     * functionName. The brandName argument fills brandCode and the confirm text fills brandName.
     */
    override fun generateCommandConfirm(
        confirm: String,
        gatewayId: String,
        codeSet: String?,
        typeCode: String?,
        brandName: String?,
        homeToken: String
    ): String? {
        // A null codeSet, typeCode or brandName fails at !! and returns null, unlike
        // generateCommand and generateCommandIr, which return "".
        return try {
            val data = IrDeviceTvData(
                functionName = "",
                codeSetName = codeSet!!,
                typeCode = typeCode!!,
                brandCode = brandName!!,
                brandName = confirm,
                gatewayId = gatewayId,
                homeToken = homeToken,
            )

            val irDeviceControl = IrDeviceControlRequest(
                values = data,
                deviceThingUid = "",
                command = TypeCommand.Confirm.type,
            )
            val gson = Gson()
            gson.toJson(irDeviceControl)
        } catch (e: NullPointerException) {
            null
        }
    }

    /**
     * Same substring rule as isTvOn, with null counting as inactive.
     */
    override fun isActive(value: String?): Boolean {
        return value != null && value.contains(POWER_ON)
    }

    /**
     * Maps each remote button to its command text; the text does not always match the constant
     * name, for example CHANNEL_DOWN is "CH_DW" and VOLUME_UP is "VOL_UP".
     */
    enum class IrTvCommand(val command: String) {

        /**
         * power
         */
        ENTER(command = "ENTER"),
        /**
         * OFF and ON hold the same texts as POWER_OFF and POWER_ON in the companion, so ON's text
         * is what isTvOn and isActive look for.
         */
        OFF(command = "POWER OFF"),
        ON(command = "POWER ON"),

        /**
         * The entry used by generateCommand for every power request.
         */
        POWER(command = "POWER"),
        MENU(command = "MENU"),

        /**
         * direction
         */
        UP(command = "UP"),
        RIGHT(command = "RIGHT"),
        LEFT(command = "LEFT"),
        DOWN(command = "DOWN"),

        /**
         * channel
         */
        CHANNEL_DOWN(command = "CH_DW"),
        /**
         * Channel and volume steps use short forms with "_DW" and "_UP" suffixes.
         */
        CHANNEL_UP(command = "CH_UP"),

        /**
         * volume
         */

        VOLUME_DOWN(command = "VOL_DW"),
        MUTE(command = "MUTE"),
        VOLUME_UP(command = "VOL_UP"),

        EXIT(command = "EXIT"),
        HOME(command = "HOME"),
        RETURN(command = "RETURN"),
        TV(command = "TV"),
        AV(command = "AV"),
        INPUT(command = "INPUT")
    }
}
