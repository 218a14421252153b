/*
 * Sends commands to devices through the mode service's executeDevice call and reports the result.
 * Each send method reads the stored tokens from AppTokenManager and resolves a command token from
 * the device's channel-link map. It then chooses between site-token and gateway addressing, adds
 * type-specific metadata, and hands the call to ApiCallListener with callbacks. Those callbacks go
 * through showSuccess and showError, whose behaviour depends on mCommandName, so setCommandName
 * must be called before sending if events are wanted instead of toasts. The activity is held
 * weakly, so UI feedback is skipped once it has been collected.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.scene.MsgExecSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.MetaDataCommand
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

abstract class BaseService : ICommandService {
    /**
     * Empty by default. When it is non-empty, showSuccess and showError post MsgExecSuccess events
     * on the default EventBus. When it is empty, only errors appear, as a toast.
     */
    private var mCommandName = ""

    override fun setCommandName(commandName: String?) {
        // Null is stored as an empty string, so the TextUtils.isEmpty checks treat null and empty
        // names the same way.
        mCommandName = commandName ?: ""
    }

    /**
     * The variant without a listener, where the outcome is seen only through showSuccess and
     * showError.
     */
    override fun doSendCmdViaApi(
        _activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<@JvmSuppressWildcards DeviceEntity>?
    ) {
        // Without an activity no token can be read, so nothing is sent.
        if (_activity == null) return
        // Callbacks may arrive after the activity has finished. Then get() returns null and
        // showSuccess and showError return early.
        val activity = WeakReference(_activity)
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity.get())
        val customerToken =
            AppTokenManager.getInstance().getCustomerToken(activity.get())
        // A null device gives empty device and type tokens, but the request is still built and
        // sent.
        var deviceToken: String = deviceEntity?.deviceToken ?: ""
        var objectType: String = deviceEntity?.deviceTypeToken ?: ""
        try {
            // This is empty when the device has no channel links or when no key maps to exactly
            // this channel link.
            var commandToken =
                getCommandToken(deviceEntity?.itemChannelLinkHashMap, channelLink)
            val commandValues = CommandValues(channelLink, command, deviceToken)

            val homeToken = AppTokenManager.getInstance().getHomeToken(activity.get())

            // Without a stored gateway password the command is addressed by site token
            var isSendBySiteToken = true
            // With no stored gateway password, smart plugs and the four listed air-purifier types
            // use their own device token as uniqueId. Every other type keeps an empty uniqueId.
            // For example, a SmartPlug with no password sends uniqueId = deviceToken and
            // isSendBySiteToken = true.
            var uniqueId = AppTokenManager.getInstance().getGatewayPw(activity.get()) ?: ""
            if (uniqueId.isEmpty()) {
                if (objectType == ThingType.SmartPlug.type || objectType == ThingType.AirPurifier.type
                    || objectType == ThingType.AirPurifier_BA400.type || objectType == ThingType.AirPurifier_PO600.type
                    || objectType == ThingType.AirPurifier_PO800.type
                ) {
                    uniqueId = deviceToken
                }
            } else {
                // A stored gateway password is sent as uniqueId, and the command is no longer
                // addressed by site token.
                isSendBySiteToken = false
            }
            // This is null for every type except air purifiers and GoogleHome, so most requests
            // carry no metadata.
            var metadata = genMetadata(objectType)

            val commandSiteWhere = CommandSiteWhere(
                homeToken,
                commandToken,
                commandValues,
                customerToken,
                deviceToken,
                objectType,
                uniqueId,
                null,
                isSendBySiteToken,
                metadata
            )
            // The device token in the call is read straight from the entity. It equals
            // deviceToken, or "" when the entity is null.
            val call = ApiUtils.getModeService().executeDevice(
                accessToken, deviceEntity?.deviceToken ?: "",
                commandSiteWhere
            )

            // The request runs asynchronously. The label "Execute Device SW" is the API name
            // passed through to the callbacks below.
            ApiCallListener.callApi(
                activity.get(),
                call,
                "Execute Device SW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    // The success text is resolved from resources, but showSuccess only posts an
                    // event, and only when a command name is set.
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        showSuccess(
                            activity.get(),
                            activity.get()?.getString(R.string.exec_successfully) ?: ""
                        )
                    }


                    // A server-side error and a transport failure are reported the same way. A
                    // null message becomes an empty string.
                    override fun error(strApiName: String?, error: String?) {
                        showError(activity.get(), error ?: "")
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        showError(activity.get(), message ?: "")
                    }
                })
        } catch (e: Exception) {
            // An exception while building the request is logged, and no call is made.
            LogUtils.e(e.message)
        }
    }

    /**
     * Builds the same request as the variant above and also tells commandListener the result. It
     * calls onSendSuccess after success and onSendFailed on an error or a failure. These listener
     * calls are made directly from the callback, not inside runOnUiThread.
     */
    override fun doSendCmdViaApi(
        _activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        deviceEntities: List<DeviceEntity>?,
        commandListener: ICommandListener?,
        commandType: String
    ) {
        if (_activity == null) return
        val activity = WeakReference(_activity)
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity.get())
        val customerToken =
            AppTokenManager.getInstance().getCustomerToken(activity.get())
        var objectType: String = deviceEntity?.deviceTypeToken ?: ""
        var deviceToken: String = deviceEntity?.deviceToken ?: ""
        try {
            var commandToken =
                getCommandToken(deviceEntity?.itemChannelLinkHashMap, channelLink)
            val commandValues = CommandValues(channelLink, command, deviceToken)

            val homeToken = AppTokenManager.getInstance().getHomeToken(activity.get())

            var isSendBySiteToken = true
            var uniqueId = AppTokenManager.getInstance().getGatewayPw(activity.get()) ?: ""
            // Metadata depends only on objectType, so computing it before the uniqueId branch
            // gives the same result as in the other methods.
            var metadata = genMetadata(objectType)
            if (uniqueId.isEmpty()) {
                if (objectType == ThingType.SmartPlug.type || objectType == ThingType.AirPurifier.type
                    || objectType == ThingType.AirPurifier_BA400.type || objectType == ThingType.AirPurifier_PO600.type
                    || objectType == ThingType.AirPurifier_PO800.type
                ) {
                    uniqueId = deviceToken
                }
            } else {
                isSendBySiteToken = false
            }
            val commandSiteWhere = CommandSiteWhere(
                homeToken, commandToken, commandValues,
                customerToken, deviceToken, objectType, uniqueId, null, isSendBySiteToken, metadata
            )

            val call = ApiUtils.getModeService().executeDevice(
                accessToken, deviceToken,
                commandSiteWhere
            )

            ApiCallListener.callApi(
                activity.get(),
                call,
                "ExecuteDeviceSW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        showSuccess(
                            activity.get(),
                            activity.get()?.getString(R.string.exec_successfully) ?: ""
                        )

                        // This runs after the UI feedback has been queued, not after it has been
                        // shown.
                        commandListener?.onSendSuccess()
                    }

                    override fun error(strApiName: String?, error: String?) {
                        showError(activity.get(), error ?: "")
                        commandListener?.onSendFailed()
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        showError(activity.get(), message ?: "")
                        commandListener?.onSendFailed()
                    }

                    // Completing a token refresh triggers nothing here. Only the success, error
                    // and failure callbacks notify the listener.
                    override fun refreshTokenCompleted(strApiName: String) {}
                })
        } catch (e: Exception) {
        }
    }

    /**
     * Sends IR learning commands. The config and save commands return their response data to the
     * listener, and all other commands report plain success.
     */
    override fun doSendCommandLearnIr(
        _activity: Activity?,
        channelLink: String?,
        command: String?,
        deviceEntity: DeviceEntity?,
        commandListener: ICommandListener?
    ) {
        if (_activity == null) return
        val activity = WeakReference(_activity)
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity.get())
        val customerToken =
            AppTokenManager.getInstance().getCustomerToken(activity.get())
        var deviceToken: String = deviceEntity?.deviceToken ?: ""
        var objectType: String = deviceEntity?.deviceTypeToken ?: ""
        try {
            var commandToken =
                getCommandToken(deviceEntity?.itemChannelLinkHashMap, channelLink)
            val commandValues = CommandValues(channelLink, command, deviceToken)

            val homeToken = AppTokenManager.getInstance().getHomeToken(activity.get())

            var isSendBySiteToken = true
            var uniqueId = AppTokenManager.getInstance().getGatewayPw(activity.get()) ?: ""
            if (uniqueId.isEmpty()) {
                // Unlike the other send methods, any device type falls back to its device token
                // when no gateway password is stored.
                uniqueId = deviceToken
            } else {
                isSendBySiteToken = false
            }
            var metadata = genMetadata(objectType)

            val commandSiteWhere = CommandSiteWhere(
                homeToken, commandToken, commandValues,
                customerToken, deviceToken, objectType, uniqueId, null, isSendBySiteToken, metadata
            )

            val call = ApiUtils.getModeService().executeDevice(
                accessToken, deviceToken,
                commandSiteWhere
            )

            ApiCallListener.callApi(
                activity.get(),
                call,
                "ExecuteDeviceSW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        showSuccess(
                            activity.get(),
                            activity.get()?.getString(R.string.exec_successfully) ?: ""
                        )

                        // Config and save commands hand the response data back to the listener
                        if (command != CONFIG_COMMAND && command != SAVE_COMMAND) {
                            commandListener?.onSendSuccess()
                        } else {
                            // The response data is passed as its toString() form, or "" when the
                            // response or its data is null.
                            commandListener?.onResponseConfigIr(response?.data?.toString() ?: "")
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        showError(activity.get(), error ?: "")
                        commandListener?.onSendFailed()
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        showError(activity.get(), message ?: "")
                        commandListener?.onSendFailed()
                    }

                    override fun refreshTokenCompleted(strApiName: String) {}
                })
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the UI thread. With a command name set, it posts MsgExecSuccess(false) and shows no
     * toast. Otherwise it shows msg as an error toast. A null activity does nothing.
     */
    protected fun showError(context: Activity?, msg: String) {
        if (context == null) return
        context.runOnUiThread(Runnable {
            if (!TextUtils.isEmpty(mCommandName)) {
                EventBus.getDefault().post(MsgExecSuccess(false))
            } else {
                CustomToast.makeText(context, msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            }
        })
    }

    /**
     * With no command name set, this shows nothing on success. With a name set, it posts
     * MsgExecSuccess(true) on the UI thread.
     */
    protected fun showSuccess(context: Activity?, msg: String) {
        if (context == null) return
        context.runOnUiThread(Runnable {
            if (!TextUtils.isEmpty(mCommandName)) {
                EventBus.getDefault().post(
                    MsgExecSuccess(true)
                )
            }
        })
    }

    /**
     * A null context returns "" without consulting AppTokenManager.
     */
    protected fun getHomeToken(context: Context?): String {
        if (context == null) return "";
        return AppTokenManager.getInstance().getHomeToken(context);
    }

    /**
     * Returns the first key whose value list is exactly the one-element list [channelLink]. For
     * example, with {"t1": ["a", "b"], "t2": ["a"]} and channelLink "a", only "t2" matches, so the
     * result is "t2". When several keys match, the HashMap's iteration order decides which one is
     * returned. When none match, the result is "".
     */
    fun getCommandToken(
        itemChannelLinkMap: HashMap<String, List<String>>?,
        channelLink: String?
    ): String {
        // A null or empty map, or a null or empty channel link, returns "" before any search.
        if (itemChannelLinkMap.isNullOrEmpty() || TextUtils.isEmpty(channelLink)) return ""
        // LinkedHashMap keeps the matches in the order the source map yielded them, so firstOrNull
        // picks the first match encountered.
        val hashMap = LinkedHashMap<String, List<String>>()
        itemChannelLinkMap.forEach({ item ->
            if (item.value == listOf(channelLink)) {
                hashMap.put(item.key, item.value)
            }
        })
        return hashMap.keys.firstOrNull() ?: ""
    }

    companion object {
        const val ERROR_MESSAGE_NULL = "null"
        const val TYPE_COMMAND = "command"
        const val TYPE_REFRESH = "refresh"

        /**
         * CMD_CONFIG is combined with one of the two air-purifier type codes in genMetadata.
         */
        private const val CMD_CONFIG = "conf"
        const val TEST_COMMAND = "irtest"
        const val SAVE_COMMAND = "irsave"
        /**
         * doSendCommandLearnIr compares the command against SAVE_COMMAND and CONFIG_COMMAND to
         * decide between onResponseConfigIr and onSendSuccess.
         */
        const val CONFIG_COMMAND = "irconfig"

        const val CONFIG_SUCCESS = "success"
        const val CONFIG_FAIL = "fail"
        private const val CMD_TYPE_AIR_PUR = "pre"
        /**
         * Matched as a substring of the device type token, not as the whole token.
         */
        private const val TYPE_AIR_PURIFIER = "airpurifier"
        private const val CMD_TYPE_AIR_PUR_OTHER = "b400"
    }

    /**
     * A type token that contains "airpurifier" gets (CMD_CONFIG, "pre") when it is one of the four
     * listed purifier types, and (CMD_CONFIG, "b400") otherwise. GoogleHome gets a metadata object
     * carrying only "PercentType". Every other type gets null.
     */
    private fun genMetadata(objectType: String): MetaDataCommand? {
        var metadata: MetaDataCommand? = null
        if (objectType.contains(TYPE_AIR_PURIFIER)) {
            if (objectType == ThingType.AirPurifier.type ||
                objectType == ThingType.AirPurifier_BA400.type ||
                objectType == ThingType.AirPurifier_PO600.type ||
                objectType == ThingType.AirPurifier_PO800.type
            ) {
                metadata = MetaDataCommand(CMD_CONFIG, CMD_TYPE_AIR_PUR)
            } else {
                metadata = MetaDataCommand(CMD_CONFIG, CMD_TYPE_AIR_PUR_OTHER)
            }
        } else if (objectType == ThingType.GoogleHome.type) {
            metadata = MetaDataCommand(null, null, "PercentType")
        }
        return metadata
    }
}
