/*
 * Shows one cleaning robot's detail screen and lets the user start, pause or send it to charge.
 * Button presses become command strings. Each command goes to the demo data, to the openHAB REST
 * call, or to the fallback path through DimmerService on a serial AsyncTask. Device state comes in
 * two ways: the cached state when the screen opens, and later MQTT messages that UpdateStatusAsync
 * decodes off the main thread. Both paths end in updateStatus, which writes the state into mDevice
 * and refreshes button visibility and selection. onViewCreated must fill mListButton before
 * initDevice runs, or the first state shown selects no button.
 */
package com.galrelia.smarthome.ui.device.other

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.XiaomiCleanService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.XiaomiCleanSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import java.lang.ref.WeakReference
import net.quavidex.mqttservice.MQTTServiceCommand
import org.json.JSONException

class XiaomiCleanRobotFragment : DeviceBaseFragment(), View.OnClickListener {
    /**
     * Maps each robot state code (On, Off, Dock) to the button that shows it, so updateStateIrobot
     * can highlight the button for the current state.
     */
    private val mListButton: HashMap<Int, Button> by lazy {
        HashMap()
    }

    /**
     * Marked volatile because UpdateStatusAsync reads it on a background thread while the main
     * thread writes it in updateStatus. It is assigned only in initDevice, so getDevice() before
     * onViewCreated would throw.
     */
    @Volatile
    private lateinit var mDevice: DeviceEntity
    private var mDimmerService: ICommandService? = null
    /**
     * Counts how many times onConnectFail has run. It is never reset, so the fallback MQTT
     * connection is retried at most COUNT_MQTT_SW_FAILED times for the life of the fragment.
     */
    private var countFailMqttSW = 0
    override fun getDevice(): DeviceEntity {
        return mDevice
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    private var mSendCmdSwAsync: SendCommandSwAsync? = null
    /**
     * Set while a command is being sent and cleared by the API callbacks or after the fallback
     * call returns.
     */
    private var isSendingCmd: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        mDimmerService = DimmerService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_irobot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true takes every touch on the root view, so touches do not reach whatever lies
        // under this fragment.
        view.setOnTouchListener { _, _ -> true }

        setMarginStatusBar(view, R.id.height_status_bar)
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        setupActionDevice()
        DeviceUtils.setPushDownAnim(view.findViewById<AppCompatButton>(R.id.btn_on))
        { //handle turn on
            handleCommand("app_start")
        }
        // The off button is relabeled as pause here, so btn_off sends app_pause, not a power-off.
        view.findViewById<AppCompatButton>(R.id.btn_off)?.text = getString(R.string.pause)
        DeviceUtils.setPushDownAnim(view.findViewById<AppCompatButton>(R.id.btn_off))
        { //handle turn off
            handleCommand("app_pause")
        }
        DeviceUtils.setPushDownAnim(
            view.findViewById<AppCompatButton>(R.id.btn_dock)
        ) { //handle dock
            handleCommand("app_charge")
        }
        // The clean button from the shared layout has no command on this device, so it is hidden
        // but still takes its space.
        view.findViewById<AppCompatButton>(R.id.btn_clean)?.visibility = View.INVISIBLE
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                stopDeviceMqttService()
                // With the limit of 3, calls made while the count is 0, 1 and 2 restart the
                // fallback connection. From the fourth failure on, the connection is only torn
                // down.
                if (countFailMqttSW < COUNT_MQTT_SW_FAILED) {
                    startMQTTSw(getDevice().configurationGatewayClass.state_topic)
                }
                countFailMqttSW++
            }

        })
        // The order matters: updateStatus, called from initDevice, returns early from
        // updateStateIrobot while mListButton is empty.
        setupButtons()
        setupLayout()
        initDevice()
    }

    private fun setupButtons() {
        mListButton[DeviceUtils.XiaomiCleanState.On.code] =
            requireView().findViewById<AppCompatButton>(R.id.btn_on)
        mListButton[DeviceUtils.XiaomiCleanState.Off.code] =
            requireView().findViewById<AppCompatButton>(R.id.btn_off)
        mListButton[DeviceUtils.XiaomiCleanState.Dock.code] =
            requireView().findViewById<AppCompatButton>(R.id.btn_dock)
    }

    private fun setupLayout() {
        if (isNightMode()) {
            // Only the dark mode changes the background; light mode keeps the layout's own.
            view?.findViewById<ConstraintLayout>(R.id.template_root)
                ?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running status or command task so a late result is not applied to this
        // destroyed fragment, then drops the references.
        if (mUpdateStatusAsync != null)
            mUpdateStatusAsync!!.cancel(true)
        mUpdateStatusAsync = null
        if (mSendCmdSwAsync != null)
            mSendCmdSwAsync!!.cancel(true)
        mSendCmdSwAsync = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.img_edit -> {
                handleEditAction()
            }
        }
    }

    private fun initDevice() {
        // Reads the device stored by newInstance under the same key; the cast fails if the
        // argument is missing.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        val titleBarFragment = view?.findViewById<TextView>(R.id.title_bar)
        setTitle(titleBarFragment, mDevice.deviceName)
        displayDeviceImage()
        // Shows the state that arrived with the device at once, before the cached state or any
        // MQTT message replaces it.
        updateStatus(
            mDevice.isDisconnected,
            mDevice.sensorState
        )
        setTopic(PersistenceService.persistenceTopic)
        if (mDevice.deviceToken != null) {
            initSaveState(mDevice.deviceToken)
        }
    }
    /**
     * This method to get the out-dated state on device before did receive state on MQTT Topic
     */
    private fun initSaveState(deviceToken: String) {
        // mMapState holds the last saved state as JSON, keyed by device token. If the token has no
        // entry, the screen keeps the state from the arguments.
        val state = mMapState[deviceToken]
        if (state != null)
            try {
                val stateDimmerSave = mGson.fromJson(
                    state,
                    XiaomiCleanSave::class.java
                )
                // A saved state without a disconnect flag counts as connected.
                updateStatus(
                    stateDimmerSave.isDisconnect?:false,
                    stateDimmerSave.code
                )
            } catch (jsonEx: JSONException) {
                LogUtils.e(jsonEx.message)
            }
    }
    private fun setTopic(topic: String) {

        // Registers the topic with the response service before connecting, so messages that arrive
        // after the subscription can be routed.
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }
    private fun startMQTT(vararg topic: String)
    {
        // Checked first so a late call does not open a connection for a fragment that is already
        // gone.
        if (isDestroyed) return
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // No stored openHAB address, or openHAB not reachable, means the fallback MQTT connection.
        // Otherwise it connects to openHAB if needed, or only subscribes when already connected.
        if (TextUtils.isEmpty(openHabIp) || !isOpenHabAvailable()) {
            startMQTTSw(*topic)
        } else if (!isMqttConnected()) {
            startConnectMQTT(openHabIp, false, *topic)
        } else {
            subscribeTopic(*topic)
        }
    }
    private fun displayDeviceImage() {
        // The off image comes from iconOnOff and the on image from imageUrl; a missing device type
        // gives an empty URI.
        val persistenceImageOFF =
            mDevice.deviceType?.iconOnOff ?: ""
        val persistenceImageON =
            mDevice.deviceType?.imageUrl ?: ""

        // Only the exact status "off" picks the off image; any other value, null included, shows
        // the on image.
        if (mDevice.status == "off") {
            view?.findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(persistenceImageOFF)
        } else {
            view?.findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(persistenceImageON)
        }
    }
    internal fun updateStatus(disconnect: Boolean, curState: Int) {
        // Returns early so that results from a background task or a late callback do not touch
        // views that no longer exist.
        if (isDestroyed || isDetached || view == null) return
        mDevice.isDisconnected = disconnect
        mDevice.sensorState = curState
        // While disconnected the three control buttons are hidden and the image shows the
        // disconnected look. On reconnect they return and the current state is highlighted.
        if (disconnect) {
            hideShowMode(false)
            updateStateDisconnected(true, view?.findViewById<SimpleDraweeView>(R.id.img_device))
        } else {
            updateStateDisconnected(false, view?.findViewById<SimpleDraweeView>(R.id.img_device))
            hideShowMode(true)
            updateStateIrobot(curState)
        }
    }

    private fun updateStateIrobot(newState: Int) {
        if (mListButton.isEmpty()) {
            return
        }
        // get current state view
        val selectedView: Button? = mListButton[newState]
        if (selectedView != null) {
            selectedView.isSelected = true
            // reset other state view
            for ((key, value) in mListButton) {
                if (key != newState) {
                    value.isSelected = false
                }
            }
        }
    }
    private fun handleCommand(command: String) {
        try {
            // Uses the first item linked to the device's actions#commands channel. If the device
            // has no such link, the press does nothing, and any exception is only logged.
            val listChannel =
                AppUtils.getItemValueList(mDevice.itemChannelLinkHashMap, "actions#commands")
            if (listChannel != null && listChannel.isNotEmpty()) {
                val item = listChannel[0]
                doSendCmd(item, command)
            }
        } catch (ex: Exception) {
            LogUtils.e("Send command dimmer error!")
        }
    }

    private fun doSendCmd(channelName: String, command: String) {
        // Skips sending when the fragment is not attached, because the API call below needs the
        // activity.
        if (!isAdded) {
            return
        }
        isSendingCmd = true
        // Demo accounts send the command into the demo data for the persistence topic and make no
        // network call.
        if (isDemoAccount()) {
            DemoDataUtils.getInstance()
                .sendDemoCommand(PersistenceService.persistenceTopic, getDevice(), channelName, command)
            return
        }
        val openhabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // Without an openHAB address, or with openHAB unavailable, the command goes straight to
        // the fallback path.
        if (TextUtils.isEmpty(openhabIp) || !openHabAvailable()) {
            doSendCmdSw(channelName, command)
            return
        }
        val call = ApiUtils.getThingService(serverOpenHabIp).sendCmd(channelName, command)
        ApiCallListener.callApi(
            activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    onCommandSendComplete(command)
                    isSendingCmd = false
                }

                // Both an error reply and a failed call retry the same command through the
                // fallback path.
                override fun error(strApiName: String, error: String) {
                    doSendCmdSw(channelName, command)
                    isSendingCmd = false
                }

                override fun failure(strApiName: String, message: String) {
                    doSendCmdSw(channelName, command)
                    isSendingCmd = false
                }
            })
    }
    internal fun onCommandSendComplete(command: String) {
        // Turns the sent command into the state it should produce. For example, app_charge gives
        // whatever code XiaomiCleanService maps it to, and a command not in the map gives the
        // Unknown code.
        val curState =
            XiaomiCleanService.mMapCommand.getOrElse(
                command,
                { DeviceUtils.XiaomiCleanState.Unknown.code })

        // Keeps the current disconnect flag and changes only the state code. The UI reflects the
        // command right away, without waiting for MQTT.
        updateStatus(getDevice().isDisconnected, curState)
    }

    private fun doSendCmdSw(channelName: String, command: String) {
        // The serial executor runs fallback sends one at a time in the order they were made. The
        // field keeps only the latest task for onDestroy to cancel.
        mSendCmdSwAsync = SendCommandSwAsync(channelName, command, getDevice())
        mSendCmdSwAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    /**
     * This method handle to get states of device after device did receive MQTT topic
     */
    override fun onDeviceOtherDisplayValue(mqttMsgInfo: MqttMsgInfo?) {
        // Each message gets its own task, and the serial executor keeps messages in arrival order.
        // Only the newest task is kept for cancelling.
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.executeOnExecutor(
            AsyncTask.SERIAL_EXECUTOR,
            mqttMsgInfo
        )
    }

    inner class SendCommandSwAsync(
        val channelName: String, val command: String,
        val deviceEntity: DeviceEntity
    ) : AsyncTask<Void, Void, Void>() {

        @SuppressLint("WrongThread")
        override fun doInBackground(vararg params: Void?): Void? {
            // Sends the command through DimmerService with the device entity captured when the
            // task was made. Success updates the state the same way the openHAB path does; failure
            // does nothing.
            mDimmerService?.doSendCmdViaApi(
                activity,
                channelName,
                command,
                deviceEntity,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        onCommandSendComplete(command)
                    }

                    override fun onSendFailed() {
                    }

                }, "")
            // Cleared once doSendCmdViaApi returns, on the background thread.
            isSendingCmd = false
            return null
        }
    }

    private fun hideShowMode(visible: Boolean) {
        // INVISIBLE keeps the buttons' space in the layout, so hiding them does not shift the rest
        // of the screen.
        val visibility = if (visible) View.VISIBLE else View.INVISIBLE
        view?.findViewById<AppCompatButton>(R.id.btn_dock)?.visibility = visibility
        view?.findViewById<AppCompatButton>(R.id.btn_on)?.visibility = visibility
        view?.findViewById<AppCompatButton>(R.id.btn_off)?.visibility = visibility
    }

    inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo, Void, XiaomiCleanSave>() {
        /**
         * Holds the fragment weakly so a pending task does not keep it in memory after it closes.
         */
        private val mFragment: WeakReference<Fragment> = WeakReference(fragment)
        override fun doInBackground(vararg params: MqttMsgInfo?): XiaomiCleanSave? {
            val mqttMsgInfo = params[0] ?: return null
            val deviceToken = mDevice.deviceToken
            // Ignores messages for other things. A device with no token is compared as an empty
            // string.
            if (mqttMsgInfo.thing_token != (deviceToken ?: "")) {
                return null
            }
            val disconnect = mDevice.isDisconnected

            // Starts from the device's current disconnect flag and state code, so a message that
            // changes neither keeps them. isActive is set to true to mark the result as usable in
            // onPostExecute.
            val irobotData = XiaomiCleanSave()
            irobotData.isDisconnect = disconnect
            irobotData.isActive = true
            irobotData.code = mDevice.sensorState
            val result = DeviceUtils.getTypeMeasureOrState(mqttMsgInfo)
            // A refresh message carries the full state, which mRefreshService reads. If the
            // service is missing or returns nothing, the task returns null and no update happens.
            if ("refresh" == result) {
                val deviceState = mRefreshService?.getXiaomiCleanState(mqttMsgInfo) ?: return null
                irobotData.isDisconnect = deviceState.isDisconnect!!
                irobotData.code = deviceState.code
                return irobotData
            }
            // Messages without values or without an itemState give no update.
            val values =
                        mqttMsgInfo.valuesHash ?: return null
            val itemState =
                        AppUtils.getValueFromKey(values, "itemState") ?: return null
            for ((key) in values) {
                // Command channel: map the reported command to its state code
                if (key.contains(COMMAND_STATE)) {
                    if (XiaomiCleanService.mMapCommand.containsKey(itemState)) {
                        irobotData.code =
                            XiaomiCleanService.mMapCommand[itemState]!!
                    }
                }
            }
            // A registration message also sets connectivity: an inactive device is marked
            // disconnected. If activity cannot be read, the whole result is dropped.
            if ("RegisterDevice" == result) {
                val isActive = DeviceUtils.isDeviceActive(mqttMsgInfo) ?: return null
                irobotData.isDisconnect = !isActive
            }
            return irobotData

        }

        override fun onPostExecute(result: XiaomiCleanSave?) {
            // Drops null results, destroyed fragments and collected fragments. The update is then
            // posted to mHandler so updateStatus runs its own view checks when the message is
            // handled.
            if (result == null) return
            if (isDestroyed) return
            mFragment.get() ?: return
            mHandler?.post {
                if (result.isActive != null) {
                    updateStatus(
                        result.isDisconnect!!,
                        result.code
                    )
                }
            }
        }
    }

    companion object {
        const val COMMAND_STATE = "actions_commands"
        private const val COUNT_MQTT_SW_FAILED = 3
        /**
         * Stores the device under device_data, the key initDevice reads. Fragments must be built
         * here for that argument to exist.
         */
        fun newInstance(curtainDevice: DeviceEntity): XiaomiCleanRobotFragment {
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)

            val lightDetailsFragment = XiaomiCleanRobotFragment()
            lightDetailsFragment.arguments = args
            return lightDetailsFragment
        }
    }
}
