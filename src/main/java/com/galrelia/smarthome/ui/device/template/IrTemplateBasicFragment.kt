/*
 * Controls an IR-driven device from a template screen. On/off commands are built by an IR command
 * service, each tagged with a fresh client id. They are sent through the local openHAB API when
 * one is configured and reachable, and through doCallCmdSw otherwise or when that call fails. The
 * channel link and device list arrive asynchronously from the home-device LiveData, so commands
 * sent before the first emission use an empty channel. Incoming MQTT messages are matched against
 * this screen's pending client ids to detect unsupported commands, then passed to a background
 * task that derives connection and active status for updateStatus.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.IrBasicService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Basic template screen that controls a device through an IR controller
 */
class IrTemplateBasicFragment : BaseTemplateBasicFragment() {
    private var mChannelLink: String = ""
    private var mIrService: ICommandService? = null
    private var clientId: String? = null
    /**
     * Client ids of commands sent from this screen that have not been answered yet. A matching
     * reply removes its id, so each id is acted on at most once.
     */
    private val lstClientId: HashSet<String> = HashSet()
    private var mListDevice: List<DeviceEntity>? = null
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    protected var errorMessageNotSupport = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If this service were null, generateCommand would yield null and the cmd!! in sendCommand
        // would throw into its catch block.
        mIrService = IrBasicService()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var mTokenHome = AppTokenManager.getInstance().getHomeToken(context)
        var deviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // Each emission recomputes the IR controller channel from the device's bridge id and the
        // whole device list. Tying the observer to viewLifecycleOwner stops updates once the view
        // is destroyed.
        deviceViewModel.getDeviceHome(mTokenHome).observe(viewLifecycleOwner) {
            var device: DeviceEntity? = getDevice()
            var parentId = device?.configurationGatewayClass?.bridge_id
            mChannelLink = AirService.getInstance().getIrControllerChannelLink(parentId, it)
            mListDevice = it
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Read here rather than at construction because resources need the fragment to be attached
        // to a context.
        errorMessageNotSupport = resources.getString(R.string.command_not_support)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the most recently started status task, because each new message overwrites
        // this reference.
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
    }

    override fun sendCommand(isOn: Boolean) {
        val cmd: String?
        try {
            val config = getDevice()?.configurationGatewayClass
            val configuration = config?.uid
            val irCodeSet = getDevice()?.configurationGatewayClass?.ir_codeset

            // The same UUID becomes the latest clientId and is added to the pending set, so the
            // reply handled in onDeviceOtherDisplayValue can be recognised.
            val clientIdUUID = UUID.randomUUID().toString()
            this.clientId = clientIdUUID
            lstClientId.add(clientIdUUID)

            cmd = mIrService?.generateCommand(
                    "", configuration, irCodeSet, isOn, this.clientId)

            val channel = mChannelLink
            // When no command can be built, cmd!! throws a NullPointerException that the catch
            // below logs. The UUID added above then stays in lstClientId.
            doSendCmd(channel, cmd!!)
        } catch (e : NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    private fun doSendCmd(channelName: String, command: String) {
        // kiểm tra nếu đang kết nối bằng IP và IP đúng thì sẽ gọi api
        val ipAddress = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // Success does nothing. Both failure and error retry the same channel and command through
        // doCallCmdSw.
        if (!TextUtils.isEmpty(ipAddress) && isOpenHabAvailable) {
            val call =
                    ApiUtils.getThingService(getServerOpenHabIp())
                            .sendCmd(channelName, command)

            ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                }

                override fun failure(strApiName: String, message: String) {
                    doCallCmdSw(channelName, command)
                }

                override fun error(strApiName: String, error: String) {
                    doCallCmdSw(channelName, command)
                }
            })
        } else {
            doCallCmdSw(channelName, command)
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        // mListDevice is still null until the home-device observer has emitted once.
        mIrService?.doSendCmdViaApi(activity, channelLink, command, getDevice(), mListDevice)
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info != null) {
            try {
                val hashData = info.valuesHash ?: return
                // Picks the first key containing "_ircommand". With no such key, the lookup
                // returns null, Gson returns null for null input, tempClientId becomes "", and the
                // flow falls through to the status update.
                val strkey = if (hashData.isNotEmpty()) {
                    hashData.keys.firstOrNull { it.contains("_ircommand") } ?: ""
                } else {
                    ""
                }
                val strIrJson = hashData[strkey]
                val strValue = getMGson().fromJson(strIrJson, AirData.Value::class.java)
                val tempClientId = strValue?.clientId ?: ""
                // Only replies to this screen's own commands are checked. A reply carrying null
                // values shows the not-supported error and returns before any status task starts.
                if (lstClientId.contains(tempClientId)) {
                    lstClientId.remove(tempClientId)
                    if (strValue.values == null) {
                        showError(errorMessageNotSupport)
                        return
                    }
                }
            } catch (ex: Exception) {
            }
            mUpdateStatusAsync = UpdateStatusAsync(this)
            mUpdateStatusAsync?.execute(info)
        }
    }

    /**
     * Declared inner so the background thread can call the fragment's getDevice().
     */
    private inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo, Void, MsgLampColor>() {
        private var mFragment: WeakReference<Fragment>? = WeakReference(fragment)
        override fun doInBackground(vararg params: MqttMsgInfo): MsgLampColor? {
            if (params[0] != null) {
                val msgLampColor = MsgLampColor(0, true)
                val channelName = DeviceUtils.getTypeMeasureOrState(params[0])
                var isDisconnect = getDevice()?.isDisconnected
                var status = getDevice()?.status
                // A RegisterDevice message overrides the connection flag, and a DeviceMeasurement
                // message overrides the active status. All other messages keep both values from
                // the stored device. When isDeviceActive returns null, the task yields null and
                // onPostExecute ignores the result. Example: a DeviceMeasurement that reports
                // active gives status "active", so isActive is true.
                if (channelName == "RegisterDevice") {
                    val isActive = DeviceUtils.isDeviceActive(params[0]) ?: return null
                    isDisconnect = !isActive
                }
                if (channelName == "DeviceMeasurement") {
                    val isActive = DeviceUtils.isDeviceActive(params[0]) ?: return null
                    status = if (isActive) "active" else "off"
                }
                msgLampColor.isActive = status == "active"
                msgLampColor.isDisconnect = isDisconnect!!
                return msgLampColor
            }
            return null
        }

        override fun onPostExecute(msgLampColor: MsgLampColor?) {
            if (msgLampColor == null) return
            // Drops the result if the screen was destroyed or the fragment was collected while the
            // task ran.
            if (isDestroyed()) return
            if (mFragment!!.get() != null) {
                val status =
                        if (msgLampColor.isActive) "active" else "off"
                updateStatus(msgLampColor.isDisconnect, mDevice.isFirmUpdating, status)
            }
        }
    }

    override fun onDisplayValueRefreshSW(msg: MqttMsgInfo?) {
        // Applies only while the fragment is attached and only to messages whose thing_token
        // equals this device's token. Other devices' messages are ignored.
        if (isAdded && mDevice.deviceToken != null && getMRefreshService() != null &&
                msg != null && mDevice.deviceToken == msg.thing_token) {
            getMRefreshService()?.getEnvState(msg)?.apply {
                mDevice.statusRealFromMQTT = statusRealFromMQTT
                mDevice.subStatus = subStatusForTypeOther
                mDevice.subValue = subValueForTypeRefreshAll
            }
        }
    }

    companion object {
        /**
         * Stores the device in the arguments under the key "device_data", so it is kept when the
         * fragment is recreated.
         */
        fun newInstance(device: DeviceEntity): IrTemplateBasicFragment {
            return IrTemplateBasicFragment().apply {
                arguments = Bundle().apply { putSerializable("device_data", device) }
            }
        }
    }
}
