/*
 * Sends a test infrared command for an air conditioner and shows a blocking progress dialog while
 * it runs. Both sendCmd overloads build the command string through AirService and pass it, with
 * the device's first IR channel link, to doSendCmd. When an address is stored under openhab_ip,
 * doSendCmd tries a local REST server first. Without an address, or when that call fails,
 * callCmdInSW sends the same command through the cloud mode service. Success on either path
 * dismisses the dialog, and showError dismisses it before showing an error toast.
 */
package com.galrelia.smarthome.service.device.command

import android.app.Activity
import android.text.TextUtils
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.AirService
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

class AirTestCommandImpl(
    private val mFragment: Fragment,
    private val mDeviceAirController: DeviceEntity?
) : ITestCmdService {
    /**
     * Created once in init and reused; showProcess and dismissProcess only change whether it is
     * visible.
     */
    private var mProcessDialog: ProcessDialog? = null

    init {
        // Building the dialog calls mFragment.getString, so the fragment must already be attached
        // to a context when this object is constructed.
        initDialogProcess()
    }

    override fun sendCmd(state: Boolean, codeSet: String, typeCode: String, brandCode: String) {
        // Without a device there is no token or channel to send to, so the call ends with a
        // system-error toast before any dialog appears.
        if (mDeviceAirController == null) {
            mFragment.requireActivity().run {
                showError(this, mFragment.getString(R.string.system_error))
            }
            return
        }
        showProcess()
        val deviceToken = mDeviceAirController.deviceToken
        // Only the first IR command channel is used; a device with none gets an empty channel
        // link.
        val channelLink = mDeviceAirController.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        // In this overload the toggle choice comes from the gateway configuration: a true isToggle
        // makes the command carry "POWER", and otherwise null is passed.
        val toggle = mDeviceAirController.configurationGatewayClass?.isToggle == true
        val cmd = AirService.getInstance().generateAirIrCmdTest(
            deviceToken,
            "",
            codeSet,
            typeCode,
            brandCode,
            state,
            if (toggle) "POWER" else null
        )
        doSendCmd(channelLink, cmd)
    }

    /**
     * Works like the overload above, except the caller decides the toggle flag and the codes may
     * be null.
     */
    override fun sendCmd(
        state: Boolean,
        codeSet: String?,
        typeCode: String?,
        brandCode: String?,
        toggle: Boolean
    ) {
        if (mDeviceAirController == null) {
            mFragment.requireActivity().run {
                showError(this, mFragment.getString(R.string.system_error))
            }
            return
        }
        showProcess()
        val deviceToken = mDeviceAirController.deviceToken
        val channelLink = mDeviceAirController.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        val cmd = AirService.getInstance().generateAirIrCmdTest(
            deviceToken,
            "",
            codeSet,
            typeCode,
            brandCode,
            state,
            if (toggle) "POWER" else null
        )
        doSendCmd(channelLink, cmd)
    }

    private fun doSendCmd(channelLink: String, cmd: String) {
        val ip = PreferencesUtiles.getSpString(mFragment.context, "openhab_ip", "")
        // An empty or missing stored address skips the local server and goes straight to the cloud
        // path.
        if (!TextUtils.isEmpty(ip)) {
            val call = ApiUtils.getThingService("https://$ip/rest/").sendCmd(channelLink, cmd)
            ApiCallListener.callApi(
                mFragment.activity,
                call,
                "SendCmd", object :
                    ApiResponseListener<Void> {
                    override fun success(strApiName: String, response: Void?) {
                        dismissProcess()
                    }

                    // A local error or transport failure retries the same channel and command
                    // through the cloud, and the dialog stays up until that call ends.
                    override fun error(strApiName: String, error: String) {
                        callCmdInSW(channelLink, cmd)
                    }

                    override fun failure(strApiName: String, message: String) {
                        callCmdInSW(channelLink, cmd)
                    }

                })
        } else {
            callCmdInSW(channelLink, cmd)
        }
    }

    private fun callCmdInSW(channelLink: String, cmd: String) {
        try {
            val accessToken = AppTokenManager.getInstance().getAccessToken(mFragment.activity)
            val customerToken = AppTokenManager.getInstance().getCustomerToken(mFragment.activity)
            val deviceTypeToken = mDeviceAirController?.deviceTypeToken
            val deviceToken = mDeviceAirController?.deviceToken

            val cmdToken = getCommandToken(
                mDeviceAirController?.itemChannelLinkHashMap,
                channelLink
            )

            val commandVall = CommandValues(channelLink, cmd, mDeviceAirController?.deviceToken)
            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(mFragment.context) ?: ""
            // With a stored gateway password, that password becomes the gateway token and
            // gatewayVersion1 is false. Without one, the device token is used instead and
            // gatewayVersion1 is true.
            val gatewayToken = if (gatewayPw.isEmpty()) {
                mDeviceAirController?.deviceToken ?: ""
            } else {
                gatewayPw
            }
            val homeToken = AppTokenManager.getInstance().getHomeToken(mFragment.activity)
            val gatewayVersion1 = gatewayPw.isEmpty()
            // The !! on cmdToken, deviceToken and deviceTypeToken throws NullPointerException when
            // any of them is null, and the catch below turns that into a system-error toast.
            val command = CommandSiteWhere(
                homeToken, cmdToken!!,
                commandVall, customerToken, deviceToken!!,
                deviceTypeToken!!, gatewayToken, null, gatewayVersion1
            )
            val call: Call<BaseResponse<Any>> =
                ApiUtils.getModeService().executeDevice(
                    accessToken,
                    mDeviceAirController?.deviceToken,
                    command
                )

            ApiCallListener.callApi(mFragment.activity, call, "Execute Device SW",
                object : ApiResponseListener<BaseResponse<Any>> {
                    override fun success(
                        strApiName: String,
                        response: BaseResponse<Any>
                    ) {
                        dismissProcess()
                    }

                    override fun error(strApiName: String, error: String?) {
                        showError(mFragment.requireActivity(), error ?: "")
                    }

                    override fun failure(strApiName: String, message: String?) {
                        showError(mFragment.requireActivity(), message ?: "")
                    }
                })
        } catch (e: Exception) {
            LogUtils.e(e.message)
            // When the fragment has no activity, no toast can be shown, so only the dialog is
            // dismissed.
            mFragment.activity?.let { showError(it, mFragment.getString(R.string.system_error)) }
                ?: dismissProcess()
        }
    }

    private fun showProcess() {
        // A dialog that is already showing is dismissed, and the calling thread pauses 400 ms
        // before showing it again.
        if (mProcessDialog != null && mProcessDialog!!.isShowing) {
            mProcessDialog?.dismiss()
            try {
                Thread.sleep(400)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        mProcessDialog?.show()
    }

    private fun dismissProcess() {
        if (mProcessDialog != null) {
            mProcessDialog!!.dismiss()
        }
    }

    private fun initDialogProcess() {
        mProcessDialog = ProcessDialog.Builder(mFragment.context)
            .setMsg(mFragment.getString(R.string.processing))
            .showProgressBar(true)
            .showCancelButton(false)
            .build()
        mProcessDialog?.setCancelable(false)
    }

    /**
     * Each error path closes the progress dialog before the toast appears.
     */
    private fun showError(context: Activity, msg: String) {
        dismissProcess()
        CustomToast.makeText(context, msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
    }

    private fun getCommandToken(
        itemChannelLinkMap: HashMap<String, List<String>>?,
        channelLink: String
    ): String? {

        // Key of the entry whose channel list is exactly [channelLink]
        if (itemChannelLinkMap.isNullOrEmpty() || TextUtils.isEmpty(channelLink)) {
            // A null or empty map, or an empty channel link, gives an empty token instead of a
            // lookup.
            return ""
        }

        // For example, with {"tokA": ["ch1"], "tokB": ["ch1", "ch2"]} and channelLink "ch1", only
        // tokA matches and "tokA" is returned.
        val listItemMap = itemChannelLinkMap?.filter {
            it.value == listOf(channelLink)
        }

        // If no entry matches, first() throws NoSuchElementException, which callCmdInSW catches.
        // If several entries match, the key returned follows HashMap iteration order.
        return listItemMap?.keys?.first()
    }

}
