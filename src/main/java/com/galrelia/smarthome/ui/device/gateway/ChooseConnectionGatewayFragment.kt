/*
 * Drives the screen that adds, replaces or reconnects a home gateway, with the mode taken from the
 * MODE_CONNECT argument. On the Ethernet path, a worker thread broadcasts a get-IP message and the
 * screen then checks that the gateway's local service answers. For Normal and Replace that is
 * followed by a trust check, doUpdateGateway, getMqttGw, doCreateGateway and an MQTT account
 * request, whose result arrives through the observer registered in initVm and ends in
 * onSuccessConfig or doReplaceDevice. The Wi-Fi path hands off to SensorScanFragment instead. When
 * a step after the area update fails, deleteGateway sends a Remove update and clears
 * coordinator-related devices; the serial field, mArea and mModeConnect are the state all these
 * steps share.
 */
package com.galrelia.smarthome.ui.device.gateway

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isInvisible
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgCheckConnectGw
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.BleType
import com.galrelia.smarthome.service.model.GatewayAction
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.gw.GateWayRequest
import com.galrelia.smarthome.service.model.device.gw.ReplaceGateway
import com.galrelia.smarthome.service.model.user.UserMqtt
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.addble.SensorScanFragment
import com.galrelia.smarthome.ui.device.helper.TypeConnectGateway
import com.galrelia.smarthome.ui.device.helper.getFileUserManualOfGateway
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class ChooseConnectionGatewayFragment : BaseFragment() {
    /**
     * Twenty seconds, in milliseconds; startThreadGetIp passes it to the progress dialog together
     * with the timeout message, so the wait for the gateway's IP is bounded.
     */
    private val TIMEOUT_WAITING_SCAN_IP_GW = 20 * 1000L
    /**
     * Parsed from the stored area JSON in onViewCreated and changed in place by doUpdateGateway
     * and deleteGateway before being sent to the server and saved locally; attemptCreateGateway
     * stops with a service error while it is null.
     */
    var mArea: AreaEntity? = null
    /**
     * Holds the Wi-Fi device warning once it has been built, so warningHomeHaveWifiDevice shows it
     * at most once per fragment instance even though the device list can emit many times.
     */
    private var warningDialog: ChooseDialog? = null
    /**
     * Chosen in selectGuideInstall and read by getNameFileManualOfDeviceInstall to pick the manual
     * file; it stays CONNECT_WIFI until the user picks Ethernet.
     */
    private var mSelectConnect: TypeConnectGateway = TypeConnectGateway.CONNECT_WIFI
    /**
     * Replaced from the arguments in onViewCreated; Normal and Replace require a serial, and any
     * other mode (Reconnect) hides the serial field and only confirms the connection.
     */
    private var mModeConnect = DeviceUtils.GatewayCheckMode.Normal.getMode()
    private val mAreaViewModel by lazy {
        ViewModelProvider(this)[AreaViewModel::class.java]
    }
    /**
     * Scoped to the activity rather than the fragment, so a QR result written by another screen of
     * the same activity reaches the observer in onViewCreated.
     */
    private val mQrVm by lazy {
        ViewModelProvider(requireActivity())[QrCodeResultViewModel::class.java]
    }
    private val mAccountViewModel by lazy {
        ViewModelProvider(this)[AccountViewModel::class.java]
    }
    private val mDeviceViewModel by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }
    private val mTrustService: DeviceTrustService by lazy {
        DeviceTrustService(activity)
    }
    /**
     * Filled by the home device LiveData; read by the Wi-Fi device warning and by
     * deleteDeviceRelate when picking devices to remove.
     */
    var mListDevices: List<DeviceEntity>? = null

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the default progress text; later steps call initProgressDialog again with the
        // connecting text before they show the dialog.
        initProgressDialog(getString(R.string.checking_gateway), false)
    }

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_gateway, container, false)
    }

    override fun getDarkMode(): Boolean = false

    @Override
    override fun getNameFileManualOfDeviceInstall(): String {
        // The manual depends on the connection type last picked in selectGuideInstall, so Ethernet
        // and Wi-Fi installs get different files.
        return getFileUserManualOfGateway(requireContext(), mSelectConnect.type)
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.add_gateway))
        setVisibleButtonGuideInstall(true)
        // A missing argument bundle or key leaves the mode at Normal.
        arguments?.run {
            mModeConnect =
                this.getInt(MODE_CONNECT, DeviceUtils.GatewayCheckMode.Normal.getMode())
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_check_ether)?.setSafeOnClickListener {
            // Only Normal and Replace need a serial before the Ethernet check; in Reconnect mode
            // the field is hidden and the IP search starts right away.
            if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode() || mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
                val serial =
                    requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                        ?.toString() ?: ""
                // The serial is trimmed first, so input made only of spaces counts as empty.
                if (serial.isEmpty()) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.field_cannot_blank, getString(R.string.serial_number))
                    )
                    return@setSafeOnClickListener
                }
                if (!VerifyUtils.isSerialNumberFormat(serial)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        (getString(R.string.add_camera_vsm_wrong_format_serial_address))
                    )
                    return@setSafeOnClickListener
                }
            }
            // Starts the background IP discovery whose success leads to checkOpenhab with the
            // Ethernet-specific error text.
            startThreadGetIp()
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_check_wifi)?.setSafeOnClickListener {
            val serial =
                requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                    ?.toString() ?: ""
            // Same serial rules as the Ethernet button; handleWifiConnectMode runs these checks
            // again before opening the scan screen.
            if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode() || mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
                if (serial.isEmpty()) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.field_cannot_blank, getString(R.string.serial_number))
                    )
                    return@setSafeOnClickListener
                }
                if (!VerifyUtils.isSerialNumberFormat(serial)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        (getString(R.string.add_camera_vsm_wrong_format_serial_address))
                    )
                    return@setSafeOnClickListener
                }
            }
            handleWifiConnectMode()
        }

        // Reconnect works on the gateway already bound to the home, so the serial label and field
        // are hidden rather than left empty.
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Reconnect.getMode()) {
            requireView().findViewById<TextView>(R.id.txt_serial)?.isInvisible = true
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.isInvisible = true

        }
        val home = AppTokenManager.getInstance().getHomeToken(context)
        // Gson returns null when no area string is stored, which leaves mArea null.
        mArea = Gson().fromJson(
            AppTokenManager.getInstance().getArea(context),
            AreaEntity::class.java
        )
        // Each new device list is stored and then checked for Wi-Fi devices; warningDialog keeps
        // the warning from being shown again on later emissions.
        mDeviceViewModel?.getDeviceHome(home)?.observe(viewLifecycleOwner) { t ->
            with(t) {
                mListDevices = this
                warningHomeHaveWifiDevice()
            }
        }
        // Only gateway results are used; any other thing type scanned elsewhere in the activity is
        // ignored here.
        mQrVm?.result?.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }
            if (it.type != ThingType.Gateway.getType()) {
                return@observe
            }
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(it.serial ?: "")
            // Locks the field so the serial taken from the QR code is not edited before it is
            // sent.
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.isEnabled = false
            val serial =
                requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                    ?.toString() ?: ""
            if (serial.isNotEmpty()) {
                // The quick connection check runs only when a LAN IP was stored under
                // "openhab_ip"; otherwise the observer returns and the user goes on with the
                // buttons.
                val ip = PreferencesUtiles.getSpString(
                    context,
                    "openhab_ip",
                    ""
                )
                if (ip.isNullOrEmpty()) {
                    return@observe
                }
                initProgressDialog(getString(R.string.connecting_device), false)
                // The dialog is given a five-second limit, and checkOpenhab is called with
                // isShowError false, so a failed quick check just closes the dialog without an
                // alert.
                showProcessDialog(false, true, 5000L)
                checkOpenhab(false, getString(R.string.cannot_connect_gateway))
            }
            // Clearing the activity-scoped result keeps LiveData from delivering the same scan
            // again when the fragment observes it next time.
            mQrVm?.result?.value = null
        }
        requireView().findViewById<SearchEditText>(R.id.device_serial)
            ?.onRightDrawableClicked { it.text?.clear() }
        requireView().findViewById<SearchEditText>(R.id.device_serial)
            ?.setMaxLength(resources.getInteger(R.integer.area_max_length))
        initVm()
    }

    override fun selectGuideInstall() {
        val options: Array<String?> = arrayOf(
            getString(R.string.ethernet_connection),
            getString(R.string.wifi_connection)
        )
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.choosen_type_install_gateway))
        // Index 0 is the Ethernet entry in options and any other index means Wi-Fi, so the order
        // of options must match this test.
        builder.setItems(options) { dialog, which ->
            if (which == 0) {
                mSelectConnect = TypeConnectGateway.CONNECT_ETHERNET
            } else {
                mSelectConnect = TypeConnectGateway.CONNECT_WIFI
            }

            // Opens the manual sheet only after mSelectConnect is set, because
            // getNameFileManualOfDeviceInstall reads it to choose the file.
            showUserManualBottomSheetDialog()
        }
        builder.show()
    }

    private fun initVm() {
        mAccountViewModel?.initRepo(activity)
        // Final step of the add flow: the MQTT account request sent after doCreateGateway succeeds
        // reports here. Success finishes Normal or starts the replace call, and failure shows the
        // message.
        mAccountViewModel?.mqttAccServer?.observe(viewLifecycleOwner) {
            if (it is ResultOf.Success) {
                val mqttAcc = it.value
                handleSuccessInit()
            }
            if (it is ResultOf.Failure) {
                showError(it.message ?: "")
            }
        }
    }

    /**
     * Entered from the Wi-Fi button; Normal and Replace are checked again for an empty or badly
     * formatted serial before the scan screen opens, and other modes go straight to it.
     */
    private fun handleWifiConnectMode() {
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode() || mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()
        ) {
            val serial =
                requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                    ?.toString() ?: ""
            if (serial.isEmpty()) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.field_cannot_blank, getString(R.string.serial_number))
                )
                return
            }
            if (!VerifyUtils.isSerialNumberFormat(serial)) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    (getString(R.string.add_camera_vsm_wrong_format_serial_address))
                )
                return
            }
            showConfigAction()
        } else {
            showConfigAction()
        }
    }

    /**
     * Runs after the user confirms adding a gateway that answered the connection check. It checks
     * the serial and mArea, then asks the trust service whether the serial is a known device; the
     * answer goes to onDoneCheckDevice.
     */
    private fun attemptCreateGateway() {
        val serial = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
            ?.toString() ?: ""
        if (TextUtils.isEmpty(serial)) {
            showError(
                getString(
                    R.string.field_cannot_blank,
                    getString(R.string.serial_number)
                )
            )
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.requestFocus()
        } else {
            // Despite its name this local holds the area, and the server update later needs it, so
            // a null area stops the flow here.
            val context = mArea
            if (context == null) {
                handleError(getString(R.string.service_error))
                return
            }
            showProcessDialog()
            mTrustService?.checkDevice(serial) {
                onDoneCheckDevice(it)
            }
        }
    }

    /**
     * Registers the gateway on the local gateway service at getServerOpenHabIp, using the MQTT
     * credentials from getMqttGw together with the home token and home name.
     */
    private fun doCreateGateway(serial: String, mqttInfo: UserMqtt) {
        initProgressDialog(getString(R.string.connecting_device), false)
        showProcessDialog()
        val openHabLocalPort = ":32123".replace(":", "")
        val mqttU = mqttInfo.mqttU
        val mqttP = mqttInfo.mqttP
        val mqttDns = "mqtt.example"
        val home = AppTokenManager.getInstance().getHomeToken(context)
        // The argument order follows the GateWayRequest constructor: serial, broker host, local
        // port, MQTT user and password, home token, home name and a trailing true.
        val request = GateWayRequest(
            serial,
            mqttDns,
            openHabLocalPort,
            mqttU,
            mqttP,
            home,
            AppTokenManager.getInstance().getHomeName(context),
            true,
        )
        val call = ApiUtils.getGatewayService(getServerOpenHabIp()).createThingSw(request)
        ApiCallListener.callApi(
            activity,
            call,
            "CreateGwSiteWhere",
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String?, response: Void?) {
                    // The MQTT account request is handed to getListRole as a lambda; its result
                    // comes back through the mqttAccServer observer in initVm, not through this
                    // callback.
                    getListRole({
                        mAccountViewModel?.getMqttAccServer(serial)
                    }, true)
                }

                override fun error(strApiName: String?, error: String?) {
                    handleError(error ?: "")
                    // The area was already bound in doUpdateGateway, so each failure here calls
                    // deleteGateway to undo that binding on the server.
                    deleteGateway()
                }

                override fun openHabRequireReset() {
                    handleError(getString(R.string.reset_gateway))
                    deleteGateway()
                }

                override fun failure(strApiName: String?, message: String?) {
                    handleError(message ?: "")
                    deleteGateway()
                }
            }
        )
    }

    private fun handleSuccessInit() {
        // Reconnect mode matches neither branch, so an account result in that mode does nothing
        // here.
        if (mModeConnect == DeviceUtils.GatewayCheckMode.Normal.getMode()) {
            onSuccessConfig()
        } else if (mModeConnect == DeviceUtils.GatewayCheckMode.Replace.getMode()) {
            doReplaceDevice()
        }
    }

    private fun doReplaceDevice() {
        val serial = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
            ?.toString() ?: ""
        // The stored gateway password is read before onSuccessConfig replaces it with the new
        // serial, so the request carries the old gateway value and the new serial.
        val oldGwPw = AppTokenManager.getInstance().getGatewayPw(context)
        val call = ApiUtils.getGatewayService(getServerOpenHabIp())
            .replaceGateway(ReplaceGateway(oldGwPw, serial))
        ApiCallListener.callApi(
            activity,
            call,
            "ReplaceGateway",
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String?, response: Void?) {
                    onSuccessConfig()
                }

                override fun error(strApiName: String?, error: String?) {
                    handleError(error ?: "")
                    deleteGateway()
                }

                override fun failure(strApiName: String?, message: String?) {
                    handleError(message ?: "")
                    deleteGateway()
                }
            }
        )
    }

    private fun onSuccessConfig() {
        dismissProcessDialog()
        // Saves the new serial as the gateway password; doReplaceDevice and
        // warningHomeHaveWifiDevice read this value on later runs.
        AppTokenManager.getInstance().setGatewayPw(
            context,
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                ?.toString() ?: ""
        )
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.add_gateway_success),
            getString(R.string.ok)
        )
            .apply {
                setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                    override fun onConfirmed() {
                        val event = MsgAddDevice(true, ThingType.Gateway.getType())
                        EventBus.getDefault().post(event)
                        // The number of back steps follows how many screens each mode opened: two
                        // for Normal and three for Replace. Other modes post the event but stay on
                        // this screen.
                        when (mModeConnect) {
                            DeviceUtils.GatewayCheckMode.Normal.getMode() -> backFragment(2)
                            DeviceUtils.GatewayCheckMode.Replace.getMode() -> backFragment(3)
                        }
                    }
                })
                // The dialog cannot be dismissed by back or an outside tap, so the event and
                // navigation always run through the confirm button.
                this.isCancelable = false
            }.show(requireFragmentManager(), "SuccessGateway")
        // Stores locally the area that doUpdateGateway changed, with the gateway id and the Bind
        // or Replace action.
        mAreaViewModel?.updateAreaEntity(mArea, null)
    }

    private fun handleError(msg: String) {
        dismissProcessDialog()
        showError(msg)
    }

    /**
     * Called from IP discovery with alerts on, and from the QR path with them off. Success leads
     * to the add-confirm dialog for Normal and Replace, or to the connected notice for other
     * modes.
     */
    private fun checkOpenhab(isShowError: Boolean = true, errorMessage: String) {
        // Logs the stored LAN IP that the availability check is about to use, to help trace
        // connection failures.
        LogUtils.e(
            "Check openhab LAN IP IS ${
                PreferencesUtiles.getSpString(
                    context,
                    "openhab_ip",
                    ""
                )
            }"
        )
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                // Normal and Replace go on to registering the gateway; any other mode only reports
                // that the existing gateway answers.
                when (mModeConnect) {
                    DeviceUtils.GatewayCheckMode.Normal.getMode(), DeviceUtils.GatewayCheckMode.Replace.getMode() -> {
                        showConfirmAddGateway()
                    }

                    else -> {
                        showStateConnectedGateway()
                    }
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                // The progress dialog is always closed, but the alert appears only when
                // isShowError is true.
                if (isShowError) {
                    showErrorMessage(errorMessage)
                }
            }
        }, true)
    }

    private fun showConfirmAddGateway() {
        ChooseDialog.newInstance(
            getString(R.string.connect_successful),
            getString(R.string.add_gateway_confirm)
        )
            .apply {
                setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        // Only a confirm starts the trust check and server calls; cancel closes
                        // the dialog and nothing else happens.
                        attemptCreateGateway()
                    }

                    override fun onCancel() {
                    }

                })
            }.show(activity?.supportFragmentManager ?: return, "DeleteConfirm")
    }

    private fun showStateConnectedGateway() {
        AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.connect_successful),
            getString(R.string.ok)
        )
            .apply {
                setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                    override fun onConfirmed() {
                        // Tells listeners that the existing gateway answered, then closes this one
                        // screen.
                        EventBus.getDefault().post(MsgCheckConnectGw(true))
                        backFragment(1)
                    }
                })
            }.show(requireFragmentManager(), "UpdateProfileSuccess")
    }

    private fun showErrorMessage(message: String) {
        // Posted to the UI thread because the availability callbacks may arrive on another thread.
        activity?.runOnUiThread {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                message
            )
        }
    }

    private fun showConfigAction() {
        // Opens the BLE scan screen for a gateway with the trimmed serial, BLE version 2 and the
        // current mode; the scan screen carries on with Wi-Fi setup, and the last argument asks
        // FragmentUtils to add it on top of this screen.
        FragmentUtils.addFragment(
            requireFragmentManager(),
            SensorScanFragment.newInstance(
                "Home Gateway",
                BleType.Gateway.getType(),
                requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                    ?.toString() ?: "",
                DeviceUtils.BleVersion.Version2.getVersion(),
                mModeConnect
            ), com.mukesh.R.id.content, true
        )
    }

    private fun doUpdateGateway(serial: String) {
        // The trust check can answer after the user has left; without this guard the getString and
        // dialog calls below would need a detached fragment.
        if (!isAdded) {
            return
        }
        initProgressDialog(getString(R.string.connecting_device), false)
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken =
            AppTokenManager.getInstance().getHomeToken(context)
        // The shared area is changed in place before the request, so the same object later carries
        // the gateway id that onSuccessConfig saves locally.
        mArea?.gatewayId = serial
        mArea?.areaTypeToken = getString(R.string.area_home)
        // Normal binds a new gateway; Replace and any other mode send the Replace action.
        mArea?.action = when (mModeConnect) {
            DeviceUtils.GatewayCheckMode.Normal.getMode() -> GatewayAction.Bind.getAction()
            else -> GatewayAction.Replace.getAction()
        }
        val call = ApiUtils.getAreaService().updateArea(
            token,
            homeToken,
            mArea
        )
        val apiName = "UpdateGateway"
        ApiCallListener.callApi(
            activity,
            call,
            apiName,
            object : ApiResponseListener<AreaResponse> {
                override fun success(strApiName: String?, response: AreaResponse?) {
                    // A reply counts as success only when it is flagged successful and its code is
                    // 200. Success with another code means the gateway has an error or is already
                    // bound, and a null or failed reply shows the server message or a generic
                    // error.
                    if (response == null || !response.isSuccess || response.code != 200) {
                        if (response != null && response.isSuccess && response.code != 200) {
                            handleError(getString(R.string.gw_error_or_exist))
                        } else {
                            handleError(response?.message ?: getString(R.string.service_error))
                        }
                    } else {
                        getMqttGw(serial)
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    handleError(error ?: "")
                }

                override fun failure(strApiName: String?, message: String?) {
                    handleError(message ?: "")
                }
            }
        )
    }

    /**
     * Fetches the MQTT credentials that doCreateGateway puts into the registration request.
     */
    private fun getMqttGw(serial: String) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().getMqttInfo(
            token, serial, true
        )
        val apiName = "getmqtt"
        ApiCallListener.callApi(activity, call, apiName, object :
            ApiResponseListener<BaseResponse<UserMqtt>> {
            override fun success(strApiName: String?, response: BaseResponse<UserMqtt>?) {
                // A reply flagged successful still fails here unless its code is 200, and every
                // failure sends the area Remove update because the bind in doUpdateGateway has
                // already succeeded.
                if (response == null || !response.isSuccess || response.code != 200) {
                    handleError(
                        response?.message ?: getString(R.string.service_error)
                    )
                    deleteGateway()
                } else {
                    doCreateGateway(serial, response.data)
                }
            }

            override fun error(strApiName: String?, error: String?) {
                handleError(error ?: "")
                deleteGateway()
            }

            override fun failure(strApiName: String?, message: String?) {
                handleError(message ?: "")
                deleteGateway()
            }
        })
    }

    /**
     * Runs after deleteGateway saves the area locally. It removes the devices typed as area
     * status, coordinator or Ember coordinator, passing false to callApiDelete for each one.
     */
    private fun deleteDeviceRelate(): Job = launch {
        // With no device list loaded, nothing is filtered and no delete call is made.
        if (mListDevices.isNullOrEmpty()) {
            return@launch
        }
        // The filter and delete calls run on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            val lstDevicesFilter =
                mListDevices?.filter { item -> (item.deviceTypeToken == ThingType.AreaStatus.getType() || item.deviceTypeToken == ThingType.Coordinator.getType() || item.deviceTypeToken == ThingType.CoordinatorEmber.getType()) }
            if (lstDevicesFilter.isNullOrEmpty()) {
                return@withContext
            }
            lstDevicesFilter.forEach {
                callApiDelete(it, false)
            }
        }
    }

    /**
     * Closes the progress dialog first, so every result leaves the screen usable. Success moves on
     * to the area update, Unknown means the serial is not a trusted gateway, and any other code is
     * shown as a service error.
     */
    private fun onDoneCheckDevice(code: DeviceTrustService.DeviceZigbeeCode) {
        dismissProcessDialog()
        when (code) {
            DeviceTrustService.DeviceZigbeeCode.Success -> {
                doUpdateGateway(
                    requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                        ?.toString() ?: ""
                )
            }

            DeviceTrustService.DeviceZigbeeCode.Unknown -> {
                showError(getString(R.string.device_untrusted_gw))
            }

            else -> {
                showError(getString(R.string.service_error))
            }
        }
    }

    /**
     * Undoes a gateway bind by sending the area again with the Remove action and the current
     * serial as gateway id. On success it stores the returned area, resets the local gateway
     * password and service account, saves the area, and then deletes coordinator-related devices.
     */
    private fun deleteGateway() {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken =
            AppTokenManager.getInstance().getHomeToken(context)
        mArea?.gatewayId =
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()
                ?.toString() ?: ""
        // An area without a parent is sent as a home and one with a parent as a room. For example,
        // an empty parentAreaToken sends area_home.
        if (mArea?.parentAreaToken.isNullOrEmpty()) {
            mArea?.areaTypeToken = getString(R.string.area_home)
        } else {
            mArea?.areaTypeToken = getString(R.string.area_room)
        }
        mArea?.action = GatewayAction.Remove.getAction()
        val call = ApiUtils.getAreaService().updateArea(
            token,
            homeToken,
            mArea
        )
        val apiName = "DeleteGateway"
        ApiCallListener.callApi(
            activity,
            call,
            apiName,
            object : ApiResponseListener<AreaResponse> {
                // After a token refresh the call is sent again, but only when the refreshed call
                // is this one.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("DeleteGateway" == strApiName) {
                        deleteGateway()
                    }
                }

                override fun success(strApiName: String?, response: AreaResponse?) {
                    if (response == null || !response.isSuccess) {
                    } else {
                        if (response.data != null) {
                            // The server's copy of the area replaces the local one when present,
                            // so the id saved next comes from the server's view.
                            mArea = response.data
                        }
                        AppTokenManager.getInstance().setGatewayPw(context, mArea?.gatewayId ?: "")
                        setAccountOpenhab("", "")
                        // Device cleanup waits until the area has been saved locally, by running
                        // in the completion listener.
                        mAreaViewModel?.updateAreaEntity(mArea, OnExecuteCompleteListener {
                            deleteDeviceRelate()
                        })
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                }

                override fun failure(strApiName: String?, message: String?) {
                }
            }
        )
    }

    /**
     * Returns true only when it shows the warning. That needs no stored gateway password, meaning
     * no gateway was added before, and at least one Wi-Fi device in the home.
     */
    private fun warningHomeHaveWifiDevice(): Boolean {
        if (warningDialog != null) {
            return false
        }
        val oldGwPw = AppTokenManager.getInstance().getGatewayPw(requireContext())
        if (oldGwPw.isNullOrEmpty() && DeviceUtils.isContainWifiDevice(mListDevices)) {
            warningDialog = ChooseDialog.newInstance(
                getString(R.string.warning),
                getString(R.string.your_home_have_wifi_device_before_add_gateway),
                getString(R.string.btn_continue),
                getString(R.string.cancel)
            ).apply {
                this.isCancelable = false
                // Continue only closes the warning; Cancel also leaves this screen, because adding
                // a gateway is not wanted then.
                setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        dismiss()
                    }

                    override fun onCancel() {
                        dismiss()
                        backFragment(1)
                    }
                })
            }
            // Shown with the child fragment manager, so the dialog belongs to this fragment.
            warningDialog?.show(childFragmentManager, "")
            return true
        }
        return false
    }

    @Override
    override fun startThreadGetIp() {
        val ethernetIp = AppUtils.getLocalIpAddress()
        val msg = MsgGetIp(1, ethernetIp, "getip")
        mGetIpThread?.interrupt()
        mGetIpThread = null
        initProgressDialog(getString(R.string.connecting_device), false)
        showProcessDialog(
            false,
            true,
            TIMEOUT_WAITING_SCAN_IP_GW,
            resources.getString(R.string.connect_to_gw_timeout)
        )
        mGetIpThread = Thread(GetIpSender(context, "SendIp", mGson.toJson(msg),
            object : NsdDiscoveryListener {
                override fun onDiscoveryResolveSuccess() {
                    // Discovery reports on the sender thread and may do so after the fragment is
                    // gone; returning then avoids getString and dialogs on a detached fragment.
                    if (!isAdded) {
                        return
                    }
                    // The gateway was resolved on the LAN, so the next step is the connection
                    // check. Its failure alert uses the Ethernet-specific text.
                    checkOpenhab(errorMessage = getString(R.string.cannot_connect_gateway_ethernet))
                }

                override fun onDiscoveryFail() {
                    if (!isAdded) {
                        return
                    }
                    showError(
                        resources.getString(R.string.get_info_gw_fail)
                    )
                }
            }))
        mGetIpThread?.start()
    }

    companion object {
        const val BLE_CONFIG = 0
        const val SMART_CONFIG = 1
        private const val MODE_CONNECT = "mode_connect"
        private const val API_NAME_UPDATE_GATEWAY = "UpdateGateway"

        /**
         * The mode is carried in the arguments bundle so it is restored with the fragment;
         * onViewCreated reads it back with Normal as the default.
         */
        fun newInstance(mode: Int): ChooseConnectionGatewayFragment {
            val args = Bundle()
            with(args) {
                putInt(MODE_CONNECT, mode)
            }
            val fragment = ChooseConnectionGatewayFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
