/*
 * Shows a siren device, switches it on or off and updates its on-screen status from MQTT messages.
 * sendCommand sends "ON" or "OFF" through the inherited doSendCmd on the device's first command
 * channel link. callCmdInSW routes sends through SirentService's API. Each incoming message starts
 * an UpdateStatusAsync, which works out the active and disconnected state from registration,
 * measurement or refresh messages. It then calls updateStatus on the main thread.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.service.device.SirentService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

private const val ARG_PARAM1 = "device_data"

/**
 * A simple [Fragment] subclass.
 * Use the [SirenTemplateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SirenTemplateFragment : BaseTemplateFragment() {
    /**
     * Created in onCreate; each use checks it for null first.
     */
    private var mSirentService: ICommandService? = null
    private var mUpdateStatusAsync: UpdateStatusAsync? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSirentService = SirentService()
    }

    /**
     * Cancels only the latest status task, so its result is not applied after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mUpdateStatusAsync != null) {
            mUpdateStatusAsync!!.cancel(true)
        }
        mUpdateStatusAsync = null
    }

    override fun sendCommand(isOn: Boolean) {
        try {
            //send command on/off
            val channelLinkItem = device?.itemChannelLinkClass?.command?.getOrNull(0)?:""

            doSendCmd(channelLinkItem, if (isOn) "ON" else "OFF")
        } catch (ex: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        // requireActivity below would throw without an activity, so this returns first; no device
        // list is passed to the service.
        if (activity == null) return
        if (mSirentService != null) {
            mSirentService!!.doSendCmdViaApi(requireActivity(), channelLink, command, device, null)
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        //update status
        mUpdateStatusAsync = UpdateStatusAsync(this)
        if(mUpdateStatusAsync != null){
            mUpdateStatusAsync!!.execute(info)
        }
    }

    private inner class UpdateStatusAsync internal constructor(fragment: Fragment) :
        AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private var mFragment: WeakReference<Fragment>? = null

        /**
         * Starts from the device's stored disconnected flag and status; RegisterDevice sets
         * disconnected to the inverse of the activity flag, and an unknown activity flag ends with
         * no result.
         */
        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val info = params[0]
            if (info != null) {
                val msgColor = MsgLampColor(0, true)
                var disconnected: Boolean? = null
                var status: String? = null
                if (device != null) {
                    disconnected = device!!.isDisconnected
                }
                if (device != null) {
                    status = device!!.status
                }
                val type = DeviceUtils.getTypeMeasureOrState(info)
                if (type == "RegisterDevice") {
                    val isActive = DeviceUtils.isDeviceActive(info) ?: return null
                    disconnected = !isActive
                }
                if (type == "DeviceMeasurement") {
                    // Status is "active" only when the "_warning" value equals "ON"; for example,
                    // "OFF" or a missing value gives "off".
                    status = if (AppUtils.getValueFromKey(info.valuesHash, WARNING_DEVICE) == "ON") {
                        "active"
                    } else {
                        "off"
                    }
                }
                // A refresh message is decoded by mRefreshService. With no service or no decoded
                // state there is no update. A null disconnect flag counts as connected, and a null
                // active flag keeps the stored status.
                if (type == "refresh") {
                    if (mRefreshService == null) {
                        return null
                    }
                    val device = mRefreshService!!.handleResponseState(info) ?: return null
                    disconnected = device.isDisconnect ?: false
                    val active = device.isActive
                    if (active != null) {
                        status =
                            if (active) "active" else "off"
                    }
                }
                msgColor.isActive = ("active" == status)
                msgColor.isDisconnect = disconnected!!
                return msgColor
            }
            return null
        }

        /**
         * Runs on the main thread and stops when there is no result, when the fragment is
         * destroyed, or when it has been garbage collected.
         */
        override fun onPostExecute(msgColor: MsgLampColor?) {
            if (msgColor == null || isDestroyed) {
                return
            }
            val fragment = mFragment!!.get() ?: return
            val statusDevice =
                if (msgColor.isActive) "active" else "off"
            updateStatus(msgColor.isDisconnect, device?.isFirmUpdating ?: false, statusDevice)
        }

        init {
            mFragment = WeakReference(fragment)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param device DeviceEntity data.
         * @return A new instance of fragment SirenTemplateFragment.
         */
        fun newInstance(device: DeviceEntity): SirenTemplateFragment {
            return SirenTemplateFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, device)
                }
            }
        }

        /**
         * Key whose value decides whether a measurement message marks the siren as active.
         */
        const val WARNING_DEVICE = "_warning"
    }
}
