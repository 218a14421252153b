/*
 * Runs the screen for teaching IR commands to an air conditioner, one temperature or setting at a
 * time. It works in one of two modes, chosen by the mode argument: MODE_OH talks to the gateway at
 * getServerOpenHabIp() over REST, while MODE_SERVER sends commands through AirService and waits
 * for MQTT replies. A learn starts when a dialog callback fills in viewModel and calls doLearn().
 * In server mode the next steps are gated by the MQTT receiver, which matches each reply's trans
 * code against mTransCodeConfig or mTransCodeSave. Success ends in handleLearnSuccess, which marks
 * the power button or temperature row as learned.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataOH
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataServer
import com.galrelia.smarthome.service.model.device.learn.ServerLearnAirResponse
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgLearn
import com.galrelia.smarthome.service.vm.device.ir.IrLearnViewModel
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.LearnConfirmDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import net.quavidex.mqttservice.MQTTServiceCommand
import net.quavidex.mqttservice.MQTTServiceCommandSw
import net.quavidex.mqttservice.MQTTServiceReceiver
import net.quavidex.mqttservice.MQTTServiceSiteWhere
import org.greenrobot.eventbus.EventBus

/**
 * Reads its device data from the arguments that newInstance writes, and handles clicks for the
 * back button only.
 */
class AirConditionerLearnFragment : BaseLearnIrFragment(), View.OnClickListener {
    /**
     * Used for the "irconfig" and "irtest" sends in server mode; the lazy delegate calls
     * getInstance on first use.
     */
    private val mAirService: ICommandService? by lazy { AirService.getInstance() }
    /**
     * Scoped to this fragment. In OH mode it drives test sends and save results, which are
     * observed in initVm.
     */
    internal val mLearnOhViewModel: IrLearnViewModel? by lazy {
        ViewModelProvider(this).get(IrLearnViewModel::class.java)
    }
    /**
     * Holds the learn state shared by the dialogs, observers and MQTT handler: device info, mode,
     * the temperature, mode, fan and swing values, and the learned flags. It is scoped to this
     * fragment, so the state survives view recreation.
     */
    val viewModel: AirConditionerLearnViewModel by lazy {
        ViewModelProvider(this).get(
            AirConditionerLearnViewModel::class.java
        )
    }

    private var temperatureAdapter: TemperatureAdapter? = null
    private var airService: AirService? = null
    /**
     * Kept as a single instance so that onDestroyView can remove exactly this callback from
     * mHandler.
     */
    private val dismissProcessDialogTask = Runnable { dismissProcessDialog() }

    private var darkMode = false
    /**
     * Tracks the MQTT connection; only the receiver's connection callbacks write it.
     */
    private var isMqttLearnConnected = false

    /**
     * Built by subTopic in server mode. The receiver routes each incoming message by comparing its
     * topic with these two strings.
     */
    private var mTopicConfirm = ""
    private var mTopicConfig = ""
    /**
     * Trans code of the pending "irconfig" request, taken from onResponseConfigIr. While it is
     * empty, messages on the config topic are ignored.
     */
    private var mTransCodeConfig = ""
    /**
     * Trans code the confirm-topic handler waits for. It is internal, so other classes in the
     * module can set it. While it is empty, confirm messages are dropped.
     */
    internal var mTransCodeSave = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        airService = AirService.getInstance()
        // MQTT parameters are prepared here, before onViewCreated builds topics and onResume
        // starts the service.
        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_air_conditioner_learn, container, false)
        // newInstance always puts both device arguments in the bundle. The !! makes a missing
        // DeviceIrInfo throw, while a missing DeviceEntity leaves airDevice null. isEditLean is
        // true only for MODE_EDIT_LEARN (4); the newInstance default of MODE_NEW_LEARN leaves it
        // false.
        arguments?.let {
            viewModel.airLearnDevice.value =
                it.getParcelable<DeviceIrInfo>(ARGUMENT_DEVICE_IR_INFO)!!
            viewModel.airDevice.value = it.getSerializable(ARGUMENT_DEVICE_ENTITY) as DeviceEntity?
            viewModel.learnMode = it.getInt(ARGUMENT_MODE)
            viewModel.isEditLean = it.getInt(ARGUMENT_MODE_LEARN) == MODE_EDIT_LEARN
        }
        val layoutContainer: View = view.findViewById(R.id.layoutContainer)
        setMarginStatusBar(layoutContainer, R.id.height_status_bar)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerTemperature)
        // The first callback opens the single-learn dialog preset to the tapped temperature. The
        // second asks to confirm re-learning a temperature that is already learned.
        temperatureAdapter = TemperatureAdapter({
            onItemTemperatureClick(it)
        }, {
            showDialogLearned(isReLearnPower = false, tempSingle = it)
        })

        recycler.adapter = temperatureAdapter
        recycler.layoutManager = LinearLayoutManager(recycler.context)

        view.findViewById<TextView>(R.id.txt_action)
        val titleBar = view.findViewById<TextView>(R.id.title_bar)
        titleBar?.text = resources.getString(R.string.air_conditioner_title)
        val backButton = view.findViewById<AppCompatImageButton?>(R.id.btn_back)
        backButton?.setOnClickListener(this)

        // The first tap on the power button opens the single-learn dialog with no temperature,
        // which makes it a power learn. Later taps, once isLearnedPower is set, ask for
        // confirmation first.
        view.findViewById<AppCompatTextView?>(R.id.textOff)?.setSafeOnClickListener {
            if (viewModel.isLearnedPower) {
                showDialogLearned(isReLearnPower = true)
            } else {
                showDialogLearnSingle()
            }
        }

        // Tapping any of the mode, fan or swing buttons sets firstChangeConfig, and it is never
        // cleared here.
        view.findViewById<AppCompatTextView?>(R.id.textMode)?.setSafeOnClickListener {
            if (!viewModel.firstChangeConfig) {
                viewModel.firstChangeConfig = true
            }
            showDialogLearnModeOrFan(ModeFan.MODE.type)
        }
        view.findViewById<AppCompatTextView?>(R.id.textFan)?.setSafeOnClickListener {
            if (!viewModel.firstChangeConfig) {
                viewModel.firstChangeConfig = true
            }
            showDialogLearnModeOrFan(ModeFan.FAN.type)
        }
        view.findViewById<AppCompatTextView?>(R.id.textSwingHorizontal)?.setSafeOnClickListener {
            if (!viewModel.firstChangeConfig) {
                viewModel.firstChangeConfig = true
            }
            showDialogLearnSwing(SwingType.HORIZONTAL.type)
        }
        view.findViewById<AppCompatTextView?>(R.id.textSwingVertical)?.setSafeOnClickListener {
            if (!viewModel.firstChangeConfig) {
                viewModel.firstChangeConfig = true
            }
            showDialogLearnSwing(SwingType.VERTICAL.type)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each emission is passed to the adapter's addData.
        viewModel.temperatures.observe(viewLifecycleOwner, Observer {
            LogUtils.e("It call temperatures")
            temperatureAdapter?.addData(it)
        })

        // Each observer receives the view model, this fragment and the root view, so it can call
        // back into the fragment's internal methods.
        viewModel.callApiLearnEvent.observe(
            viewLifecycleOwner, LearnAirDataObserver(viewModel, this, view)
        )

        viewModel.callApiServerLearnEvent.observe(
            viewLifecycleOwner, LearnAirServerObserver(viewModel, this, view)
        )

        viewModel.callApiOhConfirmEvent.observe(
            viewLifecycleOwner, SaveAirCommandObserver(viewModel, this, view)
        )

        viewModel.callApiServerConfirmEvent.observe(
            viewLifecycleOwner, ConfirmLearnServerObserver(viewModel, this, view)
        )

        viewModel.mode.observe(viewLifecycleOwner, ConfigStateObserver(viewModel))

        viewModel.fan.observe(viewLifecycleOwner, FanObserver(viewModel))

        viewModel.swingHoz.observe(viewLifecycleOwner, SwingHozObserver(viewModel))

        viewModel.swingVer.observe(viewLifecycleOwner, SwingVerObserver(viewModel))


        viewModel.tempsLearned.observe(viewLifecycleOwner, Observer {
            LogUtils.e("It call tempsLearned " + Gson().toJson(it))
            temperatureAdapter?.updateStateTemperatures(it)
        })

        // Any emission marks power as learned and shows its label; the emitted value itself is not
        // read.
        viewModel.updatePowerLearned.observe(viewLifecycleOwner, Observer {
            viewModel.isLearnedPower = true
            view.findViewById<AppCompatTextView?>(R.id.textOffLearned)?.visibility = View.VISIBLE
        })

        // Temperatures are requested and topics are built before onResume runs, so onResume can
        // find mTopicConfig already set in server mode.
        viewModel.fetchTemperatures()

        subTopic()

        // In edit mode, already-learned commands are loaded from whichever backend matches
        // learnMode. An empty ir_codeset shows service_error and loads nothing.
        if (viewModel.isEditLean) {
            val ircode = viewModel.airLearnDevice.value?.ir_codeset ?: ""
            if (viewModel.learnMode == MODE_OH) {
                getListCommandOH(ircode)
            } else {
                getListCommandLearnServer(ircode)
            }
        }

        initVm()
    }

    /**
     * Ties the OH view model's LiveData to the progress dialog and the learn result. A successful
     * save goes through the same handleLearnSuccess as the server-mode MQTT path.
     */
    private fun initVm() {
        mLearnOhViewModel?.initRepo(activity)
        mLearnOhViewModel?.isSendingTest?.observe(viewLifecycleOwner, { result ->
            if (result) {
                showProcessDialog(false, true)
            } else {
                dismissProcessDialog()
            }
        })
        mLearnOhViewModel?.isLoading?.observe(viewLifecycleOwner, { result ->
            if (result) {
                // Passes TIMEOUT_LEARN (30000 ms) and the learn_error text to showProcessDialog.
                showProcessDialog(false, true, TIMEOUT_LEARN, getString(R.string.learn_error))
            } else {
                dismissProcessDialog()
            }
        })
        mLearnOhViewModel?.resultSave?.observe(viewLifecycleOwner, { result ->
            if (result is ResultOf.Success) {
                handleLearnSuccess()
            }
            if (result is ResultOf.Failure) {
                showError(getString(R.string.learn_error))
            }
        })
    }

    /**
     * In server mode the receiver is registered on every resume and unregistered in onStop, so the
     * two calls pair up. MQTT is restarted only when the service is not running. mTopicConfig is
     * empty only if subTopic has not run.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.learnMode == MODE_SERVER) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(MQTTServiceCommand.getBroadcastAction())
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(receiver, intentFilter)
            if (!MQTTServiceSiteWhere.isMqttServiceRunning) {
                if (mTopicConfig.isEmpty()) return
                startMQTT(mTopicConfig, mTopicConfirm)
            }
        }
    }


    /**
     * In OH mode the receiver was never registered; any exception from unregistering is swallowed.
     */
    override fun onStop() {
        super.onStop()
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        // Removes the pending dismiss so it does not run against a destroyed view.
        mHandler?.removeCallbacks(dismissProcessDialogTask)
        super.onDestroyView()
    }

    override fun getDarkMode(): Boolean {
        return darkMode
    }

    /**
     * Loads the commands already learned for this type, brand and code set from the gateway. A
     * non-empty list updates the learned state through updateStateLearnOH. An empty list shows
     * command_empty. On error or failure the message is shown, or "" when it is null.
     */
    private fun getListCommandOH(codeSet: String) {
        if (codeSet.isEmpty()) {
            showError(getString(R.string.service_error))
            return
        }
        showProcessDialog()
        val type = viewModel.airLearnDevice.value?.type ?: ""
        val brandCode = viewModel.airLearnDevice.value?.brandCode ?: ""
        val call = ApiUtils.getThingService(getServerOpenHabIp())
            .getCommandAirLearned(type, brandCode, codeSet)

        ApiCallListener.callApi(activity, call, "CmdLearned",
            object : ApiResponseListener<List<IrDeviceAirDataOH>> {
                override fun success(
                    strApiName: String?,
                    response: List<IrDeviceAirDataOH>?
                ) {
                    if (!response.isNullOrEmpty()) {
                        viewModel.updateStateLearnOH(response)
                        dismissProcessDialog()
                    } else {
                        showError(getString(R.string.command_empty))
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
     * The server counterpart of getListCommandOH. It sends the access token and fixed paging
     * values from ParamsConstant.
     */
    private fun getListCommandLearnServer(codeSet: String) {
        if (codeSet.isEmpty()) {
            showError(getString(R.string.service_error))
            return
        }
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val type = viewModel.airLearnDevice.value?.type ?: ""
        val brandCode = viewModel.airLearnDevice.value?.brandCode ?: ""
        val call = ApiUtils.getDeviceService()
            .getCommandAirLearned(token, type, brandCode, codeSet, ParamsConstant.PAGE_LEARN, ParamsConstant.PAGE_SIZE_LEARN)
        ApiCallListener.callApi(activity, call, "CmdLearned",
            object : ApiResponseListener<BaseResponse<ServerLearnAirResponse>> {
                override fun success(
                    strApiName: String?,
                    response: BaseResponse<ServerLearnAirResponse>?
                ) {
                    // There are three outcomes. Success with content updates the learned state.
                    // Success with no content only closes the dialog, since nothing has been
                    // learned yet. A response that is not a success shows the server message.
                    if (response?.isSuccess == true
                        && response.data?.content.isNullOrEmpty().not()
                    ) {
                        // content was checked as non-empty in the condition just above.
                        viewModel.updateStateLearnServer(response.data.content!!)
                        dismissProcessDialog()
                    } else if (response?.isSuccess == true) {
                        dismissProcessDialog()
                    } else {
                        showError(response?.message ?: "")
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


    private fun handleAirAction() {
        val dialog = ChooseDialog.newInstance(
            getString(R.string.notification), getString(R.string.save_status_learn)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                sendCmdConfirm(viewModel.airLearnDevice.value?.ir_codeset ?: "")
            }

            override fun onCancel() {

            }
        })
        if (!isDestroyed) dialog.show(parentFragmentManager, "confirm")
    }

    private fun sendCmdConfirm(codeset: String) {
        try {
            if (codeset.isEmpty()) {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification), getString(R.string.service_error)
                )
                return
            }
            callApiConfirm(CodeSetData(null, null, "", codeset))
        } catch (e: Exception) {
            LogUtils.e("Device null in send command")
        }

    }

    private fun callApiConfirm(data: CodeSetData) {
        showProcessDialog()
        val call = ApiUtils.getThingService(getServerOpenHabIp()).saveCommandOH(data)

        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    dismissProcessDialog()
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

    /**
     * Sends the final save for a server-mode learn. A successful response does nothing here,
     * because in server mode handleLearnSuccess runs from the receiver's confirm-topic branch.
     * Error and failure both show the generic send_command_error text and drop the server text.
     */
    internal fun callApiConfirmLearnServer(data: IrDeviceAirDataServer) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().sendCommandIrAir(token, data)
        ApiCallListener.callApi(activity, call,
            "SendCmd", object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    if (response?.isSuccess == true) {

                    } else {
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

    private fun startTimeoutLearn() {
        mHandler?.removeCallbacksAndMessages(null)
        mHandler?.postDelayed(dismissProcessDialogTask, TIMEOUT_LEARN)
    }

    /**
     * No-op in OH mode. For example, a deviceToken of "abc" gives "VinIOT/VSMART/SMH/abc/irlearn".
     * A null device or token leaves an empty segment, as in "VinIOT/VSMART/SMH//irlearn". The
     * confirm topic puts the customer token into TOPIC_CONFIRM the same way.
     */
    private fun subTopic() {
        if (viewModel.learnMode == MODE_OH) return
        mTopicConfig = String.format(
            TOPIC_LEARN_CONFIG,
            viewModel.airDevice.value?.deviceToken ?: ""
        )

        mTopicConfirm = String.format(
            TOPIC_CONFIRM, AppTokenManager.getInstance().getCustomerToken(context)
        )

        setTopic(mutableListOf(mTopicConfig, mTopicConfirm))
    }

    /**
     * Hands the list to mMqttResponseService when it exists, then starts MQTT with the same
     * topics. A NullPointerException from either step is logged and not thrown further.
     */
    fun setTopic(topic: List<String>) {
        try {
            if (mMqttResponseService != null) {

                mMqttResponseService?.setupListSubscribedTopic(topic)
            }
            startMQTT(*topic.toTypedArray())
        } catch (e: NullPointerException) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Does nothing once the fragment is destroyed; otherwise it passes the topics on to
     * startMQTTSw.
     */
    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) startMQTTSw(*topics)
    }

    private fun subscribeTopicSw(vararg topics: String) {
        if (isMqttLearnConnected && isAdded && !isDetached && !isDestroyed) MQTTServiceCommandSw.subscribe(
            context, true, *topics
        )
    }

    /**
     * A null temp means the power button; a number means that temperature row. The callback stores
     * the selection and sets learnPower only when the result is null. For example, tapping the 24
     * row and confirming gives temp 24 and learnPower false. doLearn() then starts the learn.
     */
    private fun showDialogLearnSingle(temp: Int? = null) {
        val dialogFragment = AirConditionerLearnSingleDialogFragment.newInstance(temp)
        dialogFragment.setLearnSingleListener { tempSelected ->
            viewModel.temp.value = tempSelected
            viewModel.learnPower = tempSelected == null
            viewModel.doLearn()
        }
        dialogFragment.show(parentFragmentManager, "AirConditionerLearnSwingDialogFragment")
    }

    /**
     * The dialog opens on the current mode or fan value, or on AUTO when none is set yet.
     */
    private fun showDialogLearnModeOrFan(modeFan: Int) {
        val modeTmp: Int = if (modeFan == ModeFan.MODE.type) {
            viewModel.mode.value ?: ModeFanValue.AUTO.value
        } else {
            viewModel.fan.value ?: ModeFanValue.AUTO.value
        }

        val dialogFragment =
            AirConditionerLearnModeAndFanDialogFragment.newInstance(modeTmp, modeFan)
        dialogFragment.setLearnModeOrFanListener { modeSelected ->
            when (modeFan) {
                ModeFan.MODE.type -> {
                    // Only a changed selection updates the LiveData and the label; picking the
                    // current value again does nothing.
                    if (viewModel.mode.value == null || viewModel.mode.value != modeSelected) {
                        viewModel.mode.value = modeSelected
                        when {
                            modeSelected == ModeFanValue.AUTO.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textModeValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_auto)
                            modeSelected == ModeFanValue.DRY.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textModeValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_dry)
                            modeSelected == ModeFanValue.COOL.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textModeValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_cool)
                            modeSelected == ModeFanValue.HEAT.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textModeValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_heat)
                        }
                        return@setLearnModeOrFanListener
                    }

                }
                ModeFan.FAN.type -> {
                    if (viewModel.fan.value == null || viewModel.fan.value != modeSelected) {
                        viewModel.fan.value = modeSelected
                        // Fan speeds reuse the ModeFanValue numbers. The COOL value shows the
                        // low-speed label, DRY shows high and HEAT shows medium.
                        when {
                            modeSelected == ModeFanValue.AUTO.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textFanValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_auto)
                            modeSelected == ModeFanValue.COOL.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textFanValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_fan_low)
                            modeSelected == ModeFanValue.DRY.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textFanValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_fan_height)
                            modeSelected == ModeFanValue.HEAT.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textFanValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_setup_fan_medium)
                        }
                    }
                }
            }


        }
        dialogFragment.show(parentFragmentManager, "AirConditionerLearnModeDialogFragment")
    }

    /**
     * Works like showDialogLearnModeOrFan for horizontal and vertical swing. The preselected value
     * defaults to ON when unset.
     */
    private fun showDialogLearnSwing(
        switchType: Int
    ) {
        val swingTmp: Int = if (switchType == SwingType.HORIZONTAL.type) {
            viewModel.swingHoz.value ?: SwingValue.ON.value
        } else {
            viewModel.swingVer.value ?: SwingValue.ON.value
        }

        val dialogFragment =
            AirConditionerLearnSwingDialogFragment.newInstance(swingTmp, switchType)
        dialogFragment.setLearnSwingListener { swingSelected ->
            when (switchType) {
                SwingType.HORIZONTAL.type -> {
                    // An unchanged selection leaves the LiveData and the label as they are.
                    if (viewModel.swingHoz.value == null || viewModel.swingHoz.value != swingSelected) {
                        viewModel.swingHoz.value = swingSelected
                        when {
                            swingSelected == SwingValue.ON.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textSwingHorizontalValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_on)
                            swingSelected == SwingValue.OFF.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textSwingHorizontalValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_off)
                        }
                        return@setLearnSwingListener
                    }

                }
                SwingType.VERTICAL.type -> {
                    if (viewModel.swingVer.value == null || viewModel.swingVer.value != swingSelected) {
                        viewModel.swingVer.value = swingSelected
                        when {
                            swingSelected == SwingValue.ON.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textSwingVerticalValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_on)
                            swingSelected == SwingValue.OFF.value -> view?.findViewById<AppCompatTextView?>(
                                R.id.textSwingVerticalValue
                            )?.text = resources.getString(R.string.air_conditioner_learn_off)
                        }
                    }
                }
            }

        }
        dialogFragment.show(parentFragmentManager, "AirConditionerLearnSwingDialogFragment")
    }

    private fun onItemTemperatureClick(tempSelected: Int) {
        showDialogLearnSingle(tempSelected)
    }

    /**
     * OH-mode learn send. Success closes the progress dialog and opens the test-or-confirm dialog.
     * Error and failure both call showLearnError with an empty message, so the server text is not
     * shown.
     */
    internal fun callApiLearn(data: IrDeviceAirDataOH) {
        val call = ApiUtils.getThingService(getServerOpenHabIp()).sendCmdLearnAirOH(data)

        ApiCallListener.callApi(activity, call, "SendCmd",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    dismissProcessDialog()
                    handleSendCmdSuccess()
                }

                override fun error(strApiName: String, error: String?) {
                    showLearnError("")
                }

                override fun failure(strApiName: String, message: String?) {
                    showLearnError("")
                }
            }, "")
    }

    /**
     * Starts a server-mode learn by sending "irconfig" to the device's first ircommand channel, or
     * to "" when there is none. A successful send does nothing here. The step moves on only when
     * the config-topic message with the returned trans code arrives in receiver.
     */
    internal fun callApiServerLearn(data: IrDeviceAirDataServer) {
        val topic = viewModel.airDevice.value?.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        mAirService?.doSendCommandLearnIr(
            activity,
            topic,
            "irconfig",
            viewModel.airDevice.value,
            object : ICommandListener {
                override fun onSendSuccess() {
                }

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }

                // The returned config string becomes the trans code that the receiver's config
                // branch waits for. A null or empty config is treated as a failed send.
                override fun onResponseConfigIr(config: String?) {
                    if (config.isNullOrEmpty()) {
                        showError(getString(R.string.send_command_error))
                    } else {
                        mTransCodeConfig = config
                    }
                }
            })
    }

    /**
     * Clearing both trans codes first makes the receiver drop any late or repeated replies for
     * this learn.
     */
    private fun handleLearnSuccess() {
        mTransCodeConfig = ""
        mTransCodeSave = ""
        dismissProcessDialog()
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.learn_successful),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        ).show()
        if (viewModel.learnPower) {
            viewModel.isLearnedPower = true
            view?.findViewById<AppCompatTextView?>(R.id.textOffLearned)?.visibility = View.VISIBLE
        } else {
            // If temp is null, the elvis return leaves the method, so neither the adapter nor
            // updateStateLearn is updated.
            temperatureAdapter?.updateStateTemperature(viewModel.temp.value ?: return)
            viewModel.updateStateLearn()
        }
    }

    private fun handleSendCmdSuccess() {
        dismissProcessDialog()
        showDialogConfirmLearn()
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between the test send and the
     * confirm.
     */
    private fun showDialogConfirmLearn() {
        val dialogConfirmLearn = LearnConfirmDialog({ sendTestCommand() }, { callConfirmCommand() })
        dialogConfirmLearn.isCancelable = false
        if (!isDestroyed && !isDestroyed && isAdded) dialogConfirmLearn.show(
            activity?.supportFragmentManager!!, "LearnConfirm"
        )
    }

    private fun callConfirmCommand() {
        viewModel.doConfirm()
    }

    private fun sendTestCommand() {
        // The test command goes through the same backend as the learn.
        if (viewModel.learnMode == MODE_OH) sendTestByOH()
        else sendTestByServer()
    }

    /**
     * The gateway uid comes from the device's configurationGatewayHashMap; a missing key sends "".
     */
    private fun sendTestByOH() {
        mLearnOhViewModel?.sendTestCommand(
            context, AppUtils.getValueFromKey(
                viewModel.airDevice.value?.configurationGatewayHashMap, "uid"
            ) ?: ""
        )

    }

    /**
     * Sends "irtest" on the same channel topic used for "irconfig". The progress dialog closes as
     * soon as the send succeeds; no MQTT reply is awaited.
     */
    private fun sendTestByServer() {
        showProcessDialog(false, true)
        val topic =
            viewModel.airDevice.value?.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
        mAirService?.doSendCommandLearnIr(
            activity,
            topic,
            "irtest",
            viewModel.airDevice.value,
            object : ICommandListener {
                override fun onSendSuccess() {
                    dismissProcessDialog()
                }

                override fun onSendFailed() {
                    showError(getString(R.string.send_command_error))
                }
            })
    }

    /**
     * The default tempSingle of -1 keeps the temperature currently in viewModel. Any value of 0 or
     * more replaces it before doLearn(). Unlike the other dialogs, this one is shown with
     * childFragmentManager.
     */
    private fun showDialogLearned(
        isReLearnPower: Boolean = false, tempSingle: Int = -1
    ) {
        val dialog = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.function_air_conditioner_learned)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                // learnPower follows isReLearnPower here, so re-learning a temperature clears it.
                viewModel.learnPower = isReLearnPower
                if (tempSingle > -1) {
                    viewModel.temp.value = tempSingle
                }
                viewModel.doLearn()
            }

            override fun onCancel() {

            }
        })
        if (!isDestroyed) dialog.show(childFragmentManager, "learncmd")
    }

    /**
     * Handles broadcasts from the MQTT service while registered between onResume and onStop. Only
     * message arrival changes learn state; the connection callbacks only update
     * isMqttLearnConnected.
     */
    private val receiver = object : MQTTServiceReceiver() {
        override fun onSubscriptionSuccessful(
            context: Context,
            requestId: String,
            topic: String
        ) {
            LogUtils.d("Subscribed to Learn:$topic")
        }

        override fun onSubscriptionError(
            context: Context, requestId: String, topic: String, exception: Exception
        ) {
            LogUtils.d("Can't subscribe to Learn$topic: ${exception.message}")
        }

        override fun onPublishSuccessful(context: Context, requestId: String, topic: String) {
            LogUtils.d("Successfully published on topic Learn: $topic")
        }

        // Messages are ignored in OH mode and while mMqttResponseService is null. Only the two
        // topics built by subTopic are handled.
        override fun onMessageArrived(context: Context, topic: String, payload: ByteArray) {
            if (viewModel.learnMode == MODE_OH) return
            val msg = payload.toString(Charsets.UTF_8)
            LogUtils.d("New message on Learn $topic: $msg")
            if (mMqttResponseService == null) return
            if (!TextUtils.isEmpty(topic)) {
                if (topic == mTopicConfirm) {
                    try {
                        // A null parse result, as for an empty payload, ends handling silently.
                        val learn = mGson.fromJson(msg, MqttMsgLearn::class.java) ?: return
                        if (mTransCodeSave.isEmpty()) return
                        // Only code 1 with a matching trans code counts as saved. For example,
                        // while waiting for "T1", code 1 with "T1" succeeds, and code 0 with "T1"
                        // shows service_error. Errors appear only while the progress dialog is
                        // showing, so stray messages on the user topic are silent when idle.
                        if (learn.code == 1 && mTransCodeSave == learn.trans_code) {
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
                        val info = mGson.fromJson(msg, MqttMsgInfo::class.java) ?: return
                        // The status check ignores case, so "SUCCESS" and "success" both pass. A
                        // missing status becomes "" and fails.
                        val status =
                            (AppUtils.getValueFromKey(info.valuesHash, "status") ?: "").lowercase()
                        val transcode = info.trans_code ?: ""
                        if (mTransCodeConfig.isEmpty()) return
                        if (transcode.isNotEmpty() && transcode == mTransCodeConfig && status == "success") {
                            // The code is cleared before the confirm dialog opens, so a repeated
                            // message cannot open it again.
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

        override fun onConnectionSuccessful(context: Context, requestId: String) {
            LogUtils.d("Connected Smart!")
            isMqttLearnConnected = true
        }

        override fun onException(context: Context, requestId: String, exception: Exception) {
            LogUtils.e(
                "Learn: " + requestId + ":" + exception.cause.toString()
            )
            isMqttLearnConnected = false
        }

        override fun onConnectionStatus(context: Context, connected: Boolean) {
            LogUtils.d("ConnectionStatus Learn:" + connected.toString())
            isMqttLearnConnected = connected
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
        }
    }

    /**
     * TOPIC_LEARN_CONFIG and TOPIC_CONFIRM are format strings filled with a single %s. MODE_OH and
     * MODE_SERVER are values of learnMode. MODE_NEW_LEARN and MODE_EDIT_LEARN are values of the
     * learn-type argument. TIMEOUT_LEARN is 30000 ms, which is 30 seconds.
     */
    companion object {
        private const val TOPIC_LEARN_CONFIG = "VinIOT/VSMART/SMH/%s/irlearn"
        private const val TOPIC_CONFIRM = "VinIOT/user/%s/data"

        const val MODE_OH = 1
        const val MODE_SERVER = 2
        const val MODE_NEW_LEARN = 3
        const val MODE_EDIT_LEARN = 4
        internal const val TIMEOUT_LEARN = 30000L
        private const val ARGUMENT_DEVICE_IR_INFO = "ARGUMENT_DEVICE_IR_INFO"
        private const val ARGUMENT_DEVICE_ENTITY = "ARGUMENT_DEVICE_ENTITY"
        private const val ARGUMENT_MODE = "ARGUMENT_MODE"
        private const val ARGUMENT_MODE_LEARN = "ARGUMENT_MODE_LEARN"

        /**
         * Packs every argument that onCreateView reads back. Omitting modeLearn gives a new learn
         * rather than an edit.
         */
        fun newInstance(
            device: DeviceEntity,
            deviceIrInfo: DeviceIrInfo,
            mode: Int,
            modeLearn: Int = MODE_NEW_LEARN
        ): AirConditionerLearnFragment {
            val fragment = AirConditionerLearnFragment()
            val args = Bundle()
            args.putSerializable(ARGUMENT_DEVICE_ENTITY, device)
            args.putParcelable(ARGUMENT_DEVICE_IR_INFO, deviceIrInfo)
            args.putInt(ARGUMENT_MODE, mode)
            args.putInt(ARGUMENT_MODE_LEARN, modeLearn)
            fragment.arguments = args
            return fragment
        }
    }
}
