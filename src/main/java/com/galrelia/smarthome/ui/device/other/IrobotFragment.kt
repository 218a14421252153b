/*
 * Shows one device's state and sends it the fixed commands "start", "stop", "dock" and "clean"
 * from four buttons. The view setup maps each state code to its button, reads the device from the
 * arguments, draws its stored and saved state and subscribes to the persistence topic. A button
 * press goes through the OpenHAB API when an IP is stored and OpenHAB is available. Otherwise, or
 * after an API error, it runs in SendCommandSwAsync through mDimmerService. A successful send maps
 * the command to a state code through IrobotService.mMapCommand and redraws. Incoming MQTT
 * messages are turned into an IrobotSave off the main thread by UpdateStatusAsync and then handed
 * to updateStatus, which keeps mDevice's isDisconnected and sensorState current for the next
 * message.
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
import androidx.annotation.VisibleForTesting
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
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.IrobotSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import java.lang.ref.WeakReference
import net.quavidex.mqttservice.MQTTServiceCommand
import org.json.JSONException

@SuppressLint("StaticFieldLeak")
class IrobotFragment : DeviceBaseFragment(), View.OnClickListener {
    /**
     * Background tasks read this, and updateStatus writes it. It is lateinit and assigned in
     * initDevice, so calling getDevice before onViewCreated throws.
     */
    @Volatile
    private lateinit var mDevice: DeviceEntity
    /**
     * Only the latest task of each kind is kept. A new message or send replaces the reference
     * without cancelling the earlier task, and onDestroy cancels just the kept ones.
     */
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    private var mSendCmdSwAsync: SendCommandSwAsync? = null
    /* Dimmer Service */
    private var mDimmerService: ICommandService? = null
    /**
     * Set when a send starts. It is cleared in the API callbacks or once the background send call
     * returns.
     */
    private var isSendingCmd = false
    /**
     * Keys are IrobotState codes for On, Off, Clean and Dock. updateStateIrobot uses this map to
     * keep exactly one of these buttons selected.
     */
    private val mListButton: HashMap<Int, Button> by lazy {
        HashMap()
    }

    /**
     * Counts MQTT connection failures so that fallback reconnects stop after COUNT_MQTT_SW_FAILED
     * attempts.
     */
    private var countFailMqttSW = 0

    override fun getDevice(): DeviceEntity {
        return mDevice
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        mDimmerService = DimmerService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_irobot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consumes every touch so that it does not reach views underneath this fragment.
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        setupActionDevice()
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_on)) {
            handleCommand("start")
        }
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_off)) {
            handleCommand("stop")
        }
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_dock)) {
            handleCommand("dock")
        }
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_clean)) {
            handleCommand("clean")
        }
        // With a limit of 3, failures seen at counts 0, 1 and 2 retry through startMQTTSw. From
        // the fourth failure on, the connection is only torn down.
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                stopDeviceMqttService()
                if (countFailMqttSW < COUNT_MQTT_SW_FAILED){
                    startMQTTSw(mDevice.configurationGatewayClass.state_topic)
                }
                countFailMqttSW++
            }
        })
        // setupButtons must run before initDevice. initDevice calls updateStatus, and with an
        // empty button map updateStateIrobot returns without selecting anything.
        setupButtons()
        setupLayout()
        initDevice()
    }

    private fun setupButtons() {
        mListButton?.put(DeviceUtils.IrobotState.On.code, requireView().findViewById(R.id.btn_on))
        mListButton?.put(DeviceUtils.IrobotState.Off.code, requireView().findViewById(R.id.btn_off))
        mListButton?.put(DeviceUtils.IrobotState.Clean.code, requireView().findViewById(R.id.btn_clean))
        mListButton?.put(DeviceUtils.IrobotState.Dock.code, requireView().findViewById(R.id.btn_dock))
    }

    private fun setupLayout() {
        if (isNightMode()) {
            requireView().findViewById<ConstraintLayout>(R.id.template_root)?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
        mSendCmdSwAsync?.cancel(true)
        mSendCmdSwAsync = null
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            R.id.btn_edit -> {
                handleEditAction()
            }
            R.id.btn_back -> {
                backFragment(1)
            }
        }
    }

    private fun initDevice() {
        // The device must be passed under "device_data" (see newInstance). If it is missing, the
        // cast throws.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        requireView().findViewById<TextView>(R.id.title_bar).text = mDevice.deviceName
        displayDeviceImage()
        // First draws the state carried in the arguments, then any state saved for this token
        // replaces it.
        updateStatus(mDevice.isDisconnected, mDevice.sensorState)
        setTopic(PersistenceService.getPersistenceTopic())
        mDevice.deviceToken?.let { initSaveState(it) }
    }

    private fun initSaveState(token: String) {
        // No saved entry for this token leaves the state drawn from the arguments.
        val save = mMapState[token] as String? ?: return
        try {
            val result = mGson.fromJson(save, IrobotSave::class.java)
            updateStatus(result.isDisconnect ?: false, result.code)
        } catch (e: JSONException) {
            LogUtils.e(e.message)
        }
    }

    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * With no stored OpenHAB IP, or OpenHAB unavailable, it subscribes through startMQTTSw.
     * Otherwise it connects first if needed and then subscribes.
     */
    private fun startMQTT(vararg topic: String) {
        if (isDestroyed) {
            return
        }
        val openHapIPs: String? = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (openHapIPs.isNullOrEmpty() || !isOpenHabAvailable()) {
            startMQTTSw(*topic)
            return
        }
        if (!isMqttConnected()) {
            startConnectMQTT(openHapIPs, false, *topic)
        } else {
            subscribeTopic(*topic)
        }
    }

    private fun displayDeviceImage() {
        val iconOn = mDevice.deviceType?.iconOnOff.orEmpty()
        val iconOff = mDevice.deviceType?.imageUrl.orEmpty()
        // Status "off" shows iconOnOff, and every other status shows imageUrl.
        if (mDevice.status == "off") {
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(iconOn)
        } else {
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(iconOff)
        }
    }

    @VisibleForTesting
    internal fun updateStatus(isDisconnected: Boolean, code: Int) {
        // Callbacks and posted runnables can arrive after the view is gone, so stale updates are
        // dropped.
        if (isDestroyed || isDetached || view == null) {
            return
        }
        // Written before any UI change so that the next UpdateStatusAsync starts from this state.
        mDevice.isDisconnected = isDisconnected
        mDevice.sensorState = code
        // When disconnected, the buttons are hidden and the selection is left as it was.
        if (isDisconnected) {
            hideShowMode(false)
            updateStateDisconnected(true, requireView().findViewById<SimpleDraweeView>(R.id.img_device))
            return
        } else {
            updateStateDisconnected(false, requireView().findViewById<SimpleDraweeView>(R.id.img_device))
            hideShowMode(true)
        }
        updateStateIrobot(code)
    }

    private fun updateStateIrobot(code: Int) {
        if (mListButton.isNullOrEmpty()) {
            return
        }
        // A code with no button, such as one outside the four mapped states, leaves the current
        // selection unchanged.
        mListButton[code]?.let {
            it.isSelected = true
            mListButton.forEach { (status, view) ->
                if (status != code) {
                    view.isSelected = false
                }
            }
        }
    }

    private fun handleCommand(command: String) {
        try {
            // Only the first channel linked under "cmd" receives the command. A missing list sends
            // nothing, and exceptions are only logged.
            val listCmd = AppUtils.getItemValueList(mDevice.itemChannelLinkHashMap, "cmd")
            if (listCmd != null && listCmd.isNotEmpty()) {
                doSendCmd(listCmd[0], command)
            }
        } catch (e: Exception) {
            LogUtils.e("Send command dimmer error!")
        }
    }

    private fun doSendCmd(channelId: String, cmdValue: String) {
        // Before the fragment is attached nothing is sent, and isSendingCmd is not touched.
        if (!isAdded) {
            return
        }
        isSendingCmd = true
        // Demo accounts send only through DemoDataUtils. The display is not updated here.
        if (isDemoAccount) {
            DemoDataUtils.getInstance().sendDemoCommand(PersistenceService.getPersistenceTopic(), mDevice, channelId, cmdValue)
            return
        }

        val isOpenHAPIPString = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // Any API error or failure below also falls back to doSendCmdSw, so one press can be sent
        // down both paths.
        if (TextUtils.isEmpty(isOpenHAPIPString) || !openHabAvailable()) {
            doSendCmdSw(channelId, cmdValue)
            return
        }
        val call = ApiUtils.getThingService(serverOpenHabIp).sendCmd(channelId, cmdValue)
        ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void?> {
            override fun success(strApiName: String, response: Void?) {
                onCommandSendComplete(cmdValue)
                isSendingCmd = false
            }

            override fun error(strApiName: String, error: String) {
                doSendCmdSw(channelId, cmdValue)
                isSendingCmd = false
            }

            override fun failure(strApiName: String, message: String) {
                doSendCmdSw(channelId, cmdValue)
                isSendingCmd = false
            }
        })
        return
    }

    @VisibleForTesting
    internal fun onCommandSendComplete(cmdValue: String) {
        // A command missing from mMapCommand yields the Unknown code. Since Unknown has no button,
        // only connectivity is redrawn.
        val status = IrobotService.mMapCommand[cmdValue] ?: DeviceUtils.IrobotState.Unknown.code
        updateStatus(
            isDisconnected = mDevice.isDisconnected,
            code = status
        )
    }

    private fun doSendCmdSw(channelId: String, cmdValue: String) {
        mSendCmdSwAsync = SendCommandSwAsync(channelId, cmdValue, getDevice())
        // The serial executor runs sends one at a time, in the order the buttons were pressed.
        mSendCmdSwAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    override fun onDeviceOtherDisplayValue(msgQueue: MqttMsgInfo?) {
        mUpdateStatusAsync = UpdateStatusAsync(this)
        // Messages also go through the serial executor, so states are applied in arrival order.
        mUpdateStatusAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, msgQueue)
    }

    private fun hideShowMode(isShow: Boolean) {
        // INVISIBLE keeps the buttons' layout space, so the screen does not reflow when
        // connectivity changes.
        val byteVisible = if (isShow) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_dock)?.visibility = byteVisible
        requireView().findViewById<AppCompatButton>(R.id.btn_clean)?.visibility = byteVisible
        requireView().findViewById<AppCompatButton>(R.id.btn_on)?.visibility = byteVisible
        requireView().findViewById<AppCompatButton>(R.id.btn_off)?.visibility = byteVisible
    }

    inner class SendCommandSwAsync( val channelName: String,
                                    val command: String,
                                    val deviceEntity: DeviceEntity
    ) : AsyncTask<Void, Void, Void>() {
        /**
         * The command goes through mDimmerService with this task's captured channel, command and
         * device.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            // Send Command via API Call
            mDimmerService?.doSendCmdViaApi(activity,
                channelName,
                command,
                deviceEntity,
                null,
                object : ICommandListener{
                    override fun onSendSuccess() {
                        onCommandSendComplete(command)
                    }

                    // A failed send leaves the displayed state as it was.
                    override fun onSendFailed() {

                    }
                },"")
            // Cleared as soon as doSendCmdViaApi returns, whatever the outcome.
            isSendingCmd = false
            return null
        }
    }

    inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo, Void?, IrobotSave?>() {
        /**
         * Held weakly so that a task still running does not keep a destroyed fragment alive.
         * onPostExecute drops the result once the reference is cleared.
         */
        private var mFragment: WeakReference<Fragment> = WeakReference(fragment)

        override fun doInBackground(vararg msgQueue: MqttMsgInfo?): IrobotSave? {
            // Only the first message passed to execute is read.
            val msg = msgQueue[0]
            // Messages for other devices are dropped. A device with no token matches only messages
            // whose token equals "".
            if (msg == null || msg.thing_token != (mDevice.deviceToken ?: "")) {
                return null
            }
            // Starts from the current state so that fields a message does not carry keep their
            // values.
            val isDisconnected = mDevice.isDisconnected
            val save = IrobotSave()
            save.isDisconnect = isDisconnected
            save.isActive = true
            save.code = mDevice.sensorState
            val type = DeviceUtils.getTypeMeasureOrState(msg)
            // A refresh message replaces both fields with what mRefreshService reads. A null
            // result discards the message.
            if ("refresh" == type) {
                val values = mRefreshService?.getIrobotState(msg) ?: return null
                save.isDisconnect = values.isDisconnect!!
                save.code = values.code
                return save
            }
            msg.valuesHash?.let {
                // A message without "itemState" is discarded. Otherwise, if any key contains "cmd"
                // and the state is a known command, the code becomes that command's mapped state,
                // for example "dock" to its Dock code.
                val state = AppUtils.getValueFromKey(it, "itemState") ?: return null
                it.entries.forEach { mItem ->
                    if (mItem.key.contains("cmd") && IrobotService.mMapCommand.containsKey(state)) {
                        save.code = IrobotService.mMapCommand[state] as Int
                    }
                }
                // Registration messages set connectivity as the inverse of isDeviceActive. If
                // activity cannot be determined, the message is discarded.
                if ("RegisterDevice" == type) {
                    save.isDisconnect = DeviceUtils.isDeviceActive(msg)?.let {
                        !it
                    } ?: return null
                    return save
                }
                return save
            }
            // Messages without valuesHash produce no update.
            return null
        }

        override fun onPostExecute(save: IrobotSave?) {
            if (save == null) {
                return
            }
            if (isDestroyed || mFragment.get() == null) {
                return
            }
            // onPostExecute runs on the main thread, and posting defers the redraw to mHandler's
            // queue.
            val handler = mHandler
            handler?.post(object : Runnable {
                override fun run() {
                    // Every save built in doInBackground sets isActive to true, so every returned
                    // save reaches updateStatus.
                    if (save.isActive != null) {
                        updateStatus(save.isDisconnect!!, save.code)
                    }
                }
            })
        }

    }

    companion object {
        /**
         * Upper bound on fallback reconnects, checked against countFailMqttSW.
         */
        private const val COUNT_MQTT_SW_FAILED = 3
        /**
         * Stores the device under "device_data", the key initDevice reads back.
         */
        fun newInstance(curtainDevice: DeviceEntity): IrobotFragment {
            val fragment = IrobotFragment()
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)
            fragment.arguments = args
            return fragment
        }
    }
}
