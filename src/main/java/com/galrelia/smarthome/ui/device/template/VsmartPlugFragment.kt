/*
 * Shows one smart plug device and keeps its on/off, connection and power readings current from
 * incoming messages. initDevice reads the DeviceEntity that newInstance stored in the arguments,
 * fills the title, image and power row, and subscribes to the persistence topic. sendCommand turns
 * a toggle into "ON" or "OFF" on the device's switch channel, and callCmdInSW sends it through
 * SmartPlugService. Each incoming message is parsed into a MsgLampColor on a background AsyncTask,
 * then applied on the main thread through updateStatus. mPower is written during parsing and read
 * when the result is applied.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

class VsmartPlugFragment: BaseTemplateFragment() {
    companion object {
        const val SWITCH = "_switch"
        /**
         * Used both to find the switch channel for commands and to match value keys ending in
         * "switch" in incoming messages.
         */
        const val SWITCH_KEY = "switch"
        const val POWER_KEY = "activepower"
        fun newInstance(device: DeviceEntity) = VsmartPlugFragment().apply {
                val args = Bundle().apply {
                    putSerializable("device_data", device)
                }
                arguments = args
            }
    }
    private val mSmartPlugService: ICommandService? by lazy { SmartPlugService() }
    /**
     * -1 means no power reading yet, and the power label is left untouched while it stays -1.
     */
    private var mPower: Float = -1f
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    override fun initDevice() {
        // The cast throws if the fragment was not created through newInstance, because a missing
        // argument is null.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        // view!! requires initDevice to run after the fragment's view has been created.
        val title = view!!.findViewById<TextView>(R.id.title_bar)
        setTitle(title, mDevice?.deviceName ?: "")
        displayDeviceImage()
        val lnPower = view!!.findViewById<LinearLayout>(R.id.ln_power)
        lnPower?.visibility = View.VISIBLE
        // With no device this falls back to connected, not updating and an empty status.
        updateStatus(mDevice?.isDisconnected ?: false, mDevice?.isFirmUpdating ?: false, mDevice?.status ?: "")
        initTopics()
    }

    override fun initTopics() {
        setTopic(PersistenceService.persistenceTopic)
    }

    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
    }

    override fun sendCommand(isOn: Boolean) {
        try {
            // Without an item map the command is dropped silently.
            val itemChannelLinkHashMap = device?.itemChannelLinkHashMap ?: return
            // Takes the first value under the switch key, or an empty string when there is none.
            val cmd = AppUtils.getItemValueList(itemChannelLinkHashMap, SWITCH_KEY)?.getOrNull(0) ?: ""
            doSendCmd(
                cmd,
                if (isOn) {
                    "ON"
                } else {
                    "OFF"
                }
            )
        } catch (npe: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        try {
            // The listener ignores both outcomes, and any exception is only logged.
            mSmartPlugService?.doSendCmdViaApi(activity, channelLink, command, this.device, null, object : ICommandListener {
                override fun onSendFailed() {}
                override fun onSendSuccess() {}
            })
        } catch (e: Exception) {
            LogUtils.e("Send command Virtual error")
        }
    }

    override fun onDeviceOtherDisplayValue(msgInfo: MqttMsgInfo?) {
        // Starts a new task for each message, and onDestroy cancels the task held here.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(msgInfo)
    }

    private inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private var mFragment: WeakReference<Fragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val info: MqttMsgInfo? = params[0]
            if (info != null) {
                // Drops messages meant for another device, and a null token on either side
                // compares as an empty string.
                if (info.thing_token ?: "" != device?.deviceToken ?: "") {
                    return null
                }
                val msgLampColor = MsgLampColor(0, true)

                var power: String

                // Starts from the device's current disconnected flag and status, so a message that
                // changes only one of them keeps the other.
                var isConnected: Boolean? = mDevice?.isDisconnected
                var newStatus: String? = mDevice?.status

                val msgState = DeviceUtils.getTypeMeasureOrState(info)
                // A refresh message is answered entirely by the refresh service's plug state, and
                // it yields null when the service or that state is missing.
                if (msgState == "refresh") {
                    val service = mRefreshService
                    if (service != null) {
                        val state = service.getSmartPlugState(info)
                        state?.let {
                            isConnected = it.isDisconnect
                            mPower = it.power
                            val newStateOfSmartPlug = isSmartPlugActive(info, mDevice)
                            LogUtils.e("State Vsmart SmartPlug: $newStateOfSmartPlug, current: $newStatus")
                            // A switch value in the message wins, and otherwise the current status
                            // decides; for example "relay_switch"="OFF" gives false.
                            msgLampColor.isActive = if (newStateOfSmartPlug != null) {
                                newStateOfSmartPlug
                            } else {
                                newStatus == "active"
                            }
                            newStateOfSmartPlug?.let {
                                msgLampColor.isActive = it
                            }
                            msgLampColor.isDisconnect = isConnected!!
                            return msgLampColor
                        }
                    }
                    return null
                } else if (msgState == "RegisterDevice") {
                    // A RegisterDevice message without an active flag is discarded, and otherwise
                    // the disconnected flag becomes the inverse of that flag.
                    val temp = DeviceUtils.isDeviceActive(info) ?: return null
                    isConnected = !temp
                } else if (msgState == "DeviceMeasurement") {
                    // Status changes only when the message carries an active flag, while power is
                    // always re-read.
                    val newState = DeviceUtils.isDeviceActive(info)
                    if (newState != null) {
                        newStatus = if (newState) {
                            "active"
                        } else {
                            "off"
                        }
                    }
                    power = AppUtils.getValueFromKeyUndefined(info.valuesHash, POWER_KEY) ?: ""
                    // For example, "12.5" gives 12.5f, and an empty or non-numeric value gives -1.
                    mPower = try {
                        power.toFloat()
                    } catch (e: NumberFormatException) {
                        -1f
                    }
                }
                // Any other message type falls through here with the status and flag unchanged.
                msgLampColor.isActive =  newStatus == "active"
                msgLampColor.isDisconnect = isConnected!!
                return msgLampColor
            }

            return null
        }

        override fun onPostExecute(result: MsgLampColor?) {
            if (result == null) {
                return
            }
            // Skips the update once isDestroyed reports true, even when there is a result.
            if (isDestroyed()) {
                return
            }
            val fragment: Fragment? = mFragment.get()
            if (fragment != null) {
                val newStatus = if (result.isActive) {
                    "active"
                } else {
                    "off"
                }
                updateStatus(result.isDisconnect, mDevice?.isFirmUpdating?: false, newStatus)
                // For example, a power of 12.5 is shown as "12.5W".
                if (mPower != -1f) {
                    val textPower: TextView? = view!!.findViewById(R.id.power)
                    textPower?.text = "${mPower}W"
                }
            }
        }

        /**
         * Returns whether the first value whose key ends with the switch key is "ON",
         * or null when the message carries no such value.
         */
        private fun isSmartPlugActive(info: MqttMsgInfo?, device: DeviceEntity?): Boolean? {
            if (info == null) {
                return null
            }
            var isActive: Boolean? = null

            val valuesHash = info.valuesHash as Map<String, String>?
            if (valuesHash != null && valuesHash.isNotEmpty()) {

                // When several keys end with "switch", the map's iteration order decides which one
                // is used, because the loop stops at the first match.
                for ((key, value) in valuesHash.entries) {
                    if (!key.endsWith(SWITCH_KEY)) {
                        continue
                    }
                    isActive = "ON" == value
                    break
                }
            }

            return isActive
        }

    }
}
