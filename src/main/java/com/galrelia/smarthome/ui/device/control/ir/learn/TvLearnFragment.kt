/*
 * Lets the user teach the infrared codes of a TV remote, one button at a time, and marks which
 * buttons are already learned. It runs in one of two modes taken from the arguments. In MODE_OH,
 * requests go over HTTP to the local thing service and through IrLearnViewModel, and each step
 * finishes when its call returns. In MODE_SERVER, requests go to the cloud device service and each
 * step finishes only when a matching MQTT message arrives on the confirm or config topic. A button
 * press runs generateCommand, a prompt, doSendCommand and handleSendCommand; once the capture
 * succeeds, handleSendCmdSuccess lets the user test or confirm, and a confirmed save reaches
 * handleComfirmSuccess. mPostCmd and the two transaction codes carry state between these
 * asynchronous steps, so they must be set before each request goes out.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.content.Context
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandLearn
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.event.device.MsgLearnSuccess
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.SetupType
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceIrInfo
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.service.model.device.learn.LearnTvResponse
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgLearn
import com.galrelia.smarthome.service.vm.device.ir.IrLearnViewModel
import com.galrelia.smarthome.ui.device.ir.television.BaseTelevisionFragment
import com.galrelia.smarthome.ui.device.ir.television.MainMenuTvFragment
import com.galrelia.smarthome.ui.device.ir.television.TvNumberFragment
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
import net.quavidex.mqttservice.MQTTServiceCommandSw
import net.quavidex.mqttservice.MQTTServiceReceiverSw
import net.quavidex.mqttservice.MQTTServiceSiteWhere
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * Arguments come from newInstance. mTvDevice, mOkBtn, mHandler, mGson, mMqttResponseService and
 * the dialog helpers are inherited from BaseTelevisionFragment.
 */
class TvLearnFragment : BaseTelevisionFragment() {

    /**
     * Both child pages are created in initTvLayout. updateStateLearn marks power, volume and
     * channel keys on the main page and all other keys on the number page.
     */
    private var mMainFragment: MainMenuTvFragment? = null
    private var mNumberFragment: TvNumberFragment? = null
    /**
     * Read from the "device_learn" argument in onViewCreated. Its ir_codeset, type, brand and
     * brandCode go into every learn, save and lookup request.
     */
    private var mTvLearnDevice: DeviceIrInfo? = null
    /**
     * Sends the "irtest" and "irconfig" commands in server mode. mServiceLearn is a separate
     * TelevisionService created in onCreate that builds the learn payloads.
     */
    private val mTvService: ICommandService? by lazy { TelevisionService() }
    private var mServiceLearn: ICommandLearn? = null
    private var mView: View? = null
    /**
     * Function name of the button being learned. It is set in doSendCommand before any request and
     * read when the asynchronous reply arrives, so that the right button is marked.
     */
    private var mPostCmd: String? = null
    /**
     * Scoped to this fragment. Handles the test and save requests in OH mode and reports them
     * through the LiveData observed in initVm.
     */
    private val mLearnOhViewModel: IrLearnViewModel? by lazy {
        ViewModelProvider(this).get(IrLearnViewModel::class.java)
    }
    /**
     * Both topics are filled only by subTopic in server mode. While mTopicConfirm stays empty,
     * onResume does not connect.
     */
    private var mTopicConfirm: String = ""
    private var mTopicConfig: String = ""
    /**
     * Transaction code returned for the last "irconfig" send. A config message counts only if it
     * carries this code, and an empty value means no capture is pending.
     */
    private var mTransCodeConfig: String = ""
    /**
     * Transaction code of the pending save request. A confirm message must carry the same code,
     * and the field is cleared once it matches.
     */
    private var mTransCodeSave: String = ""
    /**
     * Kept current by the receiver's connection callbacks. startMQTT uses it to choose between a
     * fresh connect and a plain subscribe.
     */
    private var isMqttLearnConnected: Boolean = false
    private var mMode: Int = MODE_OH
    private var mModeLearn: Int = MODE_NEW_LEARN
    /**
     * Set by handleComfirmSuccess and not reset anywhere in this class. onStop reads it.
     */
    private var isLearnSuccess: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mServiceLearn = TelevisionService()
        // Prepares the progress dialog before any request can show it.
        initProgressDialog(getString(R.string.processing), false)
        // Both modes fall back to their defaults when there are no arguments, so a bare instance
        // behaves as a new learn in OH mode.
        mMode = this.arguments?.getInt(MODE, MODE_OH) ?: MODE_OH
        mModeLearn = this.arguments?.getInt(MODE_LEARN, MODE_NEW_LEARN) ?: MODE_NEW_LEARN
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // Must be read before handleModeLearn runs, because edit mode builds its lookup from
            // this device's code set.
            mTvLearnDevice = it.getParcelable("device_learn")
        }
        // Runs before onResume in the lifecycle, so in server mode the topics are already set when
        // onResume decides whether to connect.
        subTopic()
        handleModeLearn()
        // Registered after the lookup starts. Each observer uses viewLifecycleOwner, so it is
        // removed when the view is destroyed.
        initVm()
    }

    private fun initVm() {
        mLearnOhViewModel?.initRepo(activity)
        // The test send shows a progress dialog without a timeout. The save below passes
        // TIMEOUT_LEARN (30000 ms) and the learn_error text.
        mLearnOhViewModel?.isSendingTest
            ?.observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    t?.let {
                        if (t) {
                            showProcessDialog(false, true)
                        } else {
                            dismissProcessDialog()
                        }
                    }
                }
            })
        mLearnOhViewModel?.isLoading?.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                t?.let {
                    if (t) {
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
            }
        })
        mLearnOhViewModel?.resultSave?.observe(viewLifecycleOwner,
            object : Observer<ResultOf<Boolean>> {
                override fun onChanged(t: ResultOf<Boolean>?) {
                    if (t is ResultOf.Success) {
                        val result = (t as ResultOf.Success<Boolean>).value
                        // The save result carries no command name, so mPostCmd from doSendCommand
                        // decides which button becomes learned.
                        handleComfirmSuccess(mPostCmd)
                    }
                    if (t is ResultOf.Failure) {
                        val msg = (t as ResultOf.Failure).message
                        // Any save failure shows the generic learn_error text.
                        showError(getString(R.string.learn_error))
                    }
                }
            })
    }

    private fun subTopic() {
        // OH mode subscribes to no learn topics here.
        if (mMode == MODE_OH) {
            return
        }
        // %s in TOPIC_CONFIRM becomes the customer token and %s in TOPIC_LEARN_CONFIG becomes the
        // device token. With no mTvDevice the device part is an empty string.
        mTopicConfirm =
            String.format(TOPIC_CONFIRM, AppTokenManager.getInstance().getCustomerToken(context))
        mTopicConfig = String.format(TOPIC_LEARN_CONFIG, mTvDevice?.deviceToken ?: "")
        // Goes through setTopic, which either connects with both topics or subscribes to them on
        // an existing connection.
        setTopic(mutableListOf(mTopicConfirm, mTopicConfig))
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the fragment is resumed in server mode. MQTT
        // replies broadcast while it is paused are not seen by this screen.
        if(mMode == MODE_SERVER){
            val intentFilter = IntentFilter()
            val action: String = MQTTServiceCommandSw.getBroadcastActionSw()
            intentFilter.addAction(action)
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, intentFilter)
            // This connects only when the MQTT service is not already running, and subscribes
            // both the confirm and the config topic again.
            if(!MQTTServiceSiteWhere.isMqttServiceRunning) {
                if (mTopicConfirm.isNotEmpty()) {
                    startConnectMQTTSw("mqtt-broker.example", mTopicConfirm, mTopicConfig)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if(mMode == MODE_SERVER){
            // Pairs with the registration in onResume. Both are gated by the same mode check, so
            // unregister only runs for a receiver that was registered.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        }
    }

    override fun onStop() {
        super.onStop()
        // Once any save was confirmed in server mode, every stop after that posts
        // MsgLearnSuccess(true) on the default EventBus.
        if(mMode == MODE_SERVER && isLearnSuccess){
            EventBus.getDefault().post(MsgLearnSuccess(true))
        }
    }

    override fun initTvLayout(view: View?) {
        // Stored so the set*State helpers can find buttons by id. The view pager and its adapter
        // are built on this view as well.
        mView = view
        mListFragment = ArrayList()
        // Both pages are created with SetupType.Learn so that their keys behave as learn keys.
        mMainFragment = MainMenuTvFragment.newInstance(SetupType.Learn.type)
        mNumberFragment = TvNumberFragment.newInstance(SetupType.Learn.type)
        mListFragment!!.add(mMainFragment!!)
        mListFragment!!.add(mNumberFragment!!)
        mViewPager = view?.findViewById(R.id.fragment_container)
        mPagerAdapter = TvPagerAdapter(childFragmentManager, mListFragment)
        mViewPager!!.adapter = mPagerAdapter
        // Starts every key on this page as unlearned. Edit mode marks learned keys later, when its
        // lookup returns.
        initLearnLayout()
    }

    private fun handleModeLearn(){
        // Only edit mode loads the commands learned so far. A new learn keeps all keys grey.
        if(mModeLearn == MODE_EDIT_LEARN) {
            val codeSetName = mTvLearnDevice?.ir_codeset ?: ""
            val typeCode = mTvLearnDevice?.type ?: ""
            val brandCode = mTvLearnDevice?.brandCode ?: ""
            LogUtils.d("Brandcode: $brandCode Codeset: $codeSetName")
            if (mMode == MODE_OH) {
                // The first CodeSetData field is the command and is null here because the whole
                // code set is being listed.
                getListCommandOH(
                    CodeSetData(
                        null,
                        typeCode,
                        brandCode,
                        codeSetName
                    )
                )
            } else {
                // The server lookup takes only the code set name. Type and brand come from
                // mTvLearnDevice inside the request.
                getListCommandLearnServer(codeSetName)
            }
        }
    }

    private fun initLearnLayout() {
        // ENTER has no set*State helper, so its grey background is set directly. updateStateLearn
        // swaps it for the learned drawable.
        mOkBtn?.background = resources.getDrawable(R.drawable.btn_circle_grey)
        setMuteState(false)
        setMenuState(false)
        setBackState(false)
        setHomeState(false)
        setInputState(false)
        setTvState(false)
        setUpState(false)
        setDownState(false)
        setLeftState(false)
        setRightState(false)
    }

    private fun getListCommandLearnServer(codeSetName: String?) {
        // A null or empty code set shows service_error and sends no request.
        if (codeSetName == null || codeSetName.isEmpty()) {
            showError(getString(R.string.service_error))
            return
        }
        showProcessDialog()
        // Page 0 with a size of 10000 fetches the whole learned list in one call.
        val call = ApiUtils.getDeviceService().getCommandTvLearned(
            AppTokenManager.getInstance().getAccessToken(context),
            mTvLearnDevice?.type ?: "",
            mTvLearnDevice?.brandCode ?: "",
            codeSetName,
            0,
            10000
        )
        ApiCallListener.callApi(
            this.activity,
            call,
            "CmdLearned",
            object : ApiResponseListener<BaseResponse<LearnTvResponse>> {
                override fun success(strApiName: String, response: BaseResponse<LearnTvResponse>?) {
                    // A successful reply with empty content only closes the dialog, since it just
                    // means nothing is learned yet. A missing or unsuccessful reply shows its
                    // message.
                    if (response == null || !response.isSuccess || response.data?.content.isNullOrEmpty()) {
                        if(response == null || !response.isSuccess){
                            showError(response?.message ?: "")
                        } else {
                            dismissProcessDialog()
                        }
                        return
                    }
                    updateCommandLearned(response.data?.content)
                }

                override fun error(strApiName: String, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String, message: String?) {
                    showError(message ?: "")
                }
            })
    }

    private fun getListCommandOH(data: CodeSetData) {
        showProcessDialog()
        // OH mode asks the thing service at serverOpenHabIp and gets a plain list with no response
        // wrapper.
        val call = ApiUtils.getThingService(serverOpenHabIp).getCommandTvLearned(
            data.typeCode,
            data.brandCode,
            data.codeSetName
        )
        ApiCallListener.callApi(
            this.activity,
            call,
            "CmdLearned",
            object : ApiResponseListener<List<IrDeviceTvDataServer>> {
                override fun success(strApiName: String, response: List<IrDeviceTvDataServer>?) {
                    // In OH mode an empty list is reported as command_empty. Server mode treats
                    // the same case silently.
                    if (response == null || response.isEmpty()) {
                        showError(getString(R.string.command_empty))
                        return
                    }
                    updateCommandLearned(response)
                }

                override fun error(strApiName: String, error: String?) {
                    showError(error ?: "")
                }

                override fun failure(strApiName: String, message: String?) {
                    showError(message ?: "")
                }
            })
    }

    /**
     * Marks each returned function as learned and always closes the dialog at the end, even when
     * the list is null.
     */
    private fun updateCommandLearned(learnData: List<IrDeviceTvDataServer>?) {
        learnData?.let {
            for (item in it) {
                // A null function name becomes "", which falls into the else branch of
                // updateStateLearn and reaches the number page.
                updateStateLearn(item.functionName ?: "")
            }
        }
        dismissProcessDialog()
    }

    override fun initDevice(v: View?, deviceEntity: DeviceEntity?, command: Command?) {
        // A null view or missing title makes the NullPointerException branch run, which only logs.
        try {
            val title = resources.getString(R.string.tv_title)
            setTitle(v!!, title)
            showDisconnectState(false)
            // Subscribes the persistence topic through the same setTopic path used for the learn
            // topics.
            setTopic(arrayListOf(PersistenceService.persistenceTopic))
        } catch (ex: NullPointerException) {
            LogUtils.e("Device Error")
        }
    }

    /**
     * Runs once the device has captured the signal: after the HTTP call in OH mode, or after a
     * matching config message in server mode.
     */
    override fun handleSendCmdSuccess(command: String?) {
        dismissProcessDialog()
        showDialogConfirmLearn(command)
    }


    private fun handleComfirmSuccess(command: String?) {
        // Both transaction codes are cleared, so later messages for this learn fail the empty-code
        // checks in onMessageArrived and are ignored.
        isLearnSuccess = true
        mTransCodeConfig = ""
        mTransCodeSave = ""
        dismissProcessDialog()
        updateStateLearn(command ?: "")
        CustomToast.makeText(
            requireActivity(),
            getString(R.string.learn_successful),
            Toast.LENGTH_SHORT,
            CustomToast.TypeToast.SUCCESS
        ).show()
    }

    private fun showDialogConfirmLearn(command: String?) {
        // The first callback sends a test signal and the second confirms and saves. The dialog
        // cannot be cancelled, so the user must choose one.
        val dialog = LearnConfirmDialog({
            sendTestCommand(command)
        }, {
            callConfirmCommand(command)
        })
        dialog.isCancelable = false
        // Only shown while the fragment is added, which avoids showing it on a fragment manager
        // that is no longer attached.
        if (!isDestroyed() && !isDestroyed() && isAdded) {
            dialog.show(activity?.supportFragmentManager!!, "LearnConfirm")
        }
    }

    private fun sendTestCommand(command: String?) {
        if (mMode == MODE_OH) sendTestByOH()
        else sendTestByServer()
    }

    private fun sendTestByOH() {
        // The gateway uid comes from the device's gateway configuration map, and "" when it is
        // absent. The progress dialog follows the view model's isSendingTest.
        val uid =
            AppUtils.getValueFromKey(mTvDevice?.configurationGatewayHashMap, "uid") ?: ""
        mLearnOhViewModel?.sendTestCommand(context, uid)
    }

    private fun sendTestByServer(){
        showProcessDialog(false, true)
        // Uses the first entry of the device's ircommand channel list, or "" when there is none.
        val command =
            mTvDevice?.itemChannelLinkClass?.ircommand?.getOrNull(0)
                ?: ""
        mTvService?.doSendCommandLearnIr(activity, command, "irtest", mTvDevice, object : ICommandListener {
            override fun onSendFailed() {
                showError(getString(R.string.send_command_error))
            }

            // A successful test only closes the dialog. The learned state changes only on
            // confirmation.
            override fun onSendSuccess() {
                dismissProcessDialog()
            }
        })
    }

    private fun callConfirmCommand(command: String?) {
        if (mMode == MODE_OH) saveCommandOH(command)
        else saveCommandServer(command)
    }

    private fun saveCommandOH(command: String?) {
        // Same code set fields as the learn request, plus the command name and gateway uid. The
        // outcome arrives through the resultSave observer.
        val codeSetName = mTvLearnDevice?.ir_codeset ?: ""
        val typeCode = mTvLearnDevice?.type ?: ""
        val brandCode = mTvLearnDevice?.brandCode ?: ""
        val uid =
            AppUtils.getValueFromKey(mTvDevice?.configurationGatewayHashMap, "uid") ?: ""
        mLearnOhViewModel?.saveCommand(
            context,
            CodeSetData(
                command ?: "",
                typeCode,
                brandCode,
                codeSetName,
                uid
            )
        )
    }

    private fun saveCommandServer(command: String?) {
        // The dialog carries the same 30000 ms timeout and learn_error text as the other waits. It
        // stays open until the confirm message arrives or the wait times out.
        showProcessDialog(
            false,
            true,
            TIMEOUT_LEARN,
            getString(R.string.learn_error)
        )
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        val codeSetName = mTvLearnDevice?.ir_codeset ?: ""
        val typeCode = mTvLearnDevice?.type ?: ""
        val brandName = mTvLearnDevice?.brand ?: ""
        val brandCode = mTvLearnDevice?.brandCode ?: ""

        // Builds the save payload from the gateway hardwareId, the code set and brand fields and
        // the gateway password. A null result stops here with send_command_error.
        val data = mServiceLearn?.generateCommandLearnSw(
            AppUtils.getValueFromKey(mTvDevice.configurationGatewayHashMap, "hardwareId") ?: "",
            codeSetName,
            command,
            brandName,
            gatewayPw,
            typeCode,
            brandCode
        )
        if (data == null) {
            showError(getString(R.string.send_command_error))
            return
        }
        data.let {
            // The transaction code is stored before the request goes out, so a confirm message
            // that arrives quickly can still be matched.
            mTransCodeSave = it.transCode
            callApiConfirmLearn(it)
        }
    }

    /**
     * Called when a key is pressed. The learned flag stored on the view chooses the prompt: a
     * learned key warns that its function is already learned, and any other key, or a null view,
     * gets the guide dialog. Either prompt leads to doSendCommand.
     */
    public override fun generateCommand(v: View?, command: String?) {
        v?.let {
            if (it.isLearn!!) {
                val dialog = ChooseDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.function_learned, command ?: "")
                )
                dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        doSendCommand(command)
                    }

                    override fun onCancel() {}
                })
                if (!isDestroyed()) dialog.show(childFragmentManager, "learncmd")
            } else {
               showConfirmLearnBtn(command)
            }
        } ?: run {
            showConfirmLearnBtn(command)
        }
    }

    private fun sendCmdLearn(command: String?) {
        // Any exception from building or sending the learn request is only logged here.
        try {
            handleSendCommand(command)
        } catch (ex: Exception) {
            LogUtils.e("Device null in send command")
        }
    }

    private fun handleSendCommand(command: String?) {
        val codeSetName = mTvLearnDevice?.ir_codeset ?: ""
        val typeCode = mTvLearnDevice?.type ?: ""
        val brandName = mTvLearnDevice?.brand ?: ""
        val brandCode = mTvLearnDevice?.brandCode ?: ""
        // OH mode builds an IrDeviceTvData from the gateway uid and the code set fields. A null
        // result sends nothing.
        if (mMode == MODE_OH) {
            mServiceLearn?.let {
                it.generateCommandLearn(
                    mTvDevice?.configurationGatewayClass?.uid ?: "",
                    codeSetName,
                    command,
                    typeCode,
                    brandCode,
                    brandName
                )?.let { commandData ->
                    callApiLearn(commandData)
                }
            }
        } else {
            // Server mode sends the fixed "irconfig" action and does not pass the command. The
            // button is tracked by mPostCmd instead.
            callApiLearnServer()
        }
    }

    private fun callApiLearn(data: IrDeviceTvData) {
        val thing = ApiUtils.getThingService(serverOpenHabIp)
        val call = thing.sendCmdLearnOH(data)
        ApiCallListener.callApi(this.activity,
            call,
            "SendCmd",
            object : ApiResponseListener<Void> {
                // A successful HTTP reply counts as a capture, and data.functionName names the
                // button shown in the confirm dialog.
                override fun success(strApiName: String, response: Void?) {
                    handleSendCmdSuccess(data.functionName)
                }

                override fun error(strApiName: String, error: String?) {
                    showError(getString(R.string.send_command_error))
                }

                override fun failure(strApiName: String, message: String?) {
                    showError(getString(R.string.send_command_error))
                }
            }, "")
    }

    private fun callApiLearnServer() {
        val command =
            mTvDevice?.itemChannelLinkClass?.ircommand?.getOrNull(0)
                ?: ""
        // Completion is signalled by the config MQTT message, so onSendSuccess has nothing to do.
        mTvService?.doSendCommandLearnIr(activity, command, "irconfig", mTvDevice, object : ICommandListener {
            override fun onSendFailed() {
                showError(getString(R.string.send_command_error))
            }

            override fun onSendSuccess() {

            }

            override fun onResponseConfigIr(transCode: String?) {
                // With no transaction code, a later config message could never match, so the wait
                // ends at once with an error.
                if (transCode.isNullOrEmpty()) {
                    showError(getString(R.string.send_command_error))
                } else {
                    mTransCodeConfig = transCode
                }
            }
        })
    }

    private fun callApiConfirmLearn(data: IrDeviceTvDataServer) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val deviceService = ApiUtils.getDeviceService()
        val call = deviceService.sendCommandIr(token, data)
        // Only an unsuccessful reply shows an error here. A successful save still waits for the
        // confirm MQTT message before the key is marked.
        ApiCallListener.callApi(this.activity,
            call,
            "SendCmd",
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    if (response != null && response.isSuccess) {
                    } else {
                        showError(response?.message ?: "")
                    }
                }

                override fun error(strApiName: String, error: String?) {
                    showError(getString(R.string.send_command_error))
                }

                override fun failure(strApiName: String, message: String?) {
                    showError(getString(R.string.send_command_error))
                }

            }
        )
    }

    private fun showConfirmLearnBtn(command: String?) {
        // The dialog title is the command name, and the body is the guide text followed by the
        // confirm_learn_button text on a new line.
        val dialog = ChooseDialog.newInstance(
            command, getString(R.string.guide_button, command).plus(
                "\n" + getString(
                    R.string.confirm_learn_button
                )
            ), true
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                doSendCommand(command)
            }

            override fun onCancel() {}
        })
        if (!isDestroyed()) {
            // Shown on the fragment manager that holds this fragment, while the learned-key prompt
            // uses the child fragment manager.
            dialog.show(requireFragmentManager(), "confirm")
        }
    }

    private fun doSendCommand(command: String?) {
        try {
            // Set before sending, so that every later reply (the view model result or an MQTT
            // message) marks this command.
            mPostCmd = command
            showProcessDialog(
                false,
                true,
                TIMEOUT_LEARN,
                getString(R.string.learn_error)
            )
            sendCmdLearn(command)
        } catch (ex: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.retry_process)
            )
        }
    }

    private fun startTimeoutLearn() {
        // Clears every pending callback on mHandler, then closes the dialog after TIMEOUT_LEARN,
        // which is 30000 ms.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler?.postDelayed({
            // dismiss loading
            dismissProcessDialog()
        }, TIMEOUT_LEARN)
    }

    private fun updateStateLearn(command: String) {
        // Navigation and side keys are marked on this fragment. Power, channel and volume keys are
        // marked on the main page. EXIT and any other string, such as a digit, go to the number
        // page.
        when (command) {
            TelevisionService.IrTvCommand.ENTER.command -> {
                // The OK button has no separate icon, so the learned flag and the learned
                // background are set on it directly.
                mOkBtn?.setLearn(true)
                mOkBtn?.background = resources.getDrawable(R.drawable.tv_btn_ok)
            }
            TelevisionService.IrTvCommand.POWER.command -> mMainFragment?.setPowerState(true)
            TelevisionService.IrTvCommand.MENU.command -> setMenuState(true)
            TelevisionService.IrTvCommand.UP.command -> setUpState(true)
            TelevisionService.IrTvCommand.RIGHT.command -> setRightState(true)
            TelevisionService.IrTvCommand.LEFT.command -> setLeftState(true)
            TelevisionService.IrTvCommand.DOWN.command -> setDownState(true)
            TelevisionService.IrTvCommand.CHANNEL_DOWN.command -> mMainFragment?.setChannelDownState(
                true
            )
            TelevisionService.IrTvCommand.CHANNEL_UP.command -> mMainFragment?.setChannelUpState(
                true
            )
            TelevisionService.IrTvCommand.VOLUME_DOWN.command -> mMainFragment?.setVolumeDownState(
                true
            )
            TelevisionService.IrTvCommand.VOLUME_UP.command -> mMainFragment?.setVolumeUpState(true)
            TelevisionService.IrTvCommand.RETURN.command -> setBackState(true)
            TelevisionService.IrTvCommand.HOME.command -> setHomeState(true)
            TelevisionService.IrTvCommand.MUTE.command -> setMuteState(true)
            TelevisionService.IrTvCommand.INPUT.command -> setInputState(true)
            TelevisionService.IrTvCommand.TV.command -> setTvState(true)
            TelevisionService.IrTvCommand.EXIT.command -> mNumberFragment?.setLearnState(
                command,
                true
            )
            else -> mNumberFragment?.setLearnState(command, true)
        }
    }

    /**
     * Learned buttons get a colorPrimary tint and unlearned ones text_unselected. The learned flag
     * is also stored on the button, which generateCommand reads. Both are looked up in mView, which
     * initTvLayout sets while the view is still being created.
     */
    private fun setMuteState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_mute)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_mute)?.setLearn(isOn)
    }

    private fun setMenuState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_menu)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_menu)?.setLearn(isOn)
    }

    private fun setBackState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_back)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        // The back key's button id is btn_tv_back, which differs from the img_back naming the
        // other helpers follow.
        mView?.findViewById<ImageView>(R.id.btn_tv_back)?.setLearn(isOn)
    }

    private fun setHomeState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_home)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_home)?.setLearn(isOn)
    }

    private fun setInputState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_input)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_input)?.setLearn(isOn)
    }

    private fun setTvState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_tv)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_tv)?.setLearn(isOn)
    }

    private fun setUpState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_up)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_up)?.setLearn(isOn)
    }

    private fun setDownState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_down)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_down)?.setLearn(isOn)
    }

    private fun setLeftState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_left)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_left)?.setLearn(isOn)
    }

    private fun setRightState(isOn: Boolean) {
        val imgView = mView?.findViewById<ImageView>(R.id.img_right)
        if (imgView != null) imgView.setColorFilter(
            if (isOn) resources.getColor(R.color.colorPrimary) else resources.getColor(
                R.color.text_unselected
            ), PorterDuff.Mode.SRC_ATOP
        )
        mView?.findViewById<ImageView>(R.id.btn_right)?.setLearn(isOn)
    }

    override fun doSendCmdSw(channelName: String?, command: String?) {
    }

    override fun setupAction(v: View?) {

    }

    override fun setTopic(topic: MutableList<String>) {
        // If the response service exists, its list of subscribed topics is replaced first. A
        // NullPointerException during this is only logged.
        try {
            if (mMqttResponseService != null) {
                mMqttResponseService?.setupListSubscribedTopic(topic)
            }
            // Runs in both modes, since initDevice also calls it with the persistence topic.
            startMQTT(*topic.toTypedArray())
        } catch (ex: NullPointerException) {
            LogUtils.e(ex.message)
        }
    }

    private fun startMQTT(vararg topics: String) {
        if (isDestroyed()) return
        // The first call connects and subscribes in one step. Later calls only subscribe, once a
        // receiver callback has reported the connection.
        if (!isMqttLearnConnected) {
            startConnectMQTTSw("mqtt-broker.example", *topics)
        } else {
            subscribeTopicSw(*topics)
        }
    }

    // Handles the learn confirmation and IR config replies arriving over MQTT
    private val receiver = object : MQTTServiceReceiverSw() {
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
            exception: java.lang.Exception,
        ) {
            LogUtils.d("Can't subscribe to Learn" + topic + ": " + exception.message)
        }

        override fun onPublishSuccessful(context: Context, requestId: String, topic: String) {
            LogUtils.d("Successfully published on topic Learn: $topic")
        }

        override fun onMessageArrived(context: Context, topic: String, payload: ByteArray) {
            // OH mode ignores every MQTT message, because its steps finish over HTTP.
            if(mMode == MODE_OH) return
            val message = String(payload)
            LogUtils.d("New message on Learn $topic: $message")
            // Messages are dropped while the inherited mMqttResponseService is null.
            if (mMqttResponseService == null) return
            if (!TextUtils.isEmpty(topic)) {
                if (topic == mTopicConfirm) {
                    try {
                        val conf = mGson.fromJson(message, MqttMsgLearn::class.java) ?: return
                        if(mTransCodeSave.isEmpty()) return
                        // Success needs code 1 and the stored transaction code. For example, with
                        // "T1" stored, a message carrying "T1" and code 1 completes the save. Any
                        // other message on this topic shows learn_error, but only while the
                        // progress dialog is visible.
                        if (conf.code == 1 && mTransCodeSave == conf.trans_code) {
                            mTransCodeSave = ""
                            handleComfirmSuccess(mPostCmd)
                        } else {
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                showError(getString(R.string.learn_error))
                            }
                        }
                    } catch (e: JsonSyntaxException) {
                        LogUtils.e(e.message)
                    }
                } else if (topic == mTopicConfig) {
                    val info = try {
                        mGson.fromJson(message, MqttMsgInfo::class.java)
                    } catch (e: JsonSyntaxException) {
                        LogUtils.e(e.message)
                        return
                    }
                    info?.let {
                        // The status is lowercased before the comparison, so "SUCCESS" and
                        // "success" both match.
                        val status = AppUtils.getValueFromKey(info.valuesHash, "status")?.toLowerCase() ?: ""
                        val transCode = info.trans_code ?: ""
                        if(mTransCodeConfig.isEmpty()) return
                        // A capture counts only when the message carries the pending "irconfig"
                        // transaction code and a success status. The code is then cleared so that
                        // the same capture cannot complete twice.
                        if(transCode.isNotEmpty() && transCode == mTransCodeConfig && status == "success"){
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
            LogUtils.d("Connected Smart!")
            // Marks the connection as open, so later setTopic calls only subscribe.
            isMqttLearnConnected = true
        }

        override fun onException(
            context: Context,
            requestId: String,
            exception: java.lang.Exception
        ) {
            LogUtils.e("Learn: " + requestId + ":" + exception.cause)
            // Any reported exception marks the connection closed, so the next startMQTT connects
            // again.
            isMqttLearnConnected = false
        }

        override fun onConnectionStatus(context: Context, status: Boolean) {
            LogUtils.d("ConnectionStatus Learn:" + status)
            isMqttLearnConnected = status
        }
    }

    private fun startConnectMQTTSw(server: String?, vararg subsTopic: String) {
        // An empty server name returns without connecting.
        if (TextUtils.isEmpty(server)) return
        val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // Use the local OpenHAB broker when it is reachable, otherwise the given server
        val isOhOfficial = !ip.isNullOrEmpty() && OpenhabConnectService.getInstance().isConnectOpen
        val newUrl = "ssl://" + (if (!isOhOfficial) server else ip) + (if (isOhOfficial) ":8883" else ":32123")
        // Account credentials apply to the remote broker. For the local one they are replaced
        // below with the stored OpenHAB user and password.
        val acc = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
        var user = acc?.mqttU ?: ""
        var password = acc?.mqttP ?: ""
        if (isOhOfficial) {
            user = AppTokenManager.getInstance().getOpenHabUser(context)
        }
        if (isOhOfficial) {
            password = AppTokenManager.getInstance().getOpenHabPw(context)
        }
        LogUtils.i("startConnectMQTTSw Acc server mqtt: $user")
        // Each connect uses a new random client id.
        val clientId = UUID.randomUUID().toString()
        LogUtils.d("MQTT: $newUrl, ClientId: $clientId, topic: $subsTopic")
        // Checked after the URL and credentials are built, so a fragment that detached meanwhile
        // does not start a connection.
        if (!isAdded || isDetached || isDestroyed()) return
        MQTTServiceCommandSw.connectAndSubscribe(
            activity,
            newUrl,
            clientId,
            user,
            password,
            0,
            true,
            isOhOfficial,
            *subsTopic
        )
    }

    private fun subscribeTopicSw(vararg subsTopic: String?) {
        // Does nothing until the receiver has reported a connection. startMQTT connects instead in
        // that case.
        if (!isMqttLearnConnected || !isAdded || isDetached || isDestroyed()) return
        MQTTServiceCommandSw.subscribe(
            context,
            true, *subsTopic
        )
    }

    companion object {
        /**
         * Argument keys read in onCreate. The mode values are passed through newInstance.
         */
        private const val MODE = "mode"
        private const val MODE_LEARN = "mode_learn"
        const val MODE_OH = 1
        const val MODE_SERVER = 2
        const val MODE_NEW_LEARN = 3
        const val MODE_EDIT_LEARN = 4
        /**
         * 30000 ms, or 30 seconds, the timeout given to each learn and save progress dialog and to
         * startTimeoutLearn.
         */
        private const val TIMEOUT_LEARN = 30000L
        private const val TOPIC_CONFIRM = "VinIOT/user/%s/data"
        private const val TOPIC_LEARN_CONFIG = "VinIOT/VSMART/SMH/%s/irlearn"
        fun newInstance(
            control: DeviceEntity,
            tv: DeviceIrInfo,
            mode: Int = MODE_OH,
            modeLearn: Int = MODE_NEW_LEARN
        ): TvLearnFragment {
            val fragment = TvLearnFragment()
            val args = Bundle()
            // The control device goes under "device_data" and the learn target under
            // "device_learn", which onViewCreated reads.
            args.putSerializable("device_data", control)
            args.putInt(MODE, mode)
            args.putInt(MODE_LEARN, modeLearn)
            args.putParcelable("device_learn", tv)
            fragment.arguments = args
            return fragment
        }
    }

}
