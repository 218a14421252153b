/*
 * Shows and controls the on/off state of a Xiaomi generic device on its live screen. sendCommand
 * picks the item channel for power, or for vacuum models, and hands ON or OFF to doSendCmd.
 * callCmdInSW sends a command through XiaomiGenericService's API call and redraws the status when
 * the send succeeds. Incoming MQTT messages reach onDeviceOtherDisplayValue and are parsed off the
 * main thread by UpdateStatusAsync, which reads the shared mDevice and passes the result to
 * updateStatus. The service is created in onCreate, so callCmdInSW does nothing before that has
 * run.
 */
package com.galrelia.smarthome.ui.device.template.xiaomi

import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.template.BaseTemplateFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

class XiaomiGenericFragment : BaseTemplateFragment() {

    /**
     * Holds the latest status-parsing task; onDestroy cancels it and clears the reference.
     */
    private var mUpdateStatusAsync: UpdateStatusAsync? = null

    private var mXiaomiService : ICommandService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mXiaomiService = XiaomiGenericService()
    }

    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
    }

    //XiaoMi
    override fun sendCommand(isOn: Boolean) {
        try {
            val itemChannelLinkHashMap = getDevice()?.getItemChannelLinkHashMap()
            if (itemChannelLinkHashMap != null) {
                // Example: a gateway model value containing vacuum selects the vacuum item, and
                // any other model selects power.
                val itemName: String =
                    if (AppUtils.getValueFromKey(getDevice()?.getConfigurationGatewayHashMap(), "model")
                            .contains("vacuum")
                    ) "vacuum"
                    else "power"
                val listData = AppUtils.getItemValueList(itemChannelLinkHashMap, itemName)
                // Only the first linked channel is used, and with no links an empty channel link
                // is passed on.
                val channelLinkToBeSent = listData?.getOrNull(0) ?: ""
                val command = if (isOn) "ON" else "OFF"
                doSendCmd(channelLinkToBeSent, command)
            }
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        // Returns early without an activity, because activity!! below would throw.
        if (activity == null) return
        mXiaomiService?.doSendCmdViaApi(
            activity!!, channelLink, command, getDevice(), null,
            object : ICommandListener {
                override fun onSendSuccess() {
                    val btnOnOff = view?.findViewById<ImageView>(R.id.btn_onoff) ?: return
                    // A selected button maps to off and an unselected one to active.
                    val status = if (btnOnOff.isSelected) "off" else "active"
                    updateStatus(mDevice!!.isDisconnected, mDevice?.isFirmUpdating ?: false, status)
                }

                // A failed send leaves the displayed status unchanged.
                override fun onSendFailed() {}
            }
        )
    }


    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        // Each message starts a new task and replaces the stored reference.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(info)
    }

    private inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo, Void?, MsgLampColor?>() {
        /**
         * Held weakly so a running task does not keep the fragment alive; onPostExecute checks it
         * before updating.
         */
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)
        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            if (params[0] != null) {
                val info = params[0]
                val msg = MsgLampColor(0, true)

                // Ignore messages for other devices
                val deviceToken: String = mDevice?.getDeviceToken() ?: ""
                // Elvis binds tighter than !=, so the message token is compared with a missing
                // token counted as an empty string, just as a missing device token is.
                if (deviceToken != info?.getThing_token() ?: "") return null
                // Starts from the device's current values, so a message type that changes only one
                // of them keeps the other.
                var isDisconnected: Boolean? = getDevice()?.isDisconnected
                var status: String? = getDevice()?.getStatus()
                val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(info)
                if (typeMeasureOrState == "RegisterDevice") {
                    // If activity can't be decided, the update is aborted; otherwise an active
                    // device counts as connected.
                    val isDeviceActive = DeviceUtils.isDeviceActive(info) ?: return null
                    isDisconnected = !isDeviceActive
                }
                if (typeMeasureOrState == "DeviceMeasurement") {
                    val itemValue = AppUtils.getValueFromKey(info?.getValuesHash(), "power")
                    // Example: a power value of ON gives active, while OFF or any other text, such
                    // as lowercase on, gives off; a missing power value aborts the update.
                    if (itemValue.isEmpty()) return null
                    status = if (itemValue == "ON") "active" else "off"
                }
                if (typeMeasureOrState == "refresh") {
                    // Nothing is shown without a refresh parser or a parsed result. A missing
                    // disconnect flag counts as connected, and a missing active flag keeps the
                    // previous status.
                    val parser = mRefreshService ?: return null
                    val refreshObj = parser.handleResponseState(info) ?: return null
                    isDisconnected = refreshObj.isDisconnect ?: false
                    if (refreshObj.isActive != null) {
                        status = if (refreshObj.isActive!!) "active" else "off"
                    }
                }
                // Any status other than active, including null, is shown as not active.
                msg.setActive(status == "active")
                msg.setDisconnect(isDisconnected!!)
                return msg
            }

            return null
        }

        override fun onPostExecute(result: MsgLampColor?) {
            if (result == null) return
            // Results that arrive after the fragment is destroyed or collected are dropped rather
            // than applied.
            if (isDestroyed) return
            if (mFragment.get() == null) return
            val status = if (result.isActive!!) "active" else "off"
            // The firmware-update flag is read from mDevice at this point, not from the message.
            updateStatus(result.isDisconnect, mDevice?.isFirmUpdating ?: false, status)
        }

    }

    companion object {
        fun newInstance(device: DeviceEntity): XiaomiGenericFragment {
            // Only the device goes into the arguments; unlike the create screen, no command is
            // attached.
            val fragment = XiaomiGenericFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }
}
