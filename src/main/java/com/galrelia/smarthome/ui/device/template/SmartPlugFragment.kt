/*
 * Drives the screen for one smart plug: it shows the plug's state, sends on/off commands and
 * updates the view from incoming MQTT messages. newInstance stores the DeviceEntity in the
 * arguments, and initDevice reads it back to fill the title, image, status and schedule button,
 * then picks the topic. Each incoming message goes to onDeviceOtherDisplayValue, which starts
 * UpdateStatusAsync. Its background step turns the message into a MsgLampColor and writes mPower;
 * its UI step applies both to the view. Commands resolve a channel link in sendCommand, and
 * callCmdInSW passes them to SmartPlugService.
 */
package com.galrelia.smarthome.ui.device.template

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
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
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

class SmartPlugFragment : BaseTemplateFragment() {
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    private val mSmartPlugService: ICommandService? by lazy { SmartPlugService() }
    /**
     * -1 means no power reading yet, and onPostExecute only writes the power text when the value
     * is not -1. The background thread writes this field and the UI thread reads it.
     */
    private var mPower = -1f

    override fun initDevice() {
        // Expects the "device_data" argument that newInstance stores.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        val txtTitle = view!!.findViewById<TextView?>(R.id.title_bar)
        var deviceName = mDevice?.deviceName
        if (deviceName == null) {
            deviceName = ""
        }
        setTitle(txtTitle, deviceName)
        displayDeviceImage()

        val lPower = view!!.findViewById<LinearLayout?>(R.id.ln_power)
        lPower?.visibility = View.VISIBLE

        updateStatus(
            mDevice?.isDisconnected ?: false,
            mDevice?.isFirmUpdating ?: false,
            mDevice?.status ?: ""
        )
        val btnSchedule = view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)
        // The schedule button is hidden for a disconnected plug, a demo account, or a user who is
        // neither owner nor admin. onPostExecute applies the same rule when the state changes.
        if (mDevice?.isDisconnected == true) {
            btnSchedule?.visibility = View.GONE
        } else {
            if (isDemoAccount() || !isOwnerOrAdmin) {
                btnSchedule?.visibility = View.GONE
            } else {
                btnSchedule?.visibility = View.VISIBLE
            }
        }
        initTopics()
    }

    override fun initTopics() {
        // Without a gateway password the topic comes from the device's gateway configuration
        val topic = if (AppTokenManager.getInstance()
                .getGatewayPw(context).isNullOrEmpty()
        ) AppUtils.getValueFromKey(mDevice?.configurationGatewayHashMap, "state_topic")
        else PersistenceService.persistenceTopic

        setTopic(topic)
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(true) lets a running doInBackground be interrupted, and the null check stops
        // onPostExecute from running for a cancelled task.
        if (null != mUpdateStatusAsync) {
            mUpdateStatusAsync!!.cancel(true)
            mUpdateStatusAsync = null
        }
    }

    /**
     * Takes the first value listed under STATE in the item channel link map as the channel link,
     * or an empty string if the list is empty. It returns without sending anything when the device
     * or the map is null. For example, isOn = true sends "ON" on that link.
     */
    override fun sendCommand(isOn: Boolean) {
        try {
            val mDevice = device ?: return
            val config = mDevice.itemChannelLinkHashMap ?: return
            val listState =
                AppUtils.getItemValueList(config, STATE)
            val channelLink =
                (if (listState != null && listState.size > 0) listState[0] else "") ?: ""
            doSendCmd(channelLink, (if (isOn) "ON" else "OFF"))
        } catch (ex: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        try {
            // Both listener callbacks are empty, so the result of the send is not shown. Any
            // exception is only logged.
            mSmartPlugService?.doSendCmdViaApi(
                getActivity(), channelLink, command, device,
                null, object : ICommandListener {
                    override fun onSendSuccess() {
                    }

                    override fun onSendFailed() {
                    }
                }
            )
        } catch (ex: Exception) {
            LogUtils.e("Send command Virtual error")
        }
    }

    override fun onDeviceOtherDisplayValue(msgInfo: MqttMsgInfo?) {
        // Every message starts a new task and overwrites the stored reference, so onDestroy
        // cancels only the most recent task.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.execute(msgInfo)
    }

    /**
     * Gives true or false from the first key in valuesHash ending with STATE_KEY: "ON" is true and
     * any other value is false. It gives null when the message is null, the hash is empty or no
     * key matches; the caller then falls back to the stored status.
     */
    private fun isSmartPlugActive(
        msgInfo: MqttMsgInfo?,
        deviceEntity: DeviceEntity?
    ): Boolean? {
        if (null == msgInfo) return null

        val valuesHash = msgInfo.valuesHash
        if (null != valuesHash && !valuesHash.isEmpty()) {
            for ((key, value) in valuesHash) {
                if (key.endsWith(STATE_KEY)) {
                    return "ON" == value
                }
            }
        }

        return null
    }

    @SuppressLint("StaticFieldLeak")
    private inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private val mFragment: WeakReference<Fragment?> = WeakReference<Fragment?>(fragment)

        override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val info = params[0] ?: return null
            // Drops messages meant for other devices. A null token is compared as an empty string
            // on both sides.
            if ((info.thing_token ?: "") != (device?.deviceToken ?: "")) return null

            val msgLampColor = MsgLampColor(0, true)
            var deviceDisconnect = mDevice?.isDisconnected
            var stateTmp = mDevice?.status

            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
            // Without a gateway password, every message takes the "refresh" path. Otherwise
            // DeviceUtils decides the message type.
            val state =
                if (gatewayPw.isNullOrEmpty()) "refresh" else DeviceUtils.getTypeMeasureOrState(
                    info
                )
            if (state == "refresh") {
                // The refresh path needs mRefreshService. A null service or a null plug state
                // makes the task return null, so the view is left as it is.
                if (null == mRefreshService) return null

                val sm = mRefreshService!!.getSmartPlugState(info)
                if (null != sm) {
                    if (gatewayPw.isNullOrEmpty()) deviceDisconnect = false
                    else deviceDisconnect = sm.isDisconnect

                    mPower = sm.power
                    val stateSm = isSmartPlugActive(info, mDevice)
                    LogUtils.e("State SmartPlug: " + stateSm + ", current: " + stateTmp)
                    // A state found in the message wins. Otherwise the plug counts as active only
                    // if the stored status is "active".
                    msgLampColor.setActive((if (stateSm == null) (stateTmp == "active") else stateSm))
                    if (stateSm != null) msgLampColor.setActive(stateSm)
                    msgLampColor.setDisconnect(deviceDisconnect!!)
                    return msgLampColor
                } else return null
            } else if (state == "RegisterDevice") {
                // For RegisterDevice, the disconnect flag is the inverse of the active flag, and
                // an unknown active flag stops the update. This branch then continues to the
                // shared result below with the stored status.
                val isActive = DeviceUtils.isDeviceActive(info)
                if (isActive == null) return null

                deviceDisconnect = !isActive
            }

            // For DeviceMeasurement, both the status and the power come from the message. For
            // example, "12.5" gives 12.5f, while an empty or non-numeric value gives -1f, so the
            // power text stays as it was.
            if (state == "DeviceMeasurement") {
                val isActive = DeviceUtils.isDeviceActive(info)
                stateTmp = if (isActive == null) stateTmp else (if (isActive) "active" else "off")

                val power = AppUtils.getValueFromKeyUndefined(info.valuesHash, POWER_KEY) ?: ""
                mPower = try {
                    power.toFloat()
                } catch (e: NumberFormatException) {
                    -1f
                }
            }

            // Other message types reach this point and report the stored status and the stored
            // disconnect flag.
            msgLampColor.setActive(stateTmp == "active")
            msgLampColor.setDisconnect(deviceDisconnect!!)

            return msgLampColor
        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: MsgLampColor?) {
            // A null result means the message was ignored in the background step.
            if (null == result) return

            // The isDestroyed check and the weak reference stop view updates after the fragment is
            // gone.
            if (!isDestroyed) {
                if (null != mFragment.get()) {
                    val currentState = if (result.isActive!!) "active" else "off"

                    updateStatus(
                        result.isDisconnect,
                        device?.isFirmUpdating ?: false,
                        currentState
                    )
                    if (result.isDisconnect) {
                        val btnSchedule =
                            view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)
                        btnSchedule?.visibility = View.GONE
                    } else {
                        val btnSchedule =
                            view!!.findViewById<AppCompatImageButton?>(R.id.img_schedule)
                        btnSchedule?.visibility =
                            if (isDemoAccount() || !isOwnerOrAdmin) View.GONE else View.VISIBLE
                    }

                    // For example, 12.5f is shown as "12.5W".
                    if (mPower != -1f) {
                        val txtPower = view!!.findViewById<TextView?>(R.id.power)
                        txtPower?.text = mPower.toString() + "W"
                    }
                }
            }
        }
    }

    companion object {
        /**
         * STATE and STATE_KEY hold the same value. STATE looks up the command channel link, and
         * STATE_KEY matches message keys by suffix.
         */
        const val STATE = "plug1_state"
        const val STATE_KEY = "plug1_state"
        const val ACTIVE_POWER_KEY = "activepower"
        const val POWER_KEY = "plug1_ap"

        /**
         * Stores the device under the "device_data" key that initDevice reads.
         */
        fun newInstance(device: DeviceEntity): SmartPlugFragment {
            val fragment = SmartPlugFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            fragment.setArguments(args)
            return fragment
        }
    }
}
