/*
 * Finishes adding a Zigbee device that the openHAB backend has discovered. It shows the device's
 * label with a type name, checks the name the user typed, runs a trust check through
 * DeviceTrustService, then approves the thing over the openHAB REST API. On success it shows a
 * dialog whose OK button calls the subclass's directToDevice. On view creation it subscribes to
 * the persistence MQTT topic. Messages for this device's Zigbee MAC update mPreStatus and
 * deviceOnline, and the countdown started by waitingConfig polls deviceOnline once a second. It
 * shows success as soon as the device is online, or a failure alert and a thing deletion when time
 * runs out.
 */
package com.galrelia.smarthome.ui.device.add

import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.adddevice.DeviceTrustService.DeviceZigbeeCode
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.SmartPlugType
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Subclasses supply only directToDevice, the navigation that runs after the user confirms the
 * success dialog.
 */
abstract class BaseAddZigbeeFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * Arguments key for the ZigbeeDevice parcelable that onViewCreated reads and then passes
         * to setupName with a non-null assertion.
         */
        const val DEVICE_DATA = "device_data"

        /**
         * Total countdown for waitingConfig: 20 * 1000 = 20000 ms, ticking every 1000 ms, so
         * roughly twenty onTick checks come before onFinish.
         */
        private const val TIMEOUT_ONLINE = 20 * 1000L
    }

    private var mDevice: ZigbeeDevice? = null
    /**
     * The device's Zigbee MAC address, matched as a substring of incoming MQTT thing tokens to
     * pick out messages about this device.
     */
    private var mZigbeeMac: String = ""
    /**
     * Set to true only by onDeviceOtherDisplayValue and read by the countdown callbacks in
     * waitingConfig.
     */
    private var deviceOnline = false
    private var mTimer: CountDownTimer? = null
    /**
     * Last status seen for this device; once it becomes "OFFLINE" or "UNKNOWN" it is no longer
     * overwritten by later messages.
     */
    private var mPreStatus = ""


    /**
     * Scoped to the activity, so the result cleared in onViewCreated is the same instance other
     * fragments of that activity see.
     */
    private val mQrVm: QrCodeResultViewModel by lazy {
        ViewModelProvider(requireActivity()).get(QrCodeResultViewModel::class.java)
    }
    /**
     * Created on first use; only deleteThing uses it.
     */
    private val mAddDeviceOpenhabService: AddDeviceOpenhabService by lazy {
        AddDeviceOpenhabImpl(
            requireContext()
        )
    }

    private val mTrustService: DeviceTrustService by lazy {
        DeviceTrustService(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParamForMQTT()
        // Sets up the progress dialog with the "processing" text; showProcessDialog and
        // dismissProcessDialog later show and hide it.
        initProgressDialog(getString(R.string.processing), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_gateway, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_device_title))

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.setSafeOnClickListener {
            attemptAddDevice()
        }

        requireView().findViewById<SearchEditText>(R.id.device_serial)?.onRightDrawableClicked {
            it.text?.clear()
        }

        // Limits the device name field to the length set in the area_max_length integer resource.
        requireView().findViewById<SearchEditText>(R.id.device_serial)
            ?.setMaxLength(resources.getInteger(R.integer.area_max_length))
        // Runs here rather than in onCreate because setupName writes into views that must already
        // be inflated.
        arguments?.let {
            mDevice = it.getParcelable(DEVICE_DATA)
            mZigbeeMac = mDevice?.properties?.zigbee_macaddress ?: ""

            setupName(mDevice!!)
        }

        // Clears any QR scan result left in the shared ViewModel.
        mQrVm?.result?.value = null
        initTopic()
    }

    /**
     * Builds the device type label; the first matching branch wins. thingTypeUID substring checks
     * run before modelId equality checks, so a plug thing type is labelled "smart plug" whatever
     * its modelId is. For example, a thingTypeUID containing the XiaomiSmoke type gives "<label>
     * <smoke sensor text>". With no match labelName is empty, and the name shows as the label
     * followed by a trailing space.
     */
    private fun setupName(device: ZigbeeDevice) {
        val properties = device.properties
        val modelId = properties?.modelId
        var labelName = when {
            device.thingTypeUID.contains(ThingType.XiaomiPlug.type) ||
                    device.thingTypeUID.contains(ThingType.SmartPlug.type) -> {
                getString(R.string.smart_plug)
            }

            device.thingTypeUID.contains(ThingType.XiaomiSmoke.type) -> {
                getString(R.string.smoke_sensor)
            }

            device.thingTypeUID.contains(ThingType.XiaomiWaterLeak.type) -> {
                getString(R.string.water_leak_sensor)
            }

            device.thingTypeUID.contains(ThingType.ValveWaterGeekLink.type) -> {
                getString(R.string.valve_water)
            }

            device.thingTypeUID.contains(ThingType.XiaomiLock.type) -> {
                getString(R.string.smart_lock)
            }

            device.thingTypeUID.contains(ThingType.XiaomiGeneric1.type) ||
                    device.thingTypeUID.contains(ThingType.XiaomiGeneric2.type) ||
                    device.thingTypeUID.contains(ThingType.XiaomiGeneric3.type) ||
                    device.thingTypeUID.contains(ThingType.XiaomiGeneric4.type) -> {
                getString(R.string.xiaomi_device)
            }

            modelId == SwitchType.XIAOMI_EVN.type ||
                    modelId == SwitchType.VINSMART_EVN.type ||
                    modelId == SwitchType.VINSMART_EVN_V2.type -> {
                getString(R.string.environment)
            }

            modelId == SwitchType.VINSMART_SW1.type ||
                    modelId == SwitchType.VINSMART_SW2.type ||
                    modelId == SwitchType.VINSMART_SW2WIRE.type ||
                    modelId == SwitchType.VINSMART_SW3.type ||
                    modelId == SwitchType.VINSMART_SW4.type -> {
                getString(R.string.switch_label)
            }
            //Vinsmart scene
            modelId == SwitchType.VIN_2SWITCH_SCENE.type ||
                    modelId == SwitchType.VIN_4SWITCH_SCENE.type -> {
                getString(R.string.switch_scene_label)
            }

            modelId == SwitchType.VINSMART_CUR1.type ||
                    modelId == SwitchType.VINSMART_CUR1_NEW.type ||
                    modelId == SwitchType.VINSMART_CUR2.type ||
                    modelId == SwitchType.VINSMART_CUR2_NEW.type -> {
                getString(R.string.curtain)
            }
            // Curtain switch
            modelId == SwitchType.VINSMART_CUR1_SWITCH.type ||
                    modelId == SwitchType.VINSMART_CUR2_SWITCH.type ||
                    modelId == SwitchType.VINSMART_CUR2_SWITCH_NEW.type -> {
                getString(R.string.curtain_switch_label)
            }

            modelId == SwitchType.XIAOMI_OPCL.type ||
                    modelId == SwitchType.VINSMART_DOOR.type -> {
                getString(R.string.door)
            }

            modelId == SwitchType.VINSMART_SIRENT.type -> {
                getString(R.string.sirent_label)
            }

            modelId == SmartPlugType.VSMART_PLUG.type -> {
                getString(R.string.smart_plug)
            }

            modelId == SwitchType.VINSMART_DIMMER.type -> {
                getString(R.string.dimmer)
            }

            modelId == SwitchType.VINSMART_RGB.type || modelId == SwitchType.VINSMART_RGB.type -> {
                getString(R.string.rgb_controller)
            }

            else -> ""
        }

        requireView().findViewById<TextView>(R.id.device_name)?.text =
            device.label + " " + labelName
        requireView().findViewById<TextView>(R.id.device_label)?.text =
            getString(R.string.device_name)
    }

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
        }
    }

    private fun attemptAddDevice() {
        // Missing view or text becomes an empty string, which then fails the blank check below.
        val name = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.toString()?.trim()?: ""
        var focusView: View? = null
        // Validate the entered device name
        var cancel = false
        var msg = ""
        // Checks run in order: blank name first, then the name regex. Either failure shows its
        // message and moves focus to the name field instead of calling the server.
        if (TextUtils.isEmpty(name)) {
            msg =
                getString(R.string.field_cannot_blank, getString(R.string.device_name))
            focusView = requireView().findViewById(R.id.device_serial)
            cancel = true
        } else if (!VerifyUtils.isMatchingNameRegex(name)){
            msg = getString(R.string.string_not_allow_contain_special_character)
            focusView = requireView().findViewById(R.id.device_serial)
            cancel = true
        }
        if (cancel) {
            showError(msg)
            focusView?.requestFocus()
        } else {
            // The progress dialog stays up during the trust check; onDoneCheckDevice dismisses it
            // before anything else.
            showProcessDialog()
            mTrustService?.checkDevice("", mDevice?.properties?.zigbee_macaddress ?: "") {
                onDoneCheckDevice(it)
            }
        }
    }

    /**
     * Sends approveDevice for this thing's UID and the chosen name to the server at
     * serverOpenHabIp. HTTP errors arrive as strings and are sorted by substring, checked in
     * order. An error containing "302" or "400" gets the 302 message, one containing "417" gets
     * the 400-error message, and any other text gets the generic retry message.
     */
    private fun doAddDevice(deviceName: String) {
        showProcessDialog()
        val uid = mDevice?.thingUID
        var api = ApiUtils.getThingService(serverOpenHabIp)
        val call = api.approveDevice(uid, deviceName)
        ApiCallListener.callApi(
            activity,
            call,
            "ApproveDevice",
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String?, response: Void?) {
                    showDelaySuccess()
                }

                override fun error(strApiName: String?, error: String?) {
                    if (!isAdded) return
                    when {
                        error?.contains("302") == true || error?. contains("400") == true -> {
                            handleError(getString(R.string.add_device_302_error))
                        }
                        error?.contains("417") == true -> {
                            handleError(getString(R.string.add_device_400_error))
                        }
                        error?.contains("400") == true -> {

                        }
                        else -> handleError(getString(R.string.retry_process))
                    }
                }

                // Transport failures show the raw message; a null message becomes an empty string.
                override fun failure(strApiName: String?, message: String?) {
                    handleError(message ?: "")
                }
            })
    }

    /**
     * launchWhenCreated holds the block until the fragment's lifecycle is at least CREATED. The
     * block waits 100 ms, then dismisses the progress dialog and shows the success dialog on the
     * main thread.
     */
    private fun showDelaySuccess() =  lifecycleScope.launchWhenCreated {
            delay(100)
            withContext(Dispatchers.Main) {
                dismissProcessDialog()
                showDialogConfirm()
            }
        }


    protected abstract fun directToDevice()


    internal fun showDialogConfirm() {
        val dialogFragment = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.add_device_success),
            getString(R.string.ok)
        )
        dialogFragment.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                directToDevice()
            }
        })
        // Non-cancelable, so the OK button that leads to directToDevice is the only way to close
        // the dialog.
        dialogFragment.isCancelable = false
        activity?.supportFragmentManager?.let {
            dialogFragment.show(it, "AddSuccess")
        }

    }

    /**
     * Skips UI work when the fragment is no longer attached, since the API callback can arrive
     * after the user has left.
     */
    private fun handleError(msg: String) {
        if (isDestroyed || isDetached || !isAdded) {
            return
        }
        dismissProcessDialog()
        showError(msg)

    }

    /**
     * Success approves at once. Unknown asks the user to confirm an untrusted device. Any other
     * code asks whether to add anyway. In the prompt cases, confirming also approves, using the
     * name read from the field at that moment.
     */
    private fun onDoneCheckDevice(code: DeviceZigbeeCode) {
        dismissProcessDialog()
        when (code) {
            DeviceZigbeeCode.Success -> {
                val name = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.toString()?.trim()?: ""
                doAddDevice(name)
            }
            DeviceZigbeeCode.Unknown -> {
                if (!isAdded) {
                    return
                }
                showPopupConfirm(getString(R.string.device_untrusted))
            }
            else -> {
                if (!isAdded) {
                    return
                }
                showPopupConfirm(getString(R.string.add_anyway))
            }
        }
    }

    private fun showPopupConfirm(msg: String) {
        val d = ChooseDialog.newInstance(getString(R.string.notification), msg)
        d.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                val name = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.toString()?.trim()?: ""
                doAddDevice(name)
            }

            // Cancelling just closes the prompt; the progress dialog was already dismissed by
            // onDoneCheckDevice.
            override fun onCancel() {}
        })
        if (isDestroyed || isDetached || !isAdded || activity == null || d == null) {
            return
        }
        d.show(activity!!.supportFragmentManager, BaseAddZigbeeFragment::class.java.simpleName)
    }

    /**
     * Cancels any earlier timer first, so only one countdown polls deviceOnline at a time.
     */
    private fun waitingConfig() {
        mTimer?.cancel()
        mTimer = object : CountDownTimer(TIMEOUT_ONLINE, 1000) {
            // If the device is still not online after the full 20 s, the failure alert is shown
            // and the just-added thing is deleted on the server.
            override fun onFinish() {
                if (!deviceOnline) {
                    showErrorProcess(getString(R.string.config_device_fail),true)
                } else {
                    releaseTimer()
                    showDelaySuccess()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Stops the countdown on the first tick that sees the device online, so success is
                // shown once and onFinish does not run.
                if (deviceOnline) {
                    releaseTimer()
                    showDelaySuccess()
                }
            }
        }
        mTimer!!.start()
    }
    /**
     * Reacts only to messages whose thing token contains this device's MAC. A message with status
     * "OFFLINE" and a subStatus that is not empty, "GONE", "HANDLER_INITIALIZING_ERROR" or "NONE"
     * sets mPreStatus to "OFFLINE" and then deviceOnline to true in the same call. A message with
     * status "ONLINE" leaves deviceOnline unchanged.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info == null) {
            return
        }
        val thingToken = info.thing_token ?: ""
        if (thingToken.isEmpty()) {
            return
        }
        if (thingToken.contains(mZigbeeMac)) {
            if (mPreStatus != "OFFLINE" && mPreStatus != "UNKNOWN") {
                mPreStatus = AppUtils.getValueFromKey(info.valuesHash, "status") ?: ""
            }
            val statusDetail = AppUtils.getValueFromKey(info.valuesHash, "subStatus") ?: ""
            if (statusDetail.isNotEmpty() && statusDetail != "GONE" &&
                statusDetail != "HANDLER_INITIALIZING_ERROR" && statusDetail != "NONE"
            ) {
                if (mPreStatus == "OFFLINE" || mPreStatus == "UNKNOWN") {
                    deviceOnline = true
                    return
                }
            }
        }

    }

    private fun showErrorProcess(msg: String = "", hasDelete: Boolean = false) {
        // Deletion is requested before the alert, so a failed configuration does not leave the
        // approved thing on the server.
        if (hasDelete) {
            deleteThing(mDevice?.thingUID?: "")
        }
        dismissProcessDialog()
        // The alert is posted through runOnUiThread and falls back to the retry text when no
        // message is given.
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                if (msg.isNotEmpty()) msg else getString(R.string.retry_process)
            )
        }
    }

    private fun deleteThing(uid: String) {
        // Points the service at the openHAB address before the delete call, which is passed no
        // callback.
        mAddDeviceOpenhabService?.setOpenHabIp()
        mAddDeviceOpenhabService?.deleteThingWithUid(uid, null)
    }
    private fun releaseTimer() {
        mTimer?.cancel()
    }

    private fun initTopic() {
        setTopic(PersistenceService.getPersistenceTopic())
    }

    /**
     * Registers the topics with the MQTT response service before connecting or subscribing, so
     * messages on them can be routed back to this fragment.
     */
    private  fun setTopic(vararg topic: String) {
        mMqttResponseService?.setupListSubscribedTopic(topic.toMutableList())
        startMQTT(*topic)
    }
    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) {
            // Reads the openHAB address from shared preferences under "openhab_ip", with an empty
            // default.
            val ip = PreferencesUtiles.getSpString(
                context,
                "openhab_ip", ""
            )
            // Opens a new MQTT connection with these topics only if the dashboard's connection is
            // not up; otherwise it subscribes on the existing one.
            if (!DashboardActivity.isMqttDashBoardConnected) {
                startConnectMQTT(ip, false, *topics)
            } else subscribeTopic(*topics)
        }
    }
}
