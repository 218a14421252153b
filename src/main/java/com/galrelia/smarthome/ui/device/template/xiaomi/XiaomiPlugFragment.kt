/*
 * Shows and controls a live plug device. Its status and power reading follow messages on the
 * persistence topic. initDevice reads the device from the arguments, shows its name, image and
 * power row and the status stored on it, then subscribes to the topic. Each message handed to
 * onDeviceOtherDisplayValue starts an UpdateStatusAsync. On a background thread it drops messages
 * meant for other devices, then works out the on, off and disconnected state and the power from
 * the message type. Back on the main thread it updates the status and the power text. mPower is
 * shared between those two steps, and onDestroy cancels the pending task.
 */
package com.galrelia.smarthome.ui.device.template.xiaomi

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
import com.galrelia.smarthome.service.model.save.SmartPlugSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.template.BaseTemplateFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

import java.lang.ref.WeakReference

class XiaomiPlugFragment : BaseTemplateFragment() {

    override fun initDevice() {
        val arguments = arguments
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        setTitle(
            requireView().findViewById<View>(R.id.title_bar) as TextView,
            mDevice?.deviceName ?: ""
        )

        displayDeviceImage()
        // The power row becomes visible here; onPostExecute fills in its value once a reading has
        // arrived.
        val ln_pwr = requireView().findViewById<View>(R.id.ln_power) as LinearLayout?
        ln_pwr?.visibility = View.VISIBLE

        // The starting state comes from the flags stored on the device, before any message is
        // received.
        updateStatus(
            isDisconnected = mDevice?.isDisconnected ?: false,
            isUpdating = (mDevice?.isFirmUpdating ?: false),
            status = (mDevice?.status ?: "")
        )
        initTopics()
    }

    public override fun initTopics() {
        setTopic(PersistenceService.persistenceTopic)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled AsyncTask skips onPostExecute, so a task still running cannot change a
        // destroyed view.
        if (mUpdateStatusAsync != null) {
            mUpdateStatusAsync!!.cancel(true)
            mUpdateStatusAsync = null
        }
    }

    override fun sendCommand(isOn: Boolean) {
        try {
            if (device != null && device?.itemChannelLinkHashMap != null) {
                val switchItemValue =
                    AppUtils.getItemValueList(
                        device?.itemChannelLinkHashMap,
                        SWITCH
                    )
                // Uses the first item linked to the "switch" channel, or an empty item name when
                // there is none.
                val item: String = switchItemValue?.getOrNull(0) ?: ""
                doSendCmd(
                    item,
                    if (isOn) "ON" else "OFF"
                )
            }
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        try {
            // The listener ignores both success and failure. Only an exception thrown by the call
            // shows up, and only as a log line.
            mSmartPlugService?.doSendCmdViaApi(
                activity, channelLink, command, device, null,
                object : ICommandListener {
                    override fun onSendFailed() {}
                    override fun onSendSuccess() {}
                }
            )

        } catch (e: Exception) {
            LogUtils.e("Send command Virtual error")
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        // Every message starts a new task, and the field keeps only the newest one. onDestroy can
        // cancel only that last task.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync!!.execute(info)
    }

    private inner class UpdateStatusAsync(fragment: Fragment) :
        AsyncTask<MqttMsgInfo?, Void?, MsgLampColor?>() {
        private val mFragment: WeakReference<Fragment>

        init {
            mFragment = WeakReference<Fragment>(fragment)
        }

        protected override fun doInBackground(vararg params: MqttMsgInfo?): MsgLampColor? {
            val info = params[0]
            if (info != null) {
                // A message whose thing token differs from the device token gives null, so the
                // view stays unchanged.
                if ((info.thing_token ?: "") == (device?.deviceToken ?: "")) {
                    val mMsgSwitchData = MsgLampColor(0, true)
                    var isOffline: Boolean? = mDevice?.isDisconnected
                    var status: String? = mDevice?.status
                    val typeMeasurements = DeviceUtils.getTypeMeasureOrState(info)
                    // For "refresh" the state comes from the refresh service. A value whose key
                    // ends in "switch" decides on or off. Without such a key, the current "active"
                    // status is kept. For example, the values {"relay_switch": "ON"} give isActive
                    // true.
                    if (typeMeasurements == "refresh") {
                        val smartPlugState: SmartPlugSave? = mRefreshService?.getSmartPlugState(info)
                        if (smartPlugState != null) {
                            val isDisconnect: Boolean? = smartPlugState.isDisconnect
                            val active: Boolean? = isSmartPlugActive(info, mDevice)
                            LogUtils.e("State Xiaomi SmartPlug: $active, current: $status")
                            mMsgSwitchData.isActive = (active ?: ("active" == status))
                            if (active != null) {
                                mMsgSwitchData.isActive = (active)
                            }
                            // The refresh state must carry a disconnect flag; a null flag throws
                            // here.
                            mMsgSwitchData.isDisconnect = (isDisconnect)!!
                        } else {
                            return null
                        }
                    } else {
                        // For "RegisterDevice" the active flag means online, so offline is its
                        // negation. A message with no flag is dropped.
                        if (typeMeasurements == "RegisterDevice") {
                            val isActive: Boolean? = DeviceUtils.isDeviceActive(info)
                            if (isActive == null) {
                                return null
                            }
                            isOffline = !isActive
                        }
                        if (typeMeasurements == "DeviceMeasurement") {
                            val isActive: Boolean? = DeviceUtils.isDeviceActive(info)
                            if (isActive != null) {
                                status = if (isActive) "active" else "off"
                            }
                            // For "DeviceMeasurement" the "activepower" value is parsed as a
                            // float. "12.5" gives 12.5. A missing or non-numeric value leaves -1,
                            // which the display treats as no reading.
                            var activePower: String? =
                                AppUtils.getValueFromKeyUndefined(
                                    info.valuesHash,
                                    "activepower"
                                )
                            if (activePower == null) {
                                activePower = ""
                            }
                            var current = -1f
                            try {
                                current = activePower.toFloat()
                            } catch (e: NumberFormatException) {
                            }
                            // Written on the background thread and read in onPostExecute on the
                            // main thread.
                            mPower = current
                        }
                        // Any other message type keeps the stored status and disconnect flag.
                        // mDevice.isDisconnected must then be non-null.
                        mMsgSwitchData.isActive = ("active" == status)
                        mMsgSwitchData.isDisconnect = (isOffline)!!
                    }
                    return mMsgSwitchData
                }
            }
            return null
        }

        /**
         * Returns true only when the first key ending in SWITCH_KEY holds exactly "ON". Any other
         * value gives false. With no such key, or no values at all, it returns null. If several
         * keys match, the map's iteration order decides which one counts.
         */
        private fun isSmartPlugActive(
            msgInfo: MqttMsgInfo?,
            device: DeviceEntity?
        ): Boolean? {
            if (msgInfo == null) {
                return null
            }
            val valuesHash: Map<String, String>? = msgInfo.valuesHash
            if (valuesHash == null || valuesHash.isEmpty()) {
                return null
            }
            for ((key, value) in valuesHash) {
                if (key.endsWith(SWITCH_KEY)) {
                    return "ON" == value
                }
            }
            return null
        }

        /**
         * Runs on the main thread. It does nothing for a dropped message, after destroy, or once
         * the weak reference is cleared.
         */
        protected override fun onPostExecute(mMsgSwitchData: MsgLampColor?) {
            if (mMsgSwitchData == null) {
                return
            }
            if (!isDestroyed) {
                if (mFragment.get() != null) {
                    val status: String = if (mMsgSwitchData.isActive) "active" else "off"
                    updateStatus(
                        isDisconnected = mMsgSwitchData.isDisconnect,
                        isUpdating = (mDevice?.isFirmUpdating ?: false), status
                    )
                    // The power text appears only after a real reading, so 12.5 shows as "12.5W".
                    if (mPower != -1f) {
                        val power =
                            requireView().findViewById<View>(R.id.power) as TextView?
                        if (power != null) {
                            power.text = "" + mPower + "W"
                        }
                    }
                }
            }
        }
    }

    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    /**
     * Created on first use by callCmdInSW.
     */
    private val mSmartPlugService: ICommandService? by lazy {
        SmartPlugService()
    }
    // -1 means no power reading has been received yet
    private var mPower = -1f

    companion object {
        const val POWER_KEY = "power"
        /**
         * SWITCH names the channel used to look up the command item. SWITCH_KEY is the suffix
         * matched against keys in incoming values.
         */
        const val SWITCH = "switch"
        const val SWITCH_KEY = "switch"

        private const val ENERGY_KEY = "energy"
        /**
         * This screen needs only the device; unlike the create screen, it takes no command.
         */
        fun newInstance(device: DeviceEntity): XiaomiPlugFragment {
            val f = XiaomiPlugFragment()

            val args = Bundle()
            args.putSerializable("device_data", device)
            f.arguments = args

            return f
        }
    }
}
