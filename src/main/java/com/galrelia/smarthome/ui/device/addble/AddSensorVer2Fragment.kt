/*
 * Runs the setup of a Bluetooth LE sensor: the user enters a device name and Wi-Fi credentials,
 * the fragment sends them over BLE, registers the device with one of two add-device services, then
 * waits for the sensor to report its Wi-Fi connection. Control moves through callbacks: tapping
 * ripple_scan validates input and enables notifications, notify success writes the setup string, a
 * "0,<mac>" reply starts addOpenHab or addSiteWhere, and the add success writes "1". Each later
 * "1,<state>" reply either retries that write or ends with a confirm dialog. mMapWrite,
 * mCharacteristic and mMac are shared by these steps, so startAddDevice must fill them before any
 * write or reply arrives.
 */
package com.galrelia.smarthome.ui.device.addble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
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

import org.greenrobot.eventbus.EventBus

/**
 * Receives disconnects as an Observer, BLE notify, write and read results as a ReadWriteListener,
 * and results from both add-device services, so each step of the setup resumes in one of the
 * overrides below.
 */
class AddSensorVer2Fragment : BaseFragment(), View.OnClickListener, Observer,
    ReadWriteListener, AddDeviceOpenhabListener, AddDeviceSiteWhereListener {

    private lateinit var mAddDeviceOpenhabService: AddDeviceOpenhabService
    private lateinit var mAddSwService: AddDeviceSiteWhereService
    /**
     * Read from the arguments in onViewCreated and passed to ThingType.valueOf when registering,
     * so it must name a ThingType constant by the time a MAC arrives.
     */
    private var mThingType: String? = null

    /**
     * Both UUIDs are filled by doRegisterNotify and reused for later writes, so they stay empty
     * until notifications have been requested.
     */
    private var mServiceUuid: String = ""
    private var mCharacterUuid: String = ""

    private var mBleDevice: BleDevice? = null
    private lateinit var mCharacteristic: BluetoothGattCharacteristic
    /**
     * Index into mMapWrite used after a successful add; it starts at 1, so that write sends
     * mMapWrite[1], the "1" request for the Wi-Fi state.
     */
    private var mCountWrite: Int = 1
    /**
     * Built by handleDataToAddDevice: key 0 holds the setup string and key 1 holds "1"; lateinit,
     * so any write before startAddDevice throws.
     */
    private lateinit var mMapWrite: HashMap<Int, String>
    private lateinit var mBleSystemManager: BleSystemManager

    /**
     * Two-minute watchdog created by checkTimeoutWaitBleConnect; releaseTimer cancels it.
     */
    private var mTimerWriteConnect: CountDownTimer? = null
    private var isDeviceConnectSuccess: Boolean = false
    /**
     * Set true on the first tick and false in onFinish; handleResponse uses it to decide whether
     * to start a new watchdog.
     */
    private var isCountDownRunning: Boolean = false
    /**
     * Set only by the add-success callbacks; a "1,1" reply shows the confirm dialog only when this
     * is true.
     */
    private var isAddDeviceSuccess: Boolean = false
    /**
     * Set when the service reports the device already exists, which makes the next addOpenHab
     * update the existing thing instead of adding it.
     */
    private var isDeviceExist: Boolean = false
    /**
     * MAC from the last "0,<mac>" reply; deleteThing uses it for cleanup, and it is still empty if
     * no MAC was received.
     */
    private var mMac: String = ""

    private lateinit var mConfirmDialog: AcceptDialog

    override fun getName(): String {
        return AddSensorVer2Fragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed as the listener, so results of notify, writeData and readData
        // come back to the overrides of this class.
        mBleSystemManager = BleSystemManager(null, null, this)
        // Registers for disConnected callbacks; releaseDevice removes the registration.
        ObserverManager.getInstance().addObserver(this)
        mAddDeviceOpenhabService = AddDeviceOpenhabImpl(requireContext())
        mAddSwService = AddDeviceSiteWhereImpl(requireActivity())
        // Keeps the Wi-Fi name field in line with the current network and re-checks for a saved
        // password each time connectivity changes.
        setNetworkChangeListener(object : NetworkChangeListener {
            override fun handleWifiConnected() {
                val currentNameWifi = AppUtils.getCurrentSsid(context)
                view?.findViewById<SearchEditText>(R.id.wifi_name)
                    ?.setText(currentNameWifi?.replace("\"", ""))
                checkWifiRemembered()
            }

            override fun handleWifiNotConnected() {
                view?.findViewById<SearchEditText>(R.id.wifi_name)
                    ?.setText("")
                checkWifiRemembered()
            }
        })
        // The progress dialog must exist before attemptAddDevice calls showProcessDialog.
        initProgressDialog(getString(R.string.processing))
        checkOpenHabAvailable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        view.findViewById<MaterialRippleLayout>(R.id.ripple_scan)?.setOnClickListener(this)

        view.findViewById<SearchEditText>(R.id.name_device)?.onRightDrawableClicked {
            it.text.clear()
        }

        view.findViewById<SearchEditText>(R.id.wifi_name)?.onRightDrawableClicked {
            it.text.clear()
        }
        // The cast throws if DEVICE_INFO is missing or holds another type; newInstance is the path
        // that always puts a BleDevice there.
        val bleDevice = arguments?.getParcelable<Parcelable>(DEVICE_INFO) as BleDevice
        // Defaults to the SensorEnvironment type when the caller gave none.
        mThingType = arguments?.getString(DEVICE_TYPE, ThingType.SensorEnvironment.type)
        view.findViewById<ConstraintLayout>(R.id.root_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AppUtils.hideSoftKeyboard(context, view)
                }
            })
        initData(bleDevice)
        initDialogConfirm()
        checkWifiRemembered()
    }

    /**
     * Dismisses the progress dialog only when the disconnected device has the same key as the
     * device being set up; disconnects of other devices are ignored.
     */
    override fun disConnected(device: BleDevice?) {
        if (device != null && mBleDevice != null) {
            if (device.key == mBleDevice?.getKey()) {
                dismissProcessDialog()
            }
        }
    }

    /**
     * Fills the name field and title from the device and the Wi-Fi field from the current SSID,
     * then requests a larger MTU; the !! calls throw if the view or device is null.
     */
    private fun initData(bleDevice: BleDevice?) {
        mBleDevice = bleDevice
        view?.findViewById<SearchEditText>(R.id.name_device)?.setText(bleDevice?.name)
        setTitle(view!!.findViewById<TextView>(R.id.title_bar), bleDevice!!.name)
        val currentWifiName = AppUtils.getCurrentSsid(context)
        view?.findViewById<SearchEditText>(R.id.wifi_name)
            ?.setText(currentWifiName?.replace("\"", ""))
        setupMtu(mBleDevice!!, MTU_MAX)
    }

    private fun initDialogConfirm() {
        // Built once and shown only after a "1,1" reply; confirming it calls directToDevice.
        mConfirmDialog = AcceptDialog.newInstance(
            getString(R.string.successfull), getString(R.string.sensor_added),
            getString(R.string.ok)
        )
        mConfirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                directToDevice()
            }
        })
    }

    /**
     * Requests the MTU only for a connected device, and the result is only logged; a failure does
     * not stop the setup.
     */
    private fun setupMtu(bleDevice: BleDevice, mtu: Int) {
        if (BleSystemManager.isConnectedDevice(bleDevice)) {
            BleSystemManager.setMtu(bleDevice, mtu, object : BleMtuChangedCallback() {
                override fun onSetMTUFailure(exception: BleException?) {
                    LogUtils.d("Mtu Changed: ${exception?.description}")
                }

                override fun onMtuChanged(mtu: Int) {
                    LogUtils.d("Mtu Changed: $mtu")
                }
            })
        }
    }


    override fun getDarkMode(): Boolean {
        return isNightMode()
    }


    override fun onClick(v: View?) {
        // Debounce: a click within TIME_CLICK milliseconds of the last accepted click is ignored,
        // so one double tap cannot start two setups.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        when (v?.id) {
            R.id.btn_back -> {
                // Disconnects the device and unregisters the observer before leaving.
                releaseDevice()
                backFragment(1)
            }
            R.id.ripple_scan -> {
                attemptAddDevice()
            }
        }
    }

    /**
     * Stops at the first failed check (connection, name, password), each of which shows its own
     * alert. The saved password is then updated from the checkbox, and any previous watchdog is
     * cancelled before a new one starts, so only one timer runs per attempt.
     */
    private fun attemptAddDevice() {
        if (!validWifiConnected())
            return
        if (!isValidDeviceName())
            return
        if (!isValidWifiNameAndPassword())
            return
        if (!isRememberWifiPw()) {
            removeWifi()
        } else {
            saveWifi()
        }
        showProcessDialog()
        releaseTimer()
        checkTimeoutWaitBleConnect()
        startAddDevice()
    }

    /**
     * Looks up the JSON saved under "wifi_info". When the current network name matches the saved
     * name, it ticks the checkbox and fills the password; otherwise it clears both. An empty
     * preference leaves the fields untouched.
     */
    private fun checkWifiRemembered() {
        val currentNameWifi = AppUtils.getNameWifi(context)
        val json = PreferencesUtiles.getSpString(context, "wifi_info", "")
        if (!TextUtils.isEmpty(json)) {
            val wifi = Gson().fromJson(json, WifiSmartInfo::class.java)
            if (currentNameWifi == wifi?.name) {
                view?.findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = true
                view?.findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText(wifi.pw)
            } else {
                view?.findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = false
                view?.findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText("")
            }
        }
    }

    private fun isValidDeviceName(): Boolean {
        var isValid = true
        val deviceName =
            view?.findViewById<SearchEditText>(R.id.name_device)?.text.toString()

        var msg = ""
        // Blank names and names of DEVICE_NAME_MAX (100) or more characters are rejected, so 99
        // characters is the longest accepted name.
        if (deviceName.isBlank() || deviceName.length >= DEVICE_NAME_MAX) {
            msg = getString(R.string.invalid_device_name)
            isValid = false
        }
        if (!isValid) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
        }
        return isValid
    }

    private fun isValidWifiNameAndPassword(): Boolean {
        // The rule for a valid password is in AppUtils.isPwWifiValid; the alert shown on failure
        // is the empty-password message.
        val isValid =
            AppUtils.isPwWifiValid(view?.findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString())
        if (!isValid) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.password_not_empty)
            )
        }
        return isValid
    }

    private fun isRememberWifiPw(): Boolean {
        var isCheck = false
        // A missing view or checkbox makes the !! throw, which is caught and read as not checked.
        try {
            isCheck = view?.findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)!!.isChecked
        } catch (e: NullPointerException) {
        }
        return isCheck
    }

    private fun saveWifi() {
        val name = view?.findViewById<SearchEditText>(R.id.wifi_name)?.text.toString()
        // The BSSID is always saved empty; only the name and password are read back by
        // checkWifiRemembered.
        val bssid = ""
        val pw = view?.findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        val wifi = WifiSmartInfo(name, bssid, pw)
        val json = Gson().toJson(wifi)
        PreferencesUtiles.setSpString(context, "wifi_info", json)
    }

    private fun removeWifi() {
        // An empty string makes TextUtils.isEmpty true in checkWifiRemembered, so nothing counts
        // as remembered.
        PreferencesUtiles.setSpString(context, "wifi_info", "")
    }

    private fun validWifiConnected(): Boolean {
        // Shows an alert when there is no connection, then checks the connection again for the
        // return value.
        if (!isConnectedInternet()) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.require_connect_wifi)
            )
        }
        return isConnectedInternet()
    }

    private fun doRegisterNotify() {
        try {
            // Finds the notify characteristic inside the setup service and keeps its service and
            // own UUID for later notify and write calls.
            mCharacteristic = mBleSystemManager.getCharactertisWithId(
                mBleSystemManager.getServiceWithUuid(mBleDevice!!, VIN_CHANNEL_SERVICE),
                VIN_CHARACTER
            )
            mServiceUuid = mCharacteristic.service.uuid.toString()
            mCharacterUuid = mCharacteristic.uuid.toString()
            LogUtils.d("Service ble: $mServiceUuid, Char ble: $mCharacterUuid")
            doNotifyData(mServiceUuid, mCharacterUuid)
        } catch (e: NullPointerException) {
            backFragment(1)
        }
    }

    private fun handleDataToAddDevice() {
        // The gateway password decides the broker, the port and the trailing flag of the setup
        // string.
        val isPassOpenHab = !AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()
        val pw = if (isPassOpenHab) "1" else "0"

        val wifiName = view!!.findViewById<SearchEditText>(R.id.wifi_name).text.toString().trim()
        val wifiPw = view!!.findViewById<AppCompatEditText>(R.id.wifi_pw).text.toString()
        val broker = if (isPassOpenHab) "openhabianpi" else "mqtt-broker.example"
        val port = if (isPassOpenHab) "8883" else "32123"
        // Comma-separated setup record for the sensor, in the order 0, SSID, Wi-Fi password,
        // broker, port, broker user, broker password, flag. With a gateway password set and SSID
        // "Home", it reads "0,Home,<pw>,openhabianpi,8883,admin,...,1".
        val data = "0,$wifiName,$wifiPw,$broker,$port,admin,<mqtt_password>,$pw"
        // The log repeats the record with both passwords masked.
        LogUtils.d("Sensor Env data post: 0,$wifiName,***,$broker,$port,admin,***,$pw")

        mMapWrite = HashMap<Int, String>().apply {
            this[0] = data
            this[1] = "1"
        }
    }

    private fun doNotifyData(serviceUuid: String, charUuid: String) {
        mBleSystemManager.notify(mBleDevice!!, serviceUuid, charUuid)
    }

    /**
     * Sends the setup record (key 0) through the add-device service; the sensor answers with its
     * MAC through onCharacteristicChanged.
     */
    private fun writeDataGetMac() {
        mAddDeviceOpenhabService.sendDataToBleDevice(
            mBleSystemManager,
            mBleDevice,
            mCharacteristic, mMapWrite[0]
        )
    }

    private fun doWriteData(posWrite: Int, serviceUuid: String, charUuid: String) {
        LogUtils.d("Num write: $posWrite")
        mBleSystemManager.writeData(
            mBleDevice!!, serviceUuid, charUuid,
            mMapWrite[posWrite]?.toByteArray()!!
        )
    }

    private fun doReadData(serviceUuid: String, charUuid: String) {
        mBleSystemManager.readData(mBleDevice!!, serviceUuid, charUuid)
    }

    /**
     * The thing is registered, so this asks the sensor for its Wi-Fi state by writing
     * mMapWrite[mCountWrite] to VIN_CHARACTER_WRITE.
     */
    override fun onDeviceAddOpenHabSuccess() {
        isAddDeviceSuccess = true
        isDeviceExist = false
        doWriteData(mCountWrite, mServiceUuid, VIN_CHARACTER_WRITE)
    }

    /**
     * Remembers that the device exists so that the next MAC reply runs updateThingToOpenHab
     * instead of another add.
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

    override fun onDeviceBindFail(error_code: String) {
        // Only 400 and 417 codes show an alert and close the dialog; any other code leaves the
        // dialog open until the watchdog finishes.
        if (error_code.contains("400") || error_code.contains("417")) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.add_device_400_error)
            )
            dismissProcessDialog()
        }
    }

    override fun onDeviceAddOpenHabFailed() {
        dismissProcessDialog()
        showErrorProcess()
    }

    override fun onDeviceAddSwSuccess() {
        isAddDeviceSuccess = true
        doWriteData(mCountWrite, mServiceUuid, VIN_CHARACTER_WRITE)
    }

    override fun onDeviceAddSwFailed(error_code: String) {
        dismissProcessDialog()
        showErrorProcess()
    }

    /**
     * Notifications must be active before the setup record is written, or the MAC reply could be
     * missed.
     */
    override fun onNotifySuccess() {
        LogUtils.d("notify success")
        writeDataGetMac()
    }

    override fun onNotifyFailure(exception: BleException?) {
        LogUtils.d("notify failure")
    }

    override fun onCharacteristicChanged(data: ByteArray?) {
        if (data == null)
            return
        val rawResponse = String(data)
        LogUtils.d("onCharacteristicChanged: $rawResponse")
        handleResponse(rawResponse)
    }

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        if (justWrite == null)
            return
        LogUtils.d("onWriteSuccess: ${justWrite.size} bytes")
    }

    /**
     * A failed write removes the thing already registered under mMac; either delete result then
     * resets the progress state.
     */
    override fun onWriteFailure(exception: BleException?) {
        LogUtils.e("onWriteFailure: ${exception!!.description}")
        deleteThing(mMac)
    }

    override fun onReadSuccess(data: ByteArray?) {
        if (data == null)
            return
        LogUtils.d("onReadSuccess: ${String(data)}")
    }

    // "0,<mac>" carries the device MAC, "1,<state>" the Wi-Fi connect state
    private fun handleResponse(rawResponse: String) {
        // Replies have the form "<type>,<value>"; a reply shorter than two characters or splitting
        // into more than two parts is dropped.
        if (rawResponse.length < 2) return
        val splitRawResponse = rawResponse.split(",")
        if (splitRawResponse.isEmpty() || splitRawResponse.size > 2) return
        if (rawResponse[0] == '0'
            && rawResponse[1] == ',') {
            // For "0,A1B2C3" the MAC becomes "A1B2C3" and the thing is registered under it.
            doAddThing(rawResponse)
        } else if (rawResponse[0] == '1'
            && rawResponse[1] == ',' && rawResponse.length > 2
        ) {
            // A state reply restarts the watchdog when none is running.
            if (!isCountDownRunning) {
                checkTimeoutWaitBleConnect()
            }
            LogUtils.d("Device Connect state: ${AppUtils.hexToString(rawResponse)}")

            // Only the first character after the comma is checked: "1,0" means not yet connected
            // and schedules another state request, while "1,1" means connected.
            if (rawResponse[0] == '1'
                && rawResponse[2] == '0') {
                LogUtils.d("Connect state failed")
                waitConnectWifi(1)

            } else if (rawResponse[0] == '1'
                && rawResponse[2] == '1') {
                LogUtils.d("Connect state success")
                // Stops the timer and pending retries before showing the result, so the watchdog
                // cannot report an error afterwards.
                resetProcess()
                if (!isAddDeviceSuccess) {
                    // No delete here, since the thing was never registered.
                    showErrorProcess(false)
                } else {
                    mConfirmDialog.show(activity?.supportFragmentManager!!, "ChooseDialog")
                }
            }
        }
    }

    /**
     * Disconnects the sensor before announcing the new device and leaving the setup screens.
     */
    private fun directToDevice() {
        BleSystemManager.disconnectDevice(mBleDevice!!)
        pushEventAdd()
    }

    private fun pushEventAdd() {
        val message = MsgAddDevice(true)
        // MsgAddDevice(true) is posted on EventBus before backFragment(4) runs.
        EventBus.getDefault().post(message)
        backFragment(4)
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
     * removeCallbacksAndMessages(null) also drops any pending waitConnectWifi retry, so no write
     * runs after the reset.
     */
    private fun resetProcess() {
        dismissProcessDialog()
        releaseTimer()
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * The record must be built before notifications are enabled, because onNotifySuccess writes
     * mMapWrite[0] straight away.
     */
    private fun startAddDevice() {
        handleDataToAddDevice()
        doRegisterNotify()
    }

    /**
     * Everything after the two-character prefix is used as the MAC.
     */
    private fun doAddThing(rawResponse: String) {
        val mac = rawResponse.substring(2)
        mMac = mac
        val deviceName = view?.findViewById<SearchEditText>(R.id.name_device)?.text.toString()
        LogUtils.d("Mac Device: $mac")
        // When isOpenHabAvailable is true the thing goes to addOpenHab, otherwise to addSiteWhere;
        // both report back through the listener overrides above.
        if (isOpenHabAvailable()) {
            addOpenHab(mac, deviceName)
        } else {
            addSiteWhere(mac, deviceName)
        }
    }

    private fun addOpenHab(mac: String, deviceName: String) {
        mAddDeviceOpenhabService.setOpenHabIp()
        mAddDeviceOpenhabService.setThingType(ThingType.valueOf(mThingType!!))
        val config = generateConfig()
        // A device flagged by onDeviceExist is updated with the thing info the service already
        // holds instead of being added again.
        if (!isDeviceExist) mAddDeviceOpenhabService.addThingToOpenHab(
            config,
            mac,
            deviceName,
            this
        )
        else mAddDeviceOpenhabService.updateThingToOpenHab(
            mAddDeviceOpenhabService.getThingInfo(),
            this
        )
    }

    private fun addSiteWhere(mac: String, deviceName: String) {
        mAddSwService.setThingType(ThingType.valueOf(mThingType!!))
        // The gateway password from AppTokenManager is sent with the registration.
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        mAddSwService.addThingToSiteWhere(mac, deviceName, gatewayPw, this)
    }

    /**
     * Both branches build a ConfigStdRequest from mMac, so the config depends only on the MAC
     * received.
     */
    private fun generateConfig(): Any {
        return when (mThingType) {
            ThingType.SensorEnvironment.type -> {
                ConfigStdRequest(mMac, mMac)
            }
            else -> {
                ConfigStdRequest(mMac, mMac)
            }
        }
    }

    /**
     * Resends mMapWrite[pos] one second (TIME_WAIT_RESPONSE_WIFI) later to the characteristic
     * found in doRegisterNotify; each "1,0" reply schedules one more retry until "1,1", the
     * watchdog or a reset.
     */
    private fun waitConnectWifi(pos: Int) {
        mHandler?.postDelayed(object : Runnable {
            override fun run() {
                val serviceUuid = mCharacteristic.service.uuid.toString()
                val charUuid = mCharacteristic.uuid.toString()
                val data = mMapWrite[pos]!!.toByteArray()
                mBleSystemManager.writeData(
                    mBleDevice!!, serviceUuid, charUuid,
                    data
                )
                LogUtils.d("Continue request check status connect")
            }
        }, TIME_WAIT_RESPONSE_WIFI)
    }

    private fun releaseTimer() {
        mTimerWriteConnect?.cancel()
    }

    /**
     * By default the thing registered under mMac is deleted first; the alert is posted to the UI
     * thread because this can be called from BLE or timer callbacks.
     */
    private fun showErrorProcess(hasDelete: Boolean = true) {
        isDeviceExist = false
        if (hasDelete) deleteThing(mMac)

        dismissProcessDialog()
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.retry_process)
                )
            }
        })
    }

    /**
     * Ticks each second for two minutes. onFinish shows the error, and deletes the thing, whenever
     * isDeviceConnectSuccess is false.
     */
    private fun checkTimeoutWaitBleConnect() {
        mTimerWriteConnect =
            object : CountDownTimer(TIME_OUT, TIME_OUT_INTERVAL) {
                override fun onTick(millisUntilFinished: Long) {
                    isCountDownRunning = true
                }

                override fun onFinish() {
                    isCountDownRunning = false
                    if (!isDeviceConnectSuccess) {
                        dismissProcessDialog()
                        showErrorProcess()
                    }
                }
            }
        mTimerWriteConnect?.start()
    }

    /**
     * Releases the BLE connection and observer even when the screen closes without the back
     * button.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseDevice()
    }

    /**
     * Stops timers and retries first, then clears the device's characteristics and disconnects it;
     * the observer is removed even when mBleDevice is null.
     */
    private fun releaseDevice() {
        resetProcess()
        if (mBleDevice != null) {
            BleSystemManager.clearAllCharacter(mBleDevice!!)
            BleSystemManager.disconnectDevice(mBleDevice!!)
        }
        ObserverManager.getInstance().deleteObserver(this)
    }

    companion object {
        private const val DEVICE_INFO = "device_info"
        private const val DEVICE_TYPE = "device_type"
        const val VIN_CHARACTER_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
        private const val VIN_CHARACTER = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
        private const val VIN_CHANNEL_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
        private const val DEVICE_NAME_MAX = 100
        /**
         * 120000 ms, that is a two-minute watchdog with 1000 ms ticks.
         */
        private const val TIME_OUT: Long = 120000
        private const val TIME_OUT_INTERVAL: Long = 1000
        /**
         * The MTU requested in setupMtu after the screen opens.
         */
        private const val MTU_MAX: Int = 250
        private const val TIME_WAIT_RESPONSE_WIFI: Long = 1000

        /**
         * Puts the device and thing type into the arguments that onViewCreated reads; the type
         * defaults to SensorEnvironment.
         */
        fun newInstance(
            device: BleDevice,
            type: String = ThingType.SensorEnvironment.type
        ): AddSensorVer2Fragment {
            val args = Bundle()
            args.putParcelable(DEVICE_INFO, device)
            args.putString(DEVICE_TYPE, type)
            val fragment = AddSensorVer2Fragment()
            fragment.arguments = args
            return fragment
        }
    }
}
