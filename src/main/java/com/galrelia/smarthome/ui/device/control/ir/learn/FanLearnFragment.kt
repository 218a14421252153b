/*
 * Lets the user teach a hub the infrared codes of a fan remote: one power button plus five mode
 * buttons, each learned, tested and then saved. Two back ends are supported: in MODE_OH learning
 * goes through REST calls to a local server and saving goes through IrLearnViewModel. In
 * MODE_SERVER a command goes out through AirService and the result comes back as MQTT messages
 * matched by transaction code. Control runs from a button tap to a learn dialog, then
 * viewModel.doLearn(), whose events the fragment observes to call the back end. A success opens
 * LearnConfirmDialog to test or confirm, and a confirmed save ends in handleLearnSuccess marking
 * the button learned. The topics and pending transaction codes are fields shared between the
 * request methods and the MQTT receiver, and subTopic in onViewCreated must run before onResume
 * can reconnect.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.content.Context
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.FanService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.service.model.device.learn.ServerLearnTvResponse
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgLearn
import com.galrelia.smarthome.service.vm.device.ir.IrLearnViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.LearnConfirmDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.util.UUID
import net.quavidex.mqttservice.MQTTServiceCommandSw
import net.quavidex.mqttservice.MQTTServiceReceiverSw
import net.quavidex.mqttservice.MQTTServiceSiteWhere
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

class FanLearnFragment :
    BaseLearnIrFragment(), View.OnClickListener {

    /**
     * Created with this fragment as owner, so the selected mode, the learned flags and the pending
     * learn payloads outlive view recreation but not the fragment.
     */
    val viewModel by lazy { ViewModelProvider(this).get(FanLearnViewModel::class.java) }

    /**
     * Handles the MODE_OH save and test calls; its loading, sending and result LiveData are
     * observed in initVm.
     */
    private val mLearnOhViewModel: IrLearnViewModel? by lazy {
        ViewModelProvider(this).get(IrLearnViewModel::class.java)
    }

    /**
     * Set to the AirService singleton in onCreate; both server-mode sends ("irconfig" and
     * "irtest") go through it.
     */
    private var mFanService: AirService? = null
    private var darkMode = false

    private var modeFanAdapter: ModeFanAdapter? = null

    companion object {
        private const val ARGUMENT_DEVICE_ENTITY = "ARGUMENT_DEVICE_ENTITY"
        private const val ARGUMENT_DEVICE_IR_INFO = "ARGUMENT_DEVICE_IR_INFO"
        private const val ARGUMENT_MODE = "ARGUMENT_MODE"
        private const val ARGUMENT_MODE_LEARN = "ARGUMENT_MODE_LEARN"

        /**
         * Thirty seconds, passed to showProcessDialog so that a learn request with no answer ends
         * with the learn_error message.
         */
        private const val TIMEOUT_LEARN = 30 * 1000L
        /**
         * The %s is filled with the device token in subTopic; messages on this topic report the
         * result of the "irconfig" command.
         */
        private const val TOPIC_LEARN_CONFIG = "VinIOT/VSMART/SMH/%s/irlearn"
        /**
         * MODE_OH and MODE_SERVER choose the back end; MODE_NEW_LEARN and MODE_EDIT_LEARN decide
         * whether already learned commands are loaded first.
         */
        const val MODE_OH = 1
        const val MODE_SERVER = 2
        const val MODE_NEW_LEARN = 3
        const val MODE_EDIT_LEARN = 4

        /**
         * The %s is filled with the customer token; save confirmations for MODE_SERVER arrive
         * here.
         */
        private const val TOPIC_CONFIRM = "VinIOT/user/%s/data"

        /**
         * modeLearn defaults to MODE_NEW_LEARN. The device is stored as Serializable and the IR
         * info as Parcelable, and onCreateView reads them back with the matching getters.
         */
        fun newInstance(
            device: DeviceEntity,
            deviceIrInfo: DeviceIrInfo,
            mode: Int,
            modeLearn: Int = MODE_NEW_LEARN
        ): FanLearnFragment {
            val fragment = FanLearnFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARGUMENT_DEVICE_ENTITY, device)
            bundle.putParcelable(ARGUMENT_DEVICE_IR_INFO, deviceIrInfo)
            bundle.putInt(ARGUMENT_MODE, mode)
            bundle.putInt(ARGUMENT_MODE_LEARN, modeLearn)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getDarkMode(): Boolean {
        return darkMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any view exists, so the service, the progress dialog and the MQTT parameters
        // are ready when onViewCreated subscribes topics.
        mFanService = AirService.getInstance()

        initProgressDialog(getString(R.string.processing))
        // Must precede subTopic and the receiver, which read the MQTT response service and the
        // Gson instance that this step prepares.
        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fan_learn, container, false)

        // Copies the arguments into the view model on every view creation. The non-null cast to
        // DeviceIrInfo throws if the bundle was not built by newInstance, while a missing
        // DeviceEntity simply becomes null.
        arguments?.let { args ->
            viewModel.fanLearnDevice.value =
                args.getParcelable<Parcelable>(ARGUMENT_DEVICE_IR_INFO) as DeviceIrInfo
            viewModel.fanDevice.value = args.getSerializable(ARGUMENT_DEVICE_ENTITY) as DeviceEntity?
            viewModel.learnMode = args.getInt(ARGUMENT_MODE)
            // Only MODE_EDIT_LEARN counts as editing; any other value, including the 0 that getInt
            // returns when the key is absent, means a fresh learn.
            viewModel.isEditLean = args.getInt(ARGUMENT_MODE_LEARN) == MODE_EDIT_LEARN
        }

        setMarginStatusBar(view, R.id.height_status_bar)
        viewModel.fanDevice.value?.let {
            DeviceUtils.displayDeviceImage(
                it,
                IrDeviceTypeService.infraredDeviceTypeList,
                IconDeviceTypeService.iconDeviceTypeList,
                view.findViewById<SimpleDraweeView>(R.id.img_device)
            )
        }

        val titleBar = view.findViewById<TextView>(R.id.txt_action)
        view.findViewById<TextView?>(R.id.title_bar)?.text = resources.getString(R.string.fan)

        // Five columns fit the five modes built in displayModeFan in a single row.
        val layoutManager = GridLayoutManager(context, 5)
        view.findViewById<RecyclerView?>(R.id.list_mode_fan)?.layoutManager =
            layoutManager
        // Taps on an unlearned mode start learning at that adapter position; taps on a learned one
        // go through showDialogLearned, which asks before learning it again.
        modeFanAdapter = ModeFanAdapter(listener = { _, pos ->
            showDialogLearnSingle(pos)
        }, learnedListener = { pos ->
            showDialogLearned(position = pos)
        })
        view.findViewById<RecyclerView?>(R.id.list_mode_fan)?.adapter = modeFanAdapter

        // Has to follow the adapter creation, because the modes reach the list through
        // modeFanAdapter?.addData and a null adapter would silently drop them.
        displayModeFan()

        view.findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener(this)

        // Position -1 tells showDialogLearned that no mode is involved, and the default null pos
        // of showDialogLearnSingle marks a power learn.
        DeviceUtils.setPushDownAnim(view.findViewById<ImageView>(R.id.btn_on_off), object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.isLearnedPower) {
                    showDialogLearned(true, -1)
                } else {
                    showDialogLearnSingle()
                }
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the power button in the unlearned color and clears isLearnedPower; an edit-mode
        // load can later turn it on through updatePowerLearned.
        setPowerState(false)
        viewModel.apply {
            // Each trigger event is paired with a payload LiveData: a null payload makes the event
            // a no-op, otherwise a timed process dialog opens before the request goes out.
            callApiLearnEvent.observe(viewLifecycleOwner, {
                dataLearn.value?.let{ ir ->
                    showProcessDialog(false,true, TIMEOUT_LEARN, getString(R.string.learn_error))
                    callApiLearn(ir)
                }
            })
            callApiServerLearnEvent.observe(viewLifecycleOwner, {
                dataServerLearn.value?.let{ ir ->
                    showProcessDialog(false,true, TIMEOUT_LEARN, getString(R.string.learn_error))
                    callApiServerLearn(ir)
                }
            })
            // The result of this OH save comes back through resultSave, handled in initVm.
            callApiOhConfirmEvent.observe(viewLifecycleOwner, {
                dataConfirmOh.value?.let{ ir ->
                    showProcessDialog(false,true, TIMEOUT_LEARN, getString(R.string.learn_error))
                    mLearnOhViewModel?.saveCommand(context, ir)
                }
            })
            callApiServerConfirmEvent.observe(viewLifecycleOwner, {
                dataServerLearn.value?.let{ ir ->
                    showProcessDialog(false,true, TIMEOUT_LEARN, getString(R.string.learn_error))
                    // Records the transaction code before the request so the reply on the confirm
                    // topic can be matched; a null code becomes "", and the receiver ignores
                    // confirm messages while this is empty.
                    mTransCodeSave = ir.transCode ?: ""
                    callApiConfirmLearnServer(ir)
                }
            })


            // Fired from handleLearnSuccess after a power learn; the observer turns the button to
            // the learned color.
            updatePowerLearned.observe(viewLifecycleOwner, {
                setPowerState(true)
            })
            updateModesLearned.observe(viewLifecycleOwner, {
                modeFanAdapter?.updateStateModes(it)
            })
        }

        // Returns at once in MODE_OH, so only server mode subscribes topics.
        subTopic()
        // When editing, the commands already learned for this codeset are fetched from the back
        // end of the current mode, so the view model can mark those buttons as learned.
        if (viewModel.isEditLean) {
            val fanLearned = viewModel.fanLearnDevice.value
            val codeSet = fanLearned?.ir_codeset ?: ""
            if (viewModel.learnMode == MODE_OH) {
                getListCommandOH(codeSet)
            } else {
                getListCommandLearnServer(codeSet)
            }
        }

        initVm()
    }

    private fun initVm() {
        mLearnOhViewModel?.initRepo(activity)

        // Test sends show a dialog without a timeout, while loads use TIMEOUT_LEARN so a stalled
        // save ends with learn_error.
        mLearnOhViewModel?.isSendingTest?.observe(viewLifecycleOwner, {
            if (it) {
                showProcessDialog(false, true)
            } else {
                dismissProcessDialog()
            }
        })

        mLearnOhViewModel?.isLoading?.observe(viewLifecycleOwner, {
            if (it) {
                showProcessDialog(false, true, TIMEOUT_LEARN, getString(R.string.learn_error))
            } else {
                dismissProcessDialog()
            }
        })
        mLearnOhViewModel?.resultSave?.observe(viewLifecycleOwner, {
            when (it) {
                is ResultOf.Success -> {
                    handleLearnSuccess()
                }
                is ResultOf.Failure -> {
                    // A failure is only reported while the progress dialog is still showing, so a
                    // result that arrives after the timeout closed it stays silent.
                    if (progressDialog != null && progressDialog?.isShowing == true) {
                        showError(getString(R.string.service_error))
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Server mode alone listens for MQTT broadcasts; the receiver registered here is
        // unregistered in onPause, so the two calls stay paired.
        if (viewModel.learnMode == MODE_SERVER) {
            val filter = IntentFilter().apply {
                addAction(MQTTServiceCommandSw.getBroadcastActionSw())
            }
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter)
            if (!MQTTServiceSiteWhere.isMqttServiceRunning) {
                // An empty config topic means subTopic has not built the topics yet, so there is
                // nothing to reconnect with.
                if (mTopicConfig.isEmpty()) return
                startConnectMQTTSw("mqtt-broker.example", mTopicConfig, mTopicConfirm)
            }
        }
    }

    override fun onPause() {
        if (viewModel.learnMode == MODE_SERVER) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        }
        super.onPause()
    }

    /**
     * Both topics are built in subTopic and compared by exact string equality in the receiver.
     */
    private var mTopicConfirm = ""
    private var mTopicConfig = ""
    /**
     * Holds the code from onResponseConfigIr; config-topic messages count only when they carry it,
     * and "" means no learn is pending.
     */
    private var mTransCodeConfig = ""
    /**
     * Holds the code of the pending server save; handleLearnSuccess and a matching confirm message
     * reset it to "".
     */
    private var mTransCodeSave = ""

    override fun onDestroyView() {
        // Drops the pending timeout so it cannot try to dismiss a dialog after the view is gone.
        mHandler?.removeCallbacks(dismissProcessDialogTask)
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
        }
    }

    /**
     * Builds the five mode entries with ids 1 to 5, an icon, an empty label, false for not yet
     * learned and the fan command. The list order fixes adapter positions 0 to 4, which
     * showDialogLearnSingle and showDialogLearned use to index viewModel.fanModes.
     */
    private fun displayModeFan() {
        val modes = ArrayList<ModeAirInfo>().apply {
            add(
                ModeAirInfo(
                    1L,
                    R.drawable.ic_fan_wind,
                    "",
                    false,
                    FanService.IrFanCommand.MODE.command
                )
            )
            add(
                ModeAirInfo(
                    2L,
                    R.drawable.ic_fan_time,
                    "",
                    false,
                    FanService.IrFanCommand.TIMER.command
                )
            )
            add(
                ModeAirInfo(
                    3L,
                    R.drawable.ic_fan_speed,
                    "",
                    false,
                    FanService.IrFanCommand.SPEED.command
                )
            )

            add(
                ModeAirInfo(
                    4L,
                    R.drawable.ic_fan_h_swing,
                    "",
                    false,
                    FanService.IrFanCommand.SWING_H.command
                )
            )
            add(
                ModeAirInfo(
                    5L,
                    R.drawable.ic_fan_v_swing,
                    "",
                    false,
                    FanService.IrFanCommand.SWING_V.command
                )
            )
        }
        modeFanAdapter?.addData(modes)
        // The same list feeds both the adapter and the view model, and mapData indexes the entries
        // by modeName for lookup.
        viewModel.fanModes = modes
        for (mode in modes) {
            viewModel.mapData[mode.modeName] = mode
        }
    }

    /**
     * Asks the user first, then saves the current IR codeset through sendCmdConfirm; cancelling
     * does nothing.
     */
    private fun handleAirAction() {
        val dialog = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.save_status_learn)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                val fanLearnDevice = viewModel.fanLearnDevice.value
                val ir_codeset = fanLearnDevice?.ir_codeset ?: ""
                sendCmdConfirm(ir_codeset)
            }

            override fun onCancel() {

            }
        })
        if (!isDestroyed) dialog.show(parentFragmentManager, "confirm")
    }

    private fun sendCmdConfirm(codeset: String) {
        try {
            // An empty codeset only raises the service_error alert and sends no request.
            if (TextUtils.isEmpty(codeset)) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.service_error))
                return
            }

            callApiConfirm(CodeSetData(null, null, "", codeset))
        } catch (e: Exception) {
            LogUtils.e("Device null in send command")
        }
    }

    private fun callApiConfirm(data: CodeSetData) {
        showProcessDialog()
        val call = ApiUtils.getThingService(serverOpenHabIp).saveCommandOH(data)
        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    dismissProcessDialog()
                    // Posts MsgLearnSuccess(true) so EventBus subscribers elsewhere learn that a
                    // save finished before this screen is left.
                    EventBus.getDefault().post(MsgLearnSuccess(true))
                    backFragment(1)
                }

                override fun error(strApiName: String, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String, message: String?) {
                    showError(message ?: "")
                }
            }, "")
    }

//////////////////// Start MQTT service /////////////////////////////////////////////////

    private fun startTimeoutLearn() {
        // removeCallbacksAndMessages(null) clears everything queued on mHandler, not just the
        // timeout, and then restarts the full 30 seconds.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler?.postDelayed(dismissProcessDialogTask, TIMEOUT_LEARN)
    }

    private val dismissProcessDialogTask = Runnable {
        dismissProcessDialog()
    }

    /**
     * Starts false, so the first startMQTT always connects; only the receiver callbacks change it
     * afterwards.
     */
    private var isMqttLearnConnected = false

    private fun subTopic() {
        if (viewModel.learnMode == MODE_OH) return

        // A missing device or token leaves an empty segment in the config topic instead of
        // skipping the subscription.
        val deviceToken = viewModel.fanDevice.value?.deviceToken ?: ""
        mTopicConfig = String.format(TOPIC_LEARN_CONFIG, deviceToken)

        mTopicConfirm = String.format(
            TOPIC_CONFIRM,
            AppTokenManager.getInstance().getCustomerToken(context)
        )
        setTopic(mutableListOf(mTopicConfig, mTopicConfirm))
    }

    fun setTopic(topic: List<String>) {
        try {
            // Registers the topic list with the response service before connecting; a
            // NullPointerException raised on the way is logged and stops the call.
            mMqttResponseService?.setupListSubscribedTopic(topic)
            startMQTT(*topic.toTypedArray())
        } catch (e: NullPointerException) {
            LogUtils.e(e.message)
        }
    }

    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) {
            // Connects with the topics when no connection is known; otherwise subscribes them on
            // the existing connection.
            if (!isMqttLearnConnected) {
                startConnectMQTTSw("mqtt-broker.example", *topics)
            } else subscribeTopicSw(*topics)
        }
    }

    private fun startConnectMQTTSw(server: String, vararg subsTopic: String) {
        if (TextUtils.isEmpty(server)) return
        val openHabIp: String? = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // The OpenHab route needs both a stored openhab_ip and an open OpenhabConnectService
        // connection; if either is missing, the given server is used.
        val useOpenHab = !openHabIp.isNullOrEmpty() && OpenhabConnectService.getInstance().isConnectOpen

        val brokerUrl =
            "ssl://" + (if (useOpenHab) openHabIp else server) + if (useOpenHab) ":8883" else ":32123"
        val accMqtt = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }

        // Account credentials come from getAccountMqttServer, default to "" when the context is
        // gone, and are replaced by the OpenHab user and password on the OpenHab route.
        var user = accMqtt?.mqttU ?: ""
        var password = accMqtt?.mqttP ?: ""
        if (useOpenHab) user = AppTokenManager.getInstance().getOpenHabUser(context)
        if (useOpenHab) password = AppTokenManager.getInstance().getOpenHabPw(context)

        LogUtils.i("startConnectMQTTSw Acc server mqtt: $user")
        // A new random client id per connect makes every connection a separate client session.
        val clientId = UUID.randomUUID().toString()

        LogUtils.d("MQTT: $brokerUrl, ClientId: $clientId, topic: $subsTopic")
        // Connects only while the fragment is attached and alive, because the service needs the
        // activity.
        if (isAdded && !isDetached && !isDestroyed) {
            MQTTServiceCommandSw.connectAndSubscribe(
                activity,
                brokerUrl, clientId, user, password, 0, true,
                useOpenHab,
                *subsTopic
            )
        }
    }

    private fun subscribeTopicSw(vararg topics: String) {
        // Nothing is subscribed until a connection callback has set isMqttLearnConnected.
        if (isMqttLearnConnected && isAdded && !isDetached && !isDestroyed) {
            MQTTServiceCommandSw.subscribe(context, true, *topics)
        }
    }

    /**
     * Registered in onResume only in server mode, and that mode alone starts the MQTT connection.
     */
    private val receiver: MQTTServiceReceiverSw =
        object : MQTTServiceReceiverSw() {
            override fun onSubscriptionError(
                context: Context,
                requestId: String,
                topic: String,
                exception: Exception
            ) {
                LogUtils.d("Can't subscribe to Learn" + topic + ": " + exception.message)
            }

            override fun onSubscriptionSuccessful(context: Context, requestId: String, topic: String) {
                LogUtils.d("Subscribed to Learn:" + topic)
            }

            override fun onMessageArrived(context: Context, topic: String, payload: ByteArray) {
                if (viewModel.learnMode == MODE_OH) return
                // Decodes the payload with the platform default charset, which is UTF-8 on
                // Android.
                val message = String(payload)
                LogUtils.d("New message on Learn " + topic + ": " + message)

                // Messages are dropped until the MQTT parameters from onCreate exist.
                if (mMqttResponseService == null) return

                if (!TextUtils.isEmpty(topic)) {
                    if (topic == mTopicConfirm) {
                        try {
                            val msgInfo = mGson.fromJson(message, MqttMsgLearn::class.java)
                                ?: return
                            // With no save pending, confirm messages for other requests are
                            // ignored. For example, pending "abc" and a message with code 1 and
                            // trans_code "abc" leads to success, while code 0 shows service_error
                            // if the dialog is open.
                            if (mTransCodeSave.isEmpty()) return
                            if (msgInfo.code == 1 && mTransCodeSave == msgInfo.trans_code) {
                                mTransCodeSave = ""
                                handleLearnSuccess()
                            } else {
                                if (progressDialog != null && progressDialog?.isShowing == true) {
                                    showError(getString(R.string.service_error))
                                }
                            }
                        } catch (e: JsonSyntaxException) {
                            LogUtils.e(e.message)
                        }
                    } else if (topic == mTopicConfig) {
                        try {
                            val msgInfo = mGson.fromJson(message, MqttMsgInfo::class.java)
                                ?: return
                            // The status is read from the "status" key of valuesHash and
                            // lowercased, so "SUCCESS" and "success" both match; a missing key
                            // yields "" and counts as failure.
                            val status =
                                AppUtils.getValueFromKey(msgInfo.valuesHash, "status")
                                    ?.toLowerCase() ?: ""
                            val transCode = msgInfo.trans_code ?: ""
                            // A reply counts only when it carries the pending config code; success
                            // then opens the test/confirm dialog through handleSendCmdSuccess.
                            if (mTransCodeConfig.isEmpty()) return
                            if (transCode.isNotEmpty() && transCode == mTransCodeConfig && status == "success") {
                                mTransCodeConfig = ""
                                handleSendCmdSuccess()
                            } else {
                                if (progressDialog != null && progressDialog?.isShowing == true) {
                                    showError(getString(R.string.learn_error))
                                }
                            }
                        } catch (e: JsonSyntaxException) {
                            LogUtils.e(e.message)
                        }
                    }
                }
            }

            override fun onPublishSuccessful(context: Context, requestId: String, topic: String) {
                LogUtils.d("Successfully published on topic Learn: $topic")
            }

            override fun onConnectionStatus(context: Context, connected: Boolean) {
                LogUtils.d("ConnectionStatus Learn:" + connected)
                // The connection flag follows every status, success and exception callback, and
                // startMQTT reads it to choose between connecting and subscribing.
                isMqttLearnConnected = connected
            }

            override fun onConnectionSuccessful(context: Context, requestId: String) {
                LogUtils.d("Connected Smart!")
                isMqttLearnConnected = true
            }

            override fun onException(context: Context, requestId: String, exception: Exception) {
                LogUtils.e("Learn: " + requestId + ":" + exception.cause)
                isMqttLearnConnected = false
            }
        }

//////////////////// End start MQTT service /////////////////////////////////////////////////

    private fun showDialogLearnSingle(pos: Int? = null) {
        // learnPower and fanMode are set only when the user goes ahead in the dialog; pos null
        // means power, otherwise the mode at that adapter position is selected.
        val dialog = AirConditionerLearnSingleDialogFragment.newInstance()
        dialog.setLearnSingleListener {
            viewModel.learnPower = pos == null
            if (pos != null) {
                viewModel.fanMode = viewModel.fanModes[pos]
            }
            // doLearn leads to the trigger events observed in onViewCreated, which perform the
            // request of the current mode.
            viewModel.doLearn()
        }
        dialog.show(parentFragmentManager, "AirConditionerLearnSwingDialogFragment")
    }

    private fun callApiLearn(data: IrDeviceTvData) {
        val call: Call<Void?> = ApiUtils.getThingService(serverOpenHabIp).sendCmdLearnOH(data)
        ApiCallListener.callApi(
            activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    // On success the process dialog closes and the test/confirm dialog opens
                    // through handleSendCmdSuccess.
                    dismissProcessDialog()
                    handleSendCmdSuccess()
                }

                override fun error(strApiName: String, error: String?) {
                    showLearnError("")
                }

                override fun failure(strApiName: String, message: String?) {
                    showLearnError("")
                }
            }, ""
        )
    }

    private fun callApiServerLearn(data: IrDeviceTvDataServer) {
        val deviceData = viewModel.fanDevice.value
        val itemChannelLinkClass = deviceData?.itemChannelLinkClass
        val item = itemChannelLinkClass?.ircommand
        // Takes the first entry of the device's ircommand, or "" when there is none, as the item
        // to send the command to.
        val itemChar = item?.getOrNull(0) ?: ""
        mFanService?.doSendCommandLearnIr(
            activity,
            itemChar,
            "irconfig",
            viewModel.fanDevice.value,
            object : ICommandListener {
                override fun onSendSuccess() {
                }

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }

                // The returned config string is the transaction code that the config-topic reply
                // must carry; an empty one fails at once.
                override fun onResponseConfigIr(config: String?) {
                    if (config.isNullOrEmpty()) {
                        showError(getString(R.string.send_command_error))
                    } else {
                        mTransCodeConfig = config
                    }
                }
            }
        )
    }

    /**
     * Looks up learned commands by the type, brand code and codeset of the IR info. An empty or
     * null list shows command_empty, and otherwise the view model marks the learned buttons.
     */
    private fun getListCommandOH(codeSet: String) {
        val ir_codeset = viewModel.fanLearnDevice.value?.ir_codeset ?: ""
        val type = viewModel.fanLearnDevice.value?.type ?: ""
        val brandCode = viewModel.fanLearnDevice.value?.brandCode ?: ""

        showProcessDialog()
        val call = ApiUtils.getThingService(serverOpenHabIp)
            .getCommandTvLearned(type, brandCode, ir_codeset)

        ApiCallListener.callApi(activity, call, "CmdLearned",
            object : ApiResponseListener<MutableList<IrDeviceTvDataServer>?> {
                override fun success(strApiName: String?, lstResponse: MutableList<IrDeviceTvDataServer>?) {
                    if (lstResponse.isNullOrEmpty()) {
                        showError(getString(R.string.command_empty))
                    } else {
                        viewModel.updateStateLearnOH(lstResponse)
                        dismissProcessDialog()
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(message ?: "")
                }
            })
    }

    private fun getListCommandLearnServer(codeSet: String) {
        // An empty codeset stops the lookup with service_error before any request.
        if (TextUtils.isEmpty(codeSet)) {
            showError(getString(R.string.service_error))
            return
        }

        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val type = viewModel.fanLearnDevice.value?.type ?: ""
        val brandCode = viewModel.fanLearnDevice.value?.brandCode ?: ""
        val call = ApiUtils.getDeviceService()
            .getCommandLearnedSever(accessToken, type, brandCode, codeSet, 0, 10000)

        ApiCallListener.callApi(activity, call, "CmdLearned",
            object : ApiResponseListener<BaseResponse<ServerLearnTvResponse>?> {
                override fun success(strApiName: String?, response: BaseResponse<ServerLearnTvResponse>?) {
                    // The three outcomes are: content present, so buttons are marked; a null or
                    // failed response, which shows its message; and a success with empty content,
                    // which only closes the dialog because nothing is learned yet.
                    if (response != null && response.isSuccess && !response.data?.content.isNullOrEmpty()) {
                        val content = response.data.content
                        viewModel.updateStateLearnServer(content)
                        dismissProcessDialog()
                    } else if (response == null || !response.isSuccess) {
                        showError(response?.message ?: "")
                    } else {
                        dismissProcessDialog()
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(message ?: "")
                }
            })
    }

    /**
     * isReLearnPower selects power, and a position other than -1 selects that mode. With neither,
     * doLearn runs with the learnPower and fanMode left from before.
     */
    private fun showDialogLearned(isReLearnPower: Boolean = false, position: Int){
        val dialog = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.function_air_conditioner_learned)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                if (isReLearnPower) {
                    viewModel.learnPower = true
                } else if (position != -1) {
                    viewModel.learnPower = false
                    viewModel.fanMode = viewModel.fanModes[position]
                }
                viewModel.doLearn()
            }

            override fun onCancel() {

            }
        })
        if(!isDestroyed) dialog.show(childFragmentManager, "learncmd")
    }

    private fun handleLearnSuccess() {
        // Clearing both codes makes duplicate or late MQTT replies for this request be ignored.
        mTransCodeConfig = ""
        mTransCodeSave = ""
        dismissProcessDialog()
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.learn_successful),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        )
            .show()
        // A power learn flags power as learned and fires updatePowerLearned for the button color;
        // a mode learn marks the selected mode in the adapter.
        if (viewModel.learnPower) {
            viewModel.isLearnedPower = true
            viewModel.updatePowerLearned.call()
        } else {
            viewModel.fanMode?.also {
                modeFanAdapter?.updateStateMode(it)
            }
        }
    }

    private fun handleSendCmdSuccess() {
        dismissProcessDialog()
        showDialogConfirmLearn()
    }

    private fun showDialogConfirmLearn() {
        // The first callback sends a test command and the second confirms the save; the dialog
        // cannot be cancelled, so one of them has to be chosen.
        val dialog = LearnConfirmDialog({ sendTestCommand() }, { callConfirmCommand() })
        dialog.isCancelable = false
        // isAdded ensures an activity exists before the !! on its fragment manager.
        if (!isDestroyed && !isDestroyed && isAdded)
            dialog.show(activity?.supportFragmentManager!!, "LearnConfirm")
    }

    private fun callConfirmCommand() {
        // Fires the confirm events observed in onViewCreated, which save through OH or the server.
        viewModel.doConfirm()
    }

    private fun sendTestCommand() {
        if (viewModel.learnMode == MODE_OH) {
            sendTestByOH()
        } else {
            sendTestByServer()
        }
    }

    private fun sendTestByOH() {
        // The gateway uid comes from the device's configuration map and is "" when absent.
        val uidDevice = AppUtils.getValueFromKey(
            viewModel.fanDevice.value?.configurationGatewayHashMap,
            "uid"
        ) ?: ""
        mLearnOhViewModel?.sendTestCommand(context, uidDevice)
    }

    private fun sendTestByServer() {
        // This dialog has no timeout; it is dismissed only when the "irtest" send succeeds or
        // fails.
        showProcessDialog(false, true)
        val itemChannelLinkClass = viewModel.fanDevice.value?.itemChannelLinkClass
        val item = itemChannelLinkClass?.ircommand
        val itemChar = item?.getOrNull(0) ?: ""
        mFanService?.doSendCommandLearnIr(
            activity,
            itemChar,
            "irtest",
            viewModel.fanDevice.value,
            object : ICommandListener {
                override fun onSendSuccess() {
                    dismissProcessDialog()
                }

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }
            }
        )
    }

    private fun callApiConfirmLearnServer(data: IrDeviceTvDataServer) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)

        val call = ApiUtils.getDeviceService().sendCommandIr(accessToken, data)
        ApiCallListener.callApi(
            activity, call, "SendCmd",
            object : ApiResponseListener<BaseResponse<Any>?> {
                // A successful response leaves the process dialog open, because the save is
                // finished by the matching confirm-topic MQTT message, which calls
                // handleLearnSuccess.
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    if (response == null || !response.isSuccess) {
                        showError(response?.message ?: "")
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(getString(R.string.send_command_error))
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(getString(R.string.send_command_error))
                }
            })
    }

    /**
     * Tints the power button with colorPrimary when learned and text_unselected otherwise, and
     * writes isLearnedPower too, so the color and the flag stay in step.
     */
    private fun setPowerState(isOn: Boolean){
        view?.also { view ->
            view.findViewById<ImageView?>(R.id.btn_on_off)?.also { btnOnOff ->
                btnOnOff.setColorFilter(if(isOn) resources.getColor(R.color.colorPrimary)
                else resources.getColor(R.color.text_unselected), PorterDuff.Mode.SRC_ATOP)
            }
        }
        viewModel.isLearnedPower = isOn
    }
}
