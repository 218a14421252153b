/*
 * Registers a device found by its MAC address under a name the user types. The name is checked,
 * the device's trust is checked, and the device is then added or updated through the add-device
 * service. Add and update report through the same listener shape. After a success, most types
 * subscribe to an MQTT telemetry topic built from the MAC while a 60-second timer polls the host
 * activity's online flag. isDeviceExist picks add or update on the next attempt, and isTrustDevice
 * decides whether that online wait happens at all. A confirm dialog created in onViewCreated ends
 * the flow with RESULT_OK.
 */
package com.galrelia.smarthome.ui.device.addble

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabListener
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.thing.openhab.ConfigStdRequest
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.quavidex.mqttservice.MQTTService

class AddDeviceBLEFragment : BaseFragment() {

    /**
     * Polls the device's online state after a successful add. It is cancelled before each new
     * wait, when the device comes online, and in onDestroy.
     */
    private var mTimer: CountDownTimer? = null
    /**
     * Starts true and is set again by each trust check. When it is false, waitingConfig skips the
     * online wait and reports success at once.
     */
    private var isTrustDevice = true
    /**
     * Set to true by both success callbacks, in the add path and in the update path.
     */
    private var isAddDeviceSuccess = false

    override fun getName(): String =
        AddDeviceBLEFragment::class.java.simpleName

    /**
     * Built on first use, which is the first tap on the scan button. It receives the activity that
     * holds the fragment at that moment.
     */
    private val mTrustService by lazy { DeviceTrustService(this.activity) }
    private var mAddDeviceOpenhabService: AddDeviceOpenhabService? = null
    /**
     * When true, the next addOpenHab call updates the stored thing instead of adding a new one.
     * onDeviceExist sets it. A success or showErrorProcess clears it.
     */
    private var isDeviceExist = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing))
        // Created here rather than lazily so that addOpenHab and deleteThing can reach it through
        // the nullable field.
        mAddDeviceOpenhabService = AddDeviceOpenhabImpl(requireContext())
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_sensor_v3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // The back button finishes the activity without setting a result, unlike directToDevice.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener { this.activity?.finish() }
        setTitle(view, getString(R.string.add_device_title))
        this.requireView().findViewById<SearchEditText>(R.id.name_device)?.onRightDrawableClicked {
            it.text.clear()
        }

        // The name length is capped by an integer resource, so the limit can change without
        // touching this code.
        requireView().findViewById<SearchEditText>(R.id.name_device)?.setMaxLength(resources.getInteger(R.integer.area_max_length))

        // This must run before any add attempt, because the success paths show mConfirmDialog and
        // a lateinit field read before it is set throws.
        initDialogConfirm()
        // The arguments come from newInstance. Each read has a default: an empty MAC, the
        // SensorEnvironment type name and the Version2 BLE version.
        mMac = arguments?.getString(DEVICE_MAC, "") ?: ""
        mType = arguments?.getString(SENSOR_TYPE, ThingType.SensorEnvironment.name) ?: ThingType.SensorEnvironment.name
        LogUtils.e("DEVICE TYPE IS $mType")
        mBleVersion = arguments?.getString(BLE_VERSION, DeviceUtils.BleVersion.Version2.version) ?: DeviceUtils.BleVersion.Version2.version
        // A tap validates the name and starts the trust check. setSafeOnClickListener is the
        // wrapper used here in place of a plain listener.
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.setSafeOnClickListener {
            attemptAddDevice()
        }
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(info)
        LogUtils.e("onDeviceOtherDisplayValue: ${Gson().toJson(info)}")
    }

    /**
     * Rejects a name that is blank after trimming or that fails the name regex, and shows an error
     * for each case. Otherwise it opens the progress dialog with a 60000 ms value and hands the
     * trust result to onDoneCheckDevice.
     */
    private fun attemptAddDevice() {
        val name = this.requireView().findViewById<SearchEditText>(R.id.name_device)?.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) {
            showError(getString(R.string.field_cannot_blank, getString(R.string.device_name)))
            return
        }

        if (!VerifyUtils.isMatchingNameRegex(name)) {
            showError(getString(R.string.device_name_not_allow_contain_special_character))
            return
        }

        val msg = resources.getString(R.string.add_device_timeout)

        showProcessDialog(false,true, 60000L, msg)

        mTrustService?.checkDevice(mac = mMac) { result ->
            onDoneCheckDevice(result)
        }
    }

    override fun getDarkMode() = isNightMode

    private lateinit var mConfirmDialog: AcceptDialog

    /**
     * Builds the success dialog once. It cannot be cancelled, so the only way out is its confirm
     * button, which leads to directToDevice.
     */
    private fun initDialogConfirm() {
        mConfirmDialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.add_device_success),
            getString(R.string.ok)
        )
        mConfirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                directToDevice()
            }
        })
        mConfirmDialog.isCancelable = false
    }

    /**
     * Setting RESULT_OK before finish lets the calling screen tell a completed add from a back
     * press.
     */
    private fun directToDevice() {
        this.activity?.setResult(Activity.RESULT_OK)
        this.activity?.finish()
    }

    /**
     * Reopens the progress dialog, because onDoneCheckDevice dismissed it, then sets the IP and
     * the thing type on the service. ThingType.valueOf(mType) throws if mType is not an exact enum
     * constant name. The first attempt calls addThingToOpenHab. After an exists reply, the next
     * call sends updateThingToOpenHab with the service's stored thing info.
     */
    fun addOpenHab(mac: String, deviceName: String) {
        val msg = resources.getString(R.string.add_device_timeout)
        showProcessDialog(false, true, 60000L, msg)
        mAddDeviceOpenhabService?.setOpenHabIp()
        mAddDeviceOpenhabService?.setThingType(ThingType.valueOf(mType))
        val thingMsg = generateConfig()
        if (!isDeviceExist) {
            mAddDeviceOpenhabService?.addThingToOpenHab(
                thingMsg,
                mac,
                deviceName,
                object : AddDeviceOpenhabListener {
                    override fun onDeviceAddOpenHabSuccess() {
                        isAddDeviceSuccess = true
                        isDeviceExist = false
                        // The types listed in isDeviceNotCheckStatus skip the MQTT subscription
                        // and the timer, and show the success dialog straight away. All other
                        // types wait for the device to report online.
                        if (!isDeviceNotCheckStatus(mType)) {
                            checkMqttConnectLocal()
                            waitingConfig()
                        } else {
                            resetProcess()
                            mConfirmDialog.show(
                                activity?.supportFragmentManager!!,
                                "ChooseDialog"
                            )
                        }
                    }

                    override fun onDeviceAddOpenHabFailed() {
                        dismissProcessDialog()
                        showErrorProcess()
                    }

                    override fun onDeviceExist() {
                        dismissProcessDialog()
                        isDeviceExist = true
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.notification),
                            getString(R.string.add_device_302_error)
                        )
                    }

                    override fun onDeviceCannotEditable() {
                        dismissProcessDialog()
                        showErrorProcess()
                    }

                    override fun onDeviceBindFail(errorCode: String) {
                        // The error code is matched as text. Only codes containing "400" or "417"
                        // show this alert and dismiss the progress dialog here.
                        if (errorCode.contains("400") || errorCode.contains("417")) {
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.add_device_400_error)
                            )
                            dismissProcessDialog()
                        }
                    }

                    override fun onDeviceDeleteSuccess() {
                        resetProcess()
                    }

                    override fun onDeviceDeleteFail() {
                        resetProcess()
                    }
                },
            )
        } else {
            mAddDeviceOpenhabService?.updateThingToOpenHab(
                mAddDeviceOpenhabService?.getThingInfo(),
                object : AddDeviceOpenhabListener {
                    override fun onDeviceAddOpenHabSuccess() {
                        isAddDeviceSuccess = true
                        isDeviceExist = false
                        if (!isDeviceNotCheckStatus(mType)) {
                            checkMqttConnectLocal()
                            waitingConfig()
                        } else {
                            resetProcess()
                            mConfirmDialog.show(
                                activity?.supportFragmentManager!!,
                                "ChooseDialog"
                            )
                        }
                    }

                    override fun onDeviceAddOpenHabFailed() {
                        dismissProcessDialog()
                        showErrorProcess()
                    }

                    override fun onDeviceExist() {
                        dismissProcessDialog()
                        isDeviceExist = true
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.notification),
                            getString(R.string.add_device_302_error)
                        )
                    }

                    override fun onDeviceCannotEditable() {
                        dismissProcessDialog()
                        showErrorProcess()
                    }

                    override fun onDeviceBindFail(errorCode: String) {
                        if (errorCode.contains("400") || errorCode.contains("417")) {
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.add_device_400_error)
                            )
                            dismissProcessDialog()
                        }
                    }

                    override fun onDeviceDeleteSuccess() {
                        resetProcess()
                    }

                    override fun onDeviceDeleteFail() {
                        resetProcess()
                    }
                }
            )
        }
    }

    /**
     * Một số loại thiết bị k cần check trạng thái kết nối về cloud khi thêm
     */
    private fun isDeviceNotCheckStatus(type: String): Boolean {
        // The check compares the enum name strings, so mType must hold the name and not some other
        // field of the type.
        return type == ThingType.AirPurifier.name ||
                type == ThingType.AirPurifier_BA400.name ||
                type == ThingType.AirPurifier_PO600.name ||
                type == ThingType.AirPurifier_PO800.name
    }

    /**
     * With a trusted device it polls once per second for up to 60000 ms. As soon as the host
     * reports the device online on a tick, success is shown. If the device is still not online
     * when the timer finishes, the error path also deletes the added thing. The host must be a
     * BleVersion3Activity or null, because the cast throws for any other activity.
     */
    private fun waitingConfig() {
        mTimer?.cancel()
        if (!isTrustDevice) {
            releaseTimer()
            showSuccess()
            return
        }
        mTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onFinish() {
                val connectBoardSuccess = (activity as BleVersion3Activity?)?.isDeviceOnline
                if (connectBoardSuccess == false || connectBoardSuccess == null) {
                    showErrorProcess(getString(R.string.config_device_fail), true)
                } else {
                    releaseTimer()
                    showSuccess()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                val connectBoardSuccess = (activity as BleVersion3Activity?)?.isDeviceOnline
                if (connectBoardSuccess == true) {
                    releaseTimer()
                    showSuccess()
                }
            }
        }
        mTimer?.start()
    }

    private fun showSuccess() {
        resetProcess()
            // A tick and onFinish can both end up here, and the success paths in addOpenHab also
            // show this dialog. The isVisible check keeps a second show from stacking on the
            // first.
            if (mConfirmDialog.isVisible) return
            mConfirmDialog.show(activity?.supportFragmentManager!!, "ChooseDialog")
    }

    private fun releaseTimer() {
        mTimer?.cancel()
    }

    /**
     * Builds the config sent with a new thing. The MAC fills both the pan ID and the sensor name,
     * and the result is passed to addThingToOpenHab as an untyped object.
     */
    private fun generateConfig(): Any {
        val mainPanID: String
        val sensorName: String
        if (mType == ThingType.SensorEnvironment.type) {
            mainPanID = mMac
            sensorName = mMac
        } else {
            mainPanID = mMac
            sensorName = mMac
        }
        return ConfigStdRequest(
            mainPanID,
            sensorName
        )
    }

    /**
     * An empty msg falls back to the retry_process text. Only the timer's timeout passes hasDelete
     * as true, so that path removes the thing by MAC before the alert. The alert runs on the UI
     * thread because callbacks may arrive on other threads.
     */
    private fun showErrorProcess(msg: String = "", hasDelete: Boolean = false) {
        isDeviceExist = false
        if (hasDelete) {
            deleteThing(mMac)
        }
        dismissProcessDialog()
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                if (msg.isEmpty()) getString(R.string.retry_process) else msg
            )
        }
    }

    private fun deleteThing(mac: String) {
        mAddDeviceOpenhabService?.deleteThing(mac, null)
    }

    /**
     * Public entry point that removes the thing registered for the current mMac, with no listener
     * attached.
     */
    fun deleteThingWhenConfigFail() {
        deleteThing(mMac)
    }

    private fun resetProcess() {
        dismissProcessDialog()
    }

    private var mType: String = ""
    private var mBleVersion: String = DeviceUtils.BleVersion.Version2.version
    private var mMac: String = ""

    /**
     * Dismisses the check's progress dialog first. A Success result adds the device at once as
     * trusted. An Unknown result or any other code marks it untrusted and asks the user with a
     * different message in each case. Confirming that prompt still adds the device, but skips the
     * online wait.
     */
    private fun onDoneCheckDevice(code: DeviceTrustService.DeviceZigbeeCode) {
        dismissProcessDialog()
        when (code) {
            DeviceTrustService.DeviceZigbeeCode.Success -> {
                isTrustDevice = true
                val mac = mMac
                val nameDevice = requireView().findViewById<SearchEditText>(R.id.name_device)?.text?.toString() ?: ""
                addOpenHab(mac,nameDevice)
            }

            DeviceTrustService.DeviceZigbeeCode.Unknown -> {
                isTrustDevice = false
                val msg = getString(R.string.device_untrusted)
                showPopupConfirm(msg)
            }

            else -> {
                isTrustDevice = false
                val msg = getString(R.string.check_trust_not_successed_add_device)
                showPopupConfirm(msg)
            }
        }
    }

    private fun showPopupConfirm(
        msg: String
    ) {
        val popup = ChooseDialog.newInstance(
            getString(R.string.notification),
            msg
        )

        popup.setOnConfirmListener(object :
            ChooseDialog.OnConfirmListener {

            // Cancelling leaves the screen as it is, so the user can tap scan again.
            override fun onCancel() {
            }

            override fun onConfirmed() {
                val mac = mMac
                val nameDevice = requireView().findViewById<SearchEditText>(R.id.name_device)?.text?.toString() ?: ""
                addOpenHab(mac,nameDevice)
            }
        })

        popup?.show(
            activity?.supportFragmentManager!!,
            AddDeviceBLEFragment::class.java.simpleName
        )
    }

    /**
     * Runs on the IO dispatcher inside the view's lifecycle scope, so destroying the view cancels
     * it. viewLifecycleOwner throws if there is no view. The code subscribes to the topics, waits
     * one second, clears mSendRefreshSuccess and then requests all states.
     */
    private fun checkMqttConnectLocal() {
        viewLifecycleOwner.lifecycleScope.launch {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    val checkLocal = MQTTService.urlBrokerConnect.contains("mqtt-cloud.example")
                    initTopic()
                    delay(1000)
                    mSendRefreshSuccess = false
                    getAllState()
                }
            }
        }
    }

    fun initTopic() {
        // The MAC fills the %s slot of TOPIC_DEVICE. For example, a MAC of AABBCC gives
        // VSM/DMP/VSMART/SMH/AABBCC/telemetry, which is subscribed together with the persistence
        // topic.
        val topic = String.format(TOPIC_DEVICE, mMac)
        val persistentTopic = PersistenceService.getPersistenceTopic()
        LogUtils.i("Topic online device wifi: $topic, $persistentTopic")
        setTopic(topic, persistentTopic)
    }

    private fun setTopic(vararg topic: String) {
        // The topic list is handed to the response service before the connection starts, so the
        // same topics that are connected are also the ones registered as subscribed.
        mMqttResponseService?.setupListSubscribedTopic(topic.toMutableList())
        startMQTT(*topic)
    }

    /**
     * Does nothing once the fragment is destroyed. The broker address comes from the openhab_ip
     * preference, and the preference read defaults to an empty string.
     */
    private fun startMQTT(vararg topics: String) {
        if (!isDestroyed) {
            val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            startConnectMQTT(ip, false, *topics)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops later ticks from reading the activity or showing dialogs
        // after the fragment is gone.
        releaseTimer()
    }

    companion object {
        /**
         * Stores the MAC, type and version under the keys that onViewCreated reads. The version
         * defaults to Version2 when it is left out.
         */
        fun newInstance(
            deviceMac: String,
            type: String,
            version: String = DeviceUtils.BleVersion.Version2.version
        ): AddDeviceBLEFragment {
            val args = Bundle()
            args.putString(DEVICE_MAC, deviceMac)
            args.putString(SENSOR_TYPE, type)
            args.putString(BLE_VERSION, version)
            val fm = AddDeviceBLEFragment()
            fm.arguments = args
            return fm
        }

        private const val DEVICE_MAC = "device_mac"
        private const val SENSOR_TYPE = "sensor_type"
        private const val BLE_VERSION = "ble_version"
        private const val TOPIC_DEVICE = "VSM/DMP/VSMART/SMH/%s/telemetry"
    }
}
