/*
 * Lets the user choose which devices of a home to share in an invitation. It loads the home's
 * rooms into a horizontal strip and the home's device assignments into a two-column grid.
 * newInstance packs the home token and the optional user and invite data into arguments, and
 * onCreateView unpacks them. onViewCreated wires the adapters and sends the device request, whose
 * success path runs handleDisplayDevice, then bindListDevice to group child devices under their
 * parents and pre-check devices the invite already allows, then handleSearchResponse to filter by
 * search text and room and refill the adapter. Checking a device launches coroutine helpers that
 * receive the fragment itself, and the fields they share with it are internal rather than private.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Serves as click listener for the back, done and cancel-search views and as the listener of both
 * adapters, so room and device callbacks arrive in this class.
 */
class ChooseDeviceInvitationFragment : BaseFragment(), View.OnClickListener,
    InviteRoomAdapter.ItemClickListener, ChooseDeviceInvitationAdapter.ItemCheckedListener {
    /**
     * Created lazily on first access, which happens in onViewCreated when the room list is
     * requested.
     */
    private val mAreaViewModel: AreaViewModel by lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }
    /**
     * Screen size read once from the base class in onCreate.
     */
    private var mScreenSize = 0.0 //size man
    //so device nguoi choi sau khi chon
    internal var mDevicesSelected: MutableList<DeviceEntity>? = null

    /**
     * Two-column vertical grid built in onViewCreated; setLayoutManager reattaches this same
     * instance to the device list.
     */
    private var mLayoutManager: GridLayoutManager? = null
    private var mDeviceViewModel: DeviceViewModel? = null

    //adapter cho man list thiet bi va Room man add thiet bi
    internal var mInviteRoomAdapter: InviteRoomAdapter? = null
    /**
     * Read once in onCreateView; getListRoom and getListDevice read the access token again on
     * every call instead of using this field.
     */
    private var mAccessToken: String? = null
    /**
     * Home token from the arguments; several callers force it non-null with !!, so the fragment
     * needs the arguments that newInstance writes.
     */
    internal var mHomeToken: String? = null
    private var mUserInfo: String? = null
    /**
     * Invitation passed in by newInstance; bindListDevice reads its allowedDevices and
     * allowedAreas and removes entries from the allowedDevices list.
     */
    private var mInviteData: InviteeData? = null
    private var mUserData: UserData? = null
    /**
     * Selected room index used by handleSearchResponse: 0 skips the room filter, and any other
     * value indexes mAreaRooms directly.
     */
    private var mPositionRoom = 0
    /**
     * True between enableSearchMode and disableSearchMode; while true, back presses leave search
     * mode instead of navigating away.
     */
    private var searchModeEnable = false
    /**
     * Icon device types handed to the device adapter and to getUpdateAreaAndDeviceType when
     * fetched devices are enriched.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null
    /**
     * Unfiltered copy of the fetched devices, used to find Persistence, CoordinatorEmber and
     * AreaStatus devices after the shown list has been filtered.
     */
    private var mDeviceEntities: MutableList<DeviceEntity>? = null
    internal var mListDevice: RecyclerView? = null
    /**
     * Rooms of the home; handleSearchResponse indexes it with mPositionRoom, and bindListDevice
     * matches it against the invite's allowed areas.
     */
    internal var mAreaRooms: MutableList<AreaEntity>? = null
    /**
     * Counts finished device requests across the success, error and failure paths; nothing in this
     * class resets it.
     */
    private var mCounter = 0
    internal var mDeviceAdapter: ChooseDeviceInvitationAdapter? = null
    /**
     * Working device list: bindListDevice rebuilds and de-duplicates it, and handleSearchResponse
     * filters it before showing it.
     */
    internal var mDevicesInHome: MutableList<DeviceEntity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before getListDevice calls showProcessDialog.
        initProgressDialog()
        // Starts as an empty list so that onClick can map it with !! before any device has loaded.
        mDevicesSelected = ArrayList()
        mScreenSize = sizeScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain every view id looked up later, such as list_room, list_devices,
        // searchView and layout_no_data.
        val view = inflater.inflate(R.layout.fragment_add_device_member, container, false)
        mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
        if (arguments != null) {
            // These keys must match the ones newInstance writes; a missing home_token falls back
            // to the default given here.
            mHomeToken = requireArguments().getString("home_token", "")
            if (requireArguments().containsKey("user_data")) {
                mUserInfo = requireArguments().getString("user_data", "")
                // user_data arrives as a JSON string and is parsed with Gson into UserData.
                mUserData = Gson().fromJson(mUserInfo, UserData::class.java)
            }
            if (requireArguments().containsKey("invite_data")) {
                // newInstance stores the invite as a Serializable, so it is cast back here; the
                // cast yields null when the key holds null.
                mInviteData =
                    requireArguments().getSerializable("invite_data") as InviteeData?
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = resources.getString(R.string.invite_choose_device)
        setTitle(view, title)
        setupSwipeRefresh(view.findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh_layout))
        // The fragment's view is already set because onCreateView has returned, so these lookups
        // find the inflated layout; a missing id only skips the listener.
        this@ChooseDeviceInvitationFragment.view?.findViewById<View>(R.id.btn_back)?.setOnClickListener(this)
        this@ChooseDeviceInvitationFragment.view?.findViewById<View>(R.id.btn_done)
            ?.setOnClickListener(this)
        // The room list scrolls horizontally above the device grid.
        val roomLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        this@ChooseDeviceInvitationFragment.view?.findViewById<RecyclerView>(R.id.list_room)
            ?.layoutManager = roomLayoutManager
        mInviteRoomAdapter = InviteRoomAdapter(context)
        mInviteRoomAdapter!!.setItemClickListener(this)
        this@ChooseDeviceInvitationFragment.view?.findViewById<RecyclerView>(R.id.list_room)
            ?.adapter = mInviteRoomAdapter
        // Observed on viewLifecycleOwner, so room updates stop reaching AreaRoomObserver once this
        // view is destroyed.
        mAreaViewModel.getAreaRoom(mHomeToken)
            ?.observe(viewLifecycleOwner, AreaRoomObserver(this))
        val searchEditText =
            this@ChooseDeviceInvitationFragment.view?.findViewById<SearchEditText>(R.id.searchView)
        // Registers SearchRightDrawableClick for taps on the search field's right-hand drawable.
        searchEditText?.onRightDrawableClicked(SearchRightDrawableClick)
        setupSearch()
        this@ChooseDeviceInvitationFragment.view?.findViewById<View>(R.id.layout_device)?.visibility =
            View.VISIBLE
        mListDevice = view.findViewById(R.id.list_devices)
        mLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        this@ChooseDeviceInvitationFragment.view?.findViewById<RecyclerView>(R.id.list_devices)
            ?.layoutManager = mLayoutManager
        this@ChooseDeviceInvitationFragment.view?.findViewById<RecyclerView>(R.id.list_devices)
            ?.setHasFixedSize(true)
        // Throws if the fragment was created without arguments, because mHomeToken is then still
        // null.
        mDeviceAdapter = ChooseDeviceInvitationAdapter(requireContext(), mHomeToken!!)
        mDeviceAdapter!!.setItemCheckedListener(this)
        mListDevice?.adapter = mDeviceAdapter
        // Both type lists are handed to the adapter before getListDevice sends the first request.
        val deviceTypesIr = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (!deviceTypesIr.isNullOrEmpty()) mDeviceAdapter?.addListDeviceType(deviceTypesIr)
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        if (!mDeviceTypes.isNullOrEmpty()) mDeviceAdapter!!.addIconDeviceTypes(mDeviceTypes!!)
        // First device load; onRefresh sends it again later.
        getListDevice(mHomeToken!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so getView() is non-null here.
        initHeader()
    }

    override fun getDarkMode(): Boolean
        = false

    /**
     * Returns true when the press was used to leave search mode; otherwise returns false and
     * normal back handling goes ahead.
     */
    override fun onBackPressed(): Boolean {
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    /**
     * Reattaches the grid created in onViewCreated; the grid built on the next line is not stored,
     * and numberItem does not change the column count.
     */
    private fun setLayoutManager(numberItem: Int) {
        GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        mListDevice?.layoutManager = mLayoutManager
    }

    private fun initHeader() {
        val btnBack = getView()!!.findViewById<AppCompatImageButton>(R.id.btn_back)
        // Tints the back icon black with SRC_ATOP, which keeps the icon's shape and replaces its
        // color.
        btnBack?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
    }

    private fun setupSearch() {
        // function to check change edit text
        val editTextSearchCard = getView()!!.findViewById<SearchEditText>(R.id.searchView)
        editTextSearchCard?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(c: CharSequence, start: Int, before: Int, count: Int) {
                // Every edit re-runs the whole filter.
                doSearch(c.toString())
            }

            private fun doSearch(filter: String) {
                // handleSearchResponse reads the search text from the field itself rather than
                // taking it from this argument.
                handleSearchResponse()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        //function to check focus edit text > to show cancel button
        editTextSearchCard?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Gaining focus enters search mode, which hides the type tabs and filters the
                    // list at once.
                    enableSearchMode()
                }
            }
        val txtCancelSearch = getView()!!.findViewById<TextView>(R.id.txt_cancel_search)
        // The cancel label is handled by the txt_cancel_search branch of onClick.
        txtCancelSearch?.setOnClickListener(this)
    }

    override fun onRefresh() {
        super.onRefresh()
        // Pull-to-refresh reloads both rooms and devices, and each request turns the spinner on.
        getListRoom(mHomeToken!!)
        getListDevice(mHomeToken!!)
    }

    private fun initDevicesInHome(homeToken: String) {
        // Observes the home's device list from DeviceViewModel and falls back to the API when that
        // list is empty.
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        mDeviceViewModel!!.getDeviceHome(homeToken)
            .observe(viewLifecycleOwner) { listDevices: MutableList<DeviceEntity>? ->
                if (listDevices!!.isEmpty()) {
                    getListDevice(homeToken)
                    return@observe
                }
                showProcessDialog()
                // Two separate copies: mDeviceEntities keeps the full list, and mDevicesInHome is
                // reshaped by bindListDevice.
                mDeviceEntities = listDevices.toMutableList()
                mDevicesInHome = listDevices.toMutableList()
                handleDisplayDevice(mDevicesInHome!!)
            }
    }

    /**
     * goi api lay danh sach phong
     *
     */
    internal fun getListRoom(token: String) {
        // Reads the access token for each request rather than using mAccessToken.
        val access = AppTokenManager.getInstance().getAccessToken(context)
        val listRoomApi = ApiUtils.getAreaService().getListRoom(access, token)
        if (swipeLayout != null) {
            swipeLayout!!.isRefreshing = true
        }
        // GetListRoomResponse receives the fragment and the home token to handle the result.
        ApiCallListener.callApi(
            activity, listRoomApi, API_NAME_GET_LIST_ROOM, GetListRoomResponse(
                this, token
            )
        )
    }

    /**
     *  goi api lay danh sach  thiet bi trong home
     *
     *
     */
    private fun getListDevice(token: String) {
        // Avoids starting a request after the fragment is destroyed, since the retry in
        // refreshTokenCompleted can call back in later.
        if (isDestroyed) {
            return
        }
        if (swipeLayout != null) {
            swipeLayout!!.isRefreshing = true
        }
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // The request URL is logged before the call is queued.
        val api = ApiUtils.getDeviceService().getListAssignments(accessToken, token, 0, 500)
        LogUtils.d("URL deviceApi: ${api.request().url()}")
        ApiCallListener.callApi(
            activity,
            api,
            API_NAME_GET_LIST_DEVICE,
            object : ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String, response: DeviceEntityResponse) {
                    if (swipeLayout != null) {
                        swipeLayout!!.isRefreshing = false
                    }
                    // The progress dialog closes here only when this is the second counted
                    // completion; the error paths below close it every time.
                    mCounter++
                    if (mCounter == 2) {
                        dismissProcessDialog()
                    }
                    val data = response.data!!.assignmentList
                    if (!data!!.isEmpty()) {
                        // Enriches the raw assignments with room and type data; mAreaRooms is
                        // passed as it is and may still be null if rooms have not loaded yet.
                        val listDevices = getUpdateAreaAndDeviceType(
                            data.toMutableList(), mAreaRooms, mDeviceTypes!!, mHomeToken
                        )
                        // Both lists are set from the enriched result before it is displayed.
                        mDeviceEntities = listDevices.toMutableList()
                        mDevicesInHome = listDevices.toMutableList()
                        handleDisplayDevice(mDevicesInHome!!)
                    } else {
                        // An empty response skips binding and shows whatever mDevicesInHome
                        // already holds, or the no-device message when that is empty.
                        handleSearchResponse()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    if (swipeLayout != null) {
                        swipeLayout!!.isRefreshing = false
                    }
                    mCounter++
                    dismissProcessDialog()
                    // Error and failure are handled the same way: stop the spinner, count the
                    // completion, close the dialog and show the message.
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    if (swipeLayout != null) {
                        swipeLayout!!.isRefreshing = false
                    }
                    mCounter++
                    dismissProcessDialog()
                    showError(error)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    // After a token refresh, the request is retried with the same home token, but
                    // only for this call's name.
                    if (API_NAME_GET_LIST_DEVICE == strApiName) {
                        getListDevice(token)
                    }
                }
            })
    }

    private fun handleDisplayDevice(listDevices: MutableList<DeviceEntity>) {
        // Filters the list through DeviceUtils, then bindListDevice regroups it and
        // handleSearchResponse shows it.
        val listDeviceRemoveBridge =
            DeviceUtils.filterDevices(listDevices)
        bindListDevice(listDeviceRemoveBridge!!)
        handleSearchResponse()
    }

    private fun handleSearchResponse() {
        // With no devices, the adapter is cleared and the empty message is shown on the UI thread,
        // since callers include API callbacks and coroutines.
        if (mDevicesInHome.isNullOrEmpty()) {
            activity?.runOnUiThread {
                mDeviceAdapter?.clear()
                showMsgNoDevice(true)
                dismissProcessDialog()
            }
            return
        }

        // The text is lowercased with the default locale, and both sides pass through
        // StringUtils.unaccent, so a filter of "lamp" matches "Desk Lamp".
        val filter = getView()!!.findViewById<SearchEditText>(R.id.searchView)?.text?.toString()?.lowercase(Locale.getDefault())
        // Re-filters mDevicesInHome itself and replaces it with the result, not only the list
        // shown.
        mDevicesInHome = DeviceUtils.filterDevices(mDevicesInHome!!.toList())
        var listDeviceSearch: MutableList<DeviceEntity>? = mDevicesInHome
        // filter by current tab info
        if (mPositionRoom == 0) {
            // filter by near text input
            listDeviceSearch = if (!filter.isNullOrEmpty() && listDeviceSearch != null) {
                // In the all-rooms case, devices without a name are dropped whenever a filter is
                // typed.
                mDevicesInHome?.filter { device: DeviceEntity ->
                    device.deviceName != null
                            && StringUtils.unaccent(device.deviceName?.lowercase(Locale.getDefault()))
                        .contains(StringUtils.unaccent(filter))
                }?.toMutableList()
            } else {
                listDeviceSearch
            }
        } else {
            try {
                // The bounds check stops mPositionRoom from indexing outside mAreaRooms; if it
                // fails, all devices stay in the list before the text filter.
                listDeviceSearch =
                    if (!mAreaRooms.isNullOrEmpty() && listDeviceSearch != null && mPositionRoom >= 0 && mPositionRoom < mAreaRooms!!.size) {
                        mDevicesInHome?.filter { device: DeviceEntity ->
                            device.areaToken == mAreaRooms!![mPositionRoom].token
                        }?.toMutableList()
                    } else {
                        listDeviceSearch
                    }
                listDeviceSearch = if (!filter.isNullOrEmpty() && listDeviceSearch != null) {
                    listDeviceSearch?.filter { device: DeviceEntity ->
                        StringUtils.unaccent(device.deviceName?.lowercase(Locale.getDefault())).contains(
                            StringUtils.unaccent(filter)
                        )
                    }?.toMutableList()
                } else {
                    listDeviceSearch
                }
            } catch (e: Exception) {
                // On an exception, listDeviceSearch keeps the last value assigned to it.
                e.printStackTrace()
            }
        }
        // Copied into a val so the UI-thread lambda sees a fixed non-null list.
        val finalListDeviceSearch = listDeviceSearch
        if (!isDestroyed && finalListDeviceSearch != null) {
            activity?.runOnUiThread {
                // An empty search result shows the no-device message even when the home has
                // devices.
                showMsgNoDevice(finalListDeviceSearch.isEmpty())
                mDeviceAdapter?.clear()
                // mDevicesInHome is checked again when the runnable runs, before the adapter is
                // refilled.
                if (mDevicesInHome.isNullOrEmpty()) {
                    return@runOnUiThread
                }
                setLayoutManager(finalListDeviceSearch.size)
                mDeviceAdapter?.addDatas(finalListDeviceSearch)
                //hide progress
                dismissProcessDialog()
            }
        } else {
            activity?.runOnUiThread {
                // A null result leaves the list empty.
                mDeviceAdapter?.clear()
                //hide progress
                dismissProcessDialog()
            }
        }
    }

    /**
     * hiển thị không có thiết bi
     *
     * @param show
     */
    private fun showMsgNoDevice(show: Boolean) {
        // The two layouts are always toggled in opposite ways, so exactly one of them is visible.
        view?.findViewById<View>(R.id.layout_no_data)?.visibility =
            if (show) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.layout_device)?.visibility =
            if (show) View.GONE else View.VISIBLE
    }

    private fun bindListDevice(listDeviceData: MutableList<DeviceEntity>?) {
        // Rebuilds mDevicesInHome from scratch and removes entries from listDeviceData as it
        // groups them.
        mDevicesInHome?.clear()
        listDeviceData?.let { deviceEntities ->
            if (deviceEntities.isEmpty()) {
                return@let
            }
            // Parent devices are those typed ir or one of the listed switch types; each may own
            // child devices.
            val listDeviceHasChild = deviceEntities.filter { device ->
                val type = device.deviceTypeToken
                ("ir" == type
                    || ThingType.VinsmartSwitch1.type == type
                    || ThingType.VinsmartSwitch2.type == type
                    || ThingType.VinsmartSwitch2OneWire.type == type
                    || ThingType.VinsmartSwitch1OneWire.type == type
                    || ThingType.VinsmartSwitch3.type == type
                    || ThingType.VinsmartSwitch4.type == type)

            }

            if (listDeviceHasChild.isNotEmpty()) {
                // Parents are taken out first so the loop below can place each one ahead of its
                // children.
                deviceEntities.removeAll(listDeviceHasChild)
                if (deviceEntities.isNotEmpty()) {
                    for (deviceHasChild in listDeviceHasChild) {
                        mDevicesInHome!!.add(deviceHasChild)
                        val uid = deviceHasChild.configurationGatewayClass?.uid
                        // For example, parent A with uid u1 and others [B (bridge_id u1), C
                        // (parent_uid u1), D] end up ordered A, B, C, D.
                        val listSubDevice = deviceEntities.filter { device ->
                            !uid.isNullOrEmpty() && uid == device.configurationGatewayClass?.bridge_id
                        }
                        if (listSubDevice.isNotEmpty()) {
                            deviceEntities.removeAll(listSubDevice)
                            mDevicesInHome!!.addAll(listSubDevice)
                        }
                        val listSubDeviceSwitchChild = deviceEntities.filter { device ->
                            !uid.isNullOrEmpty() && uid == device.configurationGatewayClass?.parent_uid
                        }
                        if (listSubDeviceSwitchChild.isNotEmpty()) {
                            deviceEntities.removeAll(listSubDeviceSwitchChild)
                            mDevicesInHome!!.addAll(listSubDeviceSwitchChild)
                        }

                    }
                    // Devices that matched no parent are added after all the groups.
                    if (deviceEntities.isNotEmpty()) mDevicesInHome!!.addAll(deviceEntities)
                } else {
                    mDevicesInHome!!.addAll(listDeviceHasChild)
                }
            } else {
                mDevicesInHome!!.addAll(deviceEntities)
            }
            if (!mDevicesInHome.isNullOrEmpty()) {
                val lstDeviceJoin = mInviteData?.invitation?.allowedDevices
                val lst = mDeviceEntities?.filter { deviceEntity: DeviceEntity ->
                    ThingType.Persistence.type == deviceEntity.deviceTypeToken
                            || ThingType.CoordinatorEmber.type == deviceEntity.deviceTypeToken
                            || ThingType.AreaStatus.type == deviceEntity.deviceTypeToken
                }?.map { it.deviceToken }
                if (!lst.isNullOrEmpty() && lstDeviceJoin != null) {
                    // Removes the default-type device tokens from the invite's own allowedDevices
                    // list, so those devices are never pre-checked.
                    lstDeviceJoin.removeAll(lst)
                }
                if (!lstDeviceJoin.isNullOrEmpty()) {
                    // Pre-selects the home devices whose deviceToken the invitation already
                    // allows.
                    mDevicesSelected =
                        mDevicesInHome!!.filter { lstDeviceJoin.contains(it.deviceToken) }
                            .toMutableList()
                    activity?.runOnUiThread { mDeviceAdapter!!.setListDeviceChecked(mDevicesSelected!!) }
                    updateRoomChecked()
                }
                // The selection is then read back from the adapter's checked list, which replaces
                // the list built above.
                mDevicesSelected = mDeviceAdapter!!.getListDeviceChecked()
                // Keeps the first device for each token, so duplicates from overlapping parent
                // groups are removed.
                mDevicesInHome =
                    mDevicesInHome!!.distinctBy { deviceEntity: DeviceEntity -> deviceEntity.token }
                        .toMutableList()
                activity?.runOnUiThread {
                    mDeviceAdapter!!.setListDeviceChecked(mDevicesSelected!!)
                    handleSearchResponse()
                    // Passes the number of checked devices and the number of devices in the home
                    // to the count label.
                    updateNumberDeviceChoose(mDevicesSelected?.size, mDevicesInHome?.size)
                }
            }
        }

        val lstRooms = mInviteData?.invitation?.allowedAreas
        if (!lstRooms.isNullOrEmpty()) {
            // Room tokens that are null or empty are skipped before matching against the invite's
            // allowed areas.
            val lstAllRooms: MutableList<String>? =
                mAreaRooms?.filter { areaEntity: AreaEntity?-> !areaEntity?.token.isNullOrEmpty() }?.map {it.token}
                    ?.toMutableList()
            if (!lstAllRooms.isNullOrEmpty()) {
                val lstRoomJoin = lstAllRooms.filter { roomToken -> lstRooms.contains(roomToken) }
                // Posts NoOpRunnable to the UI thread only when at least one invited room is among
                // the loaded rooms.
                if (lstRoomJoin.isNotEmpty()) activity?.runOnUiThread(NoOpRunnable)
            }
        }
    }

    internal fun updateNumberDeviceChoose(numberChoose: Int? = 0, numberDevice: Int? = 0) {
        val tvCurrentRoom = view!!.findViewById<TextView>(R.id.device_room)
        // Fills the label with the number checked and the total, then hides the label.
        tvCurrentRoom?.text =
            getString(R.string.invite_device_choose, numberChoose, numberDevice)
        view!!.findViewById<TextView>(R.id.device_room)?.visibility = View.GONE
    }

    override fun onClick(view: View) {
        // Ignores clicks that come within TIME_CLICK of the last accepted click, counted on the
        // elapsed-realtime clock.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        when (view.id) {
            R.id.btn_back -> if (searchModeEnable) {
                disableSearchMode()
            } else {
                // Leaves search mode first if it is on; otherwise goes back one fragment.
                backFragment(1)
            }
            R.id.btn_done -> {
                if (mHomeToken.isNullOrEmpty()) {
                    return
                }
                if (!mDevicesInHome.isNullOrEmpty()) {
                    // De-duplicates by token again before building the final list.
                    mDevicesInHome = mDevicesInHome?.distinctBy { deviceEntity: DeviceEntity ->
                        deviceEntity.token
                    }?.toMutableList()
                }
                // add the default devices to the checked devices
                val lstDefaultDevice = mDeviceEntities?.filter { deviceEntity: DeviceEntity ->
                    ThingType.Persistence.type == deviceEntity.deviceTypeToken
                            || ThingType.CoordinatorEmber.type == deviceEntity.deviceTypeToken
                            || ThingType.AreaStatus.type == deviceEntity.deviceTypeToken
                }?.map { it.deviceToken }
                // Starts from the tokens of the devices the user checked.
                val listDeviceChecked = mDevicesSelected!!.map { it.deviceToken }.toMutableList()
                if (!lstDefaultDevice.isNullOrEmpty()) {
                    listDeviceChecked.addAll(lstDefaultDevice)
                    listDeviceChecked.distinct()
                }


            }
            R.id.txt_cancel_search -> disableSearchMode()
        }
    }

    override fun onRoomSelected() {
    }

    override fun onRoomChecked(areaSelect: AreaEntity, isChecked: Boolean) = Unit

    override fun onDeviceChecked(position: Int, isChecked: Boolean) {
        // Turns the adapter position into its DeviceEntity and calls the overload below, which
        // takes a DeviceEntity.
        this.onDeviceChecked(mDeviceAdapter!!.getItemPosition(position), isChecked)
    }

    /**
     * The check is handled by DeviceCheckedCoroutine in a launched coroutine, which receives the
     * fragment, the item and the flag.
     */
    internal fun onDeviceChecked(item: DeviceEntity, isChecked: Boolean) = launch { DeviceCheckedCoroutine(this@ChooseDeviceInvitationFragment, item, isChecked).execute() }

    /**
     * RoomCheckedTask receives the fragment and the device.
     */
    internal fun updateRoomChecked(deviceEntity: DeviceEntity, isChecked: Boolean) = launch { RoomCheckedTask(this@ChooseDeviceInvitationFragment, deviceEntity).run() }

    /**
     * DeviceCheckedTask receives only the fragment; bindListDevice calls this after pre-selecting
     * the invited devices.
     */
    internal fun updateRoomChecked() = launch { DeviceCheckedTask(this@ChooseDeviceInvitationFragment).run() }

    private fun onCheckAllDeviceRoom(position: Int, isChecked: Boolean) = launch { onCheckAllDeviceRoomCoroutine(position, isChecked) }

    private fun enableSearchMode() {
        searchModeEnable = true
        // Search mode hides the type layout and tabs and shows the cancel label.
        view?.findViewById<View>(R.id.layout_type)?.visibility = View.GONE
        view?.findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleSearchResponse()
    }

    private fun disableSearchMode() {
        // Returns early when the fragment is not attached, because requireActivity would throw.
        if (!isAdded) {
            return
        }
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        // Clearing the text fires the TextWatcher, which filters the list again with no text.
        view?.findViewById<SearchEditText>(R.id.searchView)?.setText("")
        view?.findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        view?.findViewById<View>(R.id.layout_type)?.visibility = View.VISIBLE
        view?.findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    companion object {
        /**
         * These names tag each request and are compared in refreshTokenCompleted to choose which
         * call to retry.
         */
        private const val API_NAME_GET_LIST_DEVICE = "GetListDeviceInvite"
        private const val API_NAME_GET_LIST_ROOM = "GetListRoomInvite"

        /**
         * Instantiates a new invitation instance.
         *
         * @param homeToken
         * @return the choose device invitation fragment
         */
        fun newInstance(
            homeToken: String,
            userData: String? = null,
            inviteData: InviteeData? = null
        ): Fragment {
            val fragment = ChooseDeviceInvitationFragment()
            // The bundle keys must match the ones read in onCreateView; the optional values are
            // written only when they are non-null.
            val bundle = Bundle()
            bundle.putString("home_token", homeToken)

            if (userData != null) {
                bundle.putString("user_data", userData)
            }
            if (inviteData != null) {
                bundle.putSerializable("invite_data", inviteData)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
