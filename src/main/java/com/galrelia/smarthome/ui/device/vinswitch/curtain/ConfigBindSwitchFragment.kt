/*
 * Lists the home's two-layer curtain devices and writes the chosen curtain's zigbee MAC into the
 * master switch's gateway configuration through the openHAB service. The arguments supply the
 * master device, a device token and a mode flag: in add mode every two-layer curtain is listed,
 * otherwise only the curtain whose token matches. Device lists come from the getListDevice API
 * call and from DeviceViewModel's LiveData, and both are filtered by handleBindCurtain before
 * reaching the adapter. The config button binds at once in add mode but asks for confirmation
 * first otherwise; a successful update posts MsgBindCurtain, and after a removal the fragment
 * switches itself into add mode. The token field is shared state: it is seeded from the arguments,
 * overwritten by adapter selections and cleared after a removal.
 */
package com.galrelia.smarthome.ui.device.vinswitch.curtain

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabListener
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.event.device.MsgBindCurtain
import com.galrelia.smarthome.service.model.ConfigGatewayParam
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceAssignData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.thing.VinThingInfo
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration
import org.greenrobot.eventbus.EventBus

class ConfigBindSwitchFragment : BaseFragment() {

    companion object {
        private const val DEVICE_MASTER = "device_master"
        private const val DEVICE_TOKEN = "device_token"
        private const val IS_ADD_CURTAIN = "is_add_curtain"

        /**
         * A null token is stored as an explicit null, which onViewCreated reads back as an empty
         * string because Bundle.getString returns the default for null values.
         */
        fun newInstance(deviceMaster: DeviceEntity, token: String?, isAddCurtain: Boolean): ConfigBindSwitchFragment {
            val device = ConfigBindSwitchFragment()
            val bundle = Bundle()
            bundle.putSerializable(DEVICE_MASTER, deviceMaster)
            bundle.putString(DEVICE_TOKEN, token)
            bundle.putBoolean(IS_ADD_CURTAIN, isAddCurtain)
            device.arguments = bundle
            return device
        }

        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"
    }

    override fun getDarkMode(): Boolean
        = isNightMode

    private var mAdapter: ConfigBindAdapter? = null
    private var mDeviceMaster: DeviceEntity? = null
    private var isAddCurtain = false
    private lateinit var mDeviceViewModel: DeviceViewModel
    /**
     * Read by the handleBindCurtain filter and selection, written by the adapter's selection
     * callback and reset to empty after a successful removal.
     */
    @Volatile
    private var token = ""
    private var mDeviceTypes: MutableList<IconDeviceType>? = null
    /**
     * Holds the full, unfiltered list last emitted by the ViewModel; it is only used to
     * bounds-check positions from the adapter's selection callback.
     */
    private var lstDevice: MutableList<DeviceEntity> = mutableListOf()
    private var mOpenhabService: AddDeviceOpenhabService? = null
    private var mScreenSize = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        mOpenhabService = AddDeviceOpenhabImpl(requireContext())
        mScreenSize = sizeScreen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bind_curtain, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDeviceMaster = arguments?.getSerializable(DEVICE_MASTER) as DeviceEntity?
        token = arguments?.getString(DEVICE_TOKEN, "")!!
        isAddCurtain = arguments?.getBoolean(IS_ADD_CURTAIN, false)!!
        setMarginStatusBar(view, R.id.height_status_bar)

        requireView().findViewById<ImageView?>(R.id.action_bar_back)?.let { backView ->
            backView.setOnClickListener { backFragment(1) }
        }
        requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.let { btnConfig ->
            btnConfig.setOnClickListener {
                if (isAddCurtain) {
                    processConfigDevice()
                } else {
                    showDialogConfirmRemove()
                }
            }
        }
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout))
        DeviceUtils.ROW_SIZE.TWO.row
        val COLUMNS_ROW = 2
        // Two-column vertical grid; the decoration below adds 16dp spacing, converted to pixels,
        // between cells.
        val manager = GridLayoutManager(context, COLUMNS_ROW, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_mode)?.let { recyclerView ->
            recyclerView.layoutManager = manager
        }

        requireView().findViewById<RecyclerView>(R.id.list_mode)?.let { recyclerView ->
            val itemDecoration = GridSpacingItemDecoration(
                COLUMNS_ROW, AppUtils.dpToPx(16f, context), false
            )
            recyclerView.addItemDecoration(itemDecoration)
        }
        requireView().findViewById<RecyclerView>(R.id.list_mode)?.setHasFixedSize(true)
        mAdapter = ConfigBindAdapter(requireContext()).apply {
            // The position is checked against lstDevice rather than the filtered adapter data, so
            // until the ViewModel emits a non-empty list a selection does not change token.
            callbackSelectChanged = { position ->
                if (lstDevice.isNotEmpty() && position in lstDevice.indices) {
                    getItem(position)?.deviceToken?.let { token = it }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.list_mode)?.let {
            it.adapter = mAdapter
        }

        // Infrared types are passed to the adapter only when the list is non-empty; icon types are
        // also kept in mDeviceTypes because getListDevice needs them to enrich the fetched
        // devices.
        IrDeviceTypeService.getInfraredDeviceTypeList()?.takeIf { it.isNotEmpty() }?.let { types ->
            mAdapter?.addListDeviceType(types)
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList().also {
            mAdapter?.addIconDeviceTypes(it)
        }
        // The success handler of this request uses mDeviceViewModel, so the lateinit assignment on
        // the next line must happen before that handler runs.
        getListDevice()
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // Null or empty emissions are ignored, so lstDevice and the adapter keep their previous
        // contents in that case.
        mDeviceViewModel.getListDevice().observe(viewLifecycleOwner, Observer { list: MutableList<DeviceEntity>? ->
            if (list?.isNullOrEmpty() == false) {
                lstDevice.clear()
                lstDevice.addAll(list)
                handleBindCurtain(list)
            }
        })
    }

    /**
     * Shared by both modes: add mode writes the selected curtain's MAC into the master's
     * configuration, while the other mode writes an empty string, because zigbeeMacAddress
     * resolves to null and then "" when isAddCurtain is false.
     */
    private fun processConfigDevice() {
        // If the adapter has been released, selectedPos is null, passes the -1 check and makes the
        // !! below throw, which the catch turns into the retry error.
        val selectedPos = mAdapter?.selectedPos
        // -1 means no curtain has been chosen yet
        if (selectedPos == -1) {
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.at_least_cutain_choose))
            return
        }
        try {
            showProcessDialog()
            val zigbeeMacAddress = mAdapter?.getItem(selectedPos!!)?.configurationGatewayClass?.let {
                if (isAddCurtain) it.zigbee_macaddress else null
            }.orEmpty()
            // Gson serializes the master's gateway configuration to a JSON tree and the
            // SwitchBindAddr property is added or overwritten on it; a null configuration yields
            // JsonNull, whose asJsonObject throws and lands in the catch.
            val configJson = mGson.toJsonTree(mDeviceMaster?.configurationGatewayClass)?.run {
                asJsonObject.apply {
                    addProperty(ConfigGatewayParam.SwitchBindAddr.param, zigbeeMacAddress)
                }
            }
            val vinThingInfo = VinThingInfo(
                "",
                mDeviceMaster?.configurationGatewayClass?.uid.orEmpty(),
                mDeviceMaster?.configurationGatewayClass?.bridge_id.orEmpty(),
                mDeviceMaster?.deviceName.orEmpty(),
                "",
                configJson!!
            )
            mOpenhabService?.apply {
                setOpenHabIp()
                updateThingToOpenHab(
                    vinThingInfo,
                    object : AddDeviceOpenhabListener {
                        // The success dialog receives the MAC so it can be posted on the EventBus
                        // once the user confirms.
                        override fun onDeviceAddOpenHabSuccess() {
                            dismissProcessDialog()
                            showDialogConfirmSuccess(zigbeeMacAddress)
                        }
                        override fun onDeviceAddOpenHabFailed() {
                            showError(getString(R.string.retry_process))
                        }
                        override fun onDeviceExist() {
                            AppUtils.showAlertMsg(
                                context,
                                getString(R.string.notification),
                                getString(R.string.add_device_302_error)
                            )
                        }

                        override fun onDeviceCannotEditable() {
                            showError(getString(R.string.retry_process))
                        }

                        override fun onDeviceBindFail(error_code: String) {
                            // Codes are matched by substring. A code containing neither 417 nor
                            // 400 shows the retry error.
                            if (error_code.contains("417")) {
                                AppUtils.showAlertMsg(
                                    context,
                                    getString(R.string.notification),
                                    getString(R.string.add_device_417_error)
                                )
                            } else if (error_code.contains("400")) {
                                AppUtils.showAlertMsg(
                                    context,
                                    getString(R.string.notification),
                                    getString(R.string.add_device_400_error)
                                )
                            } else {
                                showError(getString(R.string.retry_process))
                            }
                        }

                        override fun onDeviceDeleteFail() {}

                        override fun onDeviceDeleteSuccess() {}
                    }
                )
            }
        } catch (e: Exception) {
            showError(getString(R.string.retry_process))
        }
    }

    /**
     * Only the confirm button starts the update; cancelling leaves the configuration and UI
     * unchanged.
     */
    private fun showDialogConfirmRemove() {
        val dialog = ChooseDialog.newInstance(getString(R.string.del_configuration), getString(R.string.do_you_want_to_delete_configuration))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                processConfigDevice()
            }

            override fun onCancel() {}
        })
        dialog.show(childFragmentManager, "")
    }

    /**
     * The message depends on the mode at the time of success, and confirming posts MsgBindCurtain
     * with the MAC, which is an empty string after a removal.
     */
    private fun showDialogConfirmSuccess(mac: String) {
        val accepDialog = if (isAddCurtain) AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.bind_device_success),
            getString(R.string.ok)
        ) else AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.rename_configuration_success),
            getString(R.string.ok)
        )
        accepDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                EventBus.getDefault().post(MsgBindCurtain(mac))
                // After a removal the fragment clears the token, switches to add mode, restyles
                // the button and asks the ViewModel for the home's devices; when the observed list
                // next emits, handleBindCurtain runs with an empty token and lists every curtain
                // with nothing selected.
                if (!isAddCurtain) {
                    token = ""
                    isAddCurtain = true
                    updateUIBtnSave()
                    val homeToken = AppTokenManager.getInstance().getHomeToken(context)
                    mDeviceViewModel.getDeviceHome(homeToken)
                } else {
                    backFragment(1)
                }
            }
        })
        // The !! throws if the fragment is no longer attached to an activity.
        accepDialog.show(activity?.supportFragmentManager!!, "Add Device")
    }

    /**
     * Keeps the button label and background in step with isAddCurtain: config with the normal
     * gradient in add mode, remove with the delete gradient otherwise.
     */
    private fun updateUIBtnSave() {
        requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.let {
            it.text = getString(if (isAddCurtain) R.string.config else R.string.remove)
        }
        requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.let {
            it.setBackgroundResource(if (isAddCurtain) R.drawable.generic_gradient else R.drawable.gradient_delete)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Later adapter calls all go through ?. and become no-ops once this is null.
        mAdapter = null
    }

    override fun onRefresh() {
        getListDevice()
    }

    /**
     * Filters to the two curtain thing types. For example, a list with a switch and curtains A and
     * B yields [A, B] in add mode, but only [A] in the other mode when token equals A's
     * deviceToken. Nothing happens for a null or empty list or when arguments are missing.
     */
    private fun handleBindCurtain(list: MutableList<DeviceEntity>?) {
        val mListCurtain: MutableList<DeviceEntity>
        if (list != null && list.size > 0 && arguments != null) {
            mListCurtain = if (isAddCurtain) list.filter {
                val type = it.deviceTypeToken.orEmpty()
                type == ThingType.Curtain2Layer.type || type ==  ThingType.Curtain2LayerNew.type
            }.toMutableList() else list.filter { deviceEntity ->
                val type = deviceEntity.deviceTypeToken.orEmpty()
                deviceEntity.deviceToken == token && (type == ThingType.Curtain2Layer.type || type ==  ThingType.Curtain2LayerNew.type)
            }.toMutableList()
            // A non-empty token selects the matching curtain, whether it came from the arguments
            // or from an earlier user selection; an empty token clears the selection.
            if (!TextUtils.isEmpty(token)) {
                setVisibleViewNoDevice(mListCurtain.size == 0)
                handleCurtainSelected(token, mListCurtain)
            } else {
                // An empty filtered list leaves the adapter's previous data in place and only
                // shows the no-device label.
                if (mListCurtain.size > 0) {
                    mAdapter?.setSelected(-1)
                    mAdapter?.setDatas(mListCurtain)
                }
                setVisibleViewNoDevice(mListCurtain.size == 0)
            }
        }
    }

    private fun setVisibleViewNoDevice(isShow: Boolean) {
        // INVISIBLE rather than GONE, so the label keeps its space in the layout.
        requireView().findViewById<TextView?>(R.id.bind_curtain_frag_tv_no_device)?.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }

    /**
     * An empty list returns before touching the adapter, so the previous data stays. Only the
     * button text is updated here; the background is changed only by updateUIBtnSave.
     */
    private fun handleCurtainSelected(token: String, listCurtain: MutableList<DeviceEntity>) {
        if (listCurtain.size <= 0) {
            return
        }
        mAdapter?.apply {
            setDatas(listCurtain)
            setSelected(token)
        }
        if (isAddCurtain) {
            requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.let {
                it.text = getString(R.string.config)
            }
        } else {
            requireView().findViewById<AppCompatButton?>(R.id.btn_config)?.let {
                it.text = getString(R.string.remove)
            }
        }
    }

    private fun getListDevice() {
        // Guards against starting a request, or a token-refresh retry, after the fragment is
        // destroyed.
        if (isDestroyed()) return
        swipeLayout?.isRefreshing = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // The request uses the stored access and home tokens; the URL is logged before the call is
        // made.
        val call = ApiUtils.getDeviceService().getListAssignments(accessToken, homeToken, 0, 500)
        LogUtils.d("URL deviceApi: " + call.request().url())
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_LIST_DEVICE,
            object : ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String, response: DeviceEntityResponse?) {
                    swipeLayout?.isRefreshing = false
                    // A missing data field or an empty assignment list returns early, so the
                    // current list stays on screen.
                    if (response?.data != null) {
                        val assignmentList = (response.data as DeviceAssignData).assignmentList
                        if (assignmentList.isNullOrEmpty()) return
                        val arrayList = assignmentList.toMutableList()
                        handleBindCurtain(arrayList)
                        // Fetched devices are enriched with area and device-type information and
                        // synced into the ViewModel only after the icon types have been loaded.
                        if (arrayList.isNotEmpty() && !mDeviceTypes.isNullOrEmpty()) {
                            val listAreaRooms = listAreaRooms
                            val deviceEntities = getUpdateAreaAndDeviceType(arrayList, listAreaRooms, mDeviceTypes!!)
                            mDeviceViewModel.syncDeviceEntities(homeToken, deviceEntities)
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    // Repeats the request after a token refresh, but only when the refresh was for
                    // this call's API name.
                    if (API_NAME_GET_LIST_DEVICE == strApiName) getListDevice()
                }
            }
        )
    }
}
