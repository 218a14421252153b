/*
 * Shows a device's detail screen as a list of setting rows and sends each tapped row to the
 * matching editor, chart, history, scene, replace or camera-config screen. onViewCreated reads the
 * serialized device from the arguments and then starts three flows that all end in
 * setupListDetail: the view-model detail request, whose reply rebuilds and fills the rows through
 * updateDetailDevice; the room list request in getListRoom; and an immediate rebuild from the
 * rooms already known. mDevice, mAdapter and mListArea are the state these flows share. Camera
 * settings go out through the camera API, are copied into mDevice's camera config on success, and
 * are saved with the view model's updateDeviceEntity.
 */
package com.galrelia.smarthome.ui.device.info

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceSuccess
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo
import com.galrelia.smarthome.service.mqtt.StateDeviceService
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.chart.smartplug.SmartPlugChartFragment
import com.galrelia.smarthome.ui.device.DeviceInfoListener
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.DeviceUtils.DeviceInfo
import com.galrelia.smarthome.ui.device.DeviceUtils.GatewayCheckMode
import com.galrelia.smarthome.ui.device.camera.changewifi.CameraChangeWifiFragment
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.ui.device.gateway.ChooseConnectionGatewayFragment
import com.galrelia.smarthome.ui.device.info.updateVersionDevice as updateFirmwareVersionRow
import com.galrelia.smarthome.ui.device.replace.ReplaceDeviceFragment
import com.galrelia.smarthome.ui.device.sensor.env.aqi.AqiEnvFragment
import com.galrelia.smarthome.ui.device.sensor.env.config.EnvParamFragment
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.GuideReplaceDeviceDialog
import com.galrelia.smarthome.ui.mode.AutoOfDeviceFragment
import com.galrelia.smarthome.ui.mode.ModeOfDeviceFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Left open so a subclass can replace the row-click routing in handleItemClick and the row
 * building in setupListDetail.
 */
open class DeviceInfoFragment : DeviceBaseFragment() {
    /**
     * Created in setupAdapter during onViewCreated. setupListDetail skips its reload while this is
     * still null, but the gateway branch of onViewCreated dereferences it directly.
     */
    var mAdapter: DeviceDetailAdapter? = null
        protected set
    /**
     * The device shown, taken from the "device_data" argument. Most row actions pass it on, and
     * camera config results are written back into its camera config.
     */
    var mDevice: DeviceEntity? = null
        internal set
    /**
     * The JVM accessor names are renamed because getMRootScreen and setMRootScreen below are
     * declared by hand and would otherwise clash with the generated getter and setter signatures.
     */
    @get:JvmName("mRootScreenValue")
    @set:JvmName("mRootScreenValue")
    protected var mRootScreen: String? = null
    /**
     * Set to true by the listener handed to ReplaceDeviceFragment once that screen reports a
     * device change.
     */
    internal var mChangeDevice = false
    private var keyListener: View.OnKeyListener? = null
    /**
     * Raised when the Delete row is tapped, just before the delete popup opens.
     */
    internal var hasSendDelete = false
    /**
     * Renamed for the same reason as mRootScreen: isSetupDevice() and setSetupDevice() are
     * declared by hand below with the same JVM signatures the property would generate.
     */
    @get:JvmName("setupDeviceValue")
    @set:JvmName("setupDeviceValue")
    var isSetupDevice = false
    /**
     * Reset to false every time the view is created.
     */
    var isHardPress = false
    internal var mTurnOnBleDialog: ChooseDialog? = null
    internal var mListArea: List<AreaEntity>? = null
    /**
     * Holds the reset-config confirmation dialog. The getter is renamed so it does not collide
     * with the hand-written getChooseDialog.
     */
    @get:JvmName("chooseDialogValue")
    var chooseDialog: ChooseDialog? = null
    /**
     * True when the screen was opened from the smart plug chart. The Power row then steps back to
     * that chart instead of stacking a second one.
     */
    internal var openFromChartSmartPlug = false
    /**
     * Argument key that newInstance writes and onViewCreated reads. Both must use this same value.
     */
    internal val KEY_OPEN_FROM_SMART_PLUG = "KEY_OPEN_FROM_SMART_PLUG"
    /**
     * Formats dates as a four-digit year, two-digit month and two-digit day separated by dashes,
     * using the device's default locale.
     */
    internal val mSd: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Scoped to this fragment through ViewModelProvider(this). It is created on first access,
     * which happens in initVmDetail.
     */
    internal val mDeviceViewModel: DeviceViewModel? by lazy { ViewModelProvider(this).get(DeviceViewModel::class.java) }

    /**
     * Used by handleReplaceType through the device property, so that method sees the same value as
     * mDevice.
     */
    override fun getDevice(): DeviceEntity?
        = mDevice

    protected fun setMDevice(device: DeviceEntity?) {
        mDevice = device
    }
    protected fun getMRootScreen() = mRootScreen
    protected fun setMRootScreen(root: String?) {
        mRootScreen = root
    }
    fun isSetupDevice() = isSetupDevice
    fun setSetupDevice(setup: Boolean) {
        isSetupDevice = setup
    }
    fun getChooseDialog() = chooseDialog

    /**
     * Reports dark mode straight from isNightMode.
     */
    override fun getDarkMode(): Boolean
        = isNightMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail_device, container, false)
    }

    /**
     * Posts the same PopBackFragment event as the toolbar back button, so listeners of that event
     * react the same way whichever back path is used.
     */
    override fun onBackPressed(): Boolean {
        Timber.d("DeviceInfoFragment onBackPressed")
        EventBus.getDefault().post(PopBackFragment("NewCameraFragment"))
        return super.onBackPressed()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isHardPress = false
        setMarginStatusBar(view, R.id.height_status_bar)

        // The toolbar back button posts PopBackFragment before popping. An IllegalStateException
        // from the pop is printed and ignored, so the tap cannot crash the screen.
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    EventBus.getDefault().post(PopBackFragment("NewCameraFragment"))
                    parentFragmentManager.popBackStack()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        })
        // Runs before the launch block so that mAdapter exists when the gateway branch calls
        // mAdapter!!.
        setupAdapter()
        // get data from bundle
        var bundle: Bundle? = null
        arguments?.let { bundle = it }
        launch {
            // Everything below runs only when the arguments carry a device. Without one, no rows
            // are built and no requests are sent.
            bundle?.getSerializable("device_data")?.let {
                mDevice = it as DeviceEntity
                val name = mDevice!!.getDeviceName()
                // For a gateway the name is not written into txtName. Every other type shows its
                // device name there.
                if (ThingType.Gateway.getType() != mDevice!!.getDeviceTypeToken()) {
                    val txtName = view.findViewById<AppCompatTextView>(R.id.txtName)
                    txtName?.text = name
                }
                // Reads the position, defaulting to 0 when the key is absent. It is null only when
                // bundle itself is null.
                val pos = bundle?.getInt(KEY_POSITION, 0)
                // A missing flag reads as false, so a fragment built without the key behaves as if
                // it was not opened from the chart.
                openFromChartSmartPlug = bundle?.getBoolean(KEY_OPEN_FROM_SMART_PLUG) ?: false
                // The detail request and the room request are both started here. Each of them
                // later calls setupListDetail again once its reply arrives.
                initVmDetail()
                getListRoom()
                // A gateway shows its own rows plus one combined entry built from the synced
                // devices that name it as parent.
                if (ThingType.Gateway.getType() == mDevice!!.getDeviceTypeToken()) {
                    val mListArea = listAreaRooms
                    setupListDetail(mDevice, mListArea)

                    // Keeps only the synced devices whose parent thing token equals this gateway's
                    // device token. This is null when no synced list is held.
                    val devices =
                        mListSyncDevices?.filter { it.getParentThingToken() == mDevice!!.getDeviceToken() }
                    val mListSmartPlugItem = ArrayList<DeviceDetailInfo>()
                    var smartPlugItem: DeviceDetailInfo? = null
                    // Every child adds an auto row to the shared mListSmartPlugItem, and every
                    // child's scene row replaces the previous one. With two children, the list
                    // ends up holding two auto rows and smartPlugItem is the second child's scene
                    // row, which carries both of them.
                    devices?.forEach {
                        val info: DeviceDetailInfo? = it.getItemDetailInfo()
                        val autoItem = DeviceDetailInfo(
                            DeviceUtils.DeviceInfo.ListAuto.getMode(),
                            info?.getStringName(),
                            info?.getStatus(),
                            info?.isShowMode(),
                            info?.getImageRes()
                        )
                        mListSmartPlugItem.add(autoItem)
                        val sceneItem = DeviceDetailInfo(
                            DeviceUtils.DeviceInfo.ListScene.getMode(),
                            requireContext().getString(
                                R.string.list_of,
                                info?.getStringName()
                            ),
                            requireContext().getString(
                                R.string.list_of,
                                info?.getStringName()
                            ),
                            info?.isShowMode(),
                            info?.getImageRes()
                        )
                        sceneItem.setPlugItems(mListSmartPlugItem)
                        smartPlugItem = sceneItem
                    }
                    // Receives null when the gateway has no matching children.
                    mAdapter!!.setSmartPlugDetailInfo(smartPlugItem)
                } else {
                    if (pos != null) {
                        // For an IR device with a parent token, the parent is searched for in the
                        // synced list. The root screen is copied from the arguments only when no
                        // parent is found, including when no synced list exists.
                        if (ThingType.IrDevice.getType() == mDevice!!.getDeviceTypeToken() && mDevice!!.getParentThingToken() != null) {
                            val parentId = mDevice!!.getParentThingToken()
                            val deviceList = mListSyncDevices
                            val parentDeviceById: DeviceEntity? =
                                if (deviceList == null) {
                                    null
                                } else {
                                    DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(mDevice!!, deviceList)
                                }
                            if (null == parentDeviceById) {
                                bundle?.getString(KEY_ROOT_SCREEN)?.let { root ->
                                    mRootScreen = root
                                }
                            }
                        }
                        val mListArea = listAreaRooms
                        setupListDetail(mDevice, mListArea)
                    } else {
                        val mListArea = listAreaRooms
                        setupListDetail(mDevice, mListArea)
                    }
                }
            }
        }
    }

    /**
     * Dismisses the name editor when the fragment stops so the dialog does not stay attached after
     * the screen leaves view.
     */
    override fun onStop() {
        editNameDialog?.dismiss()
        super.onStop()
    }

    /**
     * Prepares the repository, shows a loading dialog, observes the detail and firmware LiveData,
     * and then asks for the device detail. The observers are tied to viewLifecycleOwner, so they
     * stop when the view is destroyed.
     */
    internal fun initVmDetail() {
        mDeviceViewModel?.let { vm ->
            vm.initRepo(getActivity())
            if (ThingType.VsmCamera.getType() == mDevice?.getDeviceTypeToken()) {
                // Skip the loading dialog while the singleton alert dialog is showing
                val alertDialog = SingletonAlertDialog.getInstance()
                // For VsmCamera the loading dialog opens only when an alert instance exists and is
                // not showing. When getInstance returns null, no loading dialog is shown for that
                // camera.
                if (alertDialog != null && !alertDialog.isShowing) {
                    // Passes 15000L together with the get_info_device_fail text. Both arguments go
                    // to showProcessDialog.
                    showProcessDialog(false, true, 15000L,
                        activity?.resources?.getString(R.string.get_info_device_fail) ?: "")
                }
            } else {
                showProcessDialog(false, true, 15000L,
                    activity?.resources?.getString(R.string.get_info_device_fail) ?: "")
            }

            // Only a Success result dismisses the loading dialog and fills the rows. Any other
            // result is ignored here.
            vm.device?.observe(viewLifecycleOwner, object : Observer<ResultOf<DeviceProductInfo>> {
                override fun onChanged(value: ResultOf<DeviceProductInfo>) {
                    if (value is ResultOf.Success) {
                        val deviceInfo = value.value as DeviceProductInfo?
                        dismissProcessDialog()
                        updateDetailDevice(deviceInfo)
                    }
                }
            })
            // A successful firmware version reply only dismisses the loading dialog. It does not
            // touch the rows.
            vm.deviceVersion?.observe(viewLifecycleOwner, object : Observer<ResultOf<OtaDeviceFirmwareVersion>> {
                override fun onChanged(value: ResultOf<OtaDeviceFirmwareVersion>) {
                    if (value is ResultOf.Success) {
                        dismissProcessDialog()
                    }
                }
            })
            // The detail reply fills the info rows through updateDetailDevice. A gateway is queried by
            // the token of the persisted device when one is known.
            val gatewayToken = if (ThingType.Gateway.getType() == mDevice?.getDeviceTypeToken())
                PersistenceService.getPersistenceDevice()?.deviceToken else null
            // A gateway with no persisted device falls back to its own token. If both tokens are
            // missing, an empty string is sent.
            vm.getDeviceDetail(gatewayToken ?: mDevice?.getDeviceToken() ?: "")
        }
    }

    /**
     * join makes the rebuild finish before the reply is written into the rows, so the fresh rows
     * are not overwritten afterwards by a rebuild that finishes late.
     */
    private fun updateDetailDevice(info: DeviceProductInfo?) = lifecycleScope.launch {
        // The rows are rebuilt first, then filled with the manufacturer, serial, dates, MAC and
        // versions of the server reply.
        setupListDetail(mDevice, mListArea).join()
        info?.let { updateDetailInfo(it) }
        notifyDetailChanged()
    }

    /**
     * The import alias reaches the package-level updateVersionDevice function. Called by its plain
     * name from here, the call would bind to this member instead, because members take precedence
     * over extensions.
     */
    internal fun updateVersionDevice(version: OtaDeviceFirmwareVersion?) = lifecycleScope.launch {
        version?.let { updateFirmwareVersionRow(it) }
    }

    /**
     * True only for SmartPlug, IrController2 and SensorEnvironment type tokens. Any other token,
     * or null, gives false.
     */
    internal fun isDeviceWifi(deviceTypeToken: String?): Boolean {
        if (ThingType.SmartPlug.getType() == deviceTypeToken
            || ThingType.IrController2.getType() == deviceTypeToken
            || ThingType.SensorEnvironment.getType() == deviceTypeToken
        ) {
            return true
        }
        return false
    }

    private fun setupAdapter() {
        // Rows are laid out in one vertical, non-reversed list.
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list)?.setLayoutManager(layoutManager)

        mAdapter = DeviceDetailAdapter(requireContext())
        requireView().findViewById<RecyclerView?>(R.id.list)?.setAdapter(mAdapter)
        // With motion event splitting off, a second finger cannot start a tap on another row while
        // the first touch is still in progress.
        requireView().findViewById<RecyclerView?>(R.id.list)?.setMotionEventSplittingEnabled(false)
        mAdapter?.setItemClickListener(object : DeviceDetailAdapter.OnItemDetailClick {
            override fun onItemClick(info: DeviceDetailInfo?) {
                handleItemClick(info)
            }
        })
    }

    //region: handle click item
    protected open fun handleItemClick(info: DeviceDetailInfo?) {
        // A null row is reported as a device error and no action runs.
        if (info == null) {
            showError(getString(R.string.device_error))
            return
        }
        // Before dispatching, focus and the key listener are removed from the root view so that
        // hardware keys stop reaching this screen's handler.
        val view = getView()
        view?.let {
            it.isFocusableInTouchMode = false
            it.clearFocus()
            keyListener = null
            it.setOnKeyListener(null)
        }
        // Dispatches on the row id. An id matching none of these modes does nothing.
        when (info.id) {
            DeviceInfo.EditName.getMode() -> showPopupEditDevice(mDevice)
            DeviceInfo.Location.getMode() -> showDialogChangeLocation(mDevice!!)
            DeviceInfo.ListScene.getMode() -> transitToScene(mDevice)
            DeviceInfo.ListAuto.getMode() -> transitToAuto(mDevice)
            DeviceInfo.ReplaceDevice.getMode() -> handleReplaceType(info.id)
            DeviceInfo.Config.getMode() -> transitToConfigDevice(mDevice)
            DeviceInfo.ConfigCameraDevice.getMode() -> transitToConfigCameraDevice(mDevice)
            DeviceInfo.CameraStorageSettings.getMode() -> {
                // Storage settings open only when the row's version text is outside the
                // unsupported list and not empty. Otherwise the firmware update alert is shown.
                if (isNotSupport(info.info)) {
                    //need to update firmware device to use this function
                    AppUtils.showAlertMsg(
                        context, getString(R.string.update_firmware_device),
                        getString(R.string.update_firmware_device_description),
                    )
                } else {
                    transitToConfigCameraStorageDevice(mDevice)
                }
            }
            DeviceInfo.ConfigCameraRecordVideo.getMode() -> transitToConfigCameraRecordVideo(
                mDevice
            )
            DeviceInfo.SettingScheduleWarningCamera.getMode() -> transitToSettingScheduleWarningCamera(
                mDevice
            )
            DeviceInfo.CameraResetDefaultConfig.getMode() -> showDialogConfirmResetDefaultConfigCamera()
            // hasSendDelete is set before the popup opens, so it stays true even if the user
            // cancels.
            DeviceInfo.Delete.getMode() -> {
                hasSendDelete = true
                showPopupDeleteDevice(mDevice)
            }
            DeviceInfo.ActivityHistory.getMode() -> transitToHistoryState(mDevice)
            DeviceInfo.Power.getMode() -> transitToChartSmartPlug(mDevice)
            DeviceInfo.ChangeWifi.getMode() -> {
                // Cameras change Wi-Fi in their own screen after two checks. All other types go
                // through the confirmation popup in showPopupConfirmChangeWf.
                if (ThingType.VsmCamera.getType() == mDevice?.getDeviceTypeToken() || ThingType.Camera.getType() == mDevice?.getDeviceTypeToken()) {
                    //check if camera is disconnect
                    mDevice?.let {
                        // A camera marked as disconnected gets an alert and stops here, before the
                        // firmware check.
                        if (it.isDisconnected() == true) {
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.change_wifi_msg_device_is_disconnect),
                                getString(R.string.change_wifi_msg_check_again_connect_of_device)
                            )
                            return
                        }
                    }
                    // check if device not support
                    if (isNotSupport(info.info)) {
                        //need to update firmware device to use this function
                        AppUtils.showAlertMsg(
                            context,
                            getString(R.string.update_firmware_device),
                            getString(R.string.update_firmware_device_description),
                        )
                        return
                    }
                    // change network for camera
                    FragmentUtils.addFragment(
                        requireFragmentManager(),
                        CameraChangeWifiFragment.newInstance(mDevice),
                        R.id.content,
                        true
                    )
                } else {
                    showPopupConfirmChangeWf(mDevice)
                }
            }
            DeviceInfo.ConfigDisplay.getMode() -> transitToConfigDisplay(mDevice)
            DeviceInfo.ConfigAqi.getMode() -> transitToSetupAqi(mDevice)
        }
    }

    /**
     * For example, "4.0.2" is not in the list and returns false, so the feature stays enabled.
     */
    fun isNotSupport(version: String): Boolean {
        // Matching is by whole entry of this space-separated list. "4.0.4" and "3.2.5" both count as
        // unsupported, and so does an empty version, not known yet.
        return version.isEmpty() || "4.0.1 4.0.4 3.2.5".split(" ").contains(version)
    }

    /**
     * Asks the camera API to restore the default config. On success the same defaults are copied
     * into the local camera config and saved, so the screen matches the camera without reloading.
     */
    private fun resetDefaultConfigCamera() {
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val dId = mDevice?.getDeviceToken()
        // The request is built first, but nothing is sent when the device token is null or empty.
        val request = CameraConfigRequest(dId, null)
        if (TextUtils.isEmpty(dId)) return
        val apiCall = ApiUtils.getCameraService().resetCameraDefaultConfig(token, request)
        ApiCallListener.callApi(activity, apiCall, "API_RESET_DEFAULT_CONFIG", object : ApiResponseListener<BaseResponse<Any>?> {
            override fun success(strApiName: String?, result: BaseResponse<Any>?) {
                dismissProcessDialog()
                if (result?.isSuccess() == true) {
                    // The local defaults are: motion detection on, line detection off, medium
                    // sensitivity, ceiling mount, resolution 720, the 1M5Kbps bitrate constant,
                    // and upload off.
                    mDevice?.getConfigCamera()?.motionConfig?.enable = true
                    mDevice?.getConfigCamera()?.lineConfig?.enable = false
                    mDevice?.getConfigCamera()?.motionConfig?.sensitivity = CameraConfigConst.Sensitivity.Medium.name
                    mDevice?.getConfigCamera()?.positionConfig?.position = CameraConfigConst.PositionConfig.CEILING_MOUNT.name
                    mDevice?.getConfigCamera()?.bitrateConfig?.setResolution(720)
                    mDevice?.getConfigCamera()?.bitrateConfig?.setBitrate(CameraConfigConst.Bitrate.b_1M5Kbps.getBitrate())
                    mDevice?.getConfigCamera()?.uploadConfig?.enable = false

                    // Persists the updated entity through the view model after the local copy has
                    // been changed.
                    mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.config_success)
                    )
                } else {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.config_not_success)
                    )
                }
            }

            override fun error(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }

            override fun failure(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }

            // After a token refresh the same call is sent again. The name check keeps refreshes
            // triggered by other calls from repeating this one.
            override fun refreshTokenCompleted(strApiName: String?) {
                if ("API_RESET_DEFAULT_CONFIG" == strApiName) {
                    resetDefaultConfigCamera()
                }
            }
        })
    }

    /**
     * The dialog is stored in chooseDialog. Only a confirm starts the reset; cancel does nothing.
     */
    private fun showDialogConfirmResetDefaultConfigCamera() {
        chooseDialog = ChooseDialog.newInstance(
            getString(R.string.confirm),
            getString(R.string.camera_reset_default_config_message)
        )
        chooseDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                resetDefaultConfigCamera()
            }

            override fun onCancel() {

            }
        })
        chooseDialog?.show(requireFragmentManager(), "ResetDefaultConfigCamera")
    }

    /**
     * Sends the mounting position. On success it stores the position locally and then chains into
     * sendConfig, so one user action produces two requests.
     */
    private fun sendConfigPosition(valuePosition: String) {
        val dId = mDevice?.getDeviceToken()
        if (TextUtils.isEmpty(dId)) return
        val token = AppTokenManager.getInstance().getAccessToken(context)
        // Only the position field of the config data is filled.
        val configData = CameraConfigData(null, null, valuePosition)
        val data = CameraConfigCommand(CameraConfigConst.SET_POSITION_CONFIG, configData)
        val request = CameraConfigRequest(dId, data)
        val apiCall = ApiUtils.getCameraService().sendConfig(token, request)
        ApiCallListener.callApi(activity, apiCall, "API_NAME_SET_POSITION_CONFIG", object : ApiResponseListener<BaseResponse<Any>?> {
            override fun success(strApiName: String?, result: BaseResponse<Any>?) {
                if (result != null && result.isSuccess() == true) {
                    mDevice?.getConfigCamera()?.positionConfig?.position = valuePosition
                    mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                    // After a position change the video encoding is set to resolution 720 with the
                    // 512Kbps bitrate constant.
                    sendConfig(720, CameraConfigConst.Bitrate.b_512Kbps.getBitrate())
                }
            }
            override fun error(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }
            override fun failure(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }
            override fun refreshTokenCompleted(strApiName: String?) {
                if ("API_NAME_SET_POSITION_CONFIG" == strApiName) {
                    sendConfigPosition(valuePosition)
                }
            }
        })
    }

    /**
     * Sends a video encode config. The resolution and bitrate come from the caller, and fps is
     * taken from the current camera config so it is sent unchanged.
     */
    private fun sendConfig(valueResolution: Int?, valueBitrate: String?) {
        val dId = mDevice?.getDeviceToken()
        if (TextUtils.isEmpty(dId)) return
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val bitrateConfig = CameraConfigData(null, null, null, null, null, null, null, null, null,
            valueResolution,
            valueBitrate,
            mDevice?.getConfigCamera()?.bitrateConfig?.getFps())
        val data = CameraConfigCommand(CameraConfigConst.SET_VIDEO_ENCODE, bitrateConfig)
        val request = CameraConfigRequest(dId, data)
        val apiCall = ApiUtils.getCameraService().sendConfig(token, request)
        ApiCallListener.callApi(activity, apiCall, "API_NAME_CONFIG_VIDEO_ENCODE", object: ApiResponseListener<BaseResponse<Any>?> {
            override fun success(strApiName: String?, result: BaseResponse<Any>?) {
                dismissProcessDialog()

                if (result != null && result.isSuccess() == true) {
                    AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.camera_update_config_sucessful),getString(R.string.close))
                    // A null resolution is stored locally as 0.
                    mDevice?.getConfigCamera()?.bitrateConfig?.setResolution(valueResolution ?: 0)
                    mDevice?.getConfigCamera()?.bitrateConfig?.setBitrate(valueBitrate)
                    mDeviceViewModel?.updateDeviceEntity(mDevice, null)
                } else {
                    AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.config_not_success))
                }
            }
            override fun error(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message) }

            override fun failure(strApiName: String?, message: String) {
                dismissProcessDialog()
                showError(message)
            }

            override fun refreshTokenCompleted(strApiName: String?) {
                if ("API_NAME_CONFIG_VIDEO_ENCODE" == strApiName) {
                    // Retries with the same resolution and bitrate after the token refresh.
                    sendConfig(valueResolution, valueBitrate)
                }
            }
        })
    }

    private fun transitToSetupAqi(deviceData: DeviceEntity?) {
        // A null device opens nothing.
        deviceData ?: return
        // The new screen goes into the container that holds this fragment's view. The other
        // transit methods use the same pattern.
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(
            requireFragmentManager(),
            AqiEnvFragment.newInstance(deviceData),
            id,
            true
        )
    }

    /**
     * Asks for confirmation, then either opens gateway reconnection or, for supported Wi-Fi types,
     * requests permissions.
     */
    private fun showPopupConfirmChangeWf(deviceData: DeviceEntity?) {
        deviceData ?: return
        val dialog =
            ChooseDialog.newInstance(
                getString(R.string.notification),
                getString(R.string.confirm_change_wifi)
            )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                // check wifi
                if (deviceData.getDeviceTypeToken() == ThingType.Gateway.getType()) {
                    val id = (requireView().parent as ViewGroup).id
                    FragmentUtils.addFragment(
                        requireFragmentManager(),
                        ChooseConnectionGatewayFragment.newInstance(GatewayCheckMode.Reconnect.getMode()),
                        id,
                        true
                    )
                } else {
                    // The cloud id is the ThingType enum name and info is a display label. For a
                    // SmartPlug type token they are "SmartPlug" and "Smart Plug".
                    val cloudDeviceId =
                        if (deviceData.getDeviceTypeToken() == ThingType.IrController2.getType()) {
                            ThingType.IrController2.name
                        } else if (deviceData.getDeviceTypeToken() == ThingType.SensorEnvironment.getType()) {
                            ThingType.SensorEnvironment.name
                        } else if (deviceData.getDeviceTypeToken() == ThingType.SmartPlug.getType()) {
                            ThingType.SmartPlug.name
                        } else {
                            ""
                        }
                    val info =
                        if (deviceData.getDeviceTypeToken() == ThingType.IrController2.getType()) {
                            "IR Controller"
                        } else if (deviceData.getDeviceTypeToken() == ThingType.SensorEnvironment.getType()) {
                            "Sensor Environment"
                        } else if (deviceData.getDeviceTypeToken() == ThingType.SmartPlug.getType()) {
                            "Smart Plug"
                        } else {
                            ""
                        }
                    // A type outside the three Wi-Fi types gets device_invalid and no permission
                    // request.
                    if (cloudDeviceId.isEmpty()) {
                        showError(getString(R.string.device_invalid))
                        return
                    }
                    askPermission(deviceData, info, cloudDeviceId)
                }
            }
            override fun onCancel() {}
        })
        // The dialog is shown only while the fragment is added, not detached and not destroyed,
        // which keeps show from running on a fragment that is leaving.
        if (!isDestroyed && !isDetached && isAdded) {
            dialog.show(activity?.supportFragmentManager!!, "Reconnect")
        }
    }

    /**
     * Requests fine location and external storage write permission. nameTypeDisplay and nameType
     * are the label and cloud id chosen in showPopupConfirmChangeWf.
     */
    private fun askPermission(deviceData: DeviceEntity?, nameTypeDisplay: String, nameType: String) {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(object : PermissionUtil.PermissionResult {
            override fun onGrantedAll() {
                // check gps
                if (!AppUtils.checkGPSIsOpen(context)) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    return
                }
            }

            override fun onError() {}
        })
        permissionUtil.requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    private fun transitToHistoryState(deviceEntity: DeviceEntity?) {
        deviceEntity ?: return
        val id = (requireView().parent as ViewGroup).id

        // VsmCamera opens the camera-specific history screen. Every other type, including other
        // cameras, opens DeviceStateFragment.
        if (ThingType.VsmCamera.getType() == deviceEntity.getDeviceTypeToken()) {
            FragmentUtils.addFragment(
                requireFragmentManager(),
                CameraDeviceStateFragment.newInstance(deviceEntity),
                id,
                true
            )
        }else {
            FragmentUtils.addFragment(
                requireFragmentManager(),
                DeviceStateFragment.newInstance(deviceEntity),
                id,
                true
            )
        }

    }
    private fun transitToConfigDisplay(deviceEntity: DeviceEntity?) {
        // A null device opens nothing.
        deviceEntity ?: return
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(requireFragmentManager(), EnvParamFragment.newInstance(deviceEntity), id, true)
    }

    /**
     * Shows a checking dialog with 30000L and the Zigbee checking text, then probes the OpenHAB
     * connection. Only a successful probe in ReplaceDevice mode continues to the replace screen.
     */
    private fun checkConnection(mode: Int) {
        // Nothing runs once the fragment has no context, since getString would need one.
        if (context == null) return
        showProcessDialog(
            false,
            true,
            30000L,
            getString(R.string.checking_zigbee_connection)
        )
        checkOpenHabAvailable(object: IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                if (mode == DeviceInfo.ReplaceDevice.getMode()) {
                    transitToReplaceDevice()
                }
            }
            // The context check guards getString when the reply arrives after the fragment has
            // been detached.
            override fun onConnectFailed() {
                if (context == null) return
                showError(getString(R.string.add_gateway_and_restart))
            }
        })
    }

    private fun handleReplaceType(mode: Int) {
        val type = device?.getDeviceTypeToken() ?: ""
        // A gateway is replaced through the gateway connection chooser in Replace mode. Other
        // types first send the get-IP message and then check the connection.
        if (ThingType.Gateway.getType() == type) { // for Gateway
            if (mode == DeviceInfo.ReplaceDevice.getMode()) {
                val id = (requireView().parent as ViewGroup).id
                FragmentUtils.addFragment(
                    fragmentManager,
                    ChooseConnectionGatewayFragment.newInstance(GatewayCheckMode.Replace.getMode()),
                    id,
                    true
                )
            }
        } else if (mode == DeviceInfo.ReplaceDevice.getMode()) {
            // The IP broadcast is started before the connection check. Both run without waiting
            // for each other.
            getIpGw()
            checkConnection(mode)
        }
    }

    private fun showPopupGuideReplace(deviceType: String) {
        // The guide dialog cannot be dismissed by back or outside taps. Its callback opens the
        // replace screen.
        val dialog = GuideReplaceDeviceDialog.newInstance(deviceType) { transitToReplaceDevice() }
        dialog.isCancelable = false
        dialog.show(requireFragmentManager(), "GuideReplace")
    }

    private fun transitToReplaceDevice() {
        // Stops when the fragment is not added, because requireView and requireFragmentManager
        // would throw.
        if (!isAdded) return
        if (mDevice == null && context != null) {
            showError(getString(R.string.device_error))
            return
        }
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(
            requireFragmentManager(),
            ReplaceDeviceFragment.newInstance(mDevice!!, object : DeviceInfoListener {
                override fun onChangeDevice() {
                    mChangeDevice = true
                }
            }),
            id,
            true
        )
    }

    private fun transitToScene(deviceEntity: DeviceEntity?) {
        // A missing name, token or type is passed on as an empty string.
        val name = deviceEntity?.getDeviceName() ?: ""
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(
            requireFragmentManager(),
            ModeOfDeviceFragment.newInstance(getMapItemForShowSceneAuto(deviceEntity), name, deviceEntity?.getDeviceToken() ?: "", deviceEntity?.getDeviceTypeToken() ?: ""),
            id,
            true
        )
    }

    private fun transitToAuto(deviceEntity: DeviceEntity?) {
        val type = deviceEntity?.getDeviceTypeToken() ?: ""
        // The auto screen also gets a flag telling it whether the device is a gateway.
        val gateway = ThingType.Gateway.getType() == type
        val name = deviceEntity?.getDeviceName() ?: ""
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(
            requireFragmentManager(),
            AutoOfDeviceFragment.newInstance(getMapItemForShowSceneAuto(deviceEntity), name, gateway, type),
            id,
            true
        )
    }

    /**
     * Returns the item-to-channel links used by the scene and auto screens, and never returns
     * null. A null device or a null map gives an empty map.
     */
    private fun getMapItemForShowSceneAuto(deviceEntity: DeviceEntity?): HashMap<String, List<String>> {
        var mapItemLink: HashMap<String, List<String>>? = null
        deviceEntity?.let {
            val rootType = it.getDeviceTypeToken() ?: ""
            // A virtual device has no channel links of its own, so its configured "item_name"
            // value becomes the only entry, stored under the "item_name" key.
            if (ThingType.VirtualDevice.getType() == rootType) {
                mapItemLink = HashMap()
                val itemName =  AppUtils.getValueFromKey(deviceEntity.getConfigurationGatewayHashMap(), "item_name")
                val listTem = mutableListOf(itemName)
                mapItemLink!!["item_name"] = listTem
            } else if(ThingType.IrDevice.getType() == rootType ) {
                // An IR device uses its parent's links, with the parent looked up in the synced
                // list. An empty list is used when no synced list is held.
                val deviceIR = DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(deviceEntity, mListSyncDevices ?: arrayListOf() )
                mapItemLink = deviceIR?.getItemChannelLinkHashMap()
            } else {
                mapItemLink = it.getItemChannelLinkHashMap()
            }
            if (mapItemLink != null) {
                return mapItemLink!!
            }
        }
        return hashMapOf()
    }
    //endregion

    private fun transitToChartSmartPlug(deviceEntity: DeviceEntity?) {
        // When opened from the chart, backFragment(1) returns to that chart, so the chart and info
        // screens do not pile up on top of each other.
        if (openFromChartSmartPlug) {
            backFragment(1)
            return
        }
        val fragment = SmartPlugChartFragment()
        val arg = Bundle()
        // Uses the same "device_data" key this fragment reads, so the chart receives the device
        // the same way.
        arg.putSerializable("device_data", deviceEntity)
        fragment.arguments = arg
        val id = (requireView().parent as ViewGroup).id
        FragmentUtils.addFragment(fragmentManager, fragment, id, true)
    }

    //region: setup list detail
    open fun setupListDetail(deviceEntity: DeviceEntity?, listArea: List<AreaEntity>?): Job =
        launch {
            if (deviceEntity == null) {
                return@launch
            }
            // Requests the last known state for this one device before the rows are built.
            StateDeviceService.getInstance().getListLastState(listOf(deviceEntity))
            // Only an empty room list triggers a new room request. A null list goes straight to
            // the reload, which is why getListRoom stores an empty reply as null.
            if (listArea?.size == 0) {
                getListRoom()
            } else {
                if (mAdapter != null) {
                    forceReloadAdapter(deviceEntity, listArea)
                    var autoOfDeviceItem: DeviceDetailInfo? = null
                    // For a mini node the auto row is never kept, so autoOfDeviceItem stays null
                    // and hideAuto removes the auto rows.
                    if (DeviceUtils.isMiniNode(deviceEntity.getZigbeeStatus())) {
                        // need to reload adapter for mini node
                    } else {
                        autoOfDeviceItem = mAdapter!!.autoDeviceItem
                    }
                    // When the adapter has an auto row, the combined smart plug entry is cleared.
                    // When it has none, every ListAuto row is removed.
                    if (autoOfDeviceItem != null) {
                        mAdapter!!.setSmartPlugDetailInfo(null)
                    } else {
                        hideAuto()
                    }
                }
            }
        }

    /**
     * Rebuilds the rows for the device and its rooms, keeping only the enabled ones.
     */
    private fun forceReloadAdapter(deviceEntity: DeviceEntity, listArea: List<AreaEntity>?) {
        // isOwner is passed to the row builder, which decides the rows offered for this device.
        mAdapter?.addData(
            DeviceUtils.getListDetailDevice(requireContext(), deviceEntity, listArea, isOwner)
                .filter { it.enable }.toMutableList()
        )
    }

    private fun hideAuto() {
        // Removes every row with the ListAuto id and then refreshes the whole list.
        mAdapter?.mDatas?.removeAll { it.id == DeviceInfo.ListAuto.getMode() }
        mAdapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the device state only for request code 999 with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && 999 == requestCode) {
            doGetStateDevice()
        }
    }

    override fun onRefresh() {}
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgUpdateDeviceSuccess?) {
    }
    //endregion

    internal fun getListRoom() {
        // Nothing is sent when the fragment is not added, because the token lookups need its
        // context.
        if (!isAdded) return
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val apiCall = ApiUtils.getAreaService().getListRoom(token, homeToken)
        ApiCallListener.callApi(activity, apiCall, "API_NAME_GET_LIST_ROOM", object : ApiResponseListener<AreaEntityResponse?> {
            override fun success(strApiName: String?, result: AreaEntityResponse?) {
                if (result?.isSuccess() == true) {
                    // An empty room list is kept as null, which setupListDetail takes straight to
                    // the adapter reload instead of asking for rooms again. Rows rebuilt after the
                    // detail reply are filled from it again.
                    mListArea = result.getData()?.ifEmpty { null }
                    (mDeviceViewModel?.device?.value as? ResultOf.Success)?.let { updateDetailDevice(it.value) }
                        ?: setupListDetail(mDevice, mListArea)
                }
            }

            override fun error(strApiName: String?, message: String) {
                showError(message)
            }

            override fun failure(strApiName: String?, message: String) {
                showError(message)
            }

            // Retries the room request after a token refresh, but only when the refresh was for
            // this call.
            override fun refreshTokenCompleted(strApiName: String?) {
                if ("API_NAME_GET_LIST_ROOM" == strApiName) {
                    getListRoom()
                }
            }
        })
    }

    /**
     * Sends a get-IP message containing this phone's local IP on a background thread. Any earlier
     * sender thread is interrupted and dropped first, so only one runs at a time.
     */
    private fun getIpGw() {
        val ip = AppUtils.getLocalIpAddress()
        // The message carries 1, the local IP and the "getip" command, serialized with mGson.
        val ipGw = MsgGetIp(1, ip, "getip")
        if (mGetIpThread != null) {
            mGetIpThread!!.interrupt()
            mGetIpThread = null
        }
        mGetIpThread = Thread(
            GetIpSender(
                activity,
                "SendIp",
                mGson.toJson(ipGw),
                object : NsdDiscoveryListener {
                    // Both discovery outcomes release the thread, so mGetIpThread is cleared
                    // whether resolving succeeds or fails.
                    override fun onDiscoveryResolveSuccess() {
                        releaseThread()
                    }

                    override fun onDiscoveryFail() {
                        releaseThread()
                    }
                })
        )
        mGetIpThread!!.start()
    }

    /**
     * Interrupts the sender thread and clears the reference. Calling it when no thread is held
     * does nothing.
     */
    private fun releaseThread() {
        if (mGetIpThread != null) {
            mGetIpThread!!.interrupt()
            mGetIpThread = null
        }
    }

    companion object {
        /**
         * Keys for the position and root screen arguments read in onViewCreated. newInstance does
         * not set either of them.
         */
        private const val KEY_POSITION = "position"
        private const val KEY_ROOT_SCREEN = "root_screen"

        /**
         * Stores the device under "device_data" and the chart flag under KEY_OPEN_FROM_SMART_PLUG.
         * A null device yields a screen that loads nothing.
         */
        fun newInstance(deviceEntity: DeviceEntity?, isOpenFromSmartPlug: Boolean): DeviceInfoFragment {
            val fragment = DeviceInfoFragment()
            val arg = Bundle()
            arg.putSerializable("device_data", deviceEntity)
            arg.putBoolean(fragment.KEY_OPEN_FROM_SMART_PLUG, isOpenFromSmartPlug)
            fragment.arguments = arg
            return fragment
        }
    }
}
