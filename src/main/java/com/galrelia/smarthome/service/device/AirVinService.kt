/*
 * Sends air-conditioner commands to the server API and converts between readable values and the
 * numeric codes in AirVinsmartCommand.AirValue. A caller sets a command type through
 * setTypeCommand and then calls doSendCmdViaApi. That call reads the access, customer and home
 * tokens, wraps the channel, command and device identifiers into a request body, and shows the
 * outcome as a success or error message. The companion functions are stateless conversions for
 * temperature, mode, fan speed, power and swing state.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import android.text.TextUtils
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.service.ICommandAirVinService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandType
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

class AirVinService : AirService(), ICommandAirVinService {
    companion object {
        /**
         * Maps degrees to a device code linearly, starting from 16 degrees at code 64 in steps of
         * 8. For example, 20 gives 64 + (20 - 16) * 8 = 96, returned as "96".
         */
        fun getValueOfTemp(temp: Int): String {
            val tempDiff = temp - AirVinsmartCommand.AirValue.min_temp.value
            return (AirVinsmartCommand.AirValue.temp_16.value + tempDiff * AirVinsmartCommand.AirValue.delta_temp.value).toString()
        }
        /**
         * Inverse of getValueOfTemp using integer division, so "96" gives 20 and "100" also gives
         * 20. Text that is not an integer throws NumberFormatException.
         */
        fun getTempFromValue(tempValue: String) : Int{
            return ((tempValue.toInt() - AirVinsmartCommand.AirValue.temp_16.value) / AirVinsmartCommand.AirValue.delta_temp.value) + AirVinsmartCommand.AirValue.min_temp.value
        }
        /**
         * Codes outside the four listed modes fall back to AUTO.
         */
        fun getModeFromValue(value : String) : String {
            return when (value.toInt()) {
                AirVinsmartCommand.AirValue.auto.value -> "AUTO"
                AirVinsmartCommand.AirValue.cold.value -> "COOL"
                AirVinsmartCommand.AirValue.dry.value -> "DRY"
                AirVinsmartCommand.AirValue.fan.value -> "FAN"
                else -> "AUTO"
            }
        }
        /**
         * Only the low, medium and high codes are recognised, so the mute, turbo and auto fan
         * codes fall back to FAN_MED.
         */
        fun getFanFromValue(value : String) : String {
            return when (value.toInt()) {
                AirVinsmartCommand.AirValue.fan_low.value -> "FAN_LO"
                AirVinsmartCommand.AirValue.fan_medium.value -> "FAN_MED"
                AirVinsmartCommand.AirValue.fan_high.value -> "FAN_HI"
                else -> "FAN_MED"
            }
        }

        /**
         * True only for the exact text "32", the pow_on code.
         */
        fun isAirVinOn(power : String) =  power == AirVinsmartCommand.AirValue.pow_on.value.toString()
        /**
         * Both swing checks compare with "0", which is the on code for either axis.
         */
        fun isHorSwOn(value: String) = (value == AirVinsmartCommand.AirValue.sw_lr_on.value.toString())
        fun isVerSwOn(value: String) = (value == AirVinsmartCommand.AirValue.sw_ud_on.value.toString())
    }

    /**
     * Only tested for emptiness before a send; it is not put into the request.
     */
    private var mTypeCommand : String = ""
    override fun setTypeCommand(type: String) {
        mTypeCommand = type
    }

    override fun doSendCmdViaApi(
        activity: Activity?, channelLink: String?, command: String?, deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?
    ) {
        // Without an activity or a device entity, nothing is sent and no message is shown. Missing
        // device tokens become empty strings.
        if (activity != null && deviceEntity != null) {
            val weakAct = WeakReference<Activity>(activity)
            val token = AppTokenManager.getInstance().getAccessToken(weakAct.get())
            val customerToken = AppTokenManager.getInstance().getCustomerToken(weakAct.get())
            val deviceToken = deviceEntity.deviceToken ?: ""
            val deviceTypeToken = deviceEntity.deviceTypeToken ?: ""
            // An empty command type stops the send with a system error, so setTypeCommand must run
            // first.
            if (TextUtils.isEmpty(mTypeCommand)) {
                showError(
                    weakAct.get(),
                    weakAct.get()!!.getString(R.string.system_error)
                )
                return
            }
            val itemName = deviceEntity.configurationGatewayClass?.item_name ?: ""

            val executeDeviceBody = CommandValues(channelLink, command, deviceToken)
            val homeToken = AppTokenManager.getInstance().getHomeToken(weakAct.get())
            val myWhere = CommandSiteWhere(homeToken, itemName, executeDeviceBody, customerToken, deviceToken, deviceTypeToken)

            ApiCallListener.callApi(
                activity, ApiUtils.getModeService().executeDevice(
                    token, deviceEntity.deviceToken, myWhere
                ), "ExecuteDeviceSW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    // After a token refresh for this call name, the whole send is repeated with
                    // the same arguments, which reads the refreshed access token again.
                    override fun refreshTokenCompleted(strApiName: String) {
                        if ("ExecuteDeviceSW" == strApiName) {
                            doSendCmdViaApi(activity, channelLink, command, deviceEntity, deviceEntities)
                        }
                    }

                    override fun success(strApiName: String, response: BaseResponse<Any>) {
                        showSuccess(
                            weakAct.get(),
                            weakAct.get()!!.getString(R.string.exec_successfully)
                        )
                    }

                    override fun error(strApiName: String, error: String) {
                        showError(weakAct.get(), error)
                    }

                    override fun failure(strApiName: String, message: String) {
                        showError(weakAct.get(), message)
                    }

                });
        }
    }
    /**
     * Returns an empty string for a null or empty list, otherwise the token of the first command
     * named channelName. If no command has that name, first() throws NoSuchElementException.
     */
    private fun getCommandTokenChannel(channelName : String, commands : List<CommandType>?) : String{
        return if (commands == null || commands.size == 0) "" else commands.filter { commandType ->  commandType.name == channelName }.map {
            it.token
        }.first()
    }

}
