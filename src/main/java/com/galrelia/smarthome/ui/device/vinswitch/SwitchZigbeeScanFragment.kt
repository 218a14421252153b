/*
 * Runs a device scan through the home gateway, polls the gateway's discovered-device list and
 * shows the matching devices for the device kind passed in the arguments. A scan click resets the
 * per-scan flags, opens a ZigbeeScanDialog and calls the scan API. The integer in that reply
 * starts the dialog countdown and begins a 3-second poll on mHandler. Each non-empty poll result
 * is filtered by the mode list, pushed into the adapter and checked against a QR code result, so
 * the first matching device is connected automatically. Cancelling the dialog or letting it finish
 * stops the poll and may show the empty message, and an MQTT topic on the gateway is subscribed so
 * messages of type returnZigbee can be logged.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.QrCodeResult
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.SmartPlugType
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.helper.getFileUserManualWithDeviceTypeInGateway
import com.galrelia.smarthome.ui.dialog.ZigbeeScanDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the adapter's click listener so a connect button in a row reaches onConnectClick, and
 * View.OnClickListener for the back and scan buttons.
 */
class SwitchZigbeeScanFragment : BaseFragment(), ZigbeeDeviceAdapter.ItemClickListener, View.OnClickListener {

    companion object {
        /**
         * Creates the scan fragment for the given device name and device modes.
         */
        fun newInstance(nameDevice: String = "", vararg modes: String): SwitchZigbeeScanFragment {
            // The first mode chooses the scan binding, the device filter and the manual file. A
            // second mode, if given, is used as a thingTypeUID substring in the fallback filter.
            // For example, newInstance("", a, b) stores the mode list [a, b].
            val fragment = SwitchZigbeeScanFragment()
            val args = Bundle()
            args.putString(NAME_DEVICE, nameDevice)
            args.putStringArrayList(TYPE, ArrayList(modes.toMutableList()))
            fragment.arguments = args
            return fragment
        }

        /** Topic return zigbee */
        private const val TOPIC_ZIGBEE_RETURN = "VinIOT/VSMART/%s/zigbeeNetwork"

        /** Type zigbee return */
        private const val TYPE_ZIGBEE_RETURN = "returnZigbee"

        /** Binding zigbee */
        private const val BINDING_ID = "zigbee"

        /** Binding irobot */
        private const val BINDING_IROBOT_ID = "irobot"

        /** Binding valve water */
            private const val BINDING_VALE_WATER_ID = "vingeeklink"

        /** Binding google home */
        private const val BINDING_GOOGLE_HOME_ID = "chromecast"

        /** Name device */
        private const val NAME_DEVICE = "name_device"

        /** Type */
        private const val TYPE = "type"
    }

    /**
     * Stays false while a scan runs and is set by handleFinishScan. doGetDevices checks it before
     * posting the next poll, and each scan click resets it.
     */
    private var isFinishScan: Boolean = false

    /**
     * Written only through setisReplace in this class.
     */
    internal var isReplace: Boolean = false

    /**
     * Limits automatic connection to one device per scan: checkFromQrCode sets it before
     * connecting, and a scan click clears it.
     */
    internal var isMatchFound: Boolean = false // check if match device found with deviceRead or not
    // // for add device from qr code
    internal var mQrCodeResult: QrCodeResult? = null
    /**
     * Scoped to the activity, so a QR result posted by another fragment of the same activity is
     * visible here.
     */
    private val mQrVm: QrCodeResultViewModel by lazy {
        ViewModelProvider(requireActivity()).get(QrCodeResultViewModel::class.java)
    }
    /**
     * Replaced by the home-device observer set up in onViewCreated.
     */
    internal var mListDevice: List<DeviceEntity>? = null
    /**
     * Scoped to this fragment, unlike mQrVm.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    // Khai báo map
    internal val mapTranscode: HashSet<String> by lazy { HashSet<String>() }

    /**
     * Also used as the log tag in doScanDevice.
     */
    override fun getName(): String {
        return SwitchZigbeeScanFragment::class.java.simpleName
    }

    /**
     * Holds the last non-empty, unfiltered poll response. It is cleared and set to null in
     * onDestroy.
     */
    private var mListDeviceZigbee: MutableList<ZigbeeDevice>? = null

    private var mAdapter: ZigbeeDeviceAdapter? = null

    /**
     * onViewCreated replaces this with the list stored under TYPE, which is null when the key is
     * absent.
     */
    private var mListModeType: MutableList<String>? = null

    /**
     * A new dialog is built for every scan. goToAddDevice sets this back to null.
     */
    internal var mScanDialog: ZigbeeScanDialog? = null

    /**
     * Set while a device-list request is in flight so the poll does not start a second request.
     * Each of the three callbacks clears it.
     */
    private var isGettingDevice: Boolean = false

    /**
     * Lists and the progress dialog are ready before the view exists. initParamForMQTT runs before
     * any topic is subscribed in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mListDeviceZigbee = mutableListOf()

        mListModeType = mutableListOf()

        initProgressDialog()

        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain btn_back, btn_scan, list_device and txt_msg_no_room, which this
        // fragment looks up by id.
        return inflater.inflate(R.layout.fragment_xiaomi_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)

        //set listener
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener(this)

        requireView().findViewById<AppCompatButton?>(R.id.btn_scan)?.setOnClickListener(this)

        //set recyclerview
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView?>(R.id.list_device)?.layoutManager = mLayoutManager

        mAdapter = ZigbeeDeviceAdapter(requireContext())

        mAdapter?.setItemClickListener(this)

        requireView().findViewById<RecyclerView?>(R.id.list_device)?.adapter = mAdapter

        // A missing or empty device name falls back to the device_list string as the title.
        arguments?.let {
            mListModeType = it.getStringArrayList(TYPE)

            //set title
            val title = it.getString(NAME_DEVICE).orEmpty().ifEmpty { getString(R.string.device_list) }

            setTitle(view, title)
        }


        // get value of Qr code result
        mQrVm.result.observe(viewLifecycleOwner, {
            // Keeps only the latest QR result. checkFromQrCode uses it as a gate for automatic
            // connection.
            mQrCodeResult = it
        })

        // get device of home
        val homeToken = AppTokenManager.getInstance().getHomeToken(context) ?: ""
        // An empty token is passed when no home token is stored.
        mDeviceViewModel.getDeviceHome(homeToken)
            ?.observe(viewLifecycleOwner, object : Observer<List<DeviceEntity>?> {
                override fun onChanged(list: List<DeviceEntity>?) {
                    mListDevice = list
                }
            })

        // for connect MQTT
        checkMqttConnectLocal()

        // The guide button is shown only when a manual file name is found for the first mode.
        setVisibleButtonGuideInstall(getNameFileManualOfDeviceInstall().isNotEmpty())
    }

    override fun getNameFileManualOfDeviceInstall(): String {
        // An empty mode string is used when the mode list is null or empty.
        return getFileUserManualWithDeviceTypeInGateway(requireContext(), mListModeType?.getOrNull(0) ?: "")
    }

    override fun getDarkMode(): Boolean {
        return (isNightMode())
    }

    /**
     * check MQTT is connected or not if not connect it
     */
    private fun checkMqttConnectLocal() {
        // Runs once the lifecycle is at least CREATED. The topic is subscribed only when the
        // openHAB gateway is available.
        lifecycleScope.launchWhenCreated {

            if (isOpenHabAvailable) {
                initTopic()
            }
        }
    }

    /**
     * The gateway value from AppTokenManager fills the %s of TOPIC_ZIGBEE_RETURN to form the
     * topic.
     */
    internal fun initTopic() {
        // Đăng ký nhận tin từ gateway
        val tempTpc = String.format(
            TOPIC_ZIGBEE_RETURN,
            AppTokenManager.getInstance().getGatewayPw(context)
        )

        LogUtils.i("Topic zigbee return: $tempTpc")

        setTopic(tempTpc)
    }

    private fun setTopic(vararg topic: String) {
        // The topics are registered with the response service before the connection is started
        // with the same topics.
        mMqttResponseService?.setupListSubscribedTopic(topic.toMutableList())

        startMQTT(*topic)
    }

    /**
     * start connect MQTT
     */
    private fun startMQTT(vararg topic: String) {
        // Skips connecting once the fragment is destroyed.
        if (isDestroyed) return

        // The broker host is the stored "openhab_ip" preference, which is empty when it was never
        // saved.
        val host = PreferencesUtiles.getSpString(context, "openhab_ip", "")

        startConnectMQTT(host, true, *topic)
    }

    // FOR SCAN DEVICE

    private fun handleFinishScan() {
        // stop getting device
        isFinishScan = true
        // Setting isFinishScan first stops doGetDevices from posting again.
        // removeCallbacksAndMessages(null) then drops every pending runnable on mHandler,
        // including the queued poll.
        mHandler?.removeCallbacksAndMessages(null)
        checkDeviceFound()
    }

    private fun checkDeviceFound() {
        // Checks the raw response list, not the filtered one. When the gateway returned devices
        // that all fail the mode filter, the message stays hidden while the list is empty.
        if (mListDeviceZigbee == null || mListDeviceZigbee?.size!! <= 0) {
            requireView().findViewById<TextView?>(R.id.txt_msg_no_room)?.visibility = View.VISIBLE
        }
    }

    override fun onDetach() {
        super.onDetach()

        // The dialog is built on the activity, so it is closed when the fragment leaves it.
        if (mScanDialog != null && mScanDialog!!.isShowing) {
            mScanDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // After this, checkDeviceFound treats the list as empty.
        mListDeviceZigbee?.clear()
        mListDeviceZigbee = null
    }

    override fun onClick(v: View?) {
        // Clicks within TIME_CLICK ms of the previous accepted click are ignored.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < TIME_CLICK) return
        lastClickTime = SystemClock.elapsedRealtime()

        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.btn_scan -> {
                // The message is hidden and the flags are reset before the dialog and the request.
                // This lets a new scan poll again and connect a QR match again.
                requireView().findViewById<TextView?>(R.id.txt_msg_no_room)?.visibility =
                    View.GONE

                isFinishScan = false
                isMatchFound = false

                // The dialog must exist before the scan reply arrives, because the success
                // callback starts its countdown.
                startPopupScan()

                doScanDevice()
            }
        }
    }

    private fun doScanDevice() {
        // For example, the IROBOT type selects the "irobot" binding. Any other mode, including an
        // empty one, selects "zigbee".
        val modeType = mListModeType?.getOrNull(0) ?: ""

        Log.d(getName(), "doScanDevice with type $modeType")

        val call = when (modeType) {
            SwitchType.IROBOT.getType() -> {
                ApiUtils.getThingService(serverOpenHabIp).scanZigbee(BINDING_IROBOT_ID)
            }
            SwitchType.VALVE_WATER_GEEKLINK.getType() -> {
                ApiUtils.getThingService(serverOpenHabIp).scanZigbee(BINDING_VALE_WATER_ID)
            }
            SwitchType.GOOGLE_HOME.getType() -> {
                ApiUtils.getThingService(serverOpenHabIp).scanZigbee(BINDING_GOOGLE_HOME_ID)
            }
            else -> {
                ApiUtils.getThingService(serverOpenHabIp).scanZigbee(BINDING_ID)
            }
        }

        ApiCallListener.callApi(
                activity,
                call,
                "ScanZigbeeDevice",
                object : ApiResponseListener<String> {
                    override fun success(strApiName: String?, response: String?) {
                        try {
                            Log.i("SwitchZigbeeScanFragment", "success #261 : $response")

                            // The reply body is read as the scan duration for the dialog. A null
                            // or non-numeric body throws, and the catch shows the system error.
                            // Polling starts only after this point.
                            val time = response?.toInt()

                            mScanDialog?.startScanZigbee(time!!)

                            // start get devices
                            doGetDevices()

                        } catch (ex: Exception) {
                            handleError(getString(R.string.system_error))
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        Log.i("SwitchZigbeeScanFragment", "error #271 : $error")

                        handleError(error!!)
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        Log.i("SwitchZigbeeScanFragment", "failure #276 : $message")

                        handleError(message!!)
                    }
                })
    }

    private fun startPopupScan() {
        // A dialog that is still showing is dismissed, and the main thread then sleeps 400 ms
        // before the new one is built.
        if (mScanDialog != null) {
            if (mScanDialog!!.isShowing) {
                mScanDialog?.dismiss()

                try {
                    Thread.sleep(400)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        // Without an activity no dialog is built, but doScanDevice still runs after this returns.
        if (activity == null) return

        mScanDialog = ZigbeeScanDialog(
                requireActivity(),
                getString(R.string.scanning),
                object : ZigbeeScanDialog.CancelActionListener {
                    // Cancel and the end of the countdown both stop the scan the same way.
                    override fun onCancelPress() {
                        handleFinishScan()
                    }

                    override fun onFinishScan() {
                        handleFinishScan()
                    }
                }
        )

        // Back presses cannot close the dialog, so only its own cancel or finish ends the scan.
        mScanDialog?.setCancelable(false)

        mScanDialog?.show()
    }

    private fun doGetDevices() {
        if (!isFinishScan) {
            // Polls every 3000 ms until isFinishScan is set. A run that finds isGettingDevice still
            // true skips the request but still schedules the next run.
            mHandler?.postDelayed(object : Runnable {
                override fun run() {
                    if (!isGettingDevice) {
                        callGetDevices()
                    }
                    // Rescheduling happens whether or not a request was made. The stop condition
                    // is checked only when doGetDevices runs again.
                    doGetDevices()
                }
            }, 3000)
        }
    }

    private fun callGetDevices() {
        // start call API get devices
        isGettingDevice = true

        val call = ApiUtils.getThingService(serverOpenHabIp).getZigbeeDevices()

        ApiCallListener.callApi(activity, call, "GetZbDevice",
                object : ApiResponseListener<MutableList<ZigbeeDevice>> {
                    override fun success(strApiName: String?, response: MutableList<ZigbeeDevice>?) {
                        // The flag is cleared before the response is checked, so the next poll can
                        // request again even when this reply is empty.
                        isGettingDevice = false
                        if (response != null) {
                            // An empty or null reply leaves the previous list and the adapter
                            // unchanged.
                            if (response.size > 0) {
                                mListDeviceZigbee = response

                                // The filter returns null only for an empty mode list, and then
                                // the adapter is not updated.
                                val listFilter = getListFilterDevice(mListModeType!!, mListDeviceZigbee!!)

                                listFilter?.let {
                                    mAdapter?.addDevices(it)

                                    // The adapter's current data is checked, not only this
                                    // response, so a device already in the list can still match
                                    // the QR code.
                                    checkFromQrCode(mAdapter?.mDatas)
                                }
                            }
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        isGettingDevice = false
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        isGettingDevice = false
                    }
                })
    }

    /**
     * The first mode is tested against known type strings in a fixed order, and the first type
     * contained in it decides which thingTypeUID substring to keep. Otherwise the second mode, if
     * present, is used as the substring. Without a second mode, a device is kept only when its
     * modelId equals one of the modes. For example, modes ["m1"] with no known type keep devices
     * whose modelId is "m1" and drop those with null properties or an empty modelId.
     */
    private fun getListFilterDevice(listMode: MutableList<String>, list: MutableList<ZigbeeDevice>): MutableList<ZigbeeDevice>? {
        // filter PLUG
        if (listMode.isEmpty()) return null

        val mode = listMode[0]

        // The checks use contains, so a mode holding several type strings is decided by the
        // earliest check in this order.
        if (mode.contains(SmartPlugType.XIAOMI_PLUG.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.XiaomiPlug.getType()) }.toMutableList()
        }

        // filter SMART PLUG
        if (mode.contains(SmartPlugType.SMART_PLUG_V1.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.SmartPlug.getType()) }.toMutableList()
        }

        // filter XIAOMI SMOKE
        if (mode.contains(SwitchType.XIAOMI_SMOKE.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.XiaomiSmoke.getType()) }.toMutableList()
        }

        // filter XIAOMI WATER LEAK
        if (mode.contains(SwitchType.XIAOMI_WATER_LEAK.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.XiaomiWaterLeak.getType()) }.toMutableList()
        }

        // filter VINSMART SW2WIRE
        if (mode.contains(SwitchType.VINSMART_SW2WIRE.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.VinsmartSwitch2OneWire.getType()) }.toMutableList()
        }

        // filter IROBOT
        if (mode.contains(SwitchType.IROBOT.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.Irobot.getType()) }.toMutableList()
        }

        // filter VALVE WATER GEEKLINK
        if (mode.contains(SwitchType.VALVE_WATER_GEEKLINK.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.ValveWaterGeekLink.getType()) }.toMutableList()
        }


        // filter GOOGLE_HOME
        if (mode.contains(SwitchType.GOOGLE_HOME.getType())) {
            return list.filter { it.thingTypeUID.contains(ThingType.GoogleHome.getType()) }.toMutableList()
        }

        // filter XIAOMI XIAOMI GENERIC
        if (mode.contains(SwitchType.XIAOMI_GENERIC.getType())) {
            // Devices of any of the four generic Xiaomi thing types are kept.
            return list.filter {
                it.thingTypeUID.contains(ThingType.XiaomiGeneric1.getType()) ||
                        it.thingTypeUID.contains(ThingType.XiaomiGeneric2.getType()) ||
                        it.thingTypeUID.contains(ThingType.XiaomiGeneric3.getType()) ||
                        it.thingTypeUID.contains(ThingType.XiaomiGeneric4.getType())
            }.toMutableList()
        }

        val deviceType = listMode.getOrNull(1) ?: ""

        // filter MODES
        val listFilter = when {
            // Unlike the known types above, both branches also drop devices without properties or
            // with an empty modelId.
            deviceType.isNotEmpty() -> {
                list.filter {
                    it.properties != null &&
                            !TextUtils.isEmpty(it.properties.modelId) &&
                            it.thingTypeUID.contains(deviceType)
                }.toMutableList()
            }
            else -> {
                list.filter {
                    it.properties != null &&
                            !TextUtils.isEmpty(it.properties.modelId) &&
                            listMode.contains(it.properties.modelId)
                }.toMutableList()
            }
        }

        return listFilter
    }

    /**
     * Does nothing after a match in this scan or without a QR result. Otherwise it takes the first
     * device whose modelId is in mapTranscode, so an empty set never matches. isMatchFound is set
     * before connecting, so later polls do not connect again.
     */
    private fun checkFromQrCode(list: MutableList<ZigbeeDevice>?) = launch {

        // connect the scanned device that matches the QR code result
        if (isMatchFound || mQrCodeResult == null) return@launch

        val device = list?.firstOrNull { mapTranscode.contains(it.properties?.modelId) } ?: return@launch

        isMatchFound = true

        handleWhenDeviceMatch(device)
    }

    /**
     * Automatic matches take the same path as a manual connect click.
     */
    internal fun handleWhenDeviceMatch(device: ZigbeeDevice) {
        onConnectClick(device)
    }


    // ERROR
    private fun handleError(msg: String) {
        // The progress dialog is dismissed before the error is shown.
        dismissProcessDialog()

        showError(msg)
    }

    /*
     * click button connect
     * */
    override fun onConnectClick(device: ZigbeeDevice) {
        // Called by the adapter's connect button and by QR matching. The work runs in
        // lifecycleScope once the fragment is at least CREATED.
        checkDeviceDeleting(device)
    }

    private fun checkDeviceDeleting(device: ZigbeeDevice) = lifecycleScope.launchWhenCreated {

        goToAddDevice(device)
    }

    /*
     * start add device
     * */
    internal suspend fun goToAddDevice(device: ZigbeeDevice) = withContext(Dispatchers.Main) {

        // This launch is dispatched on Main, so the dialog is dismissed after the current block
        // yields. withContext returns only after it has completed.
        launch {
            // close the scan popup before adding the device
            mScanDialog?.dismiss()
            mScanDialog = null
        }
        // Inside this block, this is the withContext coroutine scope.
        openAddVinSwitch(this, device)
    }

    /**
     * HANDLE VALUE DEVICE RETURN
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        // Null messages and those with a missing or empty type are ignored. Only
        // TYPE_ZIGBEE_RETURN messages are passed on.
        if (info == null) {
            return
        }

        // handleDeviceDisplay value
        val type = info.type ?: ""

        if (type.isNotEmpty()) {
            if (type == TYPE_ZIGBEE_RETURN) { // get value of this device
                handleZigbeeReturn(info)
            }
        }
    }

    private fun handleZigbeeReturn(info: MqttMsgInfo) {
        // The message is only logged, after the lifecycle reaches CREATED.
        lifecycleScope.launchWhenCreated {
            LogUtils.i("Zigbee return: $info")
        }
    }

    /**
     * Sets isReplace.
     */
    fun setisReplace(isReplace: Boolean) {
        this.isReplace = isReplace
    }
}
