/*
 * Runs the screen for teaching an infrared remote's POWER button to a gateway, using one of two
 * transports chosen by the MODE argument. In MODE_OH the learn command goes straight to the
 * openHAB REST endpoint, and saving and testing go through IrLearnViewModel, whose LiveData drives
 * the progress dialog. In MODE_SERVER the command goes through BaseLearnService, and the results
 * come back as MQTT messages on two topics; each message is matched against the pending trans code
 * in mTransCodeConfig or mTransCodeSave. Either path goes: learn button, then a guide or relearn
 * dialog, then sending the learn command, then LearnConfirmDialog (test or confirm), then saving,
 * then handleComfirmSuccess marks the button learned. Arguments must be read in onViewCreated
 * before subTopic and initVm, because topics and routing depend on mMode and mDeviceControl.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.content.Context
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.BaseLearnService
import com.galrelia.smarthome.service.device.service.ICommandLearn
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.ConfigurationGateway
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.learn.LearnTvResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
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
import com.galrelia.smarthome.utils.isLearn
import com.galrelia.smarthome.utils.setLearn
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.util.Locale
import java.util.UUID
import net.quavidex.mqttservice.MQTTServiceCommandSw
import net.quavidex.mqttservice.MQTTServiceReceiverSw
import net.quavidex.mqttservice.MQTTServiceSiteWhere
import org.greenrobot.eventbus.EventBus

/**
 * Members used here but not declared in this class (progressDialog, mHandler, mGson,
 * mMqttResponseService, serverOpenHabIp, the show/dismiss dialog helpers, showError, backFragment)
 * come from BaseLearnIrFragment. The fragment is its own click listener for the back and learn
 * buttons.
 */
class IrDeviceLearnFragment : BaseLearnIrFragment(), View.OnClickListener {
    /**
     * Gateway/control device from the arguments. Its deviceToken builds the config topic, its
     * configuration hash map supplies "hardwareId" or "uid", and its channel link gives the IR
     * item used by BaseLearnService.
     */
    private var mDeviceControl: DeviceEntity? = null
    /**
     * IR device entity built by initDeviceLearn only to pick the device image; it stays null when
     * either argument is missing, and then displayDeviceImage does nothing.
     */
    private var mDeviceLearn: DeviceEntity? = null
    /**
     * Supplies codeset, type, brand and brandCode to every payload; missing fields are turned into
     * empty strings at each use.
     */
    private var mIrInfo: DeviceIrInfo? = null
    /**
     * Function name being learned, e.g. "POWER". It is set before the learn command is sent and
     * read again when the confirm/save result arrives, so updateStateLearn marks the right button.
     */
    private var mPostCmd: String? = null
    /**
     * Assigned a TelevisionService in onCreate; it builds both the OH payload and the server
     * payload.
     */
    private var mServiceLearn: ICommandLearn? = null
    /**
     * Set to true by handleComfirmSuccess.
     */
    private var isLearnSuccess = false
    /**
     * Created on first use. Server mode sends its "irconfig" learn command and "irtest" test
     * command through it.
     */
    private val mBaseLearnService: BaseLearnService by lazy {
        BaseLearnService()
    }

    // Mqtt
    private val TOPIC_LEARN_CONFIG = "HomeHub/HUB/SMH/%s/irlearn"
    /**
     * Updated by the receiver's connection callbacks. startMQTT reads it to choose between a full
     * connect and a plain subscribe, and subscribeTopicSw returns early while it is false.
     */
    private var isMqttLearnConnected: Boolean = false

    /**
     * Scoped to this fragment; it must be initialised with initRepo before saveCommand or
     * sendTestCommand are used.
     */
    private val mLearnOhViewModel: IrLearnViewModel? by lazy {
        ViewModelProvider(this).get(IrLearnViewModel::class.java)
    }

    /**
     * Filled in displayDeviceImage and passed to DeviceUtils to resolve the device picture.
     */
    private var mInfraredDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceType: List<IconDeviceType> = ArrayList()

    // Mqtt
    private var mTopicConfirm = ""
    /**
     * Both topics are set by subTopic only in server mode; in OH mode they stay empty, so onResume
     * never reconnects.
     */
    private var mTopicConfig = ""

    // Check transCode MQTT
    private var mTransCodeConfig = ""
    /**
     * Each trans code holds the id of the request still awaiting an MQTT reply. An empty value
     * means nothing is pending, and the receiver then drops messages on that topic.
     */
    private var mTransCodeSave = ""

    /**
     * Stays MODE_OH until the arguments are read in onViewCreated; it routes learn, test and save
     * between OH and server.
     */
    private var mMode = MODE_OH
    /**
     * Rebuilt by initClientID before each OH learn command.
     */
    private var clientId = ""

    /**
     * MODE_EDIT_LEARN makes onActivityCreated load the commands already learned for the codeset.
     */
    private var learnMode = MODE_NEW_LEARN

    /**
     * Registered only in server mode, between onResume and onPause, for the broadcast action of
     * MQTTServiceCommandSw. It turns MQTT replies into the confirm dialog or a success/error
     * state.
     */
    private val receiver: MQTTServiceReceiverSw = object : MQTTServiceReceiverSw() {
        override fun onSubscriptionSuccessful(
            context: Context,
            requestId: String,
            topic: String
        ) {
            LogUtils.d("Subscribed to Learn:$topic")
        }

        override fun onSubscriptionError(
            context: Context,
            requestId: String,
            topic: String,
            exception: Exception
        ) {
            LogUtils.d("Can't subscribe to Learn$topic: " + exception.message)
        }

        override fun onPublishSuccessful(
            context: Context,
            requestId: String,
            topic: String
        ) {
            LogUtils.d("Successfully published on topic Learn: $topic")
        }

        override fun onMessageArrived(
            context: Context,
            topic: String,
            message: ByteArray
        ) {
            // OH mode gets its results from REST and LiveData, so MQTT traffic is ignored.
            if (mMode == MODE_OH) return
            val msg = String(message, Charsets.UTF_8)
            LogUtils.d("New message on Learn $topic: $msg")
            // Without the base class's response service set up, no message is processed.
            if (mMqttResponseService == null) return
            if (!topic.isNullOrEmpty()) {
                // The confirm topic carries the result of a server-side save started by
                // saveCommandServer.
                if (topic == mTopicConfirm) {
                    try {
                        val mqttMsgLearn = mGson.fromJson(msg, MqttMsgLearn::class.java) ?: return
                        // An empty pending code means no save is waiting; because a match clears
                        // it, a repeated reply for the same trans code is ignored.
                        if (mTransCodeSave.isEmpty()) return
                        // Success needs code 1 and the pending trans code. For example, pending
                        // "abc" with a reply of code 1 and trans "abc" clears the code and
                        // completes; code 0, or trans "xyz", shows the learn error, but only while
                        // the progress dialog is still showing.
                        if (mqttMsgLearn.code == 1 && mTransCodeSave == mqttMsgLearn.trans_code) {
                            mTransCodeSave = ""
                            handleComfirmSuccess(mPostCmd)
                        } else {
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                showError(getString(R.string.learn_error))
                            }
                        }
                    } catch (e: JsonSyntaxException) {
                        // Malformed JSON is only logged; the progress dialog is then closed by the
                        // learn timeout.
                        LogUtils.e(e.message)
                    }
                } else if (topic == mTopicConfig) {
                    // The config topic answers the "irconfig" learn command. Status is read from
                    // valuesHash and lower-cased, so "SUCCESS" and "success" both match.
                    val mess = mGson.fromJson(msg, MqttMsgInfo::class.java)
                    mess?.let { it1 ->
                        val keyStatus = AppUtils.getValueFromKey(
                            it1.valuesHash,
                            "status"
                        )?.lowercase(Locale.getDefault()) ?: ""
                        val transCode = it1.trans_code ?: ""

                        // No learn command pending; this returns from onMessageArrived.
                        if (mTransCodeConfig.isEmpty()) return
                        // A blank trans code never matches. On a match the code is cleared first,
                        // so a duplicate reply cannot open the confirm dialog twice.
                        if (transCode.isNotEmpty() && transCode == mTransCodeConfig && keyStatus == "success") {
                            mTransCodeConfig = ""
                            handleSendCmdSuccess(mPostCmd)
                        } else {
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                showError(getString(R.string.learn_error))
                            }
                        }
                    }
                }
            }
        }

        override fun onConnectionSuccessful(context: Context, requestId: String) {
            LogUtils.d("Connected Leaarn!")
            // Lets the next startMQTT subscribe on the existing connection instead of
            // reconnecting.
            isMqttLearnConnected = true
        }

        override fun onException(context: Context, requestId: String, exception: java.lang.Exception) {
            LogUtils.e("Learn: $requestId:${exception.cause}")
            // Any exception marks the connection as down, so the next startMQTT call reconnects.
            isMqttLearnConnected = false
        }

        override fun onConnectionStatus(context: Context, connected: Boolean) {
            LogUtils.d("ConnectionStatus Learn:$connected")
            isMqttLearnConnected = connected
        }
    }

    override fun getDarkMode(): Boolean {
        // Forwards the system night-mode state to the base class.
        return isNightMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParamForMQTT()
        // The same builder serves both modes; with it null, handleSendCommand builds no payload
        // and sends nothing.
        mServiceLearn = TelevisionService()
        // The dialog text is prepared once; its show calls happen later, per request.
        initProgressDialog(getString(R.string.processing), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the shared template layout; setupLayout switches it to the learn variant.
        val rootView = inflater.inflate(R.layout.fragment_template, container, false)
        // Returning true consumes every touch on the root, so taps do not fall through to views
        // below this fragment.
        rootView.setOnTouchListener { v, event ->
            return@setOnTouchListener true
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.learn))
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener(this)
        // Adds the push-down animation and routes clicks to onClick.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView?>(R.id.btn_learn_on), this)

        // The arguments must be read before setupLayout and subTopic: topics, image and routing
        // all depend on mMode, mDeviceControl and mIrInfo. With no arguments the mode stays OH and
        // no device is set.
        arguments?.let { it ->
            mDeviceControl = it.getSerializable(DEVICE_DATA) as DeviceEntity?
            mIrInfo = it.getParcelable<DeviceIrInfo>(DEVICE_LEARN)
            mMode = it.getInt(MODE, MODE_OH)
            learnMode = it.getInt(DEVICE_LEARN_MODE, MODE_NEW_LEARN)
            initDeviceLearn()
        }
        setupLayout()
        setupAction(view)
        displayDeviceImage()
        // In server mode this starts the MQTT connection or subscription for both topics.
        subTopic()
        // Observers use viewLifecycleOwner, so this must run after the view exists.
        initVm()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only edit mode fetches the learned commands; an empty codeset is turned into an error by
        // getListCommandLearnServer.
        if (learnMode == MODE_EDIT_LEARN) {
            val codeset = mIrInfo?.ir_codeset ?: ""
            getListCommandLearnServer(codeset)
        }
    }

    private fun initVm() {
        // The repository gets the host activity before any observer or command call.
        mLearnOhViewModel?.initRepo(activity)

        // Test sending shows a dialog with no timeout.
        mLearnOhViewModel?.isSendingTest?.observe(viewLifecycleOwner) {
            if (it) {
                showProcessDialog(false, true)
            } else {
                dismissProcessDialog()
            }
        }

        // Saving shows a dialog that closes with the learn error after TIMEOUT_LEARN (30000 ms) if
        // no result arrives.
        mLearnOhViewModel?.isLoading?.observe(viewLifecycleOwner) {
            if (it) {
                showProcessDialog(
                    false,
                    true,
                    TIMEOUT_LEARN,
                    getString(R.string.learn_error)
                )
            } else {
                dismissProcessDialog()
            }
        }

        // An OH save result ends the flow the same way as a matching MQTT confirm; other ResultOf
        // states are ignored.
        mLearnOhViewModel?.resultSave?.observe(viewLifecycleOwner) { resultOf ->
            if (resultOf is ResultOf.Success<*>) {
                handleComfirmSuccess(mPostCmd)
            }
            if (resultOf is ResultOf.Failure) {
                showError(getString(R.string.learn_error))
            }
        }
    }

    private fun initDeviceLearn() {
        // The entity is built only when both the IR info and the control device are present; its
        // ir_type comes from the IR info and drives the image lookup.
        mIrInfo?.let { ir ->
            if (mDeviceControl != null) {
                val deviceLearn = DeviceEntity()
                deviceLearn.deviceTypeToken = ThingType.IrDevice.type
                val configurationGateway = ConfigurationGateway()
                configurationGateway.ir_type = ir.type ?: ""
                deviceLearn.configurationGatewayClass = configurationGateway
                deviceLearn.status = "active"
                mDeviceLearn = deviceLearn
            }
        }

    }

    private fun setupLayout() {
        // Hides the on/off controls, shows the learn controls, and starts both power states as not
        // learned (grey).
        requireView().findViewById<ConstraintLayout?>(R.id.layout_onoff)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout?>(R.id.ln_learn)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView?>(R.id.btn_learn_on)?.visibility = View.VISIBLE
        setPowerOffState(false)
        setPowerOnState(false)
    }

    private fun displayDeviceImage() {
        // Nothing to draw without the entity from initDeviceLearn.
        mDeviceLearn ?: return
        mInfraredDeviceType = IrDeviceTypeService.getInfraredDeviceTypeList()
        mIconDeviceType = IconDeviceTypeService.getIconDeviceTypeList()
        // Draws the matching device image at 150 by 150.
        DeviceUtils.displayDeviceImageOnOff(
            mDeviceLearn!!,
            mInfraredDeviceType,
            mIconDeviceType,
            requireView().findViewById<SimpleDraweeView?>(R.id.img_device),
            150,
            150
        )
    }

    private fun subTopic() {
        // Only server mode listens on MQTT.
        if (mMode == MODE_OH) return
        // Topic chung learn
        mTopicConfirm =
            String.format(
                TOPIC_LEARN,
                AppTokenManager.getInstance().getCustomerToken(context)
            )
        // Nhận goi tin cau hinh
        mTopicConfig = String.format(
            TOPIC_LEARN_CONFIG,
            mDeviceControl?.deviceToken ?: ""
        )
        // Both topics are subscribed in a single call.
        val list = mutableListOf(mTopicConfirm, mTopicConfig)
        setTopic(list)
    }

    private fun handleComfirmSuccess(cmd: String?) {
        // Clearing both trans codes makes late or duplicate MQTT replies for this round get
        // dropped.
        isLearnSuccess = true
        mTransCodeConfig = ""
        mTransCodeSave = ""
        dismissProcessDialog()
        // A null command becomes "", which updateStateLearn ignores.
        updateStateLearn(cmd ?: "")
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.learn_successful),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        ).show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                // Pops one fragment off the back stack.
                backFragment(1)
            }
            R.id.btn_learn_on -> {
                // POWER is the only function offered on this screen.
                generateCommand(v, "POWER")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration happens only in server mode; onPause checks the same mode, so unregister
        // always follows a matching register.
        if (mMode != MODE_SERVER) return
        val intentFilter = IntentFilter()
        intentFilter.addAction(MQTTServiceCommandSw.getBroadcastActionSw())
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, intentFilter)
        // If the MQTT service has stopped, it is reconnected with both topics, unless subTopic
        // never filled them.
        if (!MQTTServiceSiteWhere.isMqttServiceRunning) {
            if (mTopicConfirm.isEmpty()) return
            startConnectMQTTSw("mqtt-dmp.example", mTopicConfirm, mTopicConfig)
        }
    }

    override fun onPause() {
        if (mMode == MODE_SERVER) {
            // Unregistered before super.onPause, so no broadcast reaches a paused fragment.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        }
        super.onPause()
    }


    private fun setupAction(v: View?) {
        // The second visibility assignment overrides the first, so the label ends up GONE in both
        // modes; its text and click handler are still set.
        v?.findViewById<TextView?>(R.id.title_highlight)?.apply {
            visibility = if (mMode == MODE_OH) View.VISIBLE else View.INVISIBLE
            visibility = View.GONE
            setTextColor(
                this@IrDeviceLearnFragment.resources.getColor(R.color.btn_login_blue)
            )
            text = getString(R.string.save)
            setSafeOnClickListener {
                handleAction()
            }
        }
    }

    private fun handleAction() {
        // Asks the user to confirm before the whole codeset is saved.
        val dialog: ChooseDialog =
            ChooseDialog.newInstance(
                getString(R.string.notification),
                getString(R.string.save_status_learn)
            )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                // An empty codeset is stopped in sendCmdConfirm.
                val codeSet = mIrInfo?.ir_codeset ?: ""
                sendCmdConfirm(codeSet)
            }

            override fun onCancel() {}
        })
        // A dialog is shown only while the fragment is attached and alive.
        if (!isDestroyed() && isAdded) {
            dialog.show(requireFragmentManager(), "confirm")
        }
    }


    private fun sendCmdConfirm(codeSet: String) {
        try {
            // Without a codeset no API call is made and only an alert is shown.
            if (codeSet.isEmpty()) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.service_error)
                )
                return
            }
            // Only the codeset field is filled for this save request.
            callApiConfirm(CodeSetData(null, null, "", codeSet))
        } catch (e: Exception) {
            LogUtils.e("Device null in send command")
        }
    }

    private fun callApiConfirm(codeSetData: CodeSetData) {
        // Success or showError closes this dialog.
        showProcessDialog()
        val thingService = ApiUtils.getThingService(serverOpenHabIp)
        val call = thingService.saveCommandOH(codeSetData)
        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String?, response: Void?) {
                    dismissProcessDialog()
                    // Other EventBus subscribers learn that learning finished; then one fragment
                    // is popped.
                    EventBus.getDefault().post(MsgLearnSuccess(true))
                    backFragment(1)
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(message ?: "")
                }
            }, "")
    }

    private fun handleSendCmdSuccess(postCmd: String?) {
        // Learning succeeded on the device side; the user now chooses between testing and saving.
        dismissProcessDialog()
        showDialogConfirmLearn(postCmd)
    }

    private fun generateCommand(v: View?, cmd: String) {
        // A button already tagged as learned through setLearn asks for relearning first; an
        // untagged one goes to the guide dialog.
        if (v != null && v.isLearn == true) {
            val dialog = ChooseDialog.newInstance(
                getString(R.string.notification),
                getString(R.string.function_learned, cmd)
            )
            dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        // The command is stored before sending, so the later confirm or save
                        // result can update the right button.
                        mPostCmd = cmd
                        showProcessDialog()
                        sendCmdLearn(cmd)
                        // Wait progress process Learn
                        startTimeoutLearn()
                    }

                    override fun onCancel() {
                    }
                })
            if (!isDestroyed() && isAdded) {
                dialog.show(requireFragmentManager(), "confirm")
            }
            return
        }
        // show Confirm button
        showConfirmLearnBtn(cmd)
    }

    private fun sendCmdLearn(cmd: String) {
        try {
            // Any exception is only logged; the progress dialog is then closed by the learn
            // timeout.
            handleSendCommand(cmd)
        } catch (e: Exception) {
            LogUtils.e("Device null in send command")
        }
    }

    private fun handleSendCommand(cmd: String) {
        // Missing IR fields become empty strings and are sent as they are.
        val codeset = mIrInfo?.ir_codeset ?: ""
        val typeCode = mIrInfo?.type ?: ""
        val brand = mIrInfo?.brand ?: ""
        val brandCode = mIrInfo?.brandCode ?: ""
        LogUtils.e("Send command Learn with command $cmd  ==== and IrInfo is: ${Gson().toJson(mIrInfo)}")

        if (mMode == MODE_OH) {
            // Each OH learn request carries a new random client id.
            initClientID()
            // The uid of the control device's gateway configuration is passed first; an empty
            // value is sent if absent.
            val learnIrData: IrDeviceTvData? = mServiceLearn?.generateCommandLearn(
                mDeviceControl?.configurationGatewayClass?.uid ?: "",
                codeset,
                cmd,
                typeCode,
                brandCode,
                brand,
                clientId
            )
            learnIrData?.let {
                // Call Api send command Learn truc tiep qua OH
                callApiLearn(it)
            }
        } else {
            // The server payload needs the gateway value from the token manager and the
            // "hardwareId" entry of the control device.
            val hardwareId = AppTokenManager.getInstance().getGatewayPw(context)
            val openhabUser = AppUtils.getValueFromKey(
                mDeviceControl?.configurationGatewayHashMap,
                "hardwareId"
            )

            val learnIrDataServer: IrDeviceTvDataServer? =
                mServiceLearn?.generateCommandLearnSw(
                    openhabUser ?: "",
                    codeset,
                    cmd,
                    brand,
                    hardwareId,
                    typeCode,
                    brandCode
                )
            // The payload is only checked for null; the request that goes out is the "irconfig"
            // command through BaseLearnService.
            learnIrDataServer?.let {
                // Call Api send command Learn qua Server/MQTT
                callApiLearnServer()
            }
        }
    }

    private fun callApiLearn(irDeviceTvData: IrDeviceTvData) {
        // The REST call goes to the openHAB host known to the base class.
        val thingService = ApiUtils.getThingService(serverOpenHabIp)
        val call = thingService.sendCmdLearnOH(irDeviceTvData)
        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String?, response: Void?) {
                    // Success opens the confirm dialog for the payload's function name.
                    handleSendCmdSuccess(irDeviceTvData.functionName)
                }

                override fun error(strApiName: String?, error: String?) {
                    // Both error and failure show the learn error with an empty message.
                    showLearnError("")
                }

                override fun failure(strApiName: String?, message: String?) {
                    showLearnError("")
                }
            }, "")
    }

    // Api gọi về server, gọi xuống gateway qua mqtt gửi command
    private fun callApiLearnServer(cmdLearn: IrDeviceTvDataServer) {
        // Authenticated with the user's access token.
        val accessToken: String = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().sendCommandIr(accessToken, cmdLearn)
        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<BaseResponse<Any?>?> {
                override fun success(
                    strApiName: String?,
                    response: BaseResponse<Any?>?
                ) {
                    // A successful response only means the request was accepted; the outcome comes
                    // later over MQTT.
                    if (response != null && response.isSuccess) {
                        return
                    }
                    showError(response?.message ?: "")
                }

                override fun error(strApiName: String?, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(message ?: "")
                }
            })
    }

    private fun callApiLearnServer() {
        // The first IR command item linked to the control device is used; without one, an empty
        // item is sent.
        val irItem = mDeviceControl?.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        mBaseLearnService.doSendCommandLearnIr(
            activity,
            irItem,
            "irconfig",
            mDeviceControl,
            object : ICommandListener {
                // The returned trans code identifies the reply expected on the config topic; an
                // empty code means the request failed.
                override fun onResponseConfigIr(transCode: String?) {
                    if (transCode.isNullOrEmpty()) {
                        showError(getString(R.string.send_command_error))
                    } else {
                        // The receiver compares incoming config replies with this value.
                        mTransCodeConfig = transCode
                    }
                }

                // Sending alone is not success; completion waits for the config reply.
                override fun onSendSuccess() {}

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }
            })
    }


    private fun showConfirmLearnBtn(cmd: String) {
        // The dialog title is the command name, and the message joins the button guide and the
        // confirm prompt on two lines.
        val dialog =
            ChooseDialog.newInstance(
                cmd,
                getString(R.string.guide_button, cmd).plus("\n")
                    .plus(getString(R.string.confirm_learn_button)),
            )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                try {
                    // The order matches generateCommand: store the command, show the progress,
                    // send, then arm the timeout.
                    mPostCmd = cmd
                    showProcessDialog()
                    sendCmdLearn(cmd)
                    // Wait progress process Learn
                    startTimeoutLearn()
                } catch (e: NullPointerException) {
                    LogUtils.e("Device null in send command")
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.retry_process)
                    )
                }

            }

            override fun onCancel() {}
        })
        if (!isDestroyed() && isAdded) {
            dialog.show(requireFragmentManager(), "confirm")
        }

    }

    private fun startTimeoutLearn() {
        // Removes every pending task on the handler first, so each new learn attempt restarts the
        // full window instead of adding a second timer.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler?.postDelayed(
            {
                // After TIMEOUT_LEARN (30000 ms) the dialog closes with no error message.
                dismissProcessDialog()
            },
            TIMEOUT_LEARN
        )
    }

    private fun updateStateLearn(cmd: String) {
        // "POWER" and "POWER ON" both mark the learn button; any other name changes nothing. For
        // example, a learned list of ["POWER", "VOL+"] marks only that button.
        when (cmd) {
            "POWER" -> {
                requireView().findViewById<ImageView?>(R.id.btn_learn_on)?.setLearn(true)
                setPowerOnState(true)
            }
            "POWER ON" -> {
                requireView().findViewById<ImageView?>(R.id.btn_learn_on)?.setLearn(true)
                setPowerOnState(true)
            }
            else -> {

            }
        }
    }

    private fun setPowerOnState(isOn: Boolean) {
        // A learned button is tinted in the primary colour, an unlearned one in the unselected
        // colour.
        requireView().findViewById<ImageView?>(R.id.btn_learn_on)?.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(R.color.text_unselected),
            PorterDuff.Mode.SRC_ATOP
        )
        // The learned flag is also mirrored onto btn_onoff.
        requireView().findViewById<ImageView?>(R.id.btn_onoff)?.setLearn(isOn)
    }

    private fun setTopic(listTopic: List<String>) {
        try {
            // The topic list is handed to the response service before connecting, so arriving
            // messages can be routed.
            mMqttResponseService?.setupListSubscribedTopic(listTopic)
            startMQTT(*listTopic.toTypedArray())
            LogUtils.e("setTopic === ${listTopic.size}")
        } catch (e: NullPointerException) {
            LogUtils.e("setTopic === ${e.message}")
        }

    }

    private fun startMQTT(vararg topic: String) {
        // A destroyed fragment does not start MQTT.
        if (isDestroyed()) return
        // Check MQTT port 8883 OH/SW Connect/ Open
        if (!isMqttLearnConnected) {
            // Not connected yet: connect and subscribe in one step; otherwise just subscribe on
            // the live connection.
            startConnectMQTTSw("mqtt-dmp.example", *topic)
        } else {
            subscribeTopicSw(*topic)
        }
    }

    private fun startConnectMQTTSw(
        server: String,
        vararg subscribedTopic: String
    ) {
        // An empty server means no connection attempt.
        if (server.isEmpty()) return
        val openHabIp = PreferencesUtiles.getSpString(
            context,
            "openhab_ip",
            ""
        )
        var isUseMqttOH =
            !openHabIp.isNullOrEmpty() && OpenhabConnectService.getInstance().isConnectOpen() == true
        // Check connect MQTT Open Hab Or Server
        val url = "ssl://" + (if (isUseMqttOH) openHabIp else server) + if (isUseMqttOH) ":8883" else ":32123"
        // Tai khoan dang nhap MQTT Server SiteWhere
        val accountMqttServer = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
        // Credentials come from the stored server account and fall back to empty strings; with the
        // openHAB broker both are replaced by the openHAB user and password.
        var mqttUserName = accountMqttServer?.mqttU ?: ""
        var mqttPw = ""
        accountMqttServer?.mqttP?.let {
            mqttPw = it
        }
        if (isUseMqttOH) {
            mqttUserName = AppTokenManager.getInstance().getOpenHabUser(context)
        }
        if (isUseMqttOH) {
            mqttPw = AppTokenManager.getInstance().getOpenHabPw(context)
        }
        // Each connection attempt uses a new random client id, separate from the clientId field.
        val clientId = UUID.randomUUID().toString()
        LogUtils.i("startConnectMQTTSw Acc server mqtt: $mqttUserName")
        LogUtils.d("MQTT: $url, ClientId: $clientId, topic: $subscribedTopic")
        // The connection starts only while the fragment is attached and not destroyed, since it
        // needs the activity.
        if (isAdded
            && !isDetached
            && !isDestroyed()
        ) {
            MQTTServiceCommandSw.connectAndSubscribe(
                activity,
                url,
                clientId,
                mqttUserName,
                mqttPw,
                0,
                true,
                isUseMqttOH,
                *subscribedTopic
            )
        }

    }

    private fun subscribeTopicSw(vararg topic: String) {
        // Subscribing needs a live connection; otherwise the call does nothing.
        if (!isMqttLearnConnected) return
        if (isAdded
            && !isDetached
            && !isDestroyed()
        ) {
            MQTTServiceCommandSw.subscribe(context, true, *topic)
        }
    }

    private fun initClientID() {
        // Builds a 16-character id (0..15 inclusive) from a fixed character set; it is reset first
        // so ids do not grow across calls.
        clientId = ""
        val chars = "abcdefghiklmnopqrtw1234567890"
        for (i in 0..15) {
            val random = chars[chars.indices.random()]
            clientId += random
        }
    }

    private fun saveCommandServer(codeset: String?) {
        // The save dialog ends with the learn error after TIMEOUT_LEARN unless the confirm reply
        // closes it.
        showProcessDialog(
            false,
            true,
            TIMEOUT_LEARN,
            getString(R.string.learn_error)
        )

        val hardwareId = AppTokenManager.getInstance().getGatewayPw(context)
        val codeSet = mIrInfo?.ir_codeset ?: ""
        val typeCode = mIrInfo?.type ?: ""
        val brand = mIrInfo?.brand ?: ""
        val brandCode = mIrInfo?.brandCode ?: ""
        val openhabUser = AppUtils.getValueFromKey(
            mDeviceControl?.configurationGatewayHashMap,
            "hardwareId"
        )
        // The method's parameter (the learned command) is passed as the third argument, in the
        // slot where handleSendCommand passes cmd.
        val irtest: IrDeviceTvDataServer? =
            mServiceLearn?.generateCommandLearnSw(
                openhabUser ?: "",
                codeSet,
                codeset,
                brand,
                hardwareId,
                typeCode,
                brandCode
            )

        // Without a payload there is no trans code to wait for.
        if (irtest == null) {
            showError(getString(R.string.send_command_error))
            return
        }
        // The trans code is stored before the API call so that a fast MQTT confirm reply can
        // already be matched.
        mTransCodeSave = irtest.transCode
        callApiConfirmLearn(irtest)
    }

    private fun callApiConfirmLearn(irDeviceTvDataServer: IrDeviceTvDataServer) {
        // Posts the save payload with the access token; the result arrives later on the confirm
        // topic.
        val accessToken: String = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService()?.sendCommandIr(accessToken, irDeviceTvDataServer)
        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<BaseResponse<Any?>?> {
                override fun success(
                    strApiName: String?,
                    response: BaseResponse<Any?>?
                ) {
                    // Accepted requests do nothing here; the receiver completes the flow.
                    if (response != null && response.isSuccess) {

                    } else {
                        showError(
                            response?.message ?: ""
                        )
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    // Error and failure both show the generic send-error text, not the server's
                    // message.
                    showError(getString(R.string.send_command_error))
                }

                override fun failure(strApiName: String?, message: String?) {
                    showError(getString(R.string.send_command_error))
                }
            })

    }


    private fun saveCommandOH(s: String?) {
        val codeSet = mIrInfo?.ir_codeset ?: ""
        val typeCode = mIrInfo?.type ?: ""
        val brandCode = mIrInfo?.brandCode ?: ""
        // The OH save uses the "uid" entry of the control device's gateway configuration.
        val openhabUser = AppUtils.getValueFromKey(
            mDeviceControl?.configurationGatewayHashMap,
            "uid"
        )
        // The result comes back through resultSave, observed in initVm.
        mLearnOhViewModel?.saveCommand(
            context,
            CodeSetData(
                s ?: "",
                typeCode,
                brandCode,
                codeSet,
                openhabUser ?: ""
            )
        )
    }

    private fun sendTestByOH() {
        // The test uses the same "uid" lookup; the dialog follows isSendingTest.
        val openhabUser = AppUtils.getValueFromKey(
            mDeviceControl?.configurationGatewayHashMap,
            "uid"
        )
        mLearnOhViewModel?.sendTestCommand(context, openhabUser ?: "")
    }

    private fun showDialogConfirmLearn(cmd: String?) {
        // The first action tests the learned command and the second saves it; both keep the same
        // cmd.
        val learnConfirmDialog = LearnConfirmDialog(
            { sendTestCommand(cmd) },
            { callConfirmCommand(cmd) })
        // Not cancelable, so the user must choose test or save.
        learnConfirmDialog.isCancelable = false
        if (!isDestroyed() && !isDestroyed() && isAdded) {
            // Shown on the activity's fragment manager while this fragment is still added.
            learnConfirmDialog.show(activity?.supportFragmentManager!!, "LearnConfirm")
        }
    }

    private fun sendTestCommand(cmd: String?) {
        // send test command
        if (mMode == MODE_OH) {
            sendTestByOH()
        } else {
            sendTestByServer()
        }
    }

    private fun sendTestByServer() {
        // This dialog has no timeout; it is closed by success or by showError.
        showProcessDialog(false, true)
        val irItem = mDeviceControl?.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        // The same IR item as the learn command, but with the "irtest" type.
        mBaseLearnService.doSendCommandLearnIr(
            activity,
            irItem,
            "irtest",
            mDeviceControl,
            object : ICommandListener {
                override fun onSendSuccess() {
                    dismissProcessDialog()
                }

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }
            })
    }

    private fun getListCommandLearnServer(codeSet: String) {
        // Without a codeset there is nothing to query, so an error is shown and no call is made.
        if (codeSet.isEmpty()) {
            var res: String = getString(R.string.learn_command_error_with_code_set_empty)
            showError(res)
            return
        }
        showProcessDialog()
        val typeCode = mIrInfo?.type ?: ""
        val brandCode = mIrInfo?.brandCode ?: ""
        val accessToken: String = AppTokenManager.getInstance().getAccessToken(context)
        // Requests page 0 with a size of 10000 for this type, brand and codeset.
        val call = ApiUtils.getDeviceService()
            ?.getCommandTvLearned(accessToken, typeCode, brandCode, codeSet, 0, 10000)

        ApiCallListener.callApi(activity, call, "CmdLearned",
            object : ApiResponseListener<BaseResponse<LearnTvResponse?>?> {
                override fun success(
                    strApiName: String?,
                    response: BaseResponse<LearnTvResponse?>?
                ) {
                    // A non-empty list marks the learned buttons, an empty successful list just
                    // closes the dialog, and a failed response shows the server message.
                    if (response != null && response.isSuccess && response.data?.content.isNullOrEmpty().not()) {
                        response.data?.content?.let { updateCommandLearned(it) }
                    } else {
                        if (response != null && response.isSuccess) {
                            dismissProcessDialog()
                        } else {
                            showError(
                                response?.message ?: ""
                            )
                        }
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

    private fun updateCommandLearned(listCmd: List<IrDeviceTvDataServer>) {
        // Each learned function name goes through updateStateLearn; names it does not know are
        // ignored.
        listCmd.forEach {
            updateStateLearn(it.functionName ?: "")
        }
        dismissProcessDialog()
    }

    private fun callConfirmCommand(postCmd: String?) {
        // OH mode saves through the view model; server mode saves through the API and the MQTT
        // confirm.
        if (mMode == MODE_OH) {
            saveCommandOH(postCmd)
        } else {
            saveCommandServer(postCmd)
        }
    }


    private fun setPowerOffState(isOff: Boolean) {

    }

    /**
     * The argument keys used by newInstance and onViewCreated, and the mode values stored under
     * them.
     */
    companion object {
        const val DEVICE_DATA = "device_data"
        const val DEVICE_LEARN = "device_learn"
        const val DEVICE_LEARN_MODE = "device_edit"
        const val MODE_OH = 1
        const val MODE_SERVER = 2
        /**
         * Thirty seconds, shared by the learn timeout and the timed save dialogs.
         */
        private const val TIMEOUT_LEARN = 30000L
        const val MODE_NEW_LEARN = 3
        const val MODE_EDIT_LEARN = 4


        /**
         * Filled with the customer token to build the confirm topic.
         */
        private const val TOPIC_LEARN = "HomeHub/user/%s/data"
        private const val MODE = "mode"
        /**
         * The mode defaults to MODE_OH, while learnMode must always be given. The control device
         * is stored as Serializable and the IR info as Parcelable, matching the getters used in
         * onViewCreated.
         */
        fun newInstance(
            control: DeviceEntity,
            device: DeviceIrInfo,
            mode: Int = MODE_OH,
            learnMode: Int
        ): IrDeviceLearnFragment {
            return IrDeviceLearnFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(DEVICE_DATA, control)
                    putInt(MODE, mode)
                    putParcelable(DEVICE_LEARN, device)
                    putInt(DEVICE_LEARN_MODE, learnMode)
                }
            }
        }
    }
}
