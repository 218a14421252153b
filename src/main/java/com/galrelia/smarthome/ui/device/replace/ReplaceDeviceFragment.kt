/*
 * A screen for replacing one home device with another device already in the home, or with a new
 * device of the same type added by scanning a QR code. onViewCreated reads the target device from
 * the arguments, loads area and icon data, fetches the device list from the API (falling back to
 * the locally observed list on error) and hands it to the package-level handleListReplace helper.
 * Picking a row stores its token in the adapter and enables save. Save checks the OpenHAB
 * connection and then posts a ReplaceDeviceInfo built from both devices' "uid" values and tokens.
 * MQTT state messages flow through handleStateDeviceAsync into updateState and
 * updateStateIrDevices, which mark rows disconnected and redraw them on the main thread.
 */
package com.galrelia.smarthome.ui.device.replace

import com.galrelia.smarthome.ui.device.replace.handleListReplace as replaceListDevices
import com.galrelia.smarthome.ui.device.replace.handleStateDevice as handleStateDeviceAsync
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.adddevice.IQrCodeResult
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.adddevice.QrCodeResult
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.SmartPlugType
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.thing.openhab.ReplaceDeviceInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.QrCodeResultViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity
import com.galrelia.smarthome.ui.device.DeviceInfoListener
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.ui.device.addsmart.ControllerListFragment
import com.galrelia.smarthome.ui.device.addsmart.SmartPlugListFragment
import com.galrelia.smarthome.ui.device.helper.getNameFileUserManualOfReplaceDevice
import com.galrelia.smarthome.ui.device.vinswitch.SecuritySwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.SwitchZigbeeScanFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own click listener for back and save, and as the adapter's ItemChooseDeviceListener
 * for row selection and the add-device entry.
 */
class ReplaceDeviceFragment : DeviceBaseFragment(), View.OnClickListener, ItemChooseDeviceListener {

    /**
     * Set in onCreate from getSizeScreen and read in onViewCreated, so onCreate must run first or
     * the grid stays at one row.
     */
    private var mScreenSize = 0.0

    private var mLayoutManager: GridLayoutManager? = null
    /**
     * The device being replaced, read from the "device_data" argument; its deviceTypeToken decides
     * whether a scanned QR code may replace it.
     */
    var mCurrentDevice: DeviceEntity? = null
    /**
     * Filled from the DeviceViewModel observer and used only when the list API reports an error;
     * it stays empty if that LiveData has not yet delivered a non-empty list.
     */
    private var mListDeviceDb: List<DeviceEntity> = mutableListOf()

    @Volatile
    var mListDevice: List<DeviceEntity> = mutableListOf()
    /**
     * Areas and icon types are passed to getUpdateAreaAndDeviceType to fill in the API list; if
     * the area observer has not fired yet, enrichment runs with an empty area list.
     */
    private var mAreaRooms: List<AreaEntity> = mutableListOf()
    private var mDeviceTypes: List<IconDeviceType> = mutableListOf()
    /**
     * Row count for the horizontal grid; starts at ONE and becomes TWO on larger screens in
     * onViewCreated.
     */
    private var mRows = DeviceUtils.ROW_SIZE.ONE.row
    /**
     * Scoped to the activity, so a QR result set here can be read by the fragment that
     * startProperlyFragment opens next.
     */
    private var mQrCodeResultViewModel: QrCodeResultViewModel? = null

    /**
     * Lazily created and scoped to this fragment; first used when onViewCreated observes the
     * home's devices.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    /**
     * Set only by newInstance and not stored in the arguments bundle, so it is null on any
     * instance built another way.
     */
    var mDeviceInfoListener: DeviceInfoListener? = null

    /**
     * The WeakReference is unwrapped straight away, so the adapter holds the context itself; the
     * first read must happen while the fragment is attached, otherwise the !! check fails on a
     * null context.
     */
    val mAdapter: ReplaceDeviceAdapter? by lazy {
        ReplaceDeviceAdapter(WeakReference(context).get()!!)
    }

    /**
     * Maps HTTP status codes, kept as strings, to localized messages; lazy because getString needs
     * an attached context.
     */
    val mMapCodeError: HashMap<String, String> by lazy {
        hashMapOf(
            "400" to getString(R.string.invalid_data),
            "417" to getString(R.string.replace_device_fail),
            "500" to getString(R.string.eror_500_replace_device),
            "502" to getString(R.string.eror_502_replace_device),
            "501" to getString(R.string.eror_501_replace_device),
            "503" to getString(R.string.eror_503_replace_device),
            "504" to getString(R.string.eror_504_replace_device),
        )
    }


    companion object {

        /**
         * The device travels in the arguments under "device_data", the same key onViewCreated
         * reads back; the listener is set on the instance.
         */
        fun newInstance(device: DeviceEntity, listener: DeviceInfoListener): ReplaceDeviceFragment {
            val replaceDeviceFragment = ReplaceDeviceFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            replaceDeviceFragment.arguments = bundle
            replaceDeviceFragment.mDeviceInfoListener = listener
            return replaceDeviceFragment
        }

        // Number item in Row
        private const val NUM_OF_DEVICE = 2
        /**
         * Passed as the call name to callApi and checked in refreshTokenCompleted, so only this
         * request is retried after a token refresh.
         */
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"
    }


    /**
     * Prepares the progress dialog and MQTT parameters and measures the screen before the view
     * exists, because onViewCreated depends on mScreenSize.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.processing))
        initParamForMQTT()
        mScreenSize = getSizeScreen()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_replace_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fetched from requireActivity() so the result written after a scan outlives this
        // fragment.
        mQrCodeResultViewModel = ViewModelProvider(requireActivity())[QrCodeResultViewModel::class.java]
    }

    /**
     * Supplies the base class with the manual file name used by the guide button shown in
     * onViewCreated.
     */
    override fun getNameFileManualOfDeviceInstall(): String {
        return getNameFileUserManualOfReplaceDevice(requireContext())
    }

    /**
     * Builds the screen in order: buttons, grid rows, area and icon data, then the
     * argument-dependent list loading and MQTT subscription.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVisibleButtonGuideInstall(true)
        setMarginStatusBar(view, R.id.height_status_bar)


        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<AppCompatButton>(R.id.btn_save), this)

        // Thresholds differ by form factor: a 6.1 phone gets TWO rows (6.1 > 5.5), while a 9.7
        // tablet keeps ONE because 9.7 is not above 9.9.
        if (!isTablet()) {
            if (mScreenSize > 5.5) {
                mRows = DeviceUtils.ROW_SIZE.TWO.row
            }
        } else {
            if (mScreenSize > 9.9) {
                mRows = DeviceUtils.ROW_SIZE.TWO.row
            }
        }

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Arrives asynchronously and only replaces mAreaRooms; nothing refreshes the already shown
        // list when it lands.
        ViewModelProvider(this)[AreaViewModel::class.java].getAreaRoom(homeToken).observe(viewLifecycleOwner) {
            mAreaRooms = it
        }

        // Infrared device types go into the adapter only when the service returns a non-empty
        // list.
        val lsDeviceTypeItControllers = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (lsDeviceTypeItControllers.isNotEmpty()) {
            mAdapter?.addListDeviceType(lsDeviceTypeItControllers)
        }

        // mDeviceTypes is set only here; when it stays empty, getListDevice shows the API list
        // without enrichment.
        val lsIconType = IconDeviceTypeService.getIconDeviceTypeList()
        if (lsIconType.isNotEmpty()) {
            mDeviceTypes = lsIconType
            mAdapter?.addIconDeviceTypes(mDeviceTypes)
        }
        // Everything below needs the device argument; without arguments the screen shows no device
        // and no list is requested.
        if (arguments != null) {
            mCurrentDevice = requireArguments().getSerializable("device_data") as DeviceEntity?
            initData(view, mCurrentDevice)
            val tokenHome = AppTokenManager.getInstance().getHomeToken(context)
            // A null or empty emission leaves the earlier fallback list untouched.
            mDeviceViewModel.getDeviceHome(tokenHome)?.observe(viewLifecycleOwner) { listDevices1 ->
                if (!listDevices1.isNullOrEmpty()) {
                    mListDeviceDb = listDevices1
                }
            }
            // The API fetch starts before the MQTT subscription, so state messages may arrive
            // after the list is loaded.
            getListDevice()
            setTopic(PersistenceService.getPersistenceTopic())
        }
        selectGuideInstall()
    }

    /**
     * Request code 103 is the QR scanner started by onAddDevice; results arriving once the
     * fragment is detached are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!isAdded) return
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 103) {
                val result = data?.getStringExtra("qr_code_result")
                QrCodeAddDeviceService.handleResult(
                    context, result,
                    object : IQrCodeResult {
                        override fun onHandleSuccess(result: QrCodeResult) {
                            if (!isAdded) return
                            val type = result.type
                            when {
                                // Empty or Unknown types are rejected first, so later branches
                                // only ever see a known type.
                                type.isNullOrEmpty() || ThingType.Unknown.type == result.type -> {
                                    AppUtils.showAlertMsg(
                                        context,
                                        getString(R.string.notification),
                                        getString(R.string.unknown_device)
                                    )
                                }
                                mQrCodeResultViewModel == null -> {
                                    AppUtils.showAlertMsg(
                                        context,
                                        getString(R.string.notification),
                                        getString(R.string.unknown_error)
                                    )
                                }
                                (if (mCurrentDevice?.deviceTypeToken == null) "" else mCurrentDevice?.deviceTypeToken) == type -> {
                                    // The result must be stored before startProperlyFragment so
                                    // the opened fragment finds it in the shared view model.
                                    mQrCodeResultViewModel?.result?.value = result
                                    QrCodeAddDeviceService.startProperlyFragment(
                                        type,
                                        fragmentManager!!,
                                        activity,
                                        null,
                                        true
                                    )
                                }

                                else -> {
                                    AppUtils.showAlertMsg(
                                        context,
                                        getString(R.string.notification),
                                        getString(R.string.cannot_replace_this_device)
                                    )
                                }
                            }
                        }

                        // Shows the service's failure text as it is, with no retry.
                        override fun onHandleFailed(msg: String) {
                            AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
                        }
                    },
                )
            }
        } else {
            // Any result other than RESULT_OK, for any request code, opens the add screen for the
            // current device's type with empty QR fields; with no type token nothing happens.
            val mDeviceType = mCurrentDevice?.deviceTypeToken ?: ""

            if (TextUtils.isEmpty(mDeviceType)) return

            mQrCodeResultViewModel?.result?.value = QrCodeResult(mCurrentDevice?.deviceTypeToken ?: "", "", "")

            showscreenAddDeviceByType(mCurrentDevice?.deviceTypeToken ?: "")
        }
    }


    /**
     * Records the topics on the response service before connecting or subscribing, so the
     * subscribed list is set when messages start to arrive.
     */
    private fun setTopic(vararg topic: String) {
        mMqttResponseService?.setupListSubscribedTopic(topic.toMutableList())
        startMQTT(*topic)
    }

    /**
     * Connects with the stored OpenHAB IP when MQTT is down, and otherwise only subscribes the
     * topics on the live connection.
     */
    private fun startMQTT(vararg topic: String) {
        if (isDestroyed) return

        val serverOpenHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!isMqttConnected()) {
            startConnectMQTT(serverOpenHabIp, false, *topic)
        } else {
            subscribeTopic(*topic)
        }
    }

    /**
     * The grid starts horizontal with mRows rows; setLayoutManager may switch it later once the
     * item count is known.
     */
    private fun initData(view: View, deviceEntity: DeviceEntity?) {
        setTitle(view, getString(R.string.replace_device))
        requireView().findViewById<TextView>(R.id.name_device)
                ?.text = if (deviceEntity?.deviceName == null) "" else deviceEntity.deviceName
        mLayoutManager = GridLayoutManager(
            context, mRows, GridLayoutManager.HORIZONTAL, false,
        )

        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = mLayoutManager
        mAdapter?.setItemCheckChangeListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter = mAdapter
        // Falls back to an empty URI when the device has no type or no image URL.
        requireView().findViewById<SimpleDraweeView>(R.id.device_icon)?.setImageURI(
                if ((deviceEntity?.deviceType == null) || (deviceEntity.deviceType?.imageUrl == null)) "" else deviceEntity.deviceType?.imageUrl,
        )
    }

    /**
     * Requests up to 500 assignments from offset 0 for the current home, with a progress dialog
     * shown while the call is pending.
     */
    private fun getListDevice() {
        if (isDestroyed) return
        showProcessDialog()
        val deviceApi = ApiUtils.getDeviceService().getListAssignments(
            AppTokenManager.getInstance().getAccessToken(context),
            AppTokenManager.getInstance().getHomeToken(context), 0, 500,
        )
        LogUtils.d("URL deviceApi: " + deviceApi.request().url())
        val apiInterface = object : ApiResponseListener<DeviceEntityResponse> {

            override fun success(strApiName: String, response: DeviceEntityResponse) {
                dismissProcessDialog()
                // Unchecked cast of the API list; a null data block or list gives null, which
                // lands in the service_error branch.
                val ls = response.data?.assignmentList as MutableList<DeviceEntity>?

                if (!ls.isNullOrEmpty()) {
                    // Enrichment works on a copy of the list; without icon types the raw list is
                    // used as is.
                    mListDevice =
                        if (mDeviceTypes.isNotEmpty()) {
                            getUpdateAreaAndDeviceType(ls.toMutableList(), mAreaRooms, mDeviceTypes)
                        } else {
                            ls
                        }

                    handleListReplace(mListDevice)
                } else {
                    showError(getString(R.string.service_error))
                }
            }

            // An API error still fills the screen from the local list, while a failure only shows
            // the message.
            override fun error(strApiName: String, error: String) {
                showError(error)
                handleListReplace(mListDeviceDb)
            }

            override fun failure(strApiName: String, error: String) {
                showError(error)
            }

            // After the token manager refreshes, the list is fetched again under the same name.
            override fun refreshTokenCompleted(strApiName: String) {
                if (API_NAME_GET_LIST_DEVICE == strApiName) {
                    getListDevice()
                }
            }

        }

        ApiCallListener.callApi(activity, deviceApi, API_NAME_GET_LIST_DEVICE, apiInterface)
    }

    /**
     * Copies the list into a mutable list and runs the package-level handleListReplace helper in a
     * coroutine.
     */
    private fun handleListReplace(list: List<DeviceEntity>) =
        launch {
            replaceListDevices(list.toMutableList())
        }

    /**
     * Passed with the process_failed message to showProcessDialog when a replacement is started.
     */
    private val REPLACE_DEVICE = 120000L

    /**
     * Save never replaces at once: it first checks the OpenHAB connection.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btn_save -> {
                checkOpenhabConnection()
            }

            R.id.btn_back -> {
                backFragment(1)
            }

        }

    }

    /**
     * The dialog opens before the connection check, so a failed check is reported through
     * showError.
     */
    private fun checkOpenhabConnection() {
        showProcessDialog(false, true, REPLACE_DEVICE, getString(R.string.process_failed))
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                attemptConfigReplace()
            }

            override fun onConnectFailed() {
                showError(getString(R.string.wng_check_zigbee_connection))
            }
        })
    }

    /**
     * Collects the four identifiers the replace call needs; a selected token that matches no row
     * leaves otherDevice null and newThingUid "", so device_error is shown and no request goes
     * out.
     */
    private fun attemptConfigReplace() {
        val selectedTokenDevice = mAdapter?.deviceTokenSelected
        val otherDevice = mAdapter?.getDatas()?.firstOrNull { (it.deviceToken ?: "") == selectedTokenDevice }
        val oldDeviceMacAddress =
                AppUtils.getValueFromKey(mCurrentDevice?.configurationGatewayHashMap, "uid")

        val newDeviceMacAddress =
                AppUtils.getValueFromKey(otherDevice?.configurationGatewayHashMap, "uid")
        val oldThingUid = mCurrentDevice?.token ?: ""
        val newThingUid = otherDevice?.token ?: ""
        if (oldDeviceMacAddress.isNotEmpty() && newDeviceMacAddress.isNotEmpty() && oldThingUid.isNotEmpty() && newThingUid.isNotEmpty()) {
            // serverOpenHabIp is a base-class property, the same address the connection check
            // tested.
            val call =
                    ApiUtils.getThingService(serverOpenHabIp).replaceDevice(
                            ReplaceDeviceInfo(
                                    oldDeviceMacAddress, newDeviceMacAddress, oldThingUid, newThingUid
                            )
                    )
            // The replace result is handled by AttemptConfigReplaceListener, which gets this
            // fragment.
            ApiCallListener.callApi(activity, call, "ReplaceDevice", AttemptConfigReplaceListener(this), "")
        } else {
            showError(getString(R.string.device_error))
        }


    }

    /**
     * Selection is kept as one token in the adapter, not as a row position; notifyDataSetChanged
     * redraws every row so the adapter can show the new choice.
     */
    override fun onItemCheckChange(checkBox: CheckBox, position: Int) {
        val selectedToken = mAdapter?.getItem(position)?.deviceToken ?: ""
        mAdapter?.deviceTokenSelected = selectedToken
        mAdapter?.notifyDataSetChanged()

        // Save becomes enabled on the first selection; nothing here disables it again.
        val mBtnSave = requireView().findViewById<AppCompatButton>(R.id.btn_save) ?: return
        if (!mBtnSave.isEnabled) {
            requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = true
        }

    }

    /**
     * The scan result comes back in onActivityResult under request code 103.
     */
    override fun onAddDevice() {
        startActivityForResult(Intent(context, QRCodeScannerActivity::class.java), 103)
    }


    /**
     * Chooses the grid shape from the item count: with mRows 1 and NUM_OF_DEVICE 2, three items
     * exceed 2 and scroll horizontally in one row, while two items use a vertical two-column grid.
     */
    fun setLayoutManager(numberItem: Int) {
        if (!isAdded) return
        mLayoutManager = if (mRows * NUM_OF_DEVICE < numberItem) {
            GridLayoutManager(
                context, mRows, GridLayoutManager.HORIZONTAL, false,
            )
        } else {
            GridLayoutManager(
                context, NUM_OF_DEVICE, GridLayoutManager.VERTICAL, false,
            )
        }

        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = mLayoutManager
    }

    /**
     * Gives the base class the device being replaced.
     */
    override fun getDevice(): DeviceEntity?
        = mCurrentDevice

    override fun getDarkMode(): Boolean
        = isNightMode()



    /**
     * POSTING runs on the thread that posts the event; a MsgAddDevice marked as added reloads the
     * list from the API.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msgAddDevice: MsgAddDevice?) {
        if (msgAddDevice?.isAdded == true) {
            getListDevice()
        }
    }

    /**
     * Null MQTT messages are dropped before any coroutine starts.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info == null) return
        handleStateDevice(info)
    }

    /**
     * launchWhenCreated holds the work until the lifecycle is at least CREATED, then passes it to
     * the package-level handleStateDevice helper.
     */
    private fun handleStateDevice(info: MqttMsgInfo) =
        lifecycleScope.launchWhenCreated {
            handleStateDeviceAsync(info)
        }


    /**
     * "RegisterDevice" turns an active flag into disconnected by negation; "refresh" reads
     * isDisconnect from the refresh service; other message types and null results leave the device
     * unchanged.
     */
    suspend fun updateState(type: String, deviceFromHome: DeviceEntity, msgInfo: MqttMsgInfo) {

        when (type) {
            "RegisterDevice" -> {
                DeviceUtils.isDeviceActive(msgInfo)?.let {
                    updateStateIrDevices(deviceFromHome, !it)
                }
            }

            "refresh" -> {
                mRefreshService?.handleResponseState(msgInfo)?.isDisconnect?.let { isDisconnect ->
                    updateStateIrDevices(deviceFromHome, isDisconnect)
                }
            }
        }
    }


    /**
     * Stops for a destroyed fragment, a missing adapter, a device without token or one being
     * deleted; virtual and IR devices never have their connection flag changed.
     */
    suspend fun updateStateIrDevices(deviceFromHome: DeviceEntity, disconnected: Boolean) {

        LogUtils.e("updateStateIrDevices ${deviceFromHome.deviceName} == $disconnected")
        try {
            if (isDestroyed || mAdapter == null) return
            if (deviceFromHome.deviceToken == null) return
            if ("deleting" == deviceFromHome.status) return

            val mDeviceTypeToken = deviceFromHome.deviceTypeToken

            if (mDeviceTypeToken != ThingType.VirtualDevice.type && mDeviceTypeToken != ThingType.IrDevice.type) {
                deviceFromHome.isDisconnected = disconnected
            }

            val deviceIdController = deviceFromHome.deviceToken
            // Local copy so the loop works with a non-null adapter even if the property is read
            // again later.
            val mAdapter = mAdapter ?: return
            val ds = mAdapter.getDatas()
            if (ds == null || ds.isEmpty()) return
            val count = ds.size
            // Every row whose non-empty token equals the device's token is marked and redrawn, so
            // duplicate rows all get updated.
            for (i in 0 until count) {
                val device1 = ds[i]
                if (device1.deviceToken != null && device1.deviceToken?.isNotEmpty() == true) {
                    if (device1.deviceToken != null && device1.deviceToken == deviceIdController) {
                        if (mDeviceTypeToken != ThingType.VirtualDevice.type && mDeviceTypeToken != ThingType.IrDevice.type) {
                            device1.isDisconnected = disconnected
                            updateDeviceDelay(i)
                        }
                    }
                }

            }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Switches to the main thread, waits 100 ms, then redraws only the changed row.
     */
    suspend fun updateDeviceDelay(pos: Int) {
        withContext(Dispatchers.Main) {
            delay(100)
            mAdapter?.notifyItemChanged(pos)
        }
    }

    /**
     * Opens the setup screen for a new device of the given type in replace mode; most Zigbee types
     * go to SwitchZigbeeScanFragment with their SwitchType, and types not matched here open
     * nothing.
     */
    private fun showscreenAddDeviceByType(mDeviceType: String) {
        when (mDeviceType) {
            ThingType.SmokeSensor.type -> {
                val mNameOfDevice = getString(R.string.vsm_smoke_sensor)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SMOKE.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinDoorSensor.type -> {
                val mNameOfDevice = getString(R.string.vsm_door_sensor)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_DOOR.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinWaterLeak.type -> {
                val mNameOfDevice = getString(R.string.vsm_water_leak_sensor)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_WATER.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.MotionSensor.type -> {
                val mNameOfDevice = getString(R.string.vsm_motion_sensor)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_MOTION.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartSwitch1.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_1)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW1.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)

            }

            ThingType.VinsmartSwitch2.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_2)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW2.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartSwitch3.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_3)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW3.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartSwitch4.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_4)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW4.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }
            ThingType.VinsmartSwitch1OneWire.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_1_wire_1)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW1WIRE.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)

            }

            ThingType.VinsmartSwitch2OneWire.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_2_wire_1)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_SW2WIRE.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartScene1.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_1_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice,
                    SwitchType.VIN_1SWITCH_SCENE.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartScene2.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_2_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice,
                    SwitchType.VIN_2SWITCH_SCENE.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartScene3.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_3_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice,
                    SwitchType.VIN_3SWITCH_SCENE.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.VinsmartScene4.type -> {
                val mNameOfDevice = getString(R.string.vsm_switch_4_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice,
                    SwitchType.VIN_4SWITCH_SCENE.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            // IR controllers open the controller list instead of a scan screen, flagged as opened
            // from replace.
            ThingType.IrController2.type -> {
                val controllerListFragment = ControllerListFragment()
                controllerListFragment.setOpenFromReplaceDevice(true)
                FragmentUtils.addFragment(fragmentManager, controllerListFragment, R.id.content, true)
            }

            ThingType.VinsmartRgbController.type -> {
                val mNameOfDevice = getString(R.string.vsm_rgb_lamp)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_RGB.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }
            ThingType.VinSmartDimmer.type -> {
                val mNameOfDevice = getString(R.string.vsm_dimmer)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SwitchType.VINSMART_DIMMER.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.CurtainSwitch1New.type -> {
                val mNameOfDevice = getString(R.string.name_of_device_type_switch1_cur_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice, SwitchType.VINSMART_CUR1_SWITCH.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.Curtain1New.type -> {
                val mNameOfDevice = getString(R.string.vsm_curtain_1)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice, SwitchType.VINSMART_CUR1_NEW.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.Curtain2LayerNew.type -> {
                val mNameOfDevice = getString(R.string.vsm_curtain_2)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice, SwitchType.VINSMART_CUR2_NEW.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            ThingType.CurtainSwitch2New.type -> {
                val mNameOfDevice = getString(R.string.name_of_device_type_switch2_cur_scene)

                val fragment = SwitchZigbeeScanFragment.newInstance(
                    mNameOfDevice, SwitchType.VINSMART_CUR2_SWITCH_NEW.type,
                )
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            // Smart plugs open the plug list flagged for replace, while VsmartPlug goes through
            // the Zigbee scan with SmartPlugType.
            ThingType.SmartPlug.type -> {
                val smartPlugListFragment = SmartPlugListFragment()
                smartPlugListFragment.setOpenFromReplaceDevice(true)
                FragmentUtils.addFragment(
                    fragmentManager, smartPlugListFragment, R.id.content,
                    true,
                )
            }
            ThingType.VsmartPlug.type -> {
                val mNameOfDevice = getString(R.string.vsm_smartplug_zigbee)

                val fragment = SwitchZigbeeScanFragment.newInstance(mNameOfDevice, SmartPlugType.VSMART_PLUG.type)
                fragment.setisReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content)
            }

            // The siren and the three air purifier models share SecuritySwitchFragment in replace
            // mode.
            ThingType.VinsmartSiren.type,
            ThingType.AirPurifier_BA400.type,
            ThingType.AirPurifier_PO600.type,
            ThingType.AirPurifier_PO800.type, -> {
                val fragment = SecuritySwitchFragment()
                fragment.setIsReplace(true)
                FragmentUtils.addFragment(fragmentManager, fragment, R.id.content, true)
            }

            // This type and each branch after it match but open no screen.
            ThingType.Irobot.type -> {

            }

            ThingType.ValveWaterGeekLink.type -> {

            }
            ThingType.XiaomiLock.type -> {

            }

            ThingType.GoogleHome.type -> {

            }

            ThingType.XiaomiEnviromentSensor.type -> {

            }
            ThingType.XiaomiDoorSensor.type -> {

            }
            ThingType.XiaomiSmoke.type -> {

            }
            ThingType.XiaomiWaterLeak.type -> {

            }
            ThingType.XiaomiPlug.type -> {

            }
        }
    }
}
