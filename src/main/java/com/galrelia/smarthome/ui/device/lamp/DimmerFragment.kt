/*
 * Drives the screen of one dimmable lamp: it shows the lamp's on/off, connection and
 * firmware-update state and sends power and brightness commands. The power button, the two step
 * buttons and the release of the arc seek bar all go through handleCommand into doSendCmd, which
 * throttles sends, shows a progress dialog and tries the API call first, handing the command to
 * SendCommandSwAsync when no IP is stored, the API is unavailable or the call fails. Incoming MQTT
 * messages reach onDeviceOtherDisplayValue, are parsed off the main thread by UpdateStatusAsync
 * into a MsgLampColor, and are applied on the main thread through updateStatus and the seek bar.
 * mDevice, oldBrightValue and isDimmerActive are shared by these paths. initDevice must run after
 * the view exists, because it reads both the arguments and the views.
 */
package com.galrelia.smarthome.ui.device.lamp

import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLampColor
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.DimmerSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.VibAndLed
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import com.galrelia.smarthome.utils.view.SafeClickListener
import net.quavidex.mqttservice.MQTTServiceCommand
import org.json.JSONException
import java.lang.ref.WeakReference

/**
 * Lamp control fragment; it listens to its own back button, and onClick also handles the header
 * edit action id.
 */
class DimmerFragment : DeviceBaseFragment(), View.OnClickListener {
    /**
     * SystemClock.elapsedRealtime() of the last send that passed the throttle in doSendCmd.
     * Starting at 0 means the first send is measured from boot time.
     */
    protected var LAST_CLICK_TIME: Long = 0
    /**
     * Set to true or false only by updateStatus on its on/off branch. initSaveState reads it to
     * pick the "active" or "off" status string.
     */
    private var isDimmerActive: Boolean? = false
    private var mDimmerService: ICommandService? = null
    private var mSendCmdSwAsync: SendCommandSwAsync? = null

    /**
     * Last seek bar progress reported by the change listener, with 0 stored as 1.
     */
    private var mProgressValueLeft = 0
    private var mUpdateStatusAsync: UpdateStatusAsync? = null
    /**
     * Last brightness sent or applied to the seek bar, with -1 meaning none is known. The
     * stop-tracking listener compares against it, so a drag released at the value already
     * recorded, for example 40 against 40, sends nothing.
     */
    var oldBrightValue = -1
    /**
     * Read by UpdateStatusAsync on an executor thread and assigned on the main thread. lateinit
     * makes any read before initDevice throw, getDevice included.
     */
    @Volatile
    private lateinit var mDevice: DeviceEntity
    /**
     * First command channel link of the device, or "" when there is none. It is used as the
     * channel name for every command sent.
     */
    private var mChannelLink: String? = ""
    /**
     * Raised when a send starts; cleared by the demo path, by the API callbacks and after the
     * fallback task's call returns.
     */
    private var isSendingCmd = false
    /**
     * Counts MQTT connection failures; a fallback restart is tried only while the count is below
     * COUNT_MQTT_SW_FAILED.
     */
    private var countFailMqttSW = 0

    override fun getDevice(): DeviceEntity?
        = mDevice

    protected override fun getDarkMode(): Boolean
        = isNightMode

    /**
     * The command service is created here, before any view callback can reach the fallback send
     * path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
        initProgressDialog(getString(R.string.processing))
        mDimmerService = DimmerService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dimmer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // underneath this fragment.
        view.setOnTouchListener { _: View?, _: MotionEvent? -> true }

        setMarginStatusBar(view, R.id.height_status_bar)
        val btnBack = requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)
        btnBack?.setOnClickListener(this)
        setupActionDevice()

        // Toggles power using the button's selected state, which updateStatus sets to true only
        // for the status "active".
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView?>(R.id.btn_onoff), View.OnClickListener {
            val btnOn = requireView().findViewById<ImageView>(R.id.btn_onoff)
            val isOn = btnOn.isSelected
            handleCommand(if (isOn) "OFF" else "ON")
        })
        // Steps brightness down by STEP_BR, clamped by stdValueDimmer. From 35 it sends "25"; from
        // 5 it goes to 0; at 0 the clamped value equals the current one, so the handler returns
        // without sending.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView?>(R.id.btn_dec_br), SafeClickListener {
            var progress: Int = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)!!.progress
            progress = stdValueDimmer(progress - STEP_BR)
            if (requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress == progress) {
                return@SafeClickListener
            }
            requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress = progress

            // Recording the new value keeps a later stop-tracking event at the same value from
            // sending it again.
            oldBrightValue = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress ?: -1

            handleCommand(requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress.toString())
        })
        // Steps brightness up by STEP_BR. From 95 it goes to 100; at 100 nothing is sent.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView?>(R.id.btn_acs_br), SafeClickListener {
            var progress: Int = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)!!.progress
            progress = stdValueDimmer(progress + STEP_BR)
            if (requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress == progress) {
                return@SafeClickListener
            }
            requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress = progress

            oldBrightValue = requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress ?: -1

            handleCommand(requireView().findViewById<ArcSeekBar>(R.id.seek_bar).progress.toString())
        })
        // While dragging, only the label and mProgressValueLeft change. The command is sent once,
        // when tracking stops.
        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.setOnProgressChangedListener {
            mProgressValueLeft = if (it == 0) 1 else it
            requireView().findViewById<TextView?>(R.id.txt_seekbar)?.text = "$it".plus(resources.getString(R.string.percent))
        }
        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.setOnStopTrackingTouch {
            if (oldBrightValue != it) {
                oldBrightValue = it
                handleCommand(it.toString())
            }
        }
        // On each MQTT connect failure it disconnects and stops the service. It restarts the
        // fallback subscription to the persistence topic only for the first three failures,
        // because the counter rises on every call.
        setMQTTConnectionFail(object : BaseFragment.MQTTConnectionFailed {
            override fun onConnectFail() {
                MQTTServiceCommand.disconnect(context)
                stopDeviceMqttService()
                if (countFailMqttSW < COUNT_MQTT_SW_FAILED) {
                    startMQTTSw(PersistenceService.persistenceTopic)
                }
                countFailMqttSW++
            }
        })
        // initDevice comes last because it needs the inflated view and the click handlers already
        // in place before status updates toggle views.
        setupLayout()
        initDevice()
    }

    private fun setupLayout() {
        if (isNightMode) {
            val parent = requireView().findViewById<ConstraintLayout?>(R.id.template_root)
            parent?.setBackgroundResource(R.drawable.ic_bg_aircond_dark)
        }
    }

    /**
     * Cancels the last send task and the last parse task. A cancelled AsyncTask does not deliver
     * onPostExecute, so no late UI update follows destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        mUpdateStatusAsync?.cancel(true)
        mUpdateStatusAsync = null
        mSendCmdSwAsync?.cancel(true)
        mSendCmdSwAsync = null
    }

    /**
     * Ids other than back and header edit are ignored.
     */
    override fun onClick(v: View?) {
        val id = v?.id

        if (id == R.id.btn_back) {
            backFragment(1)
        } else if (id == R.id.header_edit_action) {
            handleEditAction()
        }
    }

    /**
     * Reads the device that newInstance put under "device_data"; a missing argument makes the cast
     * throw. Saved state is applied last, so it overrides the status shown from the entity.
     */
    private fun initDevice() {
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        val txtTitle = requireView().findViewById<View?>(R.id.title_bar)
        setTitle(txtTitle, mDevice.deviceName)

        displayDeviceImage()

        val isDisconnect = mDevice.isDisconnected
        val isFwUp = mDevice.isFirmUpdating
        val status = mDevice.status
        updateStatus(isDisconnect, isFwUp, status)
        // getDevice() returns mDevice here, so this takes the first command link or falls back to
        // "".
        mChannelLink = device?.itemChannelLinkClass?.command?.getOrNull(0) ?: ""
        val topicSubscribed = PersistenceService.persistenceTopic
        setTopic(topicSubscribed)

        mDevice.deviceToken?.let { initSaveState(it) }
    }

    /**
     * mMapState holds a JSON string per device token, which is parsed into DimmerSave. A null
     * disconnect flag counts as connected, and brightness -1 leaves the seek bar unchanged. The
     * status string comes from isDimmerActive, which updateStatus set from the entity's status
     * just before this call.
     */
    private fun initSaveState(deviceToken: String) {
        val stateSave = mMapState[deviceToken]
        if (stateSave != null) {
            try {
                val save = mGson.fromJson(stateSave, DimmerSave::class.java)
                val isDisconnect = save.isDisconnect
                val disconnect = isDisconnect ?: false
                val bright = save.brightness
                val stateStr = if (isDimmerActive!!) "active" else "off"

                updateStatus(disconnect, mDevice.isFirmUpdating, stateStr)

                if (bright != -1) {
                    requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress = bright
                    oldBrightValue = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress ?: -1
                }
            } catch (e: JSONException) {
                LogUtils.e(e.message)
            }

        }
    }

    /**
     * Registers the topic with the response service before connecting, so messages arriving after
     * the subscription can be matched to it.
     */
    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * With no stored IP, or when the API is unavailable, it uses the fallback MQTT path. Otherwise
     * it connects with the topics, or only subscribes them when already connected. Nothing happens
     * once the fragment is destroyed.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed) {
            return
        }
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")

        if (TextUtils.isEmpty(openHabIp) || !isOpenHabAvailable) {
            startMQTTSw(*topics)
            return
        }
        if (!isMqttConnected) {
            startConnectMQTT(openHabIp, false, *topics)
        } else {
            subscribeTopic(*topics)
        }
    }

    /**
     * Chooses between the type's iconOnOff and imageUrl by whether the status is "off"; a missing
     * URL becomes "".
     */
    private fun displayDeviceImage() {
        val deviceType = mDevice.deviceType
        val urlImgOff = mDevice.deviceType?.imageUrl ?: ""
        val urlImgON = deviceType?.iconOnOff ?: ""
        if (mDevice.status == "off") {
            requireView().findViewById<SimpleDraweeView?>(R.id.img_device)?.setImageURI(urlImgON)
        } else {
            requireView().findViewById<SimpleDraweeView?>(R.id.img_device)?.setImageURI(urlImgOff)
        }
    }

    /**
     * The precedence is firmware update first, then disconnection, then on/off. The schedule
     * button is hidden when the device is disconnected, updating, on a demo account or not owned
     * or administered by the user. Status and disconnect are written into mDevice before the
     * branches, so UpdateStatusAsync later starts from these values.
     */
    fun updateStatus(isDisconnect: Boolean, isUpdating: Boolean, status: String?) {
        if (isDestroyed) {
            return
        }

        requireView().findViewById<AppCompatImageButton?>(R.id.img_schedule)?.visibility = if (isDisconnect || isUpdating || isDemoAccount || !isOwnerOrAdmin) View.GONE else View.VISIBLE

        mDevice.isDisconnected = isDisconnect
        mDevice.status = status
        if (isUpdating) {
            hideShowSeekBar(false)
            requireView().findViewById<ImageView?>(R.id.btn_onoff)?.visibility = View.GONE
            updateStateUpdateOTA(true)
        } else {
            if (isDisconnect) {
                hideShowSeekBar(false)
                requireView().findViewById<ImageView?>(R.id.btn_onoff)?.visibility = View.GONE
                updateStateDisconnected(true, requireView().findViewById(R.id.img_device))
                return
            }

            updateStateDisconnected(false, requireView().findViewById(R.id.img_device))
            // The brightness controls show only for "active"; any other status, null included,
            // hides them.
            hideShowSeekBar(status == "active")
            requireView().findViewById<ImageView?>(R.id.btn_onoff)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView?>(R.id.btn_onoff)?.isEnabled = true
            if (status == "active") {
                updateStateOnOff(requireView().findViewById(R.id.img_device), true)
                requireView().findViewById<ImageView?>(R.id.btn_onoff)?.isSelected = true
                requireView().findViewById<ImageView?>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.colorPrimary)
                isDimmerActive = true
            } else {
                updateStateOnOff(requireView().findViewById(R.id.img_device), false)
                requireView().findViewById<ImageView?>(R.id.btn_onoff)?.isSelected = false
                requireView().findViewById<ImageView?>(R.id.btn_onoff)?.setColorFilterSrcTop(R.color.text_unselected)
                isDimmerActive = false
            }
        }
    }

    /**
     * Any exception from sending is logged and swallowed, including the one from mChannelLink!!
     * before initDevice has run.
     */
    private fun handleCommand(cmd: String) {
        try {
            doSendCmd(mChannelLink!!, cmd)
        } catch (e: Exception) {
            LogUtils.e("Send command dimmer error!")
        }

    }

    /**
     * When control times out, it asks for a refresh through the device's gateway UID. It is
     * skipped when no UID is known.
     */
    override fun handleWhenTimeoutControl() {
        try {
            val gatewayUID: String = mDevice.configurationGatewayClass?.uid ?: ""

            if (gatewayUID.isNotEmpty()) {
                callRefreshDevice(gatewayUID)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Does nothing once the fragment is detached; this also covers throttled retries that fire
     * after detachment.
     */
    private fun doSendCmd(channelName: String, command: String) {
        if (!isAdded) {
            return
        }

        isSendingCmd = true

        if (isDemoAccount) {
            DemoDataUtils.getInstance().sendDemoCommand(PersistenceService.persistenceTopic, mDevice, channelName, command)
            isSendingCmd = false
            return
        }

        // Real sends are throttled to one per 1000 ms, and a command inside that window is
        // sent again once the window ends. For example, taps 400 ms apart send the second 600 ms
        // later. Demo accounts return above and skip both this throttle and the progress dialog.
        val elapsed = SystemClock.elapsedRealtime() - LAST_CLICK_TIME
        if (elapsed < 1000) {
            // The retry is posted on the view, so it is dropped if the view is gone. When it runs,
            // elapsed is about 1000, so it passes the throttle.
            view?.postDelayed({ doSendCmd(channelName, command) }, 1000 - elapsed)
            return
        }
        LAST_CLICK_TIME = SystemClock.elapsedRealtime()

        // The 10000 ms dialog is dismissed when UpdateStatusAsync applies a parsed message.
        // Otherwise it ends with the no-response text and handleWhenTimeoutControl.
        showProcessDialog(false, true, 10000, getString(R.string.no_response_from_device))
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")

        if (TextUtils.isEmpty(openHabIp) || !openHabAvailable()) {
            doSendCmdSw(channelName, command)
            return
        }
        val thingService = ApiUtils.getThingService(serverOpenHabIp)
        val call = thingService.sendCmd(channelName, command)
        // Success only clears the flag, and the UI waits for the MQTT echo. Both error and failure
        // resend the same command through the fallback task.
        ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void?> {
            override fun success(strApiName: String, response: Void?) {
                isSendingCmd = false
            }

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


    /**
     * The serial executor runs fallback sends one at a time, in the order they were submitted.
     */
    private fun doSendCmdSw(channelName: String, command: String) {
        val mDevice = device!!

        val sendCmdSwAsync = SendCommandSwAsync(channelName, command, mDevice)
        mSendCmdSwAsync = sendCmdSwAsync
        sendCmdSwAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    /**
     * Runs DimmerService.doSendCmdViaApi on a background thread with the device captured at
     * creation. Its listener callbacks are empty, so the outcome shows only through later MQTT
     * messages.
     */
    inner class SendCommandSwAsync(val channelName: String, val command: String,
                                   val deviceEntity: DeviceEntity) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            mDimmerService?.doSendCmdViaApi(activity, channelName,
                    command, deviceEntity, null,
                    object : ICommandListener {
                        override fun onSendSuccess() {

                        }

                        override fun onSendFailed() {

                        }

                    }, "")

            isSendingCmd = false

            return null
        }
    }

    /**
     * Turns one MqttMsgInfo into a MsgLampColor, or null to ignore it. The WeakReference to the
     * fragment is checked before any UI update.
     */
    inner class UpdateStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo, Void, MsgLampColor?>() {
        private var mFragment: WeakReference<Fragment> = WeakReference<Fragment>(fragment)

        override fun doInBackground(vararg params: MqttMsgInfo): MsgLampColor? {
            val info = params[0]

            if (info != null) {
                val thingToken = info.thing_token

                // Drops messages for other devices; a device with no token is compared as "".
                if (thingToken != (mDevice.deviceToken ?: "")) {
                    return null
                }
                val msgLampColor = MsgLampColor(0, true)
                var isDisconnect: Boolean
                val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(info)
                msgLampColor.type = typeMeasureOrState

                // Refresh messages take their whole state from mRefreshService. They yield null
                // when the service or the parsed state is missing.
                if ("refresh" == typeMeasureOrState) {
                    var dimmerState: DimmerSave? = null
                    val refreshService = mRefreshService
                    if (refreshService != null) {
                        dimmerState = refreshService.getDimmerState(info)
                    }
                    if (dimmerState != null) {
                        msgLampColor.isActive = dimmerState.isActive
                        isDisconnect = dimmerState.isDisconnect!!
                        msgLampColor.isDisconnect = isDisconnect
                        msgLampColor.brightness = dimmerState.brightness
                        return msgLampColor
                    }
                    return null
                } else {
                    isDisconnect = mDevice.isDisconnected
                    val status = mDevice.status
                    val valuesHash = info.valuesHash

                    if (valuesHash != null) {
                        val valueFromKey = AppUtils.getValueFromKey(valuesHash, "itemState")

                        if (valueFromKey != null) {
                            var temp_status = status

                            // Keys containing "itemState" are skipped, and any key ending in
                            // "command" drops the whole message. A key containing "_switch" lets
                            // ON or OFF in the item state set the status. For example,
                            // {"x_switch", "itemState": "ON"} gives "active" with value
                            // "x_switch"; the last non-itemState key becomes the value.
                            for (entry in valuesHash.entries) {
                                if (entry.key.contains("itemState")) {
                                    continue
                                }
                                if (entry.key.endsWith("command")) {
                                    return null
                                }
                                msgLampColor.value = entry.key
                                val value = msgLampColor.value

                                if (value.contains(SWITCH)) {
                                    if (valueFromKey.contains("ON")) {
                                        temp_status = "active"
                                    }
                                    if (valueFromKey.contains("OFF")) {
                                        temp_status = "off"
                                    }
                                }
                            }

                            // For registration messages the disconnect flag is the inverse of the
                            // active flag, and an unknown active flag drops the message.
                            if ("RegisterDevice" == typeMeasureOrState) {
                                val isDeviceActive = DeviceUtils.isDeviceActive(info)
                                if (isDeviceActive == null) {
                                    return null
                                }

                                isDisconnect = !isDeviceActive
                            }

                            // "42.7" gives 42. A non-numeric state such as "ON" gives -1, which
                            // onPostExecute never applies to the seek bar.
                            try {
                                msgLampColor.brightness = valueFromKey.toFloat().toInt()
                            } catch (e: NumberFormatException) {
                                msgLampColor.brightness = -1
                            }

                            msgLampColor.isActive = "active" == temp_status
                            msgLampColor.isDisconnect = isDisconnect

                            return msgLampColor
                        }
                    }
                }
            }

            return null
        }

        /**
         * Posts to mHandler: it dismisses the dialog, then updates status only when isActive is
         * known. Refresh brightness is applied as received. Measurement brightness is applied only
         * for keys containing "_dimmer" that name neither the Led nor the Vib value, and is
         * clamped, so 120 shows as 100.
         */
        override fun onPostExecute(msgLampColor: MsgLampColor?) {
            if (msgLampColor == null) return
            if (!isDestroyed && mFragment.get() != null) {
                mHandler?.post(Runnable {
                    dismissProcessDialog()
                    var status: String? = "active"
                    if (msgLampColor.isActive != null) {
                        status = if (msgLampColor.isActive!!) {
                            "active"
                        } else {
                            "off"
                        }
                        updateStatus(msgLampColor.isDisconnect, mDevice.isFirmUpdating, status)
                    }
                    if ("refresh" == msgLampColor.type) {
                        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress = msgLampColor.brightness
                        oldBrightValue = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress ?: -1
                        return@Runnable
                    }

                    if ("DeviceMeasurement" != msgLampColor.type) {
                        return@Runnable
                    }

                    val event = msgLampColor.value

                    if (!event.contains(VibAndLed.Led.value.toLowerCase()) && !event.contains(VibAndLed.Vib.value.toLowerCase())) {
                        if (!event.contains(DIMMER)) {
                            return@Runnable
                        }

                        if (msgLampColor.brightness > -1) {
                            requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress = stdValueDimmer(msgLampColor.brightness)
                            oldBrightValue = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress ?: -1
                        }
                    }

                })
            }
        }
    }

    /**
     * Starts one task per message. The serial executor keeps messages in order, and
     * mUpdateStatusAsync holds only the latest task.
     */
    override fun onDeviceOtherDisplayValue(mqttMsgInfo: MqttMsgInfo?) {
        mUpdateStatusAsync = UpdateStatusAsync(this)
        mUpdateStatusAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mqttMsgInfo)
    }

    /**
     * Copies refreshed environment state into matching device fields only; nothing on screen
     * changes here.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        if (!isAdded) {
            return
        }
        // get state sw
        if (mDevice.deviceToken != null && mRefreshService != null && info != null) {
            if (mDevice.deviceToken == info.thing_token) {
                val envState = mRefreshService?.getEnvState(info)
                if (envState != null) {
                    mDevice.statusRealFromMQTT = envState.statusRealFromMQTT
                    mDevice.subStatus = envState.subStatusForTypeOther
                    mDevice.subValue = envState.subValueForTypeRefreshAll
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the controls' layout space, so the screen does not shift
     * when power toggles.
     */
    private fun hideShowSeekBar(isVisible: Boolean) {
        val visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.visibility = visibility
        requireView().findViewById<TextView?>(R.id.txt_seekbar)?.visibility = visibility
        requireView().findViewById<ImageView?>(R.id.btn_dec_br)?.visibility = visibility
        requireView().findViewById<ImageView?>(R.id.btn_acs_br)?.visibility = visibility
        requireView().findViewById<LinearLayout?>(R.id.ln_br)?.visibility = visibility
        requireView().findViewById<ImageView?>(R.id.img_des)?.visibility = visibility
        requireView().findViewById<ImageView?>(R.id.img_acs)?.visibility = visibility
    }

    /**
     * Clamps brightness to 0..100: -10 gives 0, 110 gives 100 and 55 stays 55.
     */
    fun stdValueDimmer(br: Int): Int {
        if (br > 100)
            return 100
        return if (br < 0) 0 else br
    }

    /**
     * DIMMER and SWITCH are matched as substrings of MQTT value keys. STEP_BR is the step of the
     * plus and minus buttons, in percent.
     */
    companion object {
        const val DIMMER = "_dimmer"
        const val COMMAND = "_command"
        const val SWITCH = "_switch"
        const val STEP_BR = 10
        const val PERSISTENCE = "_persistence"

        /**
         * Limits fallback MQTT restarts after connection failures to three.
         */
        private const val COUNT_MQTT_SW_FAILED = 3

        /**
         * Stores curtainDevice under "device_data", the key initDevice reads.
         */
        fun newInstance(curtainDevice: DeviceEntity): DimmerFragment {
            val fragment = DimmerFragment()
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)
            fragment.arguments = args
            return fragment
        }
    }
}
