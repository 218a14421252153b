/*
 * Configures a gateway over Bluetooth LE. It checks the serial and Wi-Fi fields, writes the Wi-Fi
 * name and password to the gateway as JSON, and reads the gateway's JSON reply to learn its MAC
 * and openHAB IP. From there control runs through a chain of async calls: an openHAB reachability
 * check, binding the gateway to the stored area on the server, fetching MQTT credentials, creating
 * the gateway thing, requesting the openHAB account through AccountViewModel, and in Replace mode
 * a replace call. The mode from the arguments (Normal, Replace or Reconnect) picks the branch at
 * several points, and Reconnect stops after the reachability check. Failures after the area
 * binding call deleteGateway, and isDeviceConfigSuccess silences later alerts once the flow has
 * finished.
 */
package com.galrelia.smarthome.ui.device.addble

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.balysv.materialripple.MaterialRippleLayout
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.ble.BleSystemManager
import com.galrelia.smarthome.service.ble.comm.Observer
import com.galrelia.smarthome.service.ble.comm.ObserverManager
import com.galrelia.smarthome.service.ble.operate.ReadWriteListener
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgCheckConnectGw
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.GatewayAction
import com.galrelia.smarthome.service.model.GatewayInfo
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.gw.GateWayRequest
import com.galrelia.smarthome.service.model.device.gw.GatewayBleInfo
import com.galrelia.smarthome.service.model.device.gw.GatewayBleResponse
import com.galrelia.smarthome.service.model.device.gw.ReplaceGateway
import com.galrelia.smarthome.service.model.others.WifiSmartInfo
import com.galrelia.smarthome.service.model.user.UserMqtt
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * Handles clicks, is registered with ObserverManager, and is the ReadWriteListener for notify and
 * write results. The gateway's replies arrive through onCharacteristicChanged and drive the rest
 * of the flow.
 */
class AddGatewayBleFragment : BaseFragment(), View.OnClickListener, Observer, ReadWriteListener {

    private lateinit var mBleSystemManager: BleSystemManager
    /**
     * Set only by initData, and only when the arguments carried a device. Every BLE write, notify,
     * MTU request and disconnect below is skipped while this is null.
     */
    private var mBleDevice: BleDevice? = null
    /**
     * Assigned in initDialogConfirm during onViewCreated. onConfigSuccess shows it, so it must not
     * run before the view exists.
     */
    private lateinit var mConfirmDialog: AcceptDialog

    /**
     * Re-entry guard for attemptAddDevice. It is cleared on each early validation return and again
     * once the async steps have been started.
     */
    private var isStartConfigGw = false
    /**
     * Set by onConfigSuccess. Once it is true, showErrorProcess and showErrorNotify return without
     * an alert, and the wait timer's expiry no longer resets the process.
     */
    private var isDeviceConfigSuccess = false

    private var isStartDiscoverIp = false
    /**
     * Incremented each time the IP discovery thread reports that no IP was found.
     */
    internal var mDiscoveryCount: Int = 0
    /**
     * Maps the non-zero E codes 1 to 3 in the gateway's reply to user messages. It is built in
     * onCreate because getString needs an attached context.
     */
    private var mMapBleError: HashMap<Int, String>? = null
    /**
     * Set by the wait timer's ticks and cleared when it finishes. handleResponse checks it so that
     * later replies do not restart the timer.
     */
    private var isCountDownRunning = false
    /**
     * Cleared on every failed server step of the binding chain.
     */
    internal var isCallCreateGw = false

    /**
     * Parsed from the stored area JSON in callAreaFromServer. doUpdateGateway sets its gateway id,
     * area type and action before sending it, and deleteGateway sends it again with the Remove
     * action.
     */
    internal var mArea: AreaEntity? = null
    /**
     * Retries left for the openHAB reachability check. Starting at 4, the first failure is
     * followed by up to four more checks before the error alert is shown.
     */
    private var countCheckConnectOpenHab = 4
    /**
     * Filled from the home device list observed in onViewCreated.
     */
    internal var mListDevices: List<DeviceEntity>? = null
    /**
     * Read from the arguments in onViewCreated, and Normal when the argument is absent.
     */
    internal var mModeConnect = DeviceUtils.GatewayCheckMode.Normal.getMode()
    private var mCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * The 60-second wait timer started on the first gateway reply. releaseTimer cancels it.
     */
    private var mTimerWriteConnect: CountDownTimer? = null
    private var mServiceUuid = ""
    private var mCharacterUuid = ""
    /**
     * MAC taken from field M of a gateway reply whose E is 0.
     */
    private var mMacGw = ""

    /**
     * AreaViewModel and QrCodeResultViewModel are scoped to the activity, so their state is shared
     * with other fragments in it. DeviceViewModel and AccountViewModel are scoped to this
     * fragment.
     */
    internal val mAreaViewModel: AreaViewModel by lazy {
        ViewModelProvider(requireActivity())[AreaViewModel::class.java]
    }
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }
    private val mQrVm: QrCodeResultViewModel by lazy {
        ViewModelProvider(requireActivity())[QrCodeResultViewModel::class.java]
    }
    private val mAccountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this)[AccountViewModel::class.java]
    }
    /**
     * Created from the hosting activity on first use, which is the serial trust check in
     * attemptAddDevice.
     */
    private val mTrustService: DeviceTrustService by lazy {
        DeviceTrustService(activity)
    }

    override fun getName() = AddGatewayBleFragment::class.java.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initProgressDialog(getString(R.string.processing))
        // The fragment passed here implements ReadWriteListener. Its notify and write callbacks
        // below carry the provisioning steps forward.
        mBleSystemManager = BleSystemManager(null, null, this)
        // releaseDevice undoes this registration, on back press and in onDestroy.
        ObserverManager.getInstance().addObserver(this)
        this.setNetworkChangeListener(object : BaseFragment.NetworkChangeListener {
            override fun handleWifiConnected() {
                setWiFiName()
                return
            }

            // When Wi-Fi drops, the name field is emptied and the remembered-password check runs
            // again. That check can clear the password field when the current network no longer
            // matches the stored one.
            override fun handleWifiNotConnected() {
                requireView().findViewById<SearchEditText>(R.id.wifi_name)?.setText("")
                checkWifiRemembered()
                return
            }
        })
        // Any other code finds no entry, so handleResponse passes an empty message and the generic
        // retry text is shown. For example, E = 5 gives the retry alert.
        mMapBleError = hashMapOf(
            1 to getString(R.string.send_data_wrong),
            2 to getString(R.string.connect_wifi_fail),
            3 to getString(R.string.remove_ethernet_wire)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_gw_ble, container, false)
    }

    /**
     * Wires the buttons, reads the arguments, then loads the device, dialog, area, device list, QR
     * result and account observer. initData must run before any BLE step, since it sets
     * mBleDevice. initDialogConfirm must run before onConfigSuccess can show the dialog.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        setMarginStatusBar(rootView, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<MaterialRippleLayout>(R.id.ripple_scan)
            ?.setOnClickListener(this)
        // The scan button starts the whole add flow.
        requireView().findViewById<AppCompatButton>(R.id.btn_scan)?.setSafeOnClickListener {
            attemptAddDevice()
        }
        requireView().findViewById<SearchEditText>(R.id.wifi_name)
            ?.onRightDrawableClicked { it.text?.clear() }
        // This local shadows the field. initData copies it into the field only when it is
        // non-null.
        var mBleDevice: BleDevice?
        arguments.also {
            mBleDevice = it?.getParcelable(DEVICE_INFO) as BleDevice?
            mModeConnect = it?.getInt(
                MODE_CONNECT,
                DeviceUtils.GatewayCheckMode.Normal.getMode()
            ) ?: DeviceUtils.GatewayCheckMode.Normal.getMode()
            // In Reconnect mode the serial fields are hidden and filled with the value stored
            // through setGatewayPw, so attemptAddDevice still reads a serial. getListRole is
            // called with an empty block.
            if (mModeConnect == DeviceUtils.GatewayCheckMode.Reconnect.getMode()) {
                requireView().findViewById<TextView>(R.id.txt_serial)?.visibility = View.INVISIBLE
                requireView().findViewById<EditText>(R.id.device_serial)?.visibility =
                    View.INVISIBLE
                requireView().findViewById<EditText>(R.id.device_serial)
                    ?.setText(
                        AppTokenManager.getInstance()
                            .getGatewayPw(requireContext())
                    )
                getListRole({ })
            } else {
                // Other modes take the serial from the SERIAL argument, or an empty string.
                requireView().findViewById<EditText>(R.id.device_serial)
                    ?.setText(it?.getString(SERIAL, "") ?: "")
            }
        }
        // Tapping the background hides the keyboard. The !! means the layout must contain
        // root_layout.
        requireView().findViewById<ConstraintLayout>(R.id.root_layout)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                AppUtils.hideSoftKeyboard(context, rootView)
                return
            }
        })
        if (isNightMode) {
            requireView().findViewById<ImageView>(R.id.ic_sensor)
                ?.setImageResource(if (isNightMode) R.drawable.ic_detail_gateway_w else R.drawable.ic_detail_gateway)
        }
        initData(mBleDevice)
        initDialogConfirm()
        checkWifiRemembered()
        // Loads mArea early, because doUpdateGateway needs it and tries loading it only once more
        // if it is null.
        callAreaFromServer()
        val token =
            AppTokenManager.getInstance().getHomeToken(context)
        mDeviceViewModel?.getDeviceHome(token)?.observe(viewLifecycleOwner) {
            mListDevices = it
        }

        // Only gateway-type scan results are applied. The serial is filled in and locked, then the
        // shared result is set to null so the same scan is not applied again when the observer
        // reattaches.
        mQrVm?.result?.observe(viewLifecycleOwner) {
            it ?: return@observe
            if (it.type != ThingType.Gateway.getType()) {
                return@observe
            }
            requireView().findViewById<EditText>(R.id.device_serial)?.setText(it.serial ?: "")
            requireView().findViewById<EditText>(R.id.device_serial)?.isEnabled = false
            mQrVm?.result?.value = null
        }
        // Registers the observer that continues the flow once the openHAB account request
        // completes.
        initVm()
    }


    override fun onResume() {
        super.onResume()
        // Refreshes the network name each time the screen returns, for example after the user
        // changes network in the system settings.
        setWiFiName()
    }

    private fun setWiFiName() {
        val wifiName = AppUtils.getCurrentSsid(context)
        // All double quotes are stripped, so a quoted SSID "Home" shows as Home.
        requireView().findViewById<SearchEditText>(R.id.wifi_name)
            ?.setText(wifiName?.replace("\"", ""))
        checkWifiRemembered()
    }

    private fun initVm() {
        mAccountViewModel?.initRepo(activity)
        // A Success here answers the request made in getAccOpenhab and continues in
        // handleSuccessInit. A Failure shows its message.
        mAccountViewModel?.mqttAccServer?.observe(viewLifecycleOwner) {
            if (it is ResultOf.Success) {
                handleSuccessInit()
            }
            if (it is ResultOf.Failure) {
                showError(it.message ?: "")
            }
        }

    }

    override fun disConnected(device: BleDevice?) {
        if (device != null && this.mBleDevice != null && device.key == mBleDevice?.key) {
        }
    }

    /**
     * Stores the device, shows its name as the title, fills in the current SSID and requests a
     * larger MTU. A null device is only logged, which leaves mBleDevice null.
     */
    private fun initData(bleDevice: BleDevice?) {
        if (bleDevice == null) {
            LogUtils.e("initData bluetooth is null")
            return
        }
        this.mBleDevice = bleDevice
        setTitle(requireView().findViewById<TextView>(R.id.title_bar), bleDevice.name ?: "")
        val wifiName = AppUtils.getCurrentSsid(context)
        requireView().findViewById<SearchEditText>(R.id.wifi_name)
            ?.setText(wifiName?.replace("\"", ""))
        // The field was assigned just above, so the assertion holds.
        setupMtu(mBleDevice!!, MTU_MAX)
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which runs directToDevice, is the only way
     * out of it.
     */
    private fun initDialogConfirm() {
        mConfirmDialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.gateway_added),
            getString(R.string.ok)
        )
        mConfirmDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                directToDevice()
            }
        })
        mConfirmDialog.setCancelable(false)
    }

    /**
     * Ends the Normal and Replace flows. It disconnects the gateway, posts the add event and the
     * smart-screen refresh, then navigates back with a different depth per mode. Reconnect does
     * not navigate here; that mode finishes in showStateConnectedGateway.
     */
    private fun directToDevice() {
        if (mBleDevice != null) {
            BleSystemManager.disconnectDevice(mBleDevice!!)
        }
        EventBus.getDefault().post(MsgAddDevice(true, ThingType.Gateway.getType()))
        notifySmartFragment()
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode()) {
            backFragment(4)
        } else if (mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
            backFragment(5)
        }

    }

    private fun notifySmartFragment() {
        // A plain string event, so subscribers must match this exact text.
        EventBus.getDefault().post("UPDATE_SMART_SCREEN")
    }


    /**
     * The MTU is requested only when the device is already connected. Success and failure are only
     * logged, and neither one stops the flow.
     */
    private fun setupMtu(device: BleDevice, mtu: Int) {
        if (BleSystemManager.isConnectedDevice(device)) {
            BleSystemManager.setMtu(device, mtu, object : BleMtuChangedCallback() {
                override fun onSetMTUFailure(exception: BleException?) {
                    LogUtils.e("add GW onSetMTUFailure: ${exception?.description ?: ""}")
                }

                override fun onMtuChanged(mtu: Int) {
                    LogUtils.d("add GW onMtuChanged: $mtu")
                }
            })
        }
    }

    override fun getDarkMode(): Boolean = isNightMode

    /**
     * Only btn_back is acted on. A click on ripple_scan passes the debounce but matches no branch.
     */
    override fun onClick(v: View?) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        when (v?.id) {
            R.id.btn_back -> {
                // Releases the BLE connection and the observer before leaving, so neither outlives
                // the screen.
                releaseDevice()
                backFragment(1)
            }
        }
    }


    /**
     * Validates in order: a non-empty serial (skipped in Reconnect mode), the serial regex,
     * internet connectivity, then the Wi-Fi password. Each failure shows an alert, clears the
     * guard and stops. For example, an empty serial in Normal mode shows the "cannot be blank"
     * alert and nothing is sent.
     */
    private fun attemptAddDevice() {
        if (isStartConfigGw) {
            return
        }
        isStartConfigGw = true
        val serialNumber = requireView().findViewById<EditText>(R.id.device_serial)?.text
            ?.toString()?.trim() ?: ""
        if ((mModeConnect != DeviceUtils.GatewayCheckMode.Reconnect.getMode() && serialNumber.isEmpty())) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.serial_number))
            )
            isStartConfigGw = false
            return
        }

        // Reconnect mode skips the empty check but still applies the regex to the prefilled value.
        if (!VerifyUtils.isMatchingNameRegex(serialNumber)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_validate, getString(R.string.serial_number))
            )
            isStartConfigGw = false
            return
        }

        if (!validWifiConnected()) {
            isStartConfigGw = false
            return
        }
        if (!isValidWifiNameAndPassword()) {
            isStartConfigGw = false
            return
        }
        // The remember checkbox decides, before anything is sent, whether the entered name and
        // password are saved under wifi_info or the stored entry is cleared.
        if (!isRememberWifiPw()) {
            removeWifi()
        } else {
            saveWifi()
        }
        // The progress dialog has its own 120-second timeout with a timeout message. Later
        // failures dismiss it through dismissProcessDialog.
        showProcessDialog(
            false,
            true,
            TIME_OUT_ADD_GATEWAY,
            getString(R.string.process_failed_timeout)
        )
        // Reconnect mode goes straight to notify registration. Other modes first check the serial
        // with the trust service, whose callback runs onDoneCheckDevice.
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Reconnect.getMode()) {
            doRegisterNotify()
        } else {
            mTrustService?.checkDevice(serialNumber) {
                onDoneCheckDevice(it)
            }
        }
        // This clears the guard as soon as the async steps have been started, not when they
        // finish.
        isStartConfigGw = false
    }

    /**
     * Subscribes to the gateway's notify characteristic. A NullPointerException thrown while doing
     * so navigates back instead of crashing.
     */
    private fun doRegisterNotify() {
        try {
            doNotifyData(
                GatewayInfo.UuidService.getValue(),
                GatewayInfo.UuidNotify.getValue()
            )
        } catch (e: NullPointerException) {
            backFragment(1)
            return
        }
    }


    /**
     * Restores the saved password only when the stored network name equals the current one.
     * Otherwise it unticks the box and empties the field. When nothing is stored, both fields are
     * left as they are.
     */
    private fun checkWifiRemembered() {
        val currentWifi = AppUtils.getNameWifi(context)
        val infoJson = PreferencesUtiles.getSpString(context, "wifi_info", "")
        if (!TextUtils.isEmpty(infoJson)) {
            // Gson can yield null here, which the safe call on infoEntity allows for.
            val infoEntity = Gson().fromJson(infoJson, WifiSmartInfo::class.java)
            if (currentWifi == infoEntity?.name) {
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = true
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)
                    ?.setText(infoEntity.pw)
            } else {
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)?.isChecked = false
                requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.setText("")
            }
        }
    }


    private fun isValidWifiNameAndPassword(): Boolean {
        // Only the password is checked, by AppUtils.isPwWifiValid. The network name is not
        // validated here.
        val isPwValid = AppUtils.isPwWifiValid(
            requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        )
        if (!isPwValid) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.password_not_empty)
            )
        }
        return isPwValid
    }

    /**
     * A missing checkbox throws on the !!, and the catch returns false. attemptAddDevice then
     * clears the stored Wi-Fi entry.
     */
    private fun isRememberWifiPw(): Boolean {
        return try {
            requireView().findViewById<AppCompatCheckBox>(R.id.cb_remb_pw)!!.isChecked
        } catch (e: NullPointerException) {
            return false
        }

    }

    private fun saveWifi() {
        val wifiName =
            requireView().findViewById<SearchEditText>(R.id.wifi_name)?.text.toString()
        val wifiPw =
            requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)?.text.toString()
        // The middle field is stored as an empty string.
        val wifiSmartInfo = WifiSmartInfo(wifiName, "", wifiPw)
        val json = Gson().toJson(wifiSmartInfo)
        PreferencesUtiles.setSpString(context, "wifi_info", json)
    }

    private fun removeWifi() {
        // checkWifiRemembered treats this empty value as nothing stored.
        PreferencesUtiles.setSpString(context, "wifi_info", "")
    }


    private fun validWifiConnected(): Boolean {
        // This tests general internet connectivity through isConnectedInternet, not the Wi-Fi link
        // itself.
        if (!this.isConnectedInternet()) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.require_connect_wifi)
            )
        }
        return this.isConnectedInternet()
    }

    /**
     * Builds the provisioning JSON and writes it to the gateway's write characteristic. It runs
     * after notify succeeds, and again 500 ms after a reply that cannot be parsed.
     */
    private fun doWriteData(serviceUuid: String, charUuid: String) {
        val wifiName = if (requireView().findViewById<SearchEditText>(R.id.wifi_name)?.text == null
            || requireView().findViewById<SearchEditText>(R.id.wifi_name)?.text?.isEmpty() == true
        ) {
            // With the name field empty, the SSID is used with its quotes turned into spaces and
            // then trimmed, so "Home" in quotes becomes " Home " and then Home.
            AppUtils.getCurrentSsid(context).replace('\"', ' ').trim()
        } else requireView().findViewById<SearchEditText>(R.id.wifi_name)?.text?.trim().toString()

        val wifiPw = requireView().findViewById<AppCompatEditText>(R.id.wifi_pw)!!.text.toString()

        // The first field of GatewayBleInfo is 61 in Reconnect mode and 60 in the other modes.
        val tranForm = if (mModeConnect == DeviceUtils.GatewayCheckMode.Reconnect.getMode()) {
            61
        } else 60
        val baseWriteData = GatewayBleInfo(tranForm, wifiName, wifiPw)
        // Encoded as UTF-8, the same charset onCharacteristicChanged uses to decode replies.
        val jsBytes = mGson.toJson(baseWriteData).toByteArray(Charsets.UTF_8)
        // the payload carries the Wi-Fi password, so only its size is logged
        LogUtils.e("doWriteData " + jsBytes.size + " bytes")
        if (mBleDevice != null) {
            mBleSystemManager.writeData(
                mBleDevice!!,
                serviceUuid,
                charUuid,
                jsBytes
            )
        }
    }

    private fun doNotifyData(serviceId: String, charId: String) {
        if (mBleDevice != null) {
            mBleSystemManager.notify(mBleDevice!!, serviceId, charId)
        }
    }


    override fun onNotifySuccess() {
        // The write starts only after notifications are enabled, so the gateway's reply to it can
        // be received.
        doWriteData(GatewayInfo.UuidService.getValue(), GatewayInfo.UuidCharWrite.getValue())
    }

    override fun onNotifyFailure(exception: BleException?) {
        LogUtils.e("add GW onNotifyFailure: ${exception?.description ?: ""}")
        // Resets the handler, dialog and timer, then shows the message directly rather than
        // through handleError.
        resetProcess()
        showErrorNotify(getString(R.string.device_error_and_again))
    }

    /**
     * A null payload counts as a write error. Otherwise the bytes are decoded as UTF-8 and passed
     * to handleResponse.
     */
    override fun onCharacteristicChanged(data: ByteArray?) {
        if (data == null) {
            handleError(getString(R.string.write_data_error))
            return
        }
        val response = String(data, Charsets.UTF_8)
        LogUtils.d("onCharacteristicChanged: $response")
        handleResponse(response)
    }

    /**
     * Only a null payload is acted on here. The flow continues when the gateway's reply arrives,
     * not on write success.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        if (justWrite == null) {
            handleError(getString(R.string.write_data_error))
            return
        }
        // the written data carries the Wi-Fi password, so only its size is logged
        LogUtils.d("add GW onWriteSuccess: ${justWrite.size} bytes")
    }

    override fun onWriteFailure(exception: BleException?) {
        handleError(getString(R.string.write_data_error))
    }


    /**
     * Parses a gateway reply. When E is 0 with a non-empty M, the MAC is kept. A reported IP is
     * saved as openhab_ip and the openHAB check follows; an empty IP starts network discovery
     * instead. A non-zero E becomes a mapped error. A reply that does not parse as JSON schedules
     * the Wi-Fi data to be written again.
     */
    private fun handleResponse(response: String) {
        try {
            // Only the first reply starts the 60-second wait. Later replies find the flag set
            // while the timer is ticking.
            if (!isCountDownRunning) {
                checkTimeoutWaitBleConnect()
            }
            LogUtils.e("DATA FROM GW OVER BLUETOOTH: $response")
            LogUtils.e("Json From GW: $response")

            val responseEntity = mGson.fromJson(response, GatewayBleResponse::class.java)
            if (responseEntity.E == 0) {
                if (responseEntity.M.isEmpty()) {
                    // A success code without a MAC is treated as a failure with the generic retry
                    // text.
                    handleError("")
                    return
                }
                mMacGw = responseEntity.M
                if (responseEntity.IP.isNullOrEmpty()) {
                    startThreadGetIp()
                } else {
                    LogUtils.e("OPENHAB_IP: === ${responseEntity.IP}")
                    PreferencesUtiles.setSpString(
                        context,
                        "openhab_ip",
                        responseEntity.IP
                    )
                    showStateGateway()
                }
            } else {
                handleError(mMapBleError?.get(responseEntity.E) ?: "")
            }
        } catch (e: JsonSyntaxException) {
            LogUtils.e("Json wrong format")
            // Retries the write after 500 ms instead of failing, so partial or unexpected replies
            // lead to another attempt.
            waitConnectWifi()
        }
    }

    /**
     * Looks for the openHAB IP on the local network when the gateway did not report one. Any
     * earlier discovery thread is interrupted first, so only the newest one runs.
     */
    public override fun startThreadGetIp() {
        val getIpMsg = MsgGetIp(1, AppUtils.getLocalIpAddress(), "getip")
        if (mGetIpThread != null) {
            mGetIpThread?.interrupt()
        }
        mGetIpThread = null
        mGetIpThread = Thread(
            GetIpSender(
                context,
                "SendIp",
                mGson.toJson(getIpMsg),
                object : NsdDiscoveryListener {
                    override fun onIpFound(ip: String?) {
                        // An empty result is ignored, so only onIpNotFound ends the wait with an
                        // alert.
                        if (ip.isNullOrEmpty()) {
                            return
                        }
                        PreferencesUtiles.setSpString(context, "openhab_ip", ip)
                        showStateGateway()
                    }

                    override fun onIpNotFound() {
                        // Counts the miss, then shows the generic retry alert.
                        mDiscoveryCount++
                        showErrorProcess()
                    }
                }
            )
        )
        mGetIpThread?.start()
    }

    private fun showStateGateway() {
        checkConnectOpenHab()
    }


    /**
     * The end of the Reconnect flow. It stores the serial through setGatewayPw, and the OK button
     * posts MsgCheckConnectGw(true) and navigates back.
     */
    internal fun showStateConnectedGateway() {
        AppTokenManager.getInstance()
            .setGatewayPw(context, requireView().findViewById<EditText>(R.id.device_serial)?.text?.toString()?.trim())
        val dialog = AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.connect_successful),
            getString(R.string.ok)
        )
        dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                EventBus.getDefault().post(MsgCheckConnectGw(true))
                backFragment(3)
            }
        })
        dialog.show(requireFragmentManager(), "UpdateProfileSuccess")
    }

    /**
     * Binds the gateway to the stored area on the server, or replaces it when the mode is Replace.
     * If mArea is null, it reloads the area from storage once and stops with an error if it is
     * still null. Only a success response with code 200 continues to getMqttGw.
     */
    internal fun doUpdateGateway(serial: String, mode: Int) {
        if (mArea == null) {
            LogUtils.e("doUpdateGateway with area $mArea")
            callAreaFromServer()
            if (mArea == null) {
                handleError(
                    resources.getString(R.string.binding_gateway_not_complete)
                )
                LogUtils.e("doUpdateGateway with area $mArea")
                return
            }
        }
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // These three changes are made on the shared mArea object, which deleteGateway later
        // reuses.
        mArea?.setGatewayId(serial)
        mArea?.setAreaTypeToken(getString(R.string.area_home))
        mArea?.setAction(
            if (mode == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
                GatewayAction.Replace.getAction()
            } else {
                GatewayAction.Bind.getAction()
            }
        )
        val call =
            ApiUtils.getAreaService().updateArea(accessToken, homeToken, mArea)
        if (call == null) {
            handleError(
                resources.getString(R.string.binding_gateway_not_complete)
            )
            return
        }
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_UPDATE_GATEWAY,
            object : ApiResponseListener<AreaResponse> {
                override fun success(strApiName: String?, response: AreaResponse?) {
                    // The callback can arrive after the fragment has left its activity, so it
                    // returns without touching the view or resources.
                    if (isDetached) {
                        return
                    }
                    if (response?.isSuccess == true && response.code == 200) {
                        getMqttGw(serial)
                    } else if (response?.isSuccess == true) {
                        dismissProcessDialog()
                        isCallCreateGw = false
                        resetProcess()
                        showErrorNotify(getString(R.string.gw_error_or_exist))
                        return
                    } else {
                        dismissProcessDialog()
                        isCallCreateGw = false
                        handleError("")
                        return
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    if (isDetached || !isAdded) {
                        return
                    }
                    isCallCreateGw = false
                    // With an empty serial the error is dropped silently. Otherwise the server
                    // text is shown, or the binding message when that text is empty.
                    if (serial.isEmpty()) {
                        return
                    } else {
                        handleError(
                            if (error.isNullOrEmpty()) {
                                resources.getString(R.string.binding_gateway_not_complete)
                            } else {
                                error
                            }
                        )
                        return
                    }
                }

                override fun failure(strApiName: String?, message: String?) {
                    if (isDetached) {
                        return
                    }
                    isCallCreateGw = false
                    if (serial.isEmpty()) {
                        return
                    } else {
                        handleError("")
                        return
                    }
                }
            }
        )
    }

    /**
     * Fetches MQTT credentials for the serial. Any answer other than success with code 200, and
     * any error or failure, calls deleteGateway to undo the area binding before the alert.
     */
    private fun getMqttGw(serial: String) {
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(this.context)
        val mqttCall =
            ApiUtils.getDeviceService().getMqttInfo(accessToken, serial, true)
        ApiCallListener.callApi(
            activity,
            mqttCall,
            "getmqtt",
            object : ApiResponseListener<BaseResponse<UserMqtt>> {
                override fun success(strApiName: String?, response: BaseResponse<UserMqtt>?) {
                    if (response?.isSuccess == true && response.code == 200) {
                        doCreateGateway(serial, response.data)
                    } else {
                        deleteGateway()
                        handleError(response?.message ?: getString(R.string.process_failed))
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    deleteGateway()
                    handleError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    deleteGateway()
                    handleError(message ?: "")
                }
            }
        )
    }

    /**
     * Runs in a coroutine launched from the fragment. It resets the handler, dialog and timer,
     * then alerts; an empty message shows the retry text.
     */
    internal fun handleError(msg: String) = launch {
        resetProcess()
        showErrorProcess(msg)
    }

    /**
     * Creates the gateway thing on openHAB using the MQTT credentials just fetched, the home token
     * and the home name. Success stores the serial and moves on to the account request. Every
     * failure path undoes the area binding.
     */
    private fun doCreateGateway(serial: String, mqttInfo: UserMqtt) {
        // Removing the colon turns ":32123" into "32123".
        val port = ":32123".replace(":", "")
        val mqttUser = mqttInfo.mqttU
        val mqttPass = mqttInfo.mqttP
        val homeSiteToken = AppTokenManager.getInstance().getHomeToken(context)
        val homeName = AppTokenManager.getInstance().getHomeName(context)
        val gateWay =
            GateWayRequest(
                serial,
                "mqtt.example",
                port, mqttUser, mqttPass,
                homeSiteToken,
                homeName,
                true
            )
        val call =
            ApiUtils.getGatewayService(getServerOpenHabIp()).createThingSw(gateWay)
        ApiCallListener.callApi(
            activity,
            call,
            "CreateGwSiteWhere",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String?, response: Void?) {
                    // Skips the rest once the fragment is no longer added, since the next steps
                    // need its context.
                    if (!isAdded) {
                        return
                    }
                    AppTokenManager.getInstance().setGatewayPw(context, serial.trim())
                    getAccOpenhab(serial)
                }

                override fun error(strApiName: String?, error: String?) {
                    isCallCreateGw = false
                    deleteGateway()
                    LogUtils.e("doCreateGateway: $strApiName    $error")
                    handleError(error.toString())
                }

                // This openHAB outcome gets its own message asking the user to reset the gateway.
                override fun openHabRequireReset() {
                    isCallCreateGw = false
                    deleteGateway()
                    handleError(getString(R.string.reset_gateway))
                }

                override fun failure(strApiName: String?, message: String?) {
                    isCallCreateGw = false
                    deleteGateway()
                    LogUtils.e("doCreateGateway: $strApiName    $message")
                    handleError("")
                }
            }
        )
    }

    /**
     * Stores the serial, then finishes directly in Normal mode or runs the replace call in Replace
     * mode. Reconnect has no branch here.
     */
    private fun handleSuccessInit(){
        AppTokenManager.getInstance().setGatewayPw(context, requireView().findViewById<EditText>(R.id.device_serial)?.text?.toString()?.trim())
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode()) {
            onConfigSuccess()
        } else if (mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
            doReplaceDevice()
        }
    }

    /**
     * Sends a ReplaceGateway built from the value returned by getGatewayPw and the current serial
     * field. Success finishes through onConfigSuccess, and failure undoes the binding.
     */
    private fun doReplaceDevice() {
        val serial = requireView().findViewById<EditText>(R.id.device_serial)?.text?.toString()?.trim() ?: ""
        val oldSerial = AppTokenManager.getInstance().getGatewayPw(context)
        val call = ApiUtils.getGatewayService(getServerOpenHabIp())
            .replaceGateway(ReplaceGateway(oldSerial, serial))
        ApiCallListener.callApi(
            activity,
            call,
            "ReplaceGateway",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String?, response: Void?) {
                    onConfigSuccess()
                }

                override fun error(strApiName: String?, error: String?) {
                    deleteGateway()
                    handleError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    deleteGateway()
                    handleError(message ?: "")
                }
            }
        )
    }

    private fun getAccOpenhab(serial: String) {
        // The block, which requests the openHAB account for the serial, is passed to getListRole.
        // Its result arrives in the observer set up in initVm.
        getListRole({
            mAccountViewModel?.getMqttAccServer(serial)
        }, true)
    }

    /**
     * Marks the flow as done so later alerts and the timeout reset are suppressed. It then cancels
     * the timer, stores the serial, triggers an openHAB availability check, pushes mArea to the
     * shared area view model and shows the success dialog.
     */
    private fun onConfigSuccess() {
        isDeviceConfigSuccess = true
        releaseTimer()
        AppTokenManager.getInstance()
            .setGatewayPw(context, requireView().findViewById<EditText>(R.id.device_serial)?.text?.toString()?.trim() ?: "")
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        mAreaViewModel?.updateAreaEntity(mArea, null)
        dismissProcessDialog()
        // The !! requires the fragment to still be attached to its activity.
        mConfirmDialog.show(activity?.supportFragmentManager!!, ChooseDialog::class.java.simpleName)
    }

    private fun waitConnectWifi() {
        // The handler is created on demand because resetProcess discards it.
        mHandler ?: run {
            mHandler = Handler()
        }
        mHandler?.postDelayed({
            doWriteData(GatewayInfo.UuidService.getValue(), GatewayInfo.UuidCharWrite.getValue())
        }, TIME_WAIT_RESPONSE_WIFI)
    }

    /**
     * Cancels any pending delayed rewrite and drops the handler, then closes the dialog and the
     * wait timer. Every error path and releaseDevice pass through here.
     */
    internal fun resetProcess() {
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        dismissProcessDialog()
        releaseTimer()
    }

    private fun releaseTimer() {
        mTimerWriteConnect?.cancel()
    }

    /**
     * Posts the alert to the UI thread, so callers off the main thread can use it. An empty
     * message becomes the retry text, and nothing is shown once configuration has succeeded.
     */
    internal fun showErrorProcess(msg: String = "") {
        dismissProcessDialog()
        if (isDeviceConfigSuccess) return
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                activity,
                getString(R.string.notification),
                if (msg.isEmpty()) getString(R.string.retry_process) else msg
            )
        }
    }

    /**
     * Unlike showErrorProcess, an empty message is shown as is, with no default text.
     */
    private fun showErrorNotify(msg: String = "") {
        dismissProcessDialog()
        if (isDeviceConfigSuccess) return
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                activity,
                getString(R.string.notification),
                msg
            )
        }
    }


    /**
     * Starts a 60-second countdown with 1-second ticks, cancelling any previous one first. If it
     * runs out before configuration succeeds, the process is reset and the progress dialog closes.
     */
    private fun checkTimeoutWaitBleConnect() {
        mTimerWriteConnect?.cancel()
        mTimerWriteConnect = object : CountDownTimer(TIME_OUT_TIMER, TIME_OUT_INTERVAL) {
            override fun onFinish() {
                isCountDownRunning = false
                if (!isDeviceConfigSuccess) {
                    resetProcess()
                }
            }

            override fun onTick(p0: Long) {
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
     * Reached from the back button and from onDestroy. It resets the process, clears the device's
     * characteristics, disconnects it and removes the observer registered in onCreate.
     */
    private fun releaseDevice() {
        resetProcess()
        if (mBleDevice != null) {
            BleSystemManager.clearAllCharacter(mBleDevice!!)
            BleSystemManager.disconnectDevice(mBleDevice!!)
        }
        ObserverManager.getInstance().deleteObserver(this)
    }


    /**
     * Only Success continues to notify registration. Unknown means the gateway is untrusted, and
     * any other code means the trust check itself did not complete.
     */
    private fun onDoneCheckDevice(code: DeviceTrustService.DeviceZigbeeCode) {
        when (code) {
            DeviceTrustService.DeviceZigbeeCode.Success -> {
                doRegisterNotify()
            }
            DeviceTrustService.DeviceZigbeeCode.Unknown -> {
                showError(getString(R.string.device_untrusted_gw))
            }
            else -> {
                showError(getString(R.string.check_trust_not_successed))
            }
        }
    }

    /**
     * Asks the user to confirm before starting notify registration. Cancelling does nothing.
     */
    private fun showPopupConfirm(msg: String) {
        val dialog =
            ChooseDialog.newInstance(getString(R.string.notification), msg)
                .apply {
                    setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            doRegisterNotify()
                        }

                        override fun onCancel() {
                        }
                    })
                }
        dialog.show(
            activity?.supportFragmentManager!!,
            AddGatewayBleFragment::class.java.simpleName
        )
    }

    /**
     * Undoes the area binding by sending mArea with the Remove action. It needs an attached
     * fragment for its context and strings. Failures and errors are ignored, and success refreshes
     * the shared area entity.
     */
    internal fun deleteGateway() {
        if (!isAdded) {
            return
        }
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        mArea?.setAreaTypeToken(getString(R.string.area_home))
        mArea?.setAction(GatewayAction.Remove.getAction())
        val call =
            ApiUtils.getAreaService().updateArea(accessToken, homeToken, mArea)
        ApiCallListener.callApi(
            this.getActivity(),
            call,
            "DeleteGateway",
            object : ApiResponseListener<AreaResponse> {
                override fun success(strApiName: String?, response: AreaResponse?) {
                    deleteDeviceRelate()
                }
                override fun failure(strApiName: String?, message: String?) {}
                override fun error(strApiName: String?, error: String?) {}
            }
        )
    }

    /**
     * Runs in a coroutine launched from the fragment.
     */
    internal fun deleteDeviceRelate() = launch {
        mAreaViewModel.updateAreaEntity(mArea, null)
    }

    /**
     * Reads the area JSON stored through AppTokenManager rather than calling the network. Gson
     * returns null for a null or empty string, which leaves mArea null.
     */
    private fun callAreaFromServer() {
        if (!isAdded) {
            return
        }
        val areaStr = AppTokenManager.getInstance().getArea(context)
        this.mArea = Gson().fromJson(areaStr, AreaEntity::class.java)
        LogUtils.e("ADD GW AreaEntity is null = ${this.mArea == null}")
    }

    /**
     * Tests whether openHAB is reachable. Normal mode uses the add-gateway thing service and the
     * other modes use the regular one. Success continues to the area binding in Normal and Replace
     * modes, and finishes the Reconnect flow.
     */
    private fun checkConnectOpenHab() {
        if (!isAdded) {
            return
        }
        val call = if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode()) {
            ApiUtils.getThingServiceAddGW(context?.let { getServerOpenHabIp(it) }).getDefault()
        } else {
            ApiUtils.getThingService(context?.let { getServerOpenHabIp(it) }).getDefault()
        }

        if (call == null) {
            handleError(
                resources.getString(R.string.cannot_connect_to_openhab)
            )
            return
        }
        ApiCallListener.callApi(
            activity,
            call,
            "TestConnection",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    setOpenHabAvailable(true)
                    if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode()
                        || mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()
                    ) {
                        doUpdateGateway(
                            requireView().findViewById<EditText>(R.id.device_serial)?.text?.toString()?.trim() ?: "",
                            mModeConnect
                        )
                        LogUtils.d("${OpenhabConnectService::class.java.simpleName}" + "Openhab: True");
                    } else {
                        dismissProcessDialog()
                        showStateConnectedGateway()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    setOpenHabAvailable(false)
                    LogUtils.d("${OpenhabConnectService::class.java.simpleName}" + "Openhab: False");
                    // Each error or failure, while retries remain, issues another check and lowers
                    // the counter. Starting from 4, the fifth consecutive failure shows the alert.
                    if (countCheckConnectOpenHab > 0) {
                        checkConnectOpenHab()
                        countCheckConnectOpenHab--
                        return
                    }
                    handleError(
                        resources.getString(R.string.cannot_connect_to_openhab)
                    )
                }

                override fun failure(strApiName: String, message: String) {
                    setOpenHabAvailable(false)
                    LogUtils.d("${OpenhabConnectService::class.java.simpleName}" + "Openhab: False");
                    if (countCheckConnectOpenHab > 0) {
                        checkConnectOpenHab()
                        countCheckConnectOpenHab--
                        return
                    }
                    handleError(
                        resources.getString(R.string.cannot_connect_to_openhab)
                    )
                }
            },
            ""
        )
    }

    private fun getServerOpenHabIp(context: Context): String {
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        var serverIp = "https://openhabianpi.local"
        if (!openHabIp.isNullOrEmpty()) {
            serverIp = "https://$openHabIp"
        }
        return "$serverIp/rest/"
    }


    companion object {
        private const val API_NAME_UPDATE_GATEWAY = "UpdateGateway"
        private const val DEVICE_INFO = "device_info"
        private const val SERIAL = "serial"
        private const val MODE_CONNECT = "mode_connect"
        /**
         * Delay before the Wi-Fi data is written again after a reply that could not be parsed.
         */
        private const val TIME_WAIT_RESPONSE_WIFI = 500L
        /**
         * Timeout given to the progress dialog, which is two minutes.
         */
        private const val TIME_OUT_ADD_GATEWAY = 120000L
        /**
         * Length of the wait started on the first gateway reply, one minute, ticking every
         * TIME_OUT_INTERVAL.
         */
        private const val TIME_OUT_TIMER = 60000L
        private const val TIME_OUT_INTERVAL = 1000L
        /**
         * MTU requested in setupMtu once the device is connected.
         */
        private const val MTU_MAX = 128
        private const val DEVICE_NAME_MAX = 100
        /**
         * Packs the device, serial and mode into the arguments that onViewCreated reads back. The
         * mode defaults to Normal.
         */
        fun newInstance(
            device: BleDevice,
            serial: String,
            mode: Int = DeviceUtils.GatewayCheckMode.Normal.getMode()
        ): AddGatewayBleFragment {
            return AddGatewayBleFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(DEVICE_INFO, device)
                bundle.putString(SERIAL, serial)
                bundle.putInt(MODE_CONNECT, mode)
                arguments = bundle
            }
        }
    }
}
