/*
 * Shows the home's devices in a two-column grid, each with a checkbox, and lets the user add or
 * remove each one as a favourite, up to 20. Loading runs as a chain: getListDevice fetches the
 * device assignments, then getFavDevice fetches favourites of kind "DEVICE", fills mFavInfo keyed
 * by reference and launches handleResponse. Tab, type, search and refresh changes also launch
 * handleResponse. A checkbox change goes through doCreateOrDelFavScene, which lets one create or
 * delete request run at a time through isSendingCmd. On success it updates mFavInfo, the view
 * model, the chosen count and the grid item, then posts a MsgFavouriteDevice event. Each request
 * is issued again when a token refresh completes for its own API name.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.event.device.MsgFavouriteDevice
import com.galrelia.smarthome.service.model.DeviceNameType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceName
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.FavSceneCreate
import com.galrelia.smarthome.service.model.mode.FavoriteData
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse
import com.galrelia.smarthome.service.vm.FavDataViewModel
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.AddDeviceFragment
import com.galrelia.smarthome.ui.device.DeviceTypeAdapter
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

/**
 * Receives type-list clicks through onClickTypeDevice and clicks on the add, done and
 * cancel-search views through onClick.
 */
class FavouriteDeviceFragment : BaseFragment(), DeviceTypeAdapter.ItemClickListener,
    View.OnClickListener {
    private var mRootView: View? = null

    /**
     * Read from AppTokenManager in onViewCreated and used as the key for the cached device list
     * observed from DeviceViewModel.
     */
    internal var mHomeToken: String? = null
    /**
     * Icon types from IconDeviceTypeService; getListDevice maps device areas and types only when
     * this list is non-empty.
     */
    private var mDeviceTypes: List<IconDeviceType>? = null

    /**
     * Kept so a newer favourites request can cancel an older one and onDetach can cancel the one
     * in flight.
     */
    private var deviceFavouriteApi: Call<FavouriteDataResponse>? = null
    private var deviceApi: Call<DeviceEntityResponse>? = null

    /**
     * Favourites from the server keyed by their reference, which is the device token sent when a
     * favourite is created; rebuilt in full on each favourites response.
     */
    private var mFavInfo: HashMap<String, FavoriteData>? = null

    private var mLayoutManager: GridLayoutManager? = null
    internal var mAdapter: ChooseDeviceAdapter? = null
    /**
     * Number of shown devices that are favourites; recounted in loadNumberDeviceTab, moved by one
     * per successful create or delete, and compared with 20 before a create.
     */
    internal var mNumDeviceChoose = 0
    /**
     * True while a create or delete request is pending, so further checkbox changes are ignored
     * until a callback clears it.
     */
    private var isSendingCmd = false
    /**
     * Both tabs are assigned in setupTabs and must exist before loadNumberDeviceTab writes their
     * counts.
     */
    internal lateinit var tabHome: TabLayout.Tab
    private lateinit var tabSmart: TabLayout.Tab

    private var mIconDeviceTypeViewModel: IconDeviceTypeViewModel? = null
    private var mDeviceViewModel: DeviceViewModel? = null

    internal lateinit var mFavDataViewModel: FavDataViewModel

    internal var mTypeFavAdapter: DeviceTypeAdapter? = null

    private var mScreenSize: Double = 0.toDouble()

    internal var mDeviceEntities: MutableList<DeviceEntity>? = null
    /**
     * Reset to false on every manual refresh.
     */
    internal var mFirstUpdateChoose = false

    internal var mTypeDevice = DeviceNameType.All
    /**
     * MODE_END_DEVICE or MODE_PHYSICAL_DEVICE, set from the selected tab's text.
     */
    internal var mTabMode = MODE_END_DEVICE

    /**
     * While true, the back button and system back leave search mode instead of leaving the screen,
     * and showMsgNoDevice switches to its search layouts.
     */
    internal var searchModeEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list and map start empty, so code that reads them before the first response sees no
        // devices and no favourites.
        mDeviceEntities = ArrayList()
        mFavInfo = HashMap()
        mGson = Gson()
        initProgressDialog()
        mScreenSize = sizeScreen
    }


    /**
     * Always builds a two-column vertical grid and sets it on the device list.
     */
    internal fun setLayoutManager(numberItem: Int) {
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setLayoutManager(mLayoutManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(
            R.layout.fragment_favourite_devices,
            container,
            false
        )
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With splitting off, a single gesture cannot reach two grid items at once, so two
        // checkboxes cannot be toggled together.
        requireView().findViewById<RecyclerView>(R.id.list_devices)
            ?.setMotionEventSplittingEnabled(false)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.fav_device))

        // Returning true consumes touches on the bare root after hiding the keyboard.
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(this@FavouriteDeviceFragment.activity as Activity?)
            true
        }
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            // The toolbar back button first leaves search mode; only a second press pops the
            // fragment.
            if (searchModeEnable) {
                disableSearchMode()
            } else {
                backFragment(1)
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setColorFilter(
                resources.getColor(R.color.black),
                PorterDuff.Mode.SRC_ATOP
            )

        setupTabs()
        setupSwipeRefresh(view.findViewById(R.id.refresh_layout));
        // Returns false so touches still reach the grid and its checkboxes after the keyboard is
        // hidden.
        requireView().findViewById<RelativeLayout>(R.id.devicesContainer)?.setOnTouchListener { v, event ->
            AppUtils.hideSoftKeyboard(this@FavouriteDeviceFragment.activity as Activity?)
            false
        }
        requireView().findViewById<View>(R.id.layout_device)?.visibility = View.VISIBLE
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.setHasFixedSize(true)
        mAdapter = ChooseDeviceAdapter(requireContext(), true)
        requireView().findViewById<RecyclerView>(R.id.list_devices)?.adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.list_devices)
            ?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The grid manager is a GridLayoutManager, which extends LinearLayoutManager,
                    // so the cast holds.
                    val layoutManager = requireView().findViewById<RecyclerView>(R.id.list_devices)
                        ?.layoutManager as LinearLayoutManager?
                    if (layoutManager!!.findFirstCompletelyVisibleItemPosition() == 0) {
                        requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled =
                            true
                    } else {
                        requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled =
                            false
                    }
                }
            })

        requireView().findViewById<RecyclerView>(R.id.list_types)?.setLayoutManager(
            LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        mTypeFavAdapter = DeviceTypeAdapter(requireContext())
        mTypeFavAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_types)?.setAdapter(mTypeFavAdapter)
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onRightDrawableClicked { it.text.clear() }
        setupSearch()
        val infraredDeviceTypes = IrDeviceTypeService.getInfraredDeviceTypeList()
        if (infraredDeviceTypes != null && !infraredDeviceTypes.isEmpty()) {
            mAdapter?.addListDeviceType(infraredDeviceTypes)
        }
        mDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        mAdapter?.addIconDeviceTypes(mDeviceTypes)
        // A negative position (an item no longer bound) is ignored before any request is made.
        mAdapter?.setItemCheckChangeListener(object : ItemChooseDeviceListener {
            override fun onItemCheckChange(checkBox: CheckBox?, position: Int) {
                if (position < 0)
                    return
                doCreateOrDelFavScene(position, checkBox!!)
            }
        })
        // Assigned before getListDevice starts the request chain whose favourites response calls
        // handleSyncData on it.
        mFavDataViewModel = ViewModelProvider(this).get(FavDataViewModel::class.java)
        initDeviceType()
        requireView().findViewById<TextView>(R.id.device_room)?.setVisibility(View.GONE)
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        getListDevice()
        // The observer ignores cached entities while online; offline, a non-empty cached list
        // replaces mDeviceEntities and favourites are fetched for it.
        mDeviceViewModel?.getDeviceHome(mHomeToken)?.let { deviceEntities ->
            deviceEntities.observe(viewLifecycleOwner) { entities ->
                if (isConnectedInternet) {
                    return@observe
                }
                if (entities.isNotEmpty()) {
                    mDeviceEntities = entities
                    getFavDevice()
                }
            }
        }

    }

    /**
     * Runs after onViewCreated, so requireView() already returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            .setOnClickListener(this@FavouriteDeviceFragment)
        requireView().findViewById<AppCompatButton>(R.id.btn_add_device)
            .setOnClickListener(this@FavouriteDeviceFragment)
        requireView().findViewById<AppCompatButton>(R.id.btn_done)
            .setOnClickListener(this@FavouriteDeviceFragment)

    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Returns true when back was consumed by leaving search mode, false to let the host handle it.
     */
    override fun onBackPressed(): Boolean {
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels both in-flight loads so their callbacks do not run against a detached fragment.
        deviceApi?.cancel()
        deviceFavouriteApi?.cancel()

        view?.findViewById<SearchEditText>(R.id.searchView)?.onFocusChangeListener = null
    }

    override fun onDestroy() {
        hideSwipeRefresh();
        super.onDestroy()
    }

    /**
     * Removes the listeners added in setupSearch and setupTabs while the view still exists.
     */
    override fun onDestroyView() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.removeTextChangedListener(mSearchTextWatcher)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)
            ?.removeOnTabSelectedListener(mListenerOnTabSelected)
        super.onDestroyView()
    }

    /**
     * Launches in the fragment's own coroutine scope and returns the job without waiting for it.
     */
    private fun initDeviceType(): Job = launch {
        InitDeviceTypeWork(this@FavouriteDeviceFragment).initDeviceType()
    }

    /**
     * Each text change launches a new handleResponse job; the typed text itself is not passed
     * along.
     */
    private val mSearchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            doSearch(s.toString())
        }

        private fun doSearch(text: String) {
            handleResponse()
        }
    }

    /**
     * The type strip ln_type is hidden and the tab row shown; without the tab row, no tabs are
     * built.
     */
    private fun setupTabs() {
        requireView().findViewById<LinearLayout>(R.id.ln_type)?.visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.VISIBLE
        if (requireView().findViewById<TabLayout>(R.id.tab_type_device) == null)
            return
        tabHome = requireView().findViewById<TabLayout>(R.id.tab_type_device).newTab()
            .setText(getString(R.string.end_device))
        tabSmart = requireView().findViewById<TabLayout>(R.id.tab_type_device)
            .newTab()
            .setText(getString(R.string.physical_device))
        // The end-device tab is selected while being added, before the listener is attached, so
        // this first selection launches no handleResponse.
        requireView().findViewById<TabLayout>(R.id.tab_type_device).addTab(tabHome, true)
        requireView().findViewById<TabLayout>(R.id.tab_type_device).addTab(tabSmart, false)

        // Attached last so only user tab changes reach mListenerOnTabSelected.
        requireView().findViewById<TabLayout>(R.id.tab_type_device)
            ?.addOnTabSelectedListener(mListenerOnTabSelected)
    }

    private val mListenerOnTabSelected = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Matches with contains because loadNumberDeviceTab appends a count such as " (4)" to
            // the tab text; any tab without the end-device label counts as physical.
            mTabMode =
                if ((tab?.text ?: "").contains(getString(R.string.end_device))) MODE_END_DEVICE else MODE_PHYSICAL_DEVICE
            handleResponse()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {

        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    /**
     * Gaining focus enters search mode; losing focus does nothing, so only cancel or back leave
     * it.
     */
    private fun setupSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.addTextChangedListener(mSearchTextWatcher)
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    enableSearchMode()
                }
            }
    }

    /**
     * Builds the fixed type strip from the string array in order: All, television, air
     * conditioner, lamp, curtain, switch, sensor, other.
     */
    internal fun getListType() {
        val listDeviceType = resources.getStringArray(R.array.list_device_type)
        if (listDeviceType.size < 7) return
        val list = ArrayList<DeviceName>()
        list.add(DeviceName(DeviceNameType.All, listDeviceType[0], R.drawable.ic_all_device))
        list.add(
            DeviceName(
                DeviceNameType.Televison,
                listDeviceType[1],
                R.drawable.ic_television
            )
        )
        list.add(
            DeviceName(
                DeviceNameType.AirConditioner,
                listDeviceType[2],
                R.drawable.ic_airconditioner
            )
        )
        list.add(DeviceName(DeviceNameType.Lamp, listDeviceType[3], R.drawable.ic_lamp))
        list.add(DeviceName(DeviceNameType.Curtain, listDeviceType[4], R.drawable.ic_curtain_type))
        list.add(DeviceName(DeviceNameType.Switch, listDeviceType[5], R.drawable.ic_switch_type))
        list.add(DeviceName(DeviceNameType.Sensor, listDeviceType[6], R.drawable.ic_sensor))
        list.add(DeviceName(DeviceNameType.Other, listDeviceType[7], R.drawable.ic_more))

        // The adapter and label update are posted to the UI thread, so this method may be called
        // from a background coroutine.
        activity?.runOnUiThread {
            mTypeFavAdapter?.addDatas(list)
            // The All entry is not counted: with 8 entries the label reads "(7 " plus the types
            // string plus ")".
            val nameType = "(" + (list.size - 1) + " " + getString(R.string.types) + ")"
            requireView().findViewById<TextView>(R.id.num_type)?.text =
                nameType
        }
    }

    /**
     * Second step of the load chain; it also runs alone after the cached device list changes
     * offline.
     */
    private fun getFavDevice() {
        if (isDestroyed) {
            return
        }
        swipeLayout?.isRefreshing = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // A call that was already executed is cancelled before being replaced, so a stale response
        // cannot overwrite newer data.
        if (deviceFavouriteApi != null && deviceFavouriteApi!!.isExecuted) {
            deviceFavouriteApi?.cancel()
        }
        deviceFavouriteApi =
            ApiUtils.getModeService().getListFavouriteData(accessToken, "DEVICE")
        ApiCallListener.callApi(
            activity as Activity?,
            deviceFavouriteApi,
            API_NAME_GET_FAV_DEVICE,
            object : ApiResponseListener<FavouriteDataResponse> {

                // On a null response the spinner is stopped by handleError; on a response with
                // null data nothing is updated and the spinner is stopped.
                override fun success(strApiName: String?, response: FavouriteDataResponse?) {
                    if (response != null) {
                        swipeLayout?.isRefreshing = false
                        val data = response.data
                        if (data != null) {
                            // The full server list goes to the view model before the map is
                            // rebuilt; items sharing a reference keep only the last one in the
                            // map.
                            handleSyncData(data)
                            mFavInfo?.clear()
                            data.forEach { item ->
                                mFavInfo?.let { favInfo ->
                                    favInfo[item.reference] = item
                                }
                            }
                            // Runs only after mFavInfo is complete, so handleResponse sees the
                            // full favourite set.
                            handleResponse()
                        }

                    } else {
                        handleError(getString(R.string.service_error))
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    handleError(error!!)
                }

                override fun failure(strApiName: String?, message: String?) {
                    handleError(message!!)
                }

                // The token-refresh callback reruns the load only when it was raised for this
                // call's API name.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_FAV_DEVICE == strApiName) {
                        getFavDevice()
                    }
                }
            })
    }

    /**
     * Common error path: clears the pending-command flag so checkboxes work again, closes the
     * dialog and spinner, and shows an error toast.
     */
    private fun handleError(msg: String) {
        isSendingCmd = false
        dismissProcessDialog()
        swipeLayout?.isRefreshing = false
        CustomToast.makeText(activity, msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
    }

    /**
     * First step of the load chain; on a non-empty device list it goes on to getFavDevice,
     * otherwise it shows the empty state.
     */
    private fun getListDevice() {
        if (isDestroyed) {
            return
        }
        // Spinner is switched on only if it is off, avoiding a repeat start during
        // pull-to-refresh.
        if (swipeLayout?.isRefreshing == false) swipeLayout?.isRefreshing = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        if (deviceApi != null && deviceApi!!.isExecuted) {
            deviceApi?.cancel()
        }
        deviceApi =
            ApiUtils.getDeviceService().getListAssignments(accessToken, homeToken, 0, 500)
        LogUtils.d("URL deviceApi: " + deviceApi?.request()?.url())
        // The empty state is shown from the moment the request starts until a result replaces it.
        showMsgNoDevice(true, "")
        ApiCallListener.callApi(
            activity as Activity?,
            deviceApi,
            API_NAME_GET_LIST_DEVICE,
            object : ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String, response: DeviceEntityResponse) {
                    if (isDestroyed) {
                        return
                    }
                    // A response without data leaves mDeviceEntities null, which takes the empty
                    // branch below.
                    mDeviceEntities = response.data?.assignmentList as MutableList<DeviceEntity>?
                    if (!mDeviceEntities.isNullOrEmpty()) {
                        if (!mDeviceTypes.isNullOrEmpty()) {
                            mDeviceEntities = getUpdateAreaAndDeviceType(
                                mDeviceEntities!!.toMutableList(),
                                listAreaRooms,
                                mDeviceTypes!!
                            ).toMutableList()
                        }
                        // Favourites are fetched only after the devices are known, so both lists
                        // are ready when handleResponse runs.
                        getFavDevice()
                    } else {
                        swipeLayout?.isRefreshing = false
                        dismissProcessDialog()
                        showMsgNoDevice(true, "")
                    }
                }

                override fun error(strApiName: String, error: String) {
                    if (isDestroyed) {
                        return
                    }
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    if (isDestroyed) {
                        return
                    }
                    swipeLayout?.isRefreshing = false
                    showError(error)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (isDestroyed) {
                        return
                    }
                    if (API_NAME_GET_LIST_DEVICE == strApiName) {
                        getListDevice()
                    }
                }
            })
    }

    /**
     * Sets every empty-state and search view from isShow, searchModeEnable, searchContent and
     * whether any devices exist. Example: shown with no devices and search off gives no-data and
     * add-device visible and the grid, type row, tabs and done button hidden. Example: shown with
     * devices, search on and text "tv" hides the grid and add-device and shows the not-found image
     * with the no-device-found text.
     */
    internal fun showMsgNoDevice(isShow: Boolean, searchContent: String) {

        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.layout_device)?.visibility =
            if (isShow && (mDeviceEntities.isNullOrEmpty() || searchModeEnable)) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ln_add_device)?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && (!isShow || searchModeEnable)) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.layout_type)?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && !searchModeEnable) View.VISIBLE else View.GONE
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && !searchModeEnable) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_search)?.visibility =
            if (searchModeEnable && searchContent.isEmpty() && !mDeviceEntities.isNullOrEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility =
            if (searchModeEnable && searchContent.isNotEmpty() && !mDeviceEntities.isNullOrEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility =
            if (!mDeviceEntities.isNullOrEmpty() && searchModeEnable) View.VISIBLE else View.GONE
        // The no-device-found text is used only while searching with non-empty text and a
        // non-empty device list; every other case uses the enter-keywords prompt.
        requireView().findViewById<TextView>(R.id.no_data_yet)?.text =
            if (searchModeEnable && searchContent.isNotEmpty()) {
                if (!mDeviceEntities.isNullOrEmpty())
                    resources.getText(R.string.no_device_found)
                else
                    resources.getText(R.string.please_enter_search_keywords)
            } else
                resources.getText(R.string.please_enter_search_keywords)
        requireView().findViewById<AppCompatButton>(R.id.btn_done)?.visibility =
            if (isShow && (mDeviceEntities.isNullOrEmpty() || searchModeEnable)) View.GONE else View.VISIBLE


    }

    /**
     * Returns each favourite's reference, which for this map are also its keys; an empty list when
     * the map is null.
     */
    internal fun getIdDeviceChosen(): List<String> {
        if (mFavInfo != null) {
            val list = mFavInfo!!.map { it.value.reference }
            return list.toList()
        }
        return ArrayList()
    }

    /**
     * Hands the full favourite list to the view model for syncing.
     */
    private fun handleSyncData(favourites: List<FavoriteData>) {
        mFavDataViewModel.syncDataDevices(favourites)
    }

    /**
     * Only one request runs at a time: a change while one is pending is ignored. An unchecked box
     * leads to a create and a checked box to a delete.
     */
    private fun doCreateOrDelFavScene(position: Int, checkBox: CheckBox) {
        if (isSendingCmd) {
            return
        }
        isSendingCmd = true
        if (!checkBox.isChecked) {
            doCreateFavDevice(position, checkBox)
        } else {
            deleteFavDevice(position, checkBox)
        }
    }

    /**
     * Creates a favourite for the item's device token; every early exit clears isSendingCmd so
     * later changes are not blocked.
     */
    private fun doCreateFavDevice(
        position: Int,
        checkBox: CheckBox
    ) {
        if (!isAdded) {
            return
        }
        // With 20 favourites already counted the create is refused and the item is reset to
        // unchosen, so the grid does not show it as a favourite; with 19 it goes ahead.
        if (!isAllowToCreateFavourite()) {
            showError(requireContext().getString(R.string.maximum_favourite_device))
            mAdapter?.data?.get(position)?.let { entity ->
                entity.isChoose = false
                mAdapter?.notifyItemChanged(position)
            }
            isSendingCmd = false
            return
        }
        showProcessDialog()
        // An item with no device token closes the dialog, clears the flag and stops before any
        // request is made.
        val deviceToken = mAdapter?.data?.get(position)?.deviceToken ?: run {
            dismissProcessDialog()
            isSendingCmd = false
            return
        }
        val request = FavSceneCreate(deviceToken, "DEVICE")
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)

        val call = ApiUtils.getModeService()
            .createFavScene(accessToken, request)
        ApiCallListener.callApi(
            activity as Activity?, call, API_NAME_CREATE_FAV_DEVICE,
            object : ApiResponseListener<FavouriteSceneResponse> {
                override fun success(
                    strApiName: String?,
                    response: FavouriteSceneResponse?
                ) {
                    // The flag is cleared before the isAdded check, so it never stays set after
                    // this callback runs.
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    if (response != null && response.isSuccess) {
                        // Local map, view model, count, grid item and event are all updated only
                        // after the server confirms, keeping them in step with the server.
                        mFavInfo?.put(response.data.reference, response.data)
                        mFavDataViewModel.insertFav(response.data)
                        CustomToast.makeText(
                            activity,
                            getString(R.string.add_fav_device_success),
                            Toast.LENGTH_SHORT,
                            CustomToast.TypeToast.SUCCESS
                        ).show()
                        updateNumDeviceChoose(true)
                        mAdapter?.getItem(position)?.isChoose = true
                        mAdapter?.notifyItemChanged(position)
                        EventBus.getDefault()
                            .post(MsgFavouriteDevice(response.data, true))
                    } else {
                        // A rejected create shows the server message and reloads the list so the
                        // checkboxes match the server again.
                        handleError(response?.message ?: "")
                        onRefresh()
                    }
                    dismissProcessDialogDelay(500L)
                }

                override fun error(strApiName: String?, error: String?) {
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    handleError(error ?: "")
                    onRefresh()
                }

                override fun failure(strApiName: String?, message: String?) {
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    // Unlike error, a failure shows the message but does not reload the list.
                    handleError(message!!)
                }

                // Runs again after a token refresh only if the refresh was for this call's API
                // name. The flag is cleared unless the call runs again.
                override fun refreshTokenCompleted(strApiName: String?) {
                    isSendingCmd = false
                    if (API_NAME_CREATE_FAV_DEVICE == strApiName) {
                        isSendingCmd = true
                        doCreateFavDevice(
                            position, checkBox
                        )
                    }
                }

            }
        )
    }

    /**
     * Deletes the favourite matching the item; the caller has already set isSendingCmd, and no
     * limit check applies to removal.
     */
    private fun deleteFavDevice(
        position: Int,
        checkBox: CheckBox
    ) {
        if (!isAdded) {
            return
        }
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        // Looks up the favourite by the item's device token, the value sent as reference on
        // create; when no entry matches, an empty id is sent.
        val id = mFavInfo?.get(mAdapter?.data?.get(position)?.deviceToken ?: "")?.id ?: ""
        val call = ApiUtils.getModeService()
            .deleteFavScene(accessToken, id)
        ApiCallListener.callApi(
            activity as Activity?,
            call,
            API_NAME_DELETE_FAV_DEVICE,
            object : ApiResponseListener<FavouriteSceneResponse> {
                override fun success(
                    strApiName: String?,
                    response: FavouriteSceneResponse?
                ) {
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    if (response != null && response.isSuccess) {
                        // Removes by the reference the server returns, so the map drops the same
                        // entry the server deleted.
                        mFavInfo?.remove(response.data?.reference ?: "")
                        mFavDataViewModel.deleteFav(response.data)
                        CustomToast.makeText(
                            activity,
                            getString(R.string.remove_fav_device_success),
                            Toast.LENGTH_SHORT,
                            CustomToast.TypeToast.SUCCESS
                        ).show()
                        updateNumDeviceChoose(false)
                        mAdapter?.getItem(position)?.isChoose = false
                        mAdapter?.notifyItemChanged(position)
                        EventBus.getDefault().post(
                            MsgFavouriteDevice(
                                response.data,
                                false
                            )
                        )
                    } else {
                        // A rejected delete reloads the list so the checkbox again reflects the
                        // server state.
                        handleError(response?.message ?: "")
                        onRefresh()
                    }
                    dismissProcessDialogDelay(500L)
                }

                override fun error(strApiName: String?, error: String?) {
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    handleError(error ?: "")
                    onRefresh()
                }

                override fun failure(strApiName: String?, message: String?) {
                    isSendingCmd = false
                    if (!isAdded) {
                        return
                    }
                    handleError(message!!)
                }

                // As with create, the flag is set again only when the call is reissued for its own
                // API name.
                override fun refreshTokenCompleted(strApiName: String?) {
                    isSendingCmd = false
                    if (API_NAME_DELETE_FAV_DEVICE == strApiName) {
                        isSendingCmd = true
                        deleteFavDevice(position, checkBox)
                    }
                }
            })
    }

    /**
     * Moves the chosen count by one and writes it over the adapter size. Example: 3 chosen out of
     * 12 items, then one add, gives "(" + choose text + ": 4/12 " + devices text + ")".
     */
    internal fun updateNumDeviceChoose(isAdd: Boolean) {
        if (isAdd) {
            mNumDeviceChoose++
        } else {
            mNumDeviceChoose--
        }
        requireView().findViewById<TextView>(R.id.device_room)
            ?.setText("(" + getString(R.string.choose) + ": " + mNumDeviceChoose + "/" + (mAdapter?.data?.size ?: 0) + " " + getString(
                R.string.devices
            ) + ")")
    }

    /**
     * Clears the device list and the grid, then restarts the full load chain from getListDevice.
     */
    override fun onRefresh() {
        mFirstUpdateChoose = false
        mDeviceEntities?.clear()
        mAdapter?.notifyDataSetChanged()
        getListDevice()
    }

    /**
     * An out-of-range position leaves the type and selection unchanged; a null item falls back to
     * All.
     */
    override fun onClickTypeDevice(position: Int) {
        try {
            mTypeDevice = mTypeFavAdapter?.getItem(position)?.type ?: DeviceNameType.All
        } catch (outEx: IndexOutOfBoundsException) {
            return
        }

        mTypeFavAdapter?.setPosSelected(position)
        AppUtils.hideSoftKeyboard(activity as Activity?)
        handleResponse()

    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_add_device -> {
                FragmentUtils.addFragment(
                    fragmentManager,
                    AddDeviceFragment(),
                    com.mukesh.R.id.content,
                    true
                )
            }
            // The done button and this back id close the screen without changing favourites beyond
            // what was already sent.
            R.id.btn_back, R.id.btn_done -> {
                backFragment(1)
            }
            R.id.txt_cancel_search -> {
                disableSearchMode()
            }
        }
    }

    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleResponse()
    }

    /**
     * Clearing the text also fires the text watcher, which launches its own handleResponse before
     * the one at the end.
     */
    private fun disableSearchMode() {
        if (!isAdded) {
            return
        }
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
        handleResponse()
    }

    /**
     * Launches a new job on each call; earlier jobs are not cancelled here.
     */
    private fun handleResponse(): Job = launch {
        HandleResponseWork(this@FavouriteDeviceFragment).handleResponse()
    }

    /**
     * isAdd defaults to false when only a reference is given.
     */
    private fun handleFavChange(refId: String, isAdd: Boolean = false): Job =
        launch { applyFavChange(refId, isAdd) }

    // The name type under which the device lists of DeviceUtils put a device
    private fun nameTypeOf(device: DeviceEntity): DeviceNameType {
        // Wraps the device in a one-item list so each DeviceUtils list filter acts as a test; the
        // first filter that keeps it decides the type, and a device no filter keeps is All.
        val one = listOf(device)
        return when {
            DeviceUtils.getTelevisionDevices(one).isNotEmpty() -> DeviceNameType.Televison
            DeviceUtils.getAirConditionerDevices(one).isNotEmpty() -> DeviceNameType.AirConditioner
            DeviceUtils.getLampDevices(one).isNotEmpty() -> DeviceNameType.Lamp
            DeviceUtils.getCurtainDevices(one).isNotEmpty() -> DeviceNameType.Curtain
            DeviceUtils.getSwitchDevices(one).isNotEmpty() -> DeviceNameType.Switch
            DeviceUtils.getSensorDevices(one).isNotEmpty() -> DeviceNameType.Sensor
            DeviceUtils.getOtherDevices(one).isNotEmpty() -> DeviceNameType.Other
            else -> DeviceNameType.All
        }
    }

    /**
     * Writes the device count onto each tab and recounts mNumDeviceChoose from the favourites.
     */
    internal fun loadNumberDeviceTab() {
        if (!isAdded) {
            return
        }
        // Falls back to the full device list when the gateway filter returns null.
        val devices = DeviceUtils.filterDevicesHasGateway(mDeviceEntities) ?: mDeviceEntities
        val endDeviceTmp = DeviceUtils.getEndDevice(devices as MutableList<DeviceEntity>)
        val physicalDeviceTmp = DeviceUtils.getPhysicalDevice(devices)
        // The end tab counts only television, air conditioner, lamp, curtain and other types; e.g.
        // end devices of 2 lamps and 1 sensor give "(2)".
        val endDevices = Stream.of(endDeviceTmp).filter { device ->
            val deviceType = nameTypeOf(device)
            (deviceType == DeviceNameType.AirConditioner
                    || deviceType == DeviceNameType.Televison
                    || deviceType == DeviceNameType.Lamp
                    || deviceType == DeviceNameType.Curtain
                    || deviceType == DeviceNameType.Other)
        }.toList()
        // The physical tab counts only switch and sensor types from the physical device list.
        val physicalDevices =
            Stream.of(physicalDeviceTmp).filter { device ->
                val deviceType = nameTypeOf(device)
                (deviceType == DeviceNameType.Switch
                        || deviceType == DeviceNameType.Sensor)
            }.toList()
        val numEndDevices = if (endDevices != null) endDevices.size else 0
        val numPhysicalDevices = if (physicalDevices != null) physicalDevices.size else 0

        tabHome.text = "${getString(R.string.end_device)} ($numEndDevices)"
        tabSmart.text = "${getString(R.string.physical_device)} ($numPhysicalDevices)"
        // Recounted from scratch so the chosen count equals the devices whose token is a favourite
        // reference, whatever earlier increments did.
        mNumDeviceChoose = 0
        val ids = getIdDeviceChosen()
        for (device in devices) {
            if (ids.contains(device.deviceToken)) {
                mNumDeviceChoose++
            }
        }
    }

    /**
     * Gives the label for a type; All, Other and any unlisted type use the plural word when
     * sizeItem is over 1 (e.g. 3) and the singular title for 1 or 0. Returns an empty string when
     * the fragment is not added.
     */
    internal fun getNameTypeDevice(typeDevice: DeviceNameType, sizeItem: Int): String {
        if (!isAdded) {
            return ""
        }
        return when (typeDevice) {
            DeviceNameType.All, DeviceNameType.Other -> {
                if (sizeItem > 1) resources.getString(R.string.device) else resources.getString(R.string.device_title)
            }
            DeviceNameType.Televison -> {
                resources.getString(R.string.television)
            }
            DeviceNameType.AirConditioner -> {
                resources.getString(R.string.air_conditioner_title)
            }
            DeviceNameType.Lamp -> {
                resources.getString(R.string.lamp)
            }
            DeviceNameType.Curtain -> {
                resources.getString(R.string.curtain)
            }
            DeviceNameType.Switch -> {
                resources.getString(R.string.switch_label)
            }
            DeviceNameType.Sensor -> {
                resources.getString(R.string.sensor)
            }
            else -> {
                if (sizeItem > 1) resources.getString(R.string.device) else resources.getString(R.string.device_title)
            }
        }

    }

    /**
     * The favourite limit is 20: true while fewer than 20 are counted.
     */
    private fun isAllowToCreateFavourite(): Boolean {
        return mNumDeviceChoose < 20
    }

    companion object {
        internal const val MODE_END_DEVICE = 1
        private const val MODE_PHYSICAL_DEVICE = 2

        /**
         * These names tag each request so refreshTokenCompleted can tell which call to reissue.
         */
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"
        private const val API_NAME_GET_FAV_DEVICE = "GetFavDevice"
        private const val API_NAME_CREATE_FAV_DEVICE = "CreateFavDevice"
        const val API_NAME_DELETE_FAV_DEVICE = "DeleteFavDevice"
    }
}
