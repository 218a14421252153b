/*
 * Controls a live valve device by sending ON or OFF commands and by updating the on/off and
 * connection display from incoming MQTT messages. sendCommand picks a channel link and passes the
 * command to doSendCmd. callCmdInSW sends through ValveWaterGeekLinkService's API and flips the
 * display only after the service reports success, so a failed send leaves the display unchanged.
 * Each message is filtered and reduced to an active/disconnected pair by a background AsyncTask,
 * then applied on the main thread if the fragment is still alive. onCreate creates the service,
 * and onDestroy cancels the most recent task.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

class ValveGeekFragment : BaseTemplateFragment() {

    private var mValveService: ICommandService? = null
    /**
     * Holds only the most recently started status task, so that onDestroy can cancel it.
     */
    private var mUpdateStatusAsync: UpdateStatusAsync? = null

    companion object {
        fun newInstance(device: DeviceEntity): ValveGeekFragment {
            val fragment = ValveGeekFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mValveService = ValveWaterGeekLinkService()
    }

    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
    }

    override fun sendCommand(isOn: Boolean) {
        try {
            // Without an item-channel map there is no link to address, so the command is dropped
            // without a message.
            val itemChannelLinkHashMap = device?.itemChannelLinkHashMap ?: return
            val itemValueList = AppUtils.getItemValueList(itemChannelLinkHashMap, "data")
            val command = if (isOn) "ON" else "OFF"
            // Uses the first link under the "data" key, or "" if there is none: a list ["valve/1",
            // "valve/2"] sends to "valve/1".
            doSendCmd(itemValueList?.getOrNull(0) ?: "", command)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        // Skips the send when the fragment is detached, because the API call needs the activity.
        activity ?: return
        mValveService?.doSendCmdViaApi(activity!!, channelLink, command, device,
            null, object : ICommandListener {

                override fun onSendSuccess() {
                    // The new state is the opposite of the toggle's current selection: a selected
                    // toggle becomes "off" and an unselected one becomes "active". Returns without
                    // change if the view is gone.
                    val isOn = !(view ?: return).findViewById<ImageView>(R.id.btn_onoff).isSelected
                    updateStatus(mDevice!!.isDisconnected, mDevice?.isFirmUpdating ?: false,
                        if (isOn) {
                            "active"
                        } else {
                            "off"
                        })
                }

                override fun onSendFailed() {
                }
            })
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        // Each incoming message starts a new task, and replacing the field means earlier tasks are
        // no longer held here.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(info)
    }

    private inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo?, Void, MsgLampColor?>() {
        private var mFragment: WeakReference<Fragment> = WeakReference(fragment)

        override fun doInBackground(vararg infoParam: MqttMsgInfo?): MsgLampColor? {
            val info = infoParam[0]
            info?.let {
                val msg = MsgLampColor(0, true)
                // Drops messages for other devices; a null token on either side compares as "".
                if (mDevice?.getDeviceToken() ?: "" != info.thing_token ?: "") return null
                // Starts from the device's current state, so a message overrides only the part it
                // carries.
                var disconnected: Boolean? = device?.isDisconnected
                var status = device?.status
                val type = DeviceUtils.getTypeMeasureOrState(info)
                if (type == "RegisterDevice") {
                    // A connectivity message whose state cannot be read produces no update.
                    val isConnect = DeviceUtils.isDeviceActive(info) ?: return null
                    disconnected = !isConnect
                }
                if (type == "DeviceMeasurement") {
                    val value = AppUtils.getValueFromKey(info.getValuesHash(), "itemState")
                    if (value.isEmpty()) return null
                    // The match is exact and case-sensitive, so any non-empty itemState other than
                    // "ON" counts as off; both "OFF" and "on" give "off".
                    status = if (value == "ON") "active" else "off"
                }
                if (type == "refresh") {
                    // Refresh responses are parsed by the refresh service. A missing disconnect
                    // flag means connected, and a missing active flag keeps the previous status.
                    val save = mRefreshService?.handleResponseState(info) ?: return null
                    disconnected = save.isDisconnect ?: false
                    save.isActive?.let {
                        status = if (it) "active" else "off"
                    }
                }
                // For example, a DeviceMeasurement with itemState "ON" on a connected device
                // yields active true and disconnect false.
                msg.setActive(status == "active")
                msg.setDisconnect(disconnected!!)
                return msg
            }
            return null
        }

        override fun onPostExecute(lampColor: MsgLampColor?) {
            lampColor ?: return
            // These checks run on the main thread after the background work, so a fragment
            // destroyed in the meantime is not updated.
            if (isDestroyed() || mFragment.get() == null) return
            // The firmware-update flag is read from mDevice when the result is applied, not from
            // the message.
            updateStatus(lampColor.isDisconnect, mDevice?.isFirmUpdating ?: false,
                if (lampColor.isActive) "active" else "off")
        }
    }
}
