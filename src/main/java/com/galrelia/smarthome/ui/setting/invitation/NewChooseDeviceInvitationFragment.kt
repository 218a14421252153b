/*
 * Lets the user choose which devices of one home an invitation covers, then opens
 * InviteSceneFragment with the chosen device tokens and the rooms that hold them. Rooms reach the
 * fragment only through AreaViewModel's LiveData and AreaRoomObserver, and devices come from the
 * assignment API in getListDevice. bindListDevice groups each IR or switch device with its linked
 * devices, deduplicates by token and preselects devices the invitation already allows.
 * handleSearchResponse then rebuilds the grid from mDevicesInHome using the selected room tab and
 * the search text. Device and room checks edit mDevicesSelected, which onClick reads when Done is
 * pressed; onViewCreated must build both adapters before the first load.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import java.util.Locale
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

/**
 * Serves as the click listener for back, done and cancel-search, and as the callback target of
 * both adapters: room taps and room checkboxes come from InviteRoomAdapter, device checkboxes from
 * NewChooseDeviceInvitationAdapter.
 */
class NewChooseDeviceInvitationFragment : BaseFragment(), View.OnClickListener,
    InviteRoomAdapter.ItemClickListener, NewChooseDeviceInvitationAdapter.ItemCheckedListener {

    private var mScreenSize: Double = 0.0
    /**
     * Read from the "invite_data" argument. When set, its invitation.allowedDevices drive the
     * preselection in bindListDevice, and it is passed on to InviteSceneFragment in place of the
     * user info.
     */
    private var mInviteData: InviteeData? = null
    /**
     * Taken from "home_token" with "" as default when the key is missing; when the fragment has no
     * arguments it stays null and the !! uses in onViewCreated and onRefresh throw.
     */
    var mHomeToken: String? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var searchModeEnable = false
    private var mAccessToken: String? = null
    /**
     * Raw JSON of the "user_data" argument. onClick passes it with !! when mInviteData is null, so
     * one of the two arguments must be present.
     */
    private var mUserInfo: String? = null
    private var mUserData: UserData? = null
    /**
     * Set only by AreaRoomObserver. handleSearchResponse reads room tab position p above 0 as
     * mAreaRooms[p], so tab positions and list indexes must stay in step.
     */
    var mAreaRooms: MutableList<AreaEntity>? = null
    /**
     * getListDevice passes this with !!, so a non-empty device response arriving while it is null
     * throws.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Working list for the grid. Several methods replace it with a new filtered, regrouped or
     * token-deduplicated list instead of editing it, so never keep a reference to it across calls.
     */
    var mDevicesInHome: MutableList<DeviceEntity>? = null
    /**
     * Current selection. contains and remove use DeviceEntity equality, while handleSearchResponse
     * matches checkbox state by token.
     */
    var mDevicesSelected: MutableList<DeviceEntity>? = null
    /**
     * Full enriched list from the last successful device load, kept apart from mDevicesInHome. Its
     * Persistence, CoordinatorEmber and AreaStatus devices are removed from preselection and
     * always added to the tokens sent on Done.
     */
    private var mDeviceEntities: List<DeviceEntity>? = null

    /**
     * Created on first use and scoped to this fragment, so the room LiveData lives as long as the
     * fragment, not just its view.
     */
    private val mAreaViewModel: AreaViewModel by lazy {
        ViewModelProvider(this).get(
            AreaViewModel::class.java
        )
    }
    var mDeviceAdapter: NewChooseDeviceInvitationAdapter? = null
    var mInviteRoomAdapter: InviteRoomAdapter? = null

    /**
     * Counts device-list callbacks (success, error or failure). The progress dialog is dismissed
     * from the error and failure callbacks, and from success only when the count equals 2.
     */
    private var mCounter = 0
    /**
     * Read in onDeviceChecked to skip selection changes while the list is computing its layout.
     */
    var mRclvDevices: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        // Created here rather than in onCreateView, so the selection survives view recreation;
        // only onRefresh and bindListDevice's preselection reset it.
        mDevicesSelected = ArrayList()
        mScreenSize = getSizeScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Parses the arguments on each view creation; the flows below need mHomeToken and, on
        // Done, either mUserInfo or mInviteData.
        val view = inflater.inflate(R.layout.fragment_add_device_member, container, false)
        mAccessToken = AppTokenManager.getInstance().getAccessToken(context)

        if (arguments != null) {
            mHomeToken = requireArguments().getString("home_token", "")
            if (requireArguments().containsKey("user_data")) {
                mUserInfo = requireArguments().getString("user_data", "")
                // Parsed into mUserData, while the raw string mUserInfo is what gets forwarded on
                // Done.
                mUserData = Gson().fromJson(mUserInfo, UserData::class.java)

            }

            if (requireArguments().containsKey("invite_data")) {
                mInviteData =
                    requireArguments().getSerializable("invite_data") as InviteeData?
            }
        }

        return view
    }

    /**
     * Order matters: the room adapter exists before the LiveData observer can deliver rooms, and
     * the device adapter and mDeviceTypes are ready before getListDevice, whose success path uses
     * both.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.invite_choose_device))
        val swipeLayout = view.findViewById<CustomSwipeToRefresh?>(R.id.swipe_container)
        setupSwipeRefresh(swipeLayout)


        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener(this)
        val btnDone = requireView().findViewById<AppCompatButton>(R.id.btn_done)
        btnDone?.setOnClickListener(this)
        val managerArea = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.layoutManager = (managerArea)
        mInviteRoomAdapter = InviteRoomAdapter(context)
        mInviteRoomAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_room)?.adapter = (mInviteRoomAdapter)
        // Observed with viewLifecycleOwner, so delivery stops when the view is destroyed. No room
        // request is made here; getListRoom, which stores fresh rooms through the view model, runs
        // only from onRefresh.
        mAreaViewModel.getAreaRoom(mHomeToken)?.observe(viewLifecycleOwner, AreaRoomObserver())


        // Clearing the text fires the TextWatcher, so the grid is refiltered with empty search
        // text.
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onRightDrawableClicked { it.text?.clear() }

        setupSearch()
        requireView().findViewById<View>(R.id.layout_device)?.visibility = View.VISIBLE
        mRclvDevices = view.findViewById(R.id.list_devices)
        // Two-column grid; setLayoutManager later puts this same instance back on the list.
        mLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setHasFixedSize(true)
        // Turning off motion event splitting stops one multi-touch gesture from reaching two
        // device cells at once.
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setMotionEventSplittingEnabled(false)
        // Throws if mHomeToken is null, which happens when the fragment was created without
        // arguments.
        mDeviceAdapter = NewChooseDeviceInvitationAdapter(requireContext(), mHomeToken!!)
        mDeviceAdapter?.setChangeSelectListener(this)

        mRclvDevices?.adapter = mDeviceAdapter
        // Update list infrared
        val cats = IrDeviceTypeService.getInfraredDeviceTypeList()
        // The safe call plus == false means types are added only when the list is non-null and
        // non-empty.
        if (cats?.isNullOrEmpty() == false) {
            mDeviceAdapter?.addListDeviceType(cats)
        }

        // Update icon device types to the adapter
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        if (mDeviceTypes?.isNullOrEmpty() == false) {
            mDeviceAdapter!!.addIconDeviceTypes(mDeviceTypes)
        }


        // First device load; rooms come from whatever the LiveData already holds.
        getListDevice(mHomeToken!!)


    }

    /**
     * Runs after onViewCreated, so requireView is available for tinting the back button.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initHeader()
    }

    /**
     * Returns true to consume back while searching, leaving search mode instead of closing the
     * screen.
     */
    override fun onBackPressed(): Boolean {
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    /**
     * Puts the grid manager built in onViewCreated back on the device list before each data reset
     * in handleSearchResponse.
     */
    private fun setLayoutManager() {
        val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        mRclvDevices?.layoutManager = mLayoutManager
    }

    private fun initHeader() {
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Every text change reruns handleSearchResponse at once, gaining focus enters search mode, and
     * the cancel text routes to onClick.
     */
    private fun setupSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    doSearch()
                }

                private fun doSearch() {
                    handleSearchResponse()

                }

                override fun afterTextChanged(s: Editable) {

                }
            })

        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    enableSearchMode()
                }
            }

        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            ?.setOnClickListener(this)

    }

    /**
     * Clears the selection, then starts the room and device requests together; each callback stops
     * the swipe spinner when it finishes.
     */
    override fun onRefresh() {
        super.onRefresh()
        mDevicesSelected?.clear()
        getListRoom(mHomeToken!!)
        getListDevice(mHomeToken!!)
    }

    /**
     * Does not touch the room adapter itself: rooms are written through insertAreaEntities, and
     * this fragment's room list changes only via AreaRoomObserver.
     */
    internal fun getListRoom(homeToken: String) {
        val accessToken: String? = AppTokenManager.getInstance().getAccessToken(context)
        val deviceApi = ApiUtils.getAreaService().getListRoom(accessToken, homeToken)
        val swipeLayout: SwipeRefreshLayout? = swipeLayout
        swipeLayout?.isRefreshing = true
        ApiCallListener.callApi(
            activity, deviceApi,
            API_NAME_GET_LIST_ROOM, object : ApiResponseListener<AreaEntityResponse?> {
                override fun success(strApiName: String, response: AreaEntityResponse?) {
                    response?.data?.let { mAreaViewModel.insertAreaEntities(it, null) }
                    dismissProcessDialog()
                    val swipeLayout = swipeLayout
                    swipeLayout?.isRefreshing = false
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    val swipeLayout = swipeLayout
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    dismissProcessDialog()
                    val swipeLayout = swipeLayout
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                // Retries with the same home token after a token refresh, for any API name it is
                // given.
                override fun refreshTokenCompleted(strApiName: String) {
                    getListRoom(homeToken)
                }
            })

    }

    /**
     * Returns early once the fragment is destroyed, since the callbacks below touch views and
     * adapters.
     */
    private fun getListDevice(homeToken: String) {
        if (isDestroyed) {
            return
        }
        val swipeLayout: SwipeRefreshLayout? = swipeLayout
        swipeLayout?.isRefreshing = true
        showProcessDialog()
        val accessToken: String? = AppTokenManager.getInstance().getAccessToken(context)
        // Makes this single request with arguments 0 and 500; no follow-up request is made.
        val deviceApi: Call<DeviceEntityResponse> = ApiUtils.getDeviceService()
            .getListAssignments(accessToken, homeToken, 0, 500)
        LogUtils.d("URL deviceApi: " + deviceApi.request().url())
        ApiCallListener.callApi(activity, deviceApi,
            API_NAME_GET_LIST_DEVICE, object : ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String, response: DeviceEntityResponse) {
                    val swipeLayout: SwipeRefreshLayout? = swipeLayout
                    swipeLayout?.isRefreshing = false
                    // On the first success mCounter becomes 1 and the dialog is not closed here,
                    // but the handleSearchResponse paths reached below dismiss it anyway.
                    mCounter++
                    if (mCounter == 2) {
                        dismissProcessDialog()
                    }
                    // A response without data or assignmentList throws here.
                    val deviceData: List<DeviceEntity> = response.getData()?.assignmentList!!
                    if (deviceData.isNotEmpty()) {
                        // The enriched list is kept in mDeviceEntities and copied into
                        // mDevicesInHome, so later regrouping of mDevicesInHome leaves
                        // mDeviceEntities unchanged.
                        mDeviceEntities = getUpdateAreaAndDeviceType(
                            deviceData.toMutableList(),
                            mAreaRooms,
                            mDeviceTypes!!,
                            mHomeToken
                        ).toMutableList()
                        mDevicesInHome = mDeviceEntities?.toMutableList()
                        mDevicesInHome?.let { handleDisplayDevice(it) }
                    } else {
                        // An empty response clears the working list, so handleSearchResponse shows
                        // the no-data layout.
                        mDevicesInHome?.clear()
                        handleSearchResponse()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    val swipeLayout: SwipeRefreshLayout? = swipeLayout
                    swipeLayout?.isRefreshing = false
                    mCounter++
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    val swipeLayout: SwipeRefreshLayout? = swipeLayout
                    swipeLayout?.isRefreshing = false
                    mCounter++
                    dismissProcessDialog()
                    showError(error)
                }

                // Retries only when the refreshed call is this device request.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_DEVICE == strApiName) {
                        getListDevice(homeToken)
                    }
                }
            })
    }

    /**
     * bindListDevice regroups the filtered list and posts its own handleSearchResponse, so the
     * grid is rebuilt twice per load.
     */
    private fun handleDisplayDevice(listDevices: List<DeviceEntity>) {
        val listData: MutableList<DeviceEntity> =
            DeviceUtils.filterDevices(listDevices)!!

        bindListDevice(listData)
        handleSearchResponse()
    }

    /**
     * Rebuilds the visible list from mDevicesInHome. Room position 0 means all devices, filtered
     * by name only. A position above 0 indexes mAreaRooms directly, keeps that room's devices and
     * then applies the name filter. For names, the device name is lowercased with the default
     * locale, unaccented and then checked for containing the lowercased, unaccented search text.
     */
    private fun handleSearchResponse() {

        // Empty or null list: clears the grid, shows the no-data layout and closes the dialog,
        // skipping all filtering.
        if (mDevicesInHome.isNullOrEmpty()) {
            activity?.runOnUiThread {
                mDeviceAdapter?.clear()
                showMsgNoDevice(true)
                dismissProcessDialog()
            }
            return
        }
        val textNameSearch =
            requireView().findViewById<SearchEditText>(R.id.searchView)?.text?.toString()
        // Also replaces mDevicesInHome with the filtered copy, so the shared list changes on each
        // search.
        mDevicesInHome = DeviceUtils.filterDevices(mDevicesInHome!!.toList())
        var devices: MutableList<DeviceEntity>? = mDevicesInHome

        // Throws if the room adapter has not been created yet.
        val posSelected = mInviteRoomAdapter?.posSelected!!
        if (posSelected == 0) {
            if (!TextUtils.isEmpty(textNameSearch) && devices != null) {
                // Cau 1: Tim Kiem deviceName trong devices
                devices = mDevicesInHome?.filter {
                    it.deviceName != null &&
                        StringUtils.unaccent(it.deviceName?.lowercase(Locale.getDefault()))
                            .contains(StringUtils.unaccent(textNameSearch?.lowercase(Locale.getDefault())))
                }?.toMutableList()
            }
        } else {
            // Cau 2: Tim theo room -> Tra ve devices
            try {
                // Worked example: with three rooms, tab 2 keeps devices whose areaToken equals
                // mAreaRooms[2].token; tab 3 fails the bounds check, so all devices stay and only
                // the name filter applies.
                if (!mAreaRooms.isNullOrEmpty() && devices != null && posSelected > 0 && posSelected < mAreaRooms!!.size) {
                    val areaToken = mAreaRooms!![posSelected].token
                    devices = mDevicesInHome!!.filter {
                        it.areaToken == areaToken
                    }.toMutableList()
                }
                // Cau 3: Tim Kiem deviceName trong devices -> Tra ve mang devices
                if (!TextUtils.isEmpty(textNameSearch) && devices != null) {
                    devices = devices!!.filter {
                        StringUtils.unaccent(it.deviceName?.lowercase(Locale.getDefault()))
                            .contains(StringUtils.unaccent(textNameSearch?.lowercase(Locale.getDefault())))
                    }.toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // The grid update is posted to the UI thread; checkbox state is taken from
        // mDevicesSelected by token, so selections persist across filter and search changes.
        if (!isDestroyed && devices != null) {
            activity?.runOnUiThread {
                showMsgNoDevice(devices!!.isEmpty())
                mDeviceAdapter?.clear()
                // Checked again inside the posted block because mDevicesInHome may have emptied
                // between posting and running.
                if (mDevicesInHome.isNullOrEmpty()) {
                    return@runOnUiThread
                }

                setLayoutManager()
                mDeviceAdapter?.resetDatas(devices)
                // indexOf returns the first equal element, so each device's position is looked up
                // in the list just set by resetDatas.
                for (position in devices!!) {
                    mDeviceAdapter?.updateItemDataByPositionAndNotify(devices!!.indexOf(position),
                        mDevicesSelected?.any { it.token == position.token } ?: false
                    )
                }
                dismissProcessDialog()
            }
        } else {
            activity?.runOnUiThread {
                mDeviceAdapter?.clear()
                dismissProcessDialog()
            }
        }
    }


    /**
     * Also replaces mDevicesInHome with its filtered copy as a side effect before picking out one
     * room's devices; returns null only when mDevicesInHome is null.
     */
    private fun getListDeviceOfRoom(areaToken: String): List<DeviceEntity>? {
        if (mDevicesInHome != null) {
            val devicesFiltered = mDevicesInHome?.toList()
                ?.let { DeviceUtils.filterDevices(it) }
            mDevicesInHome = devicesFiltered
            return devicesFiltered?.filter { it.areaToken == areaToken }?.toMutableList()
        }
        return null
    }

    /**
     * True only when the room has at least one device and every one has its token in
     * mDevicesSelected. Example: three devices with two selected gives false; an empty room also
     * gives false.
     */
    private fun isAllDeviceOfRoomSelected(areaToken: String): Boolean {
        val devicesOfRoom = getListDeviceOfRoom(areaToken) ?: return false
        devicesOfRoom.forEach { deviceOfRoom ->
            val selectedToken = mDevicesSelected?.find { it.token == deviceOfRoom.token }?.token
            if (selectedToken != deviceOfRoom.token) {
                return false
            }
        }
        return devicesOfRoom.isNotEmpty()
    }

    /**
     * The no-data layout and the device layout are always toggled opposite to each other.
     */
    private fun showMsgNoDevice(isShow: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.layout_device)?.visibility =
            if (isShow) View.GONE else View.VISIBLE
    }


    /**
     * Null or empty emissions are ignored, so the previous rooms stay in place and in mAreaRooms.
     */
    inner class AreaRoomObserver : Observer<List<AreaEntity>?> {

        override fun onChanged(areaRooms: List<AreaEntity>?) {
            if (!areaRooms.isNullOrEmpty()) {

                mAreaRooms = areaRooms.toMutableList()
                mInviteRoomAdapter?.addDatas(areaRooms)
                mInviteRoomAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Rebuilds mDevicesInHome so each "ir" or switch device is followed by devices whose
     * bridge_id, then parent_uid, equals its gateway uid, and the rest are appended. Example: [A
     * ir uid g1, D, B bridge g1, C parent g1] becomes [A, B, C, D]. Grouped devices are removed
     * from list so each is added once here. Room checkboxes are recomputed at the end even when
     * list is empty.
     */
    private fun bindListDevice(list: MutableList<DeviceEntity>?) {
        mDevicesInHome?.clear()
        if (!list.isNullOrEmpty()) {
            // The literal "ir" is compared alongside the six switch ThingTypes; these devices head
            // the groups.
            var sw = list.filter {
                "ir" == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch1.type == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch2.type == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch2OneWire.type == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch1OneWire.type == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch3.type == it.deviceTypeToken ||
                    ThingType.VinsmartSwitch4.type == it.deviceTypeToken

            }
            if (!sw.isNullOrEmpty()) {
                list.removeAll(sw)
                if (!list.isNullOrEmpty()) {
                    for (device in sw) {
                        // Add devices group IR
                        this.mDevicesInHome!!.add(device)
                        // A parent with an empty uid gathers no bridged or child devices because
                        // of the isEmpty checks below.
                        val gatewayUid = device.configurationGatewayClass?.uid
                        // Add all devices has Bridge == IR
                        val bridgeDevices =
                            list.filter { device2 ->
                                !TextUtils.isEmpty(gatewayUid) &&
                                    gatewayUid == device2.configurationGatewayClass?.bridge_id
                            }
                        if (!bridgeDevices.isNullOrEmpty()) {
                            list.removeAll(bridgeDevices)
                            this.mDevicesInHome!!.addAll(bridgeDevices)
                        }
                        // Add all devices has ParentUid == IR
                        val childDevices =
                            list.filter { device2 ->
                                !TextUtils.isEmpty(gatewayUid) &&
                                    gatewayUid == device2.configurationGatewayClass?.parent_uid
                            }
                        if (!childDevices.isNullOrEmpty()) {
                            list.removeAll(childDevices)
                            this.mDevicesInHome!!.addAll(childDevices)
                        }
                    }
                    // Add the remaining devices to the UI list
                    if (list.isNotEmpty()) {
                        this.mDevicesInHome!!.addAll(list)
                    }
                } else {
                    // Only group heads remain, so they are added with no linked devices.
                    this.mDevicesInHome!!.addAll(sw)
                }
            } else {
                this.mDevicesInHome!!.addAll(list)
            }
            if (!mDevicesInHome.isNullOrEmpty()) {
                // Preselection: the invitation's allowed tokens minus system device tokens.
                // removeAll edits the list held inside mInviteData itself, so those tokens are
                // gone from it afterwards.
                val allowDeviceTokens = mInviteData?.invitation?.allowedDevices
                val devices = mDeviceEntities?.filter {
                    (ThingType.Persistence.type == it.deviceTypeToken || ThingType.CoordinatorEmber.type == it.deviceTypeToken || ThingType.AreaStatus.type == it.deviceTypeToken)
                }?.map { it.deviceToken }
                if (!devices.isNullOrEmpty() && allowDeviceTokens != null) {
                    allowDeviceTokens.removeAll(devices)
                }

                // When there are allowed tokens, mDevicesSelected is replaced, discarding any
                // earlier selection; with none it is left as it was.
                if (!allowDeviceTokens.isNullOrEmpty()) {
                    mDevicesSelected =
                        mDevicesInHome!!.filter { allowDeviceTokens.contains(it.deviceToken) }.toMutableList()
                }

                // Deduplicates by token after grouping, keeping the first occurrence of each
                // token.
                mDevicesInHome = mDevicesInHome!!.distinctBy {
                    it.token
                }.toMutableList()
                activity?.runOnUiThread {
                    handleSearchResponse()
                    updateNumberDeviceChoose(mDevicesSelected?.size, mDevicesInHome?.size)
                }


            }
        }
        updateAllCheckboxRoomAndNotify()
    }


    /**
     * Clicks within TIME_CLICK milliseconds of the last accepted click are ignored, which prevents
     * pushing InviteSceneFragment twice.
     */
    override fun onClick(v: View) {
        val delta = SystemClock.elapsedRealtime() - lastClickTime
        if (delta < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_back -> {
                // Back first leaves search mode, like onBackPressed, and only pops the screen when
                // search is off.
                if (searchModeEnable) {
                    disableSearchMode()
                    return
                }
                backFragment(1)
            }
            R.id.txt_cancel_search -> {
                disableSearchMode()
            }
            R.id.btn_done -> {
                // Done does nothing without a home token.
                if (TextUtils.isEmpty(mHomeToken)) {
                    return
                }

                if (!mDevicesInHome.isNullOrEmpty()) {
                    mDevicesInHome = mDevicesInHome?.distinctBy { it.token }?.toMutableList()
                }


                // System devices, Persistence, CoordinatorEmber and AreaStatus, are always added
                // to the allowed tokens whatever the user selected.
                var cat = mDeviceEntities?.filter {
                    (ThingType.Persistence.type == it.deviceTypeToken || ThingType.CoordinatorEmber.type == it.deviceTypeToken || ThingType.AreaStatus.type == it.deviceTypeToken)
                }?.map { it.deviceToken }

                var allowDeviceTokens = mDevicesSelected!!.map { it.deviceToken }.toMutableList()
                if (!cat.isNullOrEmpty()) {
                    allowDeviceTokens.addAll(cat)
                    allowDeviceTokens.distinct()
                }
                // With invite data, user info is passed as null together with the invite data;
                // otherwise mUserInfo!! throws when the "user_data" argument was absent.
                val fragment: Fragment =
                    if (mInviteData != null) {
                        InviteSceneFragment.newInstance(
                            mHomeToken!!,
                            null,
                            ArrayList(getListAreaContainsDeviceSelected()),
                            ArrayList(allowDeviceTokens),
                            mInviteData
                        )
                    } else {
                        InviteSceneFragment.newInstance(
                            mHomeToken!!,
                            mUserInfo!!,
                            ArrayList(getListAreaContainsDeviceSelected()),
                            ArrayList(allowDeviceTokens)
                        )
                    }
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    fragment,
                    com.mukesh.R.id.content,
                    true
                )
            }
        }
    }

    /**
     * Adapter callback: converts the adapter position into the DeviceEntity via getItemPosition,
     * which selects the private overload below.
     */
    override fun onDeviceChecked(position: Int, isChecked: Boolean) {
        onDeviceChecked(
            mDeviceAdapter!!.getItemPosition(position),
            isChecked
        )
    }

    /**
     * Sets each room's checkbox from isAllDeviceOfRoomSelected, skipping any area whose token
     * equals the home token, then redraws the whole room list. Each call also replaces
     * mDevicesInHome through getListDeviceOfRoom.
     */
    internal fun updateAllCheckboxRoomAndNotify() {
        val areaRooms = mAreaRooms ?: return
        areaRooms.forEach { areaRoom ->
            if (areaRoom.token != mHomeToken) {
                val isAllSelected = isAllDeviceOfRoomSelected(areaRoom.token)
                mInviteRoomAdapter?.updateDataCheckboxByAreaToken(areaRoom.token, isAllSelected)
            }
        }
        mInviteRoomAdapter?.notifyDataSetChanged()
    }

    /**
     * Spreads one check to linked devices. IR controllers take devices whose bridge_id equals
     * their uid; switches take those whose parent_uid equals it; other devices take the device
     * whose uid equals their bridge_id, else their parent_uid. Example for the last case: when
     * unchecking and getListChildDeviceFromParent returns two or more selected devices, only item
     * is removed; otherwise item and its linked device go together.
     */
    private fun onDeviceChecked(item: DeviceEntity, isChecked: Boolean) {
        // Work runs on the main thread, and every change to mDevicesSelected and the
        // adapter goes through runOnUiThread. If activity is null, those posts are dropped
        // and nothing changes.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                var listDeviceRefer: MutableList<DeviceEntity>
                val deviceTypeToken = item.getDeviceTypeToken()
                val gatewayUID = item.getConfigurationGatewayClass()?.getUid()
                // IR branch: needs a non-empty gateway uid, and unlike the other branches it does
                // not update the chosen-device count.
                if (ThingType.IrControl.getType() == deviceTypeToken || ThingType.IrController2.getType() == deviceTypeToken
                ) {
                    if (!TextUtils.isEmpty(gatewayUID)) {
                        listDeviceRefer = mDevicesInHome!!.filter {
                            return@filter gatewayUID ==  it.getConfigurationGatewayClass()?.getBridge_id()
                        }.toMutableList()
                        activity?.runOnUiThread {
                            val isRecyclerViewReallyComputing =
                                !mRclvDevices!!.isComputingLayout
                            // Changes are applied only while the list is not computing layout;
                            // otherwise this check is dropped and mDevicesSelected stays
                            // unchanged.
                            if (isRecyclerViewReallyComputing) {
                                // The item itself joins the linked devices, so it is toggled with
                                // them.
                                listDeviceRefer.add(item)
                                // Adds only devices not already selected, so repeated checks cause
                                // no duplicates.
                                if (isChecked) { // add to inviting devices
                                    for (device in listDeviceRefer) {
                                        if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                                device
                                            )
                                        ) {
                                            mDevicesSelected?.add(device)
                                            LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                } else { // remove from inviting device
                                    for (device in listDeviceRefer) {
                                        val result =
                                            mDevicesSelected?.remove(device)
                                        LogUtils.s(
                                            "onDeviceChecked remove device " + device.getDeviceName() + " .Result:" + result
                                        )
                                        // Only devices actually removed from the selection have
                                        // their cell updated.
                                        if (result == true) {
                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (ThingType.VinsmartSwitch1.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch2.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch2OneWire.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch1OneWire.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch3.getType() == deviceTypeToken ||
                    ThingType.VinsmartSwitch4.getType() == deviceTypeToken
                ) {
                    // Switch branch: without a gateway uid nothing is changed.
                    if (!TextUtils.isEmpty(gatewayUID)) {
                        listDeviceRefer = mDevicesInHome!!.filter {
                            return@filter gatewayUID == it.getConfigurationGatewayClass()?.parent_uid
                        }.toMutableList()
                        listDeviceRefer.add(item)
                        // Deduplicated by token before the posted block runs; listDeviceRefer was
                        // built from the earlier list.
                        mDevicesInHome = mDevicesInHome!!.distinctBy { it.getToken() }.toMutableList()
                        activity?.runOnUiThread {
                            val isRecyclerViewReallyComputing =
                                !mRclvDevices!!.isComputingLayout
                            if (isRecyclerViewReallyComputing) {
                                if (isChecked) { // add to inviting devices
                                    for (device in listDeviceRefer) {
                                        if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                                device
                                            )
                                        ) {
                                            mDevicesSelected?.add(device)
                                            LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                } else { // remove from inviting device
                                    for (device in listDeviceRefer) {
                                        val result =
                                            mDevicesSelected?.remove(device)
                                        LogUtils.s(
                                            "onDeviceChecked remove device " + device.getDeviceName() + " . Result:" + result
                                        )
                                        if (result == true) {
                                            if (mDeviceAdapter != null) {
                                                mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                    device.getDeviceToken(),
                                                    isChecked
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // The count is refreshed even when the change was skipped during
                            // layout.
                            updateNumberDeviceChoose(
                                mDevicesSelected?.size,
                                mDevicesInHome?.size
                            )
                        }
                    }
                } else {
                    val parentUID = item.getConfigurationGatewayClass()?.parent_uid
                    val bridgeUID = item.getConfigurationGatewayClass()?.bridge_id
                    listDeviceRefer = mDevicesInHome!!.filter {
                        return@filter !TextUtils.isEmpty(bridgeUID) && bridgeUID == it.getConfigurationGatewayClass()?.uid
                    }.toMutableList()

                    // Falls back to the parent device only when no bridge device matched.
                    if (listDeviceRefer.isEmpty() && !TextUtils.isEmpty(parentUID)) {
                        // Không tìm theo bridge thì tìm theo parent.
                        listDeviceRefer =
                            mDevicesInHome!!.filter {
                                return@filter parentUID == it.getConfigurationGatewayClass()?.uid
                            }.toMutableList()
                    }

                    listDeviceRefer.add(item)
                    // Uses the current selection to decide whether unchecking detaches only this
                    // item.
                    mDevicesSelected?.let { selected ->
                        val parentDevice: DeviceEntity? =
                            DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(item, selected)
                        if (parentDevice != null && !isChecked) { // remove from inviting device
                            val listChild: List<DeviceEntity>? =
                                DeviceEntitySearchUtil.getInstance().getListChildDeviceFromParent(parentDevice, selected)
                            // Two or more selected children remain under the parent, so only item
                            // is removed and the parent stays selected.
                            if (listChild != null && listChild.size >= 2) { // Bỏ 1 item ra khỏi nhóm.
                                listDeviceRefer.clear()
                                listDeviceRefer.add(item)
                            }
                        }
                    }

                    mDevicesInHome = mDevicesInHome!!.distinctBy { it.getToken() }.toMutableList()

                    activity?.runOnUiThread {
                        val isRecyclerViewReallyComputing =
                            !mRclvDevices!!.isComputingLayout
                        if (isRecyclerViewReallyComputing) {
                            if (isChecked) { // add to inviting devices
                                for (device in listDeviceRefer) {
                                    if (mDevicesSelected != null && !mDevicesSelected!!.contains(
                                            device
                                        )
                                    ) {
                                        LogUtils.s("onDeviceChecked add device " + device.getDeviceName())

                                        mDevicesSelected?.add(device)
                                        if (mDeviceAdapter != null) {
                                            mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                device.getDeviceToken(),
                                                isChecked
                                            )
                                        }
                                    }
                                }
                            } else { // remove from inviting device
                                for (deviceRemove in listDeviceRefer) {
                                    val result = mDevicesSelected?.remove(deviceRemove)
                                    LogUtils.s(
                                        "onDeviceChecked remove device " + deviceRemove.getDeviceName() + " . Result:" + result
                                    )

                                    if (result == true) {
                                        if (mDeviceAdapter != null) {
                                            mDeviceAdapter!!.updateItemDataByTokenAndNotify(
                                                deviceRemove.getDeviceToken(),
                                                isChecked
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        updateNumberDeviceChoose(
                            mDevicesSelected?.size,
                            mDevicesInHome?.size
                        )
                    }
                }
                // This block already runs on the main thread, so each runOnUiThread call runs at
                // once in order, and room checkboxes see the updated selection.
                activity?.runOnUiThread { updateAllCheckboxRoomAndNotify() }
            }
        }
    }

    /**
     * A room tab change reruns filtering with the adapter's new posSelected.
     */
    override fun onRoomSelected() {
        handleSearchResponse()
    }

    /**
     * Adds or removes every device whose areaToken matches the room; linked devices in other rooms
     * are not pulled in as in onDeviceChecked, and a room with no devices changes nothing.
     */
    override fun onRoomChecked(areaSelect: AreaEntity?, isCheckboxSelected: Boolean) {
        val devicesOfRoom = mDevicesInHome?.filter { it.areaToken == areaSelect?.token }?.toMutableList()
        if(!devicesOfRoom.isNullOrEmpty()){
            if(isCheckboxSelected) {
                for (item in devicesOfRoom) {
                    if(mDevicesSelected?.contains(item) == false){
                        mDevicesSelected?.add(item)
                    }
                }
            } else{
                for (item in devicesOfRoom) {
                    mDevicesSelected?.remove(item)
                }
            }
            // A null room passes "" as the area token.
            mDeviceAdapter?.updateAllDataByTokenAreaAndNotify(areaSelect?.token?:"", isCheckboxSelected)

        }
    }


    /**
     * Distinct area tokens of selected devices, skipping the home token stored in AppTokenManager
     * rather than mHomeToken. Example: devices in r1, r1, r2 give [r1, r2]. A selected device
     * without an area throws.
     */
    private fun getListAreaContainsDeviceSelected(): List<String> {
        val listAreaSelected = ArrayList<String>()
        val selectedHomeToken: String? = AppTokenManager.getInstance().getHomeToken(context)
        mDevicesSelected?.forEach {
            if (!listAreaSelected.contains(it.area!!.token) && (selectedHomeToken != it.area!!.token)) {
                listAreaSelected.add(it.area!!.token)
            }
        }
        return listAreaSelected
    }

    /**
     * True for the two IR controller types and the six switch types, the same sets that lead the
     * branches in onDeviceChecked.
     */
    private fun isDeviceParent(type: String?): Boolean {
        return (ThingType.IrControl.type == type || ThingType.IrController2.type == type) || (ThingType.VinsmartSwitch1.type == type || ThingType.VinsmartSwitch2.type == type
            || ThingType.VinsmartSwitch2OneWire.type == type || ThingType.VinsmartSwitch1OneWire.type == type
            || ThingType.VinsmartSwitch3.type == type || ThingType.VinsmartSwitch4.type == type)
    }

    /**
     * The label gets the formatted count, yet its visibility is then set to GONE, so it stays
     * hidden.
     */
    internal fun updateNumberDeviceChoose(numChosen: Int? = 0, total: Int? = 0) {
        requireView().findViewById<TextView>(R.id.device_room)?.text = getString(
            R.string.invite_device_choose,
            numChosen, total
        )

        requireView().findViewById<TextView>(R.id.device_room)?.visibility = View.GONE
    }

    /**
     * Hides the type layout and tabs, shows the cancel text and refilters with the current text.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<View>(R.id.layout_type)?.visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleSearchResponse()
    }

    /**
     * Returns if the fragment is not added, since requireActivity and requireView would throw.
     * Clearing the text fires the watcher, which refilters with empty text.
     */
    private fun disableSearchMode() {
        if (!isAdded) {
            return
        }
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<View>(R.id.layout_type)?.visibility = View.VISIBLE
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    companion object {
        /**
         * These names are passed to callApi and matched in refreshTokenCompleted to decide whether
         * to retry.
         */
        private const val API_NAME_GET_LIST_ROOM = "GetListRoomInvite"
        private const val API_NAME_GET_LIST_DEVICE = "GetListDeviceInvite"

        /**
         * home_token is always stored; user_data and invite_data only when given. Done later needs
         * one of them, or mUserInfo!! throws.
         */
        fun newInstance(
            homeToken: String,
            userData: String? = null,
            inviteData: InviteeData? = null
        ): Fragment {
            val fragment = NewChooseDeviceInvitationFragment()
            val bundle = Bundle()
            bundle.putString("home_token", homeToken)

            if (null != userData) {
                bundle.putString("user_data", userData)
            }
            if (null != inviteData) {
                bundle.putSerializable("invite_data", inviteData)
            }

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Always false, so this screen ignores dark mode.
     */
    override fun getDarkMode(): Boolean {
        return false
    }
}
