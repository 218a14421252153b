/*
 * Adds a BLE sensor by collecting a device name and Wi-Fi credentials, registering the sensor with
 * an openHAB or SiteWhere backend, then provisioning it over one notify-and-write characteristic.
 * After validation, startAddDevice builds hex frames keyed 0 to 7 and enables notifications. Once
 * notifications work, frame 0 is written, and the device answers with a frame starting "10" that
 * carries its MAC. That MAC is registered with the backend; the success callback and the device's
 * acknowledgements "11" to "16" each trigger the next frame, with mCountWrite holding its index.
 * Frame 7 is rewritten 500 ms after each "1730" status reply until "1731" shows the confirm dialog
 * or a 120 s timer ends the attempt, and failures delete the registered thing by mMac.
 */
package com.galrelia.smarthome.ui.device.addble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.balysv.materialripple.MaterialRippleLayout
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabListener
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereListener
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereService
import com.galrelia.smarthome.service.ble.BleSystemManager
import com.galrelia.smarthome.service.ble.comm.Observer
import com.galrelia.smarthome.service.ble.comm.ObserverManager
import com.galrelia.smarthome.service.ble.operate.ReadWriteListener
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.others.WifiSmartInfo
import com.galrelia.smarthome.service.model.thing.openhab.ConfigStdRequest
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import org.greenrobot.eventbus.EventBus

class AddSensorFragment : BaseFragment(), View.OnClickListener, Observer, ReadWriteListener, AddDeviceOpenhabListener,
    AddDeviceSiteWhereListener {

    /**
     * Set in initData and matched by key in disConnected; every write dereferences it with !!, so
     * initData must have run first.
     */
    private var mBleDevice: BleDevice? = null
    /**
     * Assigned only in doRegisterNotify; writeDataGetMac and waitConnectWifi read it, so they must
     * follow a successful doRegisterNotify or the lateinit access throws.
     */
    private lateinit var mCharacteristic: BluetoothGattCharacteristic
    private lateinit var mBleSystemManager: BleSystemManager
    /**
     * UUID strings copied from mCharacteristic in doRegisterNotify and passed to every doWriteData
     * call.
     */
    private var mServiceUuid: String = ""
    private var mCharacterUuid: String = ""
    private lateinit var mAddDeviceOpenhabService: AddDeviceOpenhabService
    private lateinit var mAddSwService: AddDeviceSiteWhereService
    private lateinit var mConfirmDialog: AcceptDialog
    /**
     * Rebuilt on each attempt by handleDataToAddDevice; the key is the step, and with 8 entries
     * size - 1 is 7, the status-poll frame.
     */
    private lateinit var mMapWrite: HashMap<Int, String>
    private var mThingType: String? = null
    /**
     * Filled from the device's "10" reply; every delete uses it, so a failure before that reply
     * deletes under the empty string.
     */
    private var mMac: String = ""
    /**
     * Keeps status replies from starting a second timeout timer; true while the timer ticks, false
     * after it finishes or releaseTimer runs.
     */
    private var isCountDownRunning = false
    private var isDeviceConnectSuccess = false
    private var mTimerWriteConnect: CountDownTimer? = null
    /**
     * Index in mMapWrite of the next frame; startAddDevice sets 1 and handleResponse moves it
     * through 2 to 7.
     */
    private var mCountWrite = 1
    /**
     * When true, the next "10" reply updates the existing openHAB thing instead of adding it;
     * cleared on add success and in showErrorProcess.
     */
    private var isDeviceExist = false

    companion object {
        /**
         * Short UUID forms looked up by doRegisterNotify to find the single characteristic used
         * for both notify and write.
         */
        private const val VIN_CHANNEL_SERVICE = "00ff"
        private const val VIN_CHARACTER = "ff01"
        /**
         * TIME_OUT with TIME_OUT_INTERVAL gives a 120 000 ms timer ticking every 1000 ms, about
         * 120 ticks before onFinish.
         */
        private const val TIME_WAIT_RESPONSE_WIFI = 500L
        private const val TIME_OUT = 120000L
        private const val TIME_OUT_INTERVAL = 1000L
        /**
         * Names of this length or more are rejected, so at most 99 characters are accepted.
         */
        private const val DEVICE_NAME_MAX = 100
        private const val DEVICE_INFO = "device_info"
        private const val DEVICE_TYPE = "device_type"
        /**
         * Requested in initData only when the device is already connected; the outcome is only
         * logged.
         */
        private const val MTU_MAX = 64
        /**
         * Only path that fills the arguments onViewCreated reads; the type defaults to the
         * SensorEnvironment type, the same fallback onViewCreated uses.
         */
        fun newInstance(device: BleDevice, type: String = ThingType.SensorEnvironment.type): AddSensorFragment {
            val bundle = Bundle().apply {
                putParcelable(DEVICE_INFO, device)
                putString(DEVICE_TYPE, type)
            }
            return AddSensorFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun getName(): String {
        return AddSensorFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed in as listener; its overrides below (notify, characteristic
        // change, write results) drive the provisioning steps.
        mBleSystemManager = BleSystemManager(null, null, this)
        // Registration makes disConnected fire; releaseDevice removes it again.
        ObserverManager.getInstance().addObserver(this)
        mAddDeviceOpenhabService = AddDeviceOpenhabImpl(requireContext())
        mAddSwService = AddDeviceSiteWhereImpl(requireActivity())
        // Each Wi-Fi change refreshes the Wi-Fi field and re-applies the remembered password for
        // the new network.
        setNetworkChangeListener(object : NetworkChangeListener {
            override fun handleWifiConnected() {
                val name = AppUtils.getCurrentSsid(context)
                requireView().findViewById<SearchEditText>(R.id.wifi_name)?.setText(name?.replace("\"", ""))
                checkWifiRemembered()
            }

            override fun handleWifiNotConnected() {
                requireView().findViewById<SearchEditText>(R.id.wifi_name)?.setText("")
                checkWifiRemembered()
            }

        })
        initProgressDialog(getString(R.string.processing))
        checkOpenHabAvailable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        requireView().findViewById<MaterialRippleLayout>(R.id.ripple_scan)?.setOnClickListener(this)

        requireView().findViewById<SearchEditText>(R.id.name_device)?.onRightDrawableClicked {
            it.text.clear()
        }
        requireView().findViewById<SearchEditText>(R.id.name_device)?.setMaxLength(resources.getInteger(R.integer.area_max_length))

        requireView().findViewById<SearchEditText>(R.id.wifi_name)?.onRightDrawableClicked {
            it.text.clear()
        }
        // The cast throws if the argument is absent, so the fragment must be created through
        // newInstance.
        val device = requireArguments().getParcelable<BleDevice>(DEVICE_INFO) as BleDevice
        mThingType = requireArguments().getString(DEVICE_TYPE, ThingType.SensorEnvironment.type)
        requireView().findViewById<ConstraintLayout>(R.id.root_layout).setSafeOnClickListener {
            AppUtils.hideSoftKeyboard(context, view)
        }
        // initData must run before checkWifiRemembered so the Wi-Fi field already holds the
        // current SSID.
        initData(device)
        initDialogConfirm()
        checkWifiRemembered()
    }

    /**
     * Disconnects of other devices are ignored; only the tracked device, compared by key, closes
     * the progress dialog.
     */
    override fun disConnected(device: BleDevice?) {
        if (device != null && mBleDevice != null && device.key == mBleDevice?.key) {
            dismissProcessDialog()
        }
    }

    /**
     * Prefills the name field and title with the BLE name, the Wi-Fi field with the current SSID,
     * then requests the MTU.
     */
    private fun initData(device: BleDevice) {
        mBleDevice = device
        requireView().findViewById<SearchEditText>(R.id.name_device).setText(device.name)
        setTitle(requireView().findViewById<TextView>(R.id.title_bar), device.name)
        val name = AppUtils.getCurrentSsid(context)
        requireView().findViewById<SearchEditText>(R.id.wifi_name).setText(name?.replace("\"", ""))
        setupMtu(device, MTU_MAX)
    }

    /**
     * Pressing OK in the success dialog runs directToDevice, which disconnects and leaves the
     * screen.
     */
    private fun initDialogConfirm() {
        mConfirmDialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(
                R.string.sensor_added
            ),
            getString(R.string.ok)
        )
        mConfirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                directToDevice()
            }
        })
    }

    /**
     * Provisioning does not wait for this result; a failure is only logged and frames are still
     * written.
     */
    private fun setupMtu(device: BleDevice, mtu: Int) {
        if (BleSystemManager.isConnectedDevice(device)) {
            BleSystemManager.setMtu(device, mtu, object : BleMtuChangedCallback() {
                override fun onMtuChanged(mtu: Int) {
                    LogUtils.d("Mtu Changed: $mtu")
                }

                override fun onSetMTUFailure(exception: BleException?) {
                    LogUtils.d("Mtu Changed: ${exception?.description}")
                }

            })
        }
    }

    override fun getDarkMode(): Boolean = isNightMode()

    override fun onClick(v: View?) {
        // Taps closer together than TIME_CLICK to the last accepted tap are ignored, so one tap
        // cannot start two attempts.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v?.id) {
            R.id.btn_back -> {
                // The device is disconnected and the observer removed before popping one
                // back-stack entry.
                releaseDevice()
                backFragment(1)
            }
            R.id.ripple_scan -> {
                attemptAddDevice()
            }
        }
    }

    /**
     * Checks run in order and the first failure shows its own alert and stops; the remember choice
     * is applied before the process dialog opens, and that dialog stays until a callback dismisses
     * it.
     */
    private fun attemptAddDevice() {
        if (!validWifiConnected()) {
            return
        }
        if (!isValidDeviceName()) {
            return
        }
        if (!isValidWifiNameAndPassword()) {
            return
        }
        if (!isRememberWifiPw()) {
            removeWifi()
        } else {
            saveWifi()
        }
        showProcessDialog()
        startAddDevice()
    }

    /**
     * Compares the saved network name with AppUtils.getNameWifi; a match checks the box and fills
     * the password, a mismatch clears both, and an empty saved value (after removeWifi) leaves
     * them untouched.
     */
    private fun checkWifiRemembered() {
        val name = AppUtils.getNameWifi(context)
        val listInfo = PreferencesUtiles.getSpString(context, "wifi_info", "")
        if (!TextUtils.isEmpty(listInfo)) {
            val wifiInfo = Gson().fromJson(listInfo, WifiSmartInfo::class.java)
            if (name == wifiInfo?.name) {
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = true
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText(wifiInfo.pw)
            } else {
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = false
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText("")
            }
        }
    }

    private fun isValidDeviceName(): Boolean {
        var isValid = true
        var message = ""
        val deviceName = requireView().findViewById<SearchEditText>(R.id.name_device)?.text.toString()
        // For example, "   " or a 100-character name fails, while a 99-character name passes.
        if (deviceName.isBlank() || deviceName.length >= DEVICE_NAME_MAX) {
            isValid = false
            message = getString(R.string.invalid_device_name)
        }
        if (!isValid) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), message)
        }
        return isValid
    }

    /**
     * Only the password is tested, using AppUtils.isPwWifiValid.
     */
    private fun isValidWifiNameAndPassword(): Boolean {
        var isValid = true
        var message = ""
        val pass = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        if (!AppUtils.isPwWifiValid(pass)) {
            isValid = false
            message = getString(R.string.password_not_empty)
        }

        if (!isValid) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), message)
        }
        return isValid
    }

    private fun isRememberWifiPw(): Boolean {
        return try {
            // A missing checkbox throws here and counts as unchecked, so the saved credentials are
            // cleared.
            requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)!!.isChecked
        } catch (ex: NullPointerException) {
            false
        }
    }

    private fun saveWifi() {
        val wifiName = requireView().findViewById<SearchEditText>(R.id.wifi_name)?.text.toString()
        val wifiPw = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        // Saved under the same "wifi_info" key checkWifiRemembered reads, with the field's text as
        // the name and an empty second field.
        val wifiInfo = WifiSmartInfo(wifiName, "", wifiPw)
        val json = Gson().toJson(wifiInfo)
        PreferencesUtiles.setSpString(context, "wifi_info", json)
    }

    private fun removeWifi() {
        PreferencesUtiles.setSpString(context, "wifi_info", "")
    }

    /**
     * The alert appears when offline; the returned value comes from a second isConnectedInternet
     * call.
     */
    private fun validWifiConnected(): Boolean {
        if (!isConnectedInternet()) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.require_connect_wifi)
            )
        }
        return isConnectedInternet()
    }

    /**
     * Any NullPointerException during lookup or notify setup, such as a null device hitting !!,
     * pops one entry instead of continuing.
     */
    private fun doRegisterNotify() {
        try {
            val gattService = mBleSystemManager.getServiceWithUuid(mBleDevice!!, VIN_CHANNEL_SERVICE)
            mCharacteristic = mBleSystemManager.getCharactertisWithId(gattService, VIN_CHARACTER)
            mServiceUuid = mCharacteristic.service.uuid.toString()
            mCharacterUuid = mCharacteristic.uuid.toString()
            doNotifyData(mServiceUuid, mCharacterUuid)
        } catch (ex: NullPointerException) {
            backFragment(1)
        }
    }

    // Builds the command frames written to the device, keyed by step
    private fun handleDataToAddDevice() {
        // The Wi-Fi name is the field's text, which starts as the current SSID without its quotes.
        val wifiName = requireView().findViewById<SearchEditText>(R.id.wifi_name).text.toString().trim()
        val wifiPw = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw).text.toString()
        // Chosen by the same isOpenHabAvailable check doAddThing uses to pick the backend.
        val smartConfigUrl = if (isOpenHabAvailable()) "openhabianpi" else "mqtt.iot-hub.example"
        // Each frame starts with its step tag, and the device echoes that tag to acknowledge it.
        // With Wi-Fi "Home", frame 1 is tag 11 followed by hex 48 6F 6D 65; frame 3 puts flag 01
        // (openHAB) or 00 before the host; frame 4 carries "8883" as 38 38 38 33; frames 5 and 6
        // are fixed strings; frame 7 is the bare tag that polls status.
        mMapWrite = HashMap<Int, String>().apply {
            put(0, "1001")
            put(1, "11${HexUtil.encodeHexStr(wifiName.toByteArray())}")
            put(2, "12${HexUtil.encodeHexStr(wifiPw.toByteArray())}")
            put(3, "13${if (isOpenHabAvailable()) "01" else "00"}${HexUtil.encodeHexStr(smartConfigUrl.toByteArray())}")
            put(4, "14${HexUtil.encodeHexStr("8883".toByteArray())}")
            put(5, "15${HexUtil.encodeHexStr("admin".toByteArray())}")
            put(6, "16${HexUtil.encodeHexStr("MQTT_PASSWORD".toByteArray())}")
            put(7, "17")
        }
    }

    private fun doNotifyData(serviceId: String, charId: String) {
        mBleSystemManager.notify(mBleDevice!!, serviceId, charId)
    }

    /**
     * Frame 0 goes through the openHAB service helper rather than doWriteData; the device is
     * expected to reply with a frame starting "10".
     */
    private fun writeDataGetMac() {
        mAddDeviceOpenhabService.sendDataToBleDeviceOld(
            mBleSystemManager,
            mBleDevice,
            mCharacteristic,
            mMapWrite[0]
        )
    }

    private fun doWriteData(num: Int, serviceId: String, charId: String) {
        LogUtils.d("Num write: $num")
        // The !! throws if num has no frame, so num must stay 0 to 7; num 4 gives bytes 0x14 0x38
        // 0x38 0x38 0x33.
        val data = HexUtil.hexStringToBytes(mMapWrite[num])!!
        mBleSystemManager.writeData(mBleDevice!!, serviceId, charId, data)
    }

    //start add device
    override fun onDeviceAddOpenHabSuccess() {
        // mCountWrite is still 1 from startAddDevice, so this writes the SSID frame.
        isDeviceExist = false
        doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
    }

    /**
     * The flag makes the next "10" reply update the existing thing instead of adding a duplicate.
     */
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
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            getString(R.string.device_cannot_edit)
        )
    }

    /**
     * showErrorProcess defaults to deleting the thing under mMac.
     */
    override fun onDeviceAddOpenHabFailed() {
        dismissProcessDialog()
        showErrorProcess()
    }

    override fun onDeviceAddSwSuccess() {
        // Like the openHAB path, this starts the frame sequence at index 1.
        doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
    }

    override fun onDeviceAddSwFailed(error_code: String) {
        dismissProcessDialog()
        showErrorProcess()
    }

    override fun onNotifySuccess() {
        LogUtils.d("notify success")
        writeDataGetMac()
    }

    override fun onNotifyFailure(exception: BleException?) {
        LogUtils.d("notify failure")
        // false skips the delete, since no thing has been registered before notifications work.
        showErrorProcess(false)
    }

    //response code
    override fun onCharacteristicChanged(data: ByteArray?) {
        // The string is the lowercase hex of the bytes the device notifies, with no
        // separators. Its first two digits select the step.
        val str = HexUtil.formatHexString(data, false)
        LogUtils.d("onCharacteristicChanged: $str")
        handleResponse(str)
    }

    /**
     * Progress is driven only by notified replies, so a successful write does nothing here.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
    }

    private fun handleResponse(response: String) {
        // The "10" prefix is tested first, so any reply starting "10" is treated as a MAC; "11" to
        // "16" must match exactly, and "13" for instance sets mCountWrite to 4 and writes the port
        // frame.
        if (response.length < 2) {
            return
        }
        if (response[0] == '1' && response[1] == '0') {
            doAddThing(response)
            return
        }
        if (response == "11") {
            mCountWrite = 2
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        if (response == "12") {
            mCountWrite = 3
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        if (response == "13") {
            mCountWrite = 4
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        if (response == "14") {
            mCountWrite = 5
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        if (response == "15") {
            mCountWrite = 6
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        if (response == "16") {
            mCountWrite = 7
            doWriteData(mCountWrite, mServiceUuid, mCharacterUuid)
            return
        }
        // A bare "17" is ignored; a longer status reply starts the timeout timer once.
        if (response[0] == '1' && response[1] == '7' && response.length > 2) {
            if (!isCountDownRunning) {
                checkTimeoutWaitBleConnect()
            }
            val substring = response.substring(2)
            LogUtils.d("Device Connect state: ${AppUtils.hexToString(substring)}")
            // Every status reply starts with "17", so contains("1730") covers the exact match too;
            // a reply with neither "1730" nor "1731" is only logged.
            if (response == "1730" || response.contains("1730")) {
                LogUtils.d("Connect state failed")
                // Index 7 rewrites the bare "17" frame to ask for status again.
                waitConnectWifi(mMapWrite.size - 1)
            } else if (response.contains("1731")) {
                LogUtils.d("Connect state success")
                // Stops the timer and any pending retry before the success dialog opens.
                resetProcess()
                mConfirmDialog.show(activity?.supportFragmentManager!!, "ChooseDialog")
            }
        }
    }

    private fun directToDevice() {
        // Disconnects first, then posts MsgAddDevice(true) and pops four back-stack entries.
        BleSystemManager.disconnectDevice(mBleDevice!!)
        pushEventAdd()
    }

    private fun pushEventAdd() {
        val event = MsgAddDevice(true)
        EventBus.getDefault().post(event)
        backFragment(4)
    }

    /**
     * Any failed write deletes the thing registered under mMac; both delete outcomes then reset
     * the screen.
     */
    override fun onWriteFailure(exception: BleException?) {
        LogUtils.e("onWriteFailure: ${exception!!.description}")
        deleteThing(mMac)
    }

    private fun deleteThing(mac: String) {
        mAddDeviceOpenhabService.deleteThing(mac, this)
    }

    override fun onDeviceDeleteSuccess() {
        resetProcess()
    }

    override fun onDeviceDeleteFail() {
        resetProcess()
    }

    /**
     * removeCallbacksAndMessages(null) drops a pending waitConnectWifi retry, so nothing is
     * written after a reset.
     */
    private fun resetProcess() {
        dismissProcessDialog()
        releaseTimer()
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Frames are built before notify is enabled so they exist when the first reply arrives.
     */
    private fun startAddDevice() {
        mCountWrite = 1
        handleDataToAddDevice()
        doRegisterNotify()
    }

    /**
     * The text after the "10" tag is hex-decoded into the MAC and kept in mMac for later deletes;
     * isOpenHabAvailable picks the backend.
     */
    private fun doAddThing(response: String) {
        val substring = response.substring(2)
        val macPrefix = AppUtils.hexToString(substring)
        mMac = macPrefix
        val deviceName = requireView().findViewById<SearchEditText>(R.id.name_device)?.text.toString()
        LogUtils.d("Mac Device: $macPrefix")
        if (isOpenHabAvailable()) {
            addOpenHab(macPrefix, deviceName)
        } else {
            addSiteWhere(macPrefix, deviceName)
        }

    }

    /**
     * The IP and thing type are set before the add or update; the config reads mMac, which
     * doAddThing assigns before calling here.
     */
    private fun addOpenHab(mac: String, deviceName: String) {
        mAddDeviceOpenhabService.setOpenHabIp()
        mAddDeviceOpenhabService.setThingType(ThingType.valueOf(mThingType!!))
        val config = generateConfig()
        if (!isDeviceExist) {
            mAddDeviceOpenhabService.addThingToOpenHab(config, mac, deviceName, this)
        } else {
            // The update uses the thing info the service already holds.
            val thingInfo = mAddDeviceOpenhabService.getThingInfo()
            mAddDeviceOpenhabService.updateThingToOpenHab(thingInfo, this)
        }
    }

    private fun addSiteWhere(mac: String, deviceName: String) {
        mAddSwService.setThingType(ThingType.valueOf(mThingType!!))
        // The gateway password comes from AppTokenManager and goes with the MAC and name.
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        mAddSwService.addThingToSiteWhere(mac, deviceName, gatewayPw, this)
    }

    private fun generateConfig(): Any =
        if (mThingType == ThingType.SensorEnvironment.type) ConfigStdRequest(mMac, mMac) else ConfigStdRequest(mMac, mMac)

    /**
     * Runs only when mHandler is non-null, reading UUIDs from mCharacteristic when it fires; a
     * failed write lands in onWriteFailure.
     */
    private fun waitConnectWifi(pos: Int) {
        mHandler?.postDelayed({
            val service = mCharacteristic.service.uuid.toString()
            val characterId = mCharacteristic.uuid.toString()
            val data = HexUtil.hexStringToBytes(mMapWrite[pos])!!
            mBleSystemManager.writeData(mBleDevice!!, service, characterId, data)
            LogUtils.d("Continue request check status connect")
        }, TIME_WAIT_RESPONSE_WIFI)
    }

    private fun releaseTimer() {
        mTimerWriteConnect?.cancel()
        isCountDownRunning = false
    }

    /**
     * By default it also deletes the thing under mMac; the alert is posted through runOnUiThread.
     */
    private fun showErrorProcess(hasDelete: Boolean = true) {
        isDeviceExist = false
        if (hasDelete) {
            deleteThing(mMac)
        }
        dismissProcessDialog()
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.retry_process)
            )
        }
    }

    /**
     * onFinish fails the attempt while isDeviceConnectSuccess is false; the "1731" path cancels
     * the timer through resetProcess first.
     */
    private fun checkTimeoutWaitBleConnect() {
        mTimerWriteConnect = object : CountDownTimer(TIME_OUT, TIME_OUT_INTERVAL) {
            override fun onFinish() {
                isCountDownRunning = false
                if (!isDeviceConnectSuccess) {
                    dismissProcessDialog()
                    showErrorProcess()
                }

            }

            override fun onTick(millisUntilFinished: Long) {
                isCountDownRunning = true
            }

        }
        mTimerWriteConnect?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseDevice()
    }

    /**
     * Runs on back and in onDestroy, dropping timers and handler messages, clearing
     * characteristics, disconnecting and deregistering the observer.
     */
    private fun releaseDevice() {
        resetProcess()
        if (mBleDevice != null) {
            BleSystemManager.clearAllCharacter(mBleDevice!!)
            BleSystemManager.disconnectDevice(mBleDevice!!)
        }
        ObserverManager.getInstance().deleteObserver(this)
    }

    override fun onDeviceBindFail(error_code: String) {
    }
}
