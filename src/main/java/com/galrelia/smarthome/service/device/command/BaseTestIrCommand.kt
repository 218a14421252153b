/*
 * Sends a test command from a fragment to a controller device. It tries the local openHAB REST
 * endpoint first and falls back to the cloud execute-device call. doSendCmd picks the path, and
 * callCmdInSW builds a CommandSiteWhere from stored app tokens and the controller's item-channel
 * map. A non-cancelable progress dialog, built at construction, is closed on success, by showError
 * on cloud failure, or by the 10 second timeout that showProcess arms. Calling showProcess before
 * doSendCmd is what lets these paths close a visible dialog.
 */
package com.galrelia.smarthome.service.device.command

import android.app.Activity
import android.os.Handler
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.service.ITestCmdService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import retrofit2.Call

abstract class BaseTestIrCommand(
    private val mFragment: Fragment,
    private val mDeviceController: DeviceEntity?
) : ITestCmdService {
    private var mProcessDialog: ProcessDialog? = null
    private var mHandlerProgress: Handler? = null

    /**
     * Runs at construction, so the fragment must already be attached; getString on a detached
     * fragment throws.
     */
    init {
        initDialogProcess()
    }

    protected fun doSendCmd(channelName: String, command: String) {
        // The local path needs both a saved openHAB IP and an open connection; otherwise the
        // command goes straight to callCmdInSW.
        val ip = PreferencesUtiles.getSpString(mFragment.context, "openhab_ip", "")
        if (!ip.isNullOrEmpty() && OpenhabConnectService.getInstance().isConnectOpen) {
            val openhabApi: Call<Void> = ApiUtils.getThingService(
                "https://$ip/rest/"
            ).sendCmd(channelName, command)
            ApiCallListener.callApi(
                mFragment.activity,
                openhabApi,
                "SendCmd",
                object : ApiResponseListener<Void> {
                    override fun success(strApiName: String, response: Void?) {
                        dismissProcess()
                    }

                    // Both an error response and a transport failure resend the same channel and
                    // command through the cloud path, so one test can reach the cloud after
                    // failing locally.
                    override fun error(strApiName: String, error: String) {
                        callCmdInSW(channelName, command)
                    }

                    override fun failure(strApiName: String, message: String) {
                        callCmdInSW(channelName, command)
                    }

                })
        } else {
            callCmdInSW(channelName, command)
        }
    }

    private fun callCmdInSW(channelName: String, command: String) {
        try {
            // Everything here runs inside the try. Any exception, including the !! checks on the
            // controller's tokens, is only logged, so no request goes out and the dialog stays
            // open until the timeout.
            val key = AppTokenManager.getInstance().getAccessToken(mFragment.activity)
            val customerToken =
                AppTokenManager.getInstance().getCustomerToken(
                    mFragment.activity
                )
            val deviceTypeToken = mDeviceController?.deviceTypeToken
            val deviceToken = mDeviceController?.deviceToken
            // Finds the item key whose only linked channel is channelName; with no match, or a
            // null controller map, an empty token is sent.
            val commandToken: String = getCommandToken(
                mDeviceController?.itemChannelLinkHashMap,
                channelName
            )

            val commandValues =
                CommandValues(channelName, command, deviceToken)
            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(mFragment.context) ?: ""
            // Without a gateway password the device token is sent in its place
            val gatewayPassword = if (gatewayPw.isEmpty()) {
                mDeviceController?.deviceToken ?: ""
            } else {
                gatewayPw
            }

            // The final argument is true exactly when the device token stood in for the gateway
            // password.
            val commandSiteWhere =
                CommandSiteWhere(
                    AppTokenManager.getInstance().getHomeToken(mFragment.activity),
                    commandToken,
                    commandValues,
                    customerToken,
                    deviceToken!!,
                    deviceTypeToken!!,
                    gatewayPassword,
                    null,
                    gatewayPw.isEmpty()
                )
            AppTokenManager.getInstance().getHomeToken(mFragment.context)
            val call: Call<BaseResponse<Any>> = ApiUtils.getModeService().executeDevice(
                key,
                mDeviceController?.deviceToken,
                commandSiteWhere
            )
            ApiCallListener.callApi(
                mFragment.activity,
                call,
                "Execute Device SW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(
                        strApiName: String,
                        response: BaseResponse<Any>
                    ) {
                        dismissProcess()
                    }

                    // Cloud errors and failures both end the attempt: showError closes the dialog
                    // and shows an error toast. requireActivity throws if the fragment has left
                    // its activity by then.
                    override fun error(strApiName: String, error: String?) {
                        showError(
                            mFragment.requireActivity(),
                            mFragment.requireContext().getString(R.string.test_command_not_success)
                        )
                    }

                    override fun failure(strApiName: String, message: String?) {
                        showError(
                            mFragment.requireActivity(),
                            mFragment.requireContext().getString(R.string.test_command_not_success)
                        )
                    }

                })
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * If the dialog is already showing, it is closed and the calling thread sleeps 400 ms before
     * showing it again.
     */
    protected fun showProcess() {
        if (mProcessDialog != null) {
            if (mProcessDialog!!.isShowing) {
                mProcessDialog!!.dismiss()
                try {
                    Thread.sleep(400)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        mProcessDialog?.show()
        // Each call re-arms the timeout, so the dialog closes at most 10 seconds after the latest
        // showProcess unless a callback closes it first.
        startTimeoutProgress()
    }

    private fun startTimeoutProgress(
        timeOutTime: Long = 10000,
        msgProgress: String? = ""
    ) {
        // Clearing the old handler's callbacks keeps only one timeout pending; otherwise an
        // earlier timer could close a dialog shown later.
        if (mHandlerProgress != null) {
            mHandlerProgress!!.removeCallbacksAndMessages(null)
            mHandlerProgress = null
        }
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        mHandlerProgress = Handler()
        val postRunnable = Runnable {
            if (mProcessDialog != null && mProcessDialog!!.isShowing) {
                dismissProcess()
            }
        }
        mHandlerProgress!!.postDelayed(
            postRunnable,
            timeOutTime
        )
    }

    protected fun dismissProcess() {
        mProcessDialog?.dismiss()
    }

    protected fun initDialogProcess() {
        mProcessDialog = ProcessDialog.Builder(
            mFragment.context
        ).setMsg(mFragment.getString(R.string.processing)).showProgressBar(true)
            .showCancelButton(false).build()
        // With no cancel button and setCancelable(false), only dismissProcess closes the dialog,
        // whether called on success, from showError or by the timeout.
        mProcessDialog?.setCancelable(false)
    }

    protected fun showError(context: Activity, msg: String) {
        dismissProcess()
        CustomToast.makeText(context, msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
    }

    // Returns the first key whose linked channels are exactly [channelLink], or "" if none.
    protected fun getCommandToken(
        itemChannelLinkMap: java.util.HashMap<String, List<String>>?, channelLink: String?
    ): String {
        var commandToken = ""
        if (itemChannelLinkMap != null && itemChannelLinkMap.isNotEmpty() && !channelLink.isNullOrEmpty()) {
            commandToken = itemChannelLinkMap.filter {
                it.value == listOf(channelLink)
            }.keys.firstOrNull() ?: ""
        }
        return commandToken
    }
}
